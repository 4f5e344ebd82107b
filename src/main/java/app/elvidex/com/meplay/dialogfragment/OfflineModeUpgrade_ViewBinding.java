/*
 * Binds OfflineModeUpgrade to its layout. Four views are found by id and written into the target's
 * fields, and the close icon and the start button both forward clicks to target.onClick(View),
 * which switches on the id. unbind() nulls those fields, detaches both listeners and throws
 * IllegalStateException if the binding was already cleared.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OfflineModeUpgrade_ViewBinding implements Unbinder {
  private OfflineModeUpgrade target;

  /**
   * Only the two clickable views are kept, so unbind() can remove their listeners.
   */
  private View actionModeCloseButtonClick;
  private View upgradeNowClick;

  @UiThread
  public OfflineModeUpgrade_ViewBinding(final OfflineModeUpgrade target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.action_mode_close_button, "field 'actionModeCloseButton' and method 'onClick'");
    target.actionModeCloseButton = Utils.castView(view, R.id.action_mode_close_button, "field 'actionModeCloseButton'", ImageView.class);
    actionModeCloseButtonClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // These two text views are bound without a listener, so a click on them does nothing here.
    target.upgradeGet30dys = Utils.findRequiredViewAsType(source, R.id.upgrade_get_30dys, "field 'upgradeGet30dys'", TextView.class);
    target.monthlyAndAnnually = Utils.findRequiredViewAsType(source, R.id.monthly_and_annually, "field 'monthlyAndAnnually'", TextView.class);
    // The start_here_btn view goes into the field upgradeNowBtn. The quoted names appear only in
    // the exception message when the view is missing or is not a TextView.
    view = Utils.findRequiredView(source, R.id.start_here_btn, "field 'upgradeNowBtn' and method 'onClick'");
    target.upgradeNowBtn = Utils.castView(view, R.id.start_here_btn, "field 'upgradeNowBtn'", TextView.class);
    upgradeNowClick = view;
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
    OfflineModeUpgrade target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeated call hits the check above instead of
    // touching views that are already null.
    this.target = null;

    target.actionModeCloseButton = null;
    target.upgradeGet30dys = null;
    target.monthlyAndAnnually = null;
    target.upgradeNowBtn = null;

    actionModeCloseButtonClick.setOnClickListener(null);
    actionModeCloseButtonClick = null;
    upgradeNowClick.setOnClickListener(null);
    upgradeNowClick = null;
  }
}
