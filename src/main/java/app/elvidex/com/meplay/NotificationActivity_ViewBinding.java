/*
 * Connects NotificationActivity's switch and back button after the superclass binding has run. The
 * constructor finds both views under the source view, stores the switch in the activity's field
 * and gives each view a debounced click listener. unbind undoes each step once and then hands off
 * to the superclass.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.Switch;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the notification switch and the back button, wiring each to the matching onClick overload.
 */
public class NotificationActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  private NotificationActivity target;

  private View notificationSwitchView;

  private View backButtonView;

  @UiThread
  public NotificationActivity_ViewBinding(NotificationActivity target) {
    // With no root given, views are looked up under the window's decor view, so this works only
    // after setContentView; findRequiredView throws if either id is missing.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NotificationActivity_ViewBinding(final NotificationActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.notification_switch, "field 'notificationSwitch' and method 'onClick'");
    target.notificationSwitch = Utils.castView(view, R.id.notification_switch, "field 'notificationSwitch'", Switch.class);
    notificationSwitchView = view;
    // The switch goes to onClick(View), which saves the setting.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onClick'");
    backButtonView = view;
    // The back button goes to the no-argument onClick, which acts as a back press.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    NotificationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before anything else makes a second unbind throw instead of running the
    // clean-up again.
    this.target = null;

    target.notificationSwitch = null;

    // The anonymous listeners capture the activity, so removing them lets the views stop referring
    // to it.
    notificationSwitchView.setOnClickListener(null);
    notificationSwitchView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    // The superclass unbinds last, the reverse of the constructor, where it binds first.
    super.unbind();
  }
}
