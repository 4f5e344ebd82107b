/*
 * Connects a MySubscriptionCancel instance to its inflated layout. The constructor looks up five
 * views by id, stores them in the target's fields and routes clicks on the close icon and both
 * buttons to the target's single onClick(View), which has to tell them apart by view id. unbind()
 * reverses this and may run only once; afterwards the target holds no views and the three
 * clickable views hold no listener.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MySubscriptionCancel_ViewBinding implements Unbinder {
  private MySubscriptionCancel target;

  /**
   * Each clickable view is kept here only so unbind() can remove its listener.
   */
  private View closeIconClick;
  private View freePlanBtnClick;
  private View cancelButtonClick;

  @UiThread
  public MySubscriptionCancel_ViewBinding(final MySubscriptionCancel target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException, naming the quoted field in its message, when the id is absent
    // from the layout or the view has another type, so a layout change fails here rather than
    // later.
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ic_close, "field 'closeIcon' and method 'onClick'");
    target.closeIcon = Utils.castView(view, R.id.ic_close, "field 'closeIcon'", ImageView.class);
    closeIconClick = view;
    // DebouncingOnClickListener drops a click that arrives before the previous one's debounce has
    // reset, so a quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.free_plan_btn, "field 'freePlanBtn' and method 'onClick'");
    target.freePlanBtn = Utils.castView(view, R.id.free_plan_btn, "field 'freePlanBtn'", Button.class);
    freePlanBtnClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'onClick'");
    target.cancelButton = Utils.castView(view, R.id.cancel_button, "field 'cancelButton'", Button.class);
    cancelButtonClick = view;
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
    MySubscriptionCancel target = this.target;
    // A second call throws, since the fields below are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.closeIcon = null;
    target.title = null;
    target.freePlanBtn = null;
    target.cancelButton = null;

    // Clearing the listeners drops the anonymous classes that reference the target, so views that
    // outlive the unbind do not keep the dialog reachable.
    closeIconClick.setOnClickListener(null);
    closeIconClick = null;
    freePlanBtnClick.setOnClickListener(null);
    freePlanBtnClick = null;
    cancelButtonClick.setOnClickListener(null);
    cancelButtonClick = null;
  }
}
