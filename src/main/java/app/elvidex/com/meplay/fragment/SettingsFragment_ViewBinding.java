/*
 * Binds SettingsFragment's views in the ButterKnife style. The constructor looks up views in the
 * inflated source, stores them in the fragment's fields and sends clicks on fifteen of them to the
 * fragment's single onClick(View) through debouncing listeners. It keeps its own reference to each
 * clickable view, so unbind can detach those listeners and drop every reference. The binder is
 * built on the UI thread before the fragment reads its fields, and unbind may run only once.
 */
package app.elvidex.com.meplay.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private SettingsFragment target;

  /**
   * Private handles to the clickable views. Several of them, such as edit profile and about, have
   * no field on the fragment, so these are unbind's only way to reach their listeners.
   */
  private View imageView;

  private View manageSubscriptionView;

  private View myAccountView;

  private View notificationsView;

  private View streamingNetworkView;

  private View sharingPermissionsView;

  private View helpView;

  private View editProfileView;

  private View aboutView;

  private View preferencesView;

  private View offlineModeLabelView;

  private View audioQualityView;

  private View walletView;

  private View promotionsView;

  private View downloadsView;

  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.image, "field 'image' and method 'onClick'");
    // castView checks that the found view really is an ImageView before assigning it to the
    // fragment's field.
    target.image = Utils.castView(view, R.id.image, "field 'image'", ImageView.class);
    imageView = view;
    // Every listener forwards to the same target.onClick, which must tell clicks apart by the view
    // it receives. Debouncing drops rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Display-only views get no listener, so the binder keeps no private copy of them.
    target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", TextView.class);
    target.followerCount = Utils.findRequiredViewAsType(source, R.id.follower_count, "field 'followerCount'", TextView.class);
    target.followingCount = Utils.findRequiredViewAsType(source, R.id.following_count, "field 'followingCount'", TextView.class);
    target.playlistCount = Utils.findRequiredViewAsType(source, R.id.playlist_count, "field 'playlistCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.manage_subscription, "field 'manageSubscription' and method 'onClick'");
    target.manageSubscription = Utils.castView(view, R.id.manage_subscription, "field 'manageSubscription'", TextView.class);
    manageSubscriptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.my_account, "field 'myAccount' and method 'onClick'");
    target.myAccount = Utils.castView(view, R.id.my_account, "field 'myAccount'", TextView.class);
    myAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.notifications, "field 'notifications' and method 'onClick'");
    target.notifications = Utils.castView(view, R.id.notifications, "field 'notifications'", TextView.class);
    notificationsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.streaming_network, "field 'streamingNetwork' and method 'onClick'");
    target.streamingNetwork = Utils.castView(view, R.id.streaming_network, "field 'streamingNetwork'", TextView.class);
    streamingNetworkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sharing_permissions, "field 'sharingPermissions' and method 'onClick'");
    target.sharingPermissions = Utils.castView(view, R.id.sharing_permissions, "field 'sharingPermissions'", TextView.class);
    sharingPermissionsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.help, "field 'help' and method 'onClick'");
    target.help = Utils.castView(view, R.id.help, "field 'help'", TextView.class);
    helpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.countryTv = Utils.findRequiredViewAsType(source, R.id.country, "field 'countryTv'", TextView.class);
    // From here on the views are bound only for clicks, so the description names the method and no
    // fragment field is assigned.
    view = Utils.findRequiredView(source, R.id.edit_profile, "method 'onClick'");
    editProfileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.about, "method 'onClick'");
    aboutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.preferences, "method 'onClick'");
    preferencesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.offline_mode_label, "method 'onClick'");
    offlineModeLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.audio_quality, "method 'onClick'");
    audioQualityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.wallet, "method 'onClick'");
    walletView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.promotions, "method 'onClick'");
    promotionsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.downloads, "method 'onClick'");
    downloadsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // The target is cleared first, so a repeated call throws instead of running on stale
    // references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields stops it from using views that belong to a destroyed layout.
    target.image = null;
    target.userName = null;
    target.followerCount = null;
    target.followingCount = null;
    target.playlistCount = null;
    target.manageSubscription = null;
    target.myAccount = null;
    target.notifications = null;
    target.streamingNetwork = null;
    target.sharingPermissions = null;
    target.help = null;
    target.countryTv = null;

    // Removing each listener breaks the link from view to listener to fragment, so the fragment
    // can be collected even if the views outlive it.
    imageView.setOnClickListener(null);
    imageView = null;
    manageSubscriptionView.setOnClickListener(null);
    manageSubscriptionView = null;
    myAccountView.setOnClickListener(null);
    myAccountView = null;
    notificationsView.setOnClickListener(null);
    notificationsView = null;
    streamingNetworkView.setOnClickListener(null);
    streamingNetworkView = null;
    sharingPermissionsView.setOnClickListener(null);
    sharingPermissionsView = null;
    helpView.setOnClickListener(null);
    helpView = null;
    editProfileView.setOnClickListener(null);
    editProfileView = null;
    aboutView.setOnClickListener(null);
    aboutView = null;
    preferencesView.setOnClickListener(null);
    preferencesView = null;
    offlineModeLabelView.setOnClickListener(null);
    offlineModeLabelView = null;
    audioQualityView.setOnClickListener(null);
    audioQualityView = null;
    walletView.setOnClickListener(null);
    walletView = null;
    promotionsView.setOnClickListener(null);
    promotionsView = null;
    downloadsView.setOnClickListener(null);
    downloadsView = null;
  }
}
