/*
 * Connects ManageSubscriptionActivity's view fields and click handlers to its layout, and later
 * releases them. The one-argument constructor uses the window's decor view as the root. Each field
 * is looked up as a required view of the expected type, and the back button and button wrapper get
 * debouncing click listeners that forward to goBack and onClick. unbind undoes this in order: it
 * nulls the fields, detaches both listeners, then lets the superclass clear its own bindings.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ManageSubscriptionActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  /**
   * Cleared in unbind; a null value marks the binding as already released.
   */
  private ManageSubscriptionActivity target;

  /**
   * Kept so unbind can remove the listener attached to the back button.
   */
  private View backButtonView;

  /**
   * Kept for the same purpose for the subscription button's listener.
   */
  private View buttonWrapperView;

  @UiThread
  public ManageSubscriptionActivity_ViewBinding(ManageSubscriptionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ManageSubscriptionActivity_ViewBinding(final ManageSubscriptionActivity target, View source) {
    // The superclass binds its own fields first, against the same root view.
    super(target, source);

    this.target = target;

    View view;
    // The descriptive string names the field and method and is used in the error raised when the
    // id is missing from the layout.
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'goBack'");
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
    backButtonView = view;
    // The debouncing listener absorbs rapid repeat taps before calling goBack.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBack();
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", TextView.class);
    target.currentSubscription = Utils.findRequiredViewAsType(source, R.id.current_subscription, "field 'currentSubscription'", TextView.class);
    target.currentSubscriptionDesc = Utils.findRequiredViewAsType(source, R.id.current_subscription_desc, "field 'currentSubscriptionDesc'", TextView.class);
    target.currentSubscriptionDesc1 = Utils.findRequiredViewAsType(source, R.id.current_subscription_desc1, "field 'currentSubscriptionDesc1'", TextView.class);
    target.buttonTitle = Utils.findRequiredViewAsType(source, R.id.button_title, "field 'buttonTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_wrapper, "field 'buttonWrapper' and method 'onClick'");
    target.buttonWrapper = Utils.castView(view, R.id.button_wrapper, "field 'buttonWrapper'", LinearLayout.class);
    buttonWrapperView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    ManageSubscriptionActivity target = this.target;
    // A second unbind call fails here rather than touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backButton = null;
    target.title = null;
    target.image = null;
    target.userName = null;
    target.currentSubscription = null;
    target.currentSubscriptionDesc = null;
    target.currentSubscriptionDesc1 = null;
    target.buttonTitle = null;
    target.buttonWrapper = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;
    buttonWrapperView.setOnClickListener(null);
    buttonWrapperView = null;

    // The superclass unbinds last, after this class's fields and listeners have been released.
    super.unbind();
  }
}
