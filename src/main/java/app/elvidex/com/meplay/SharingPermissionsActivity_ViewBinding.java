/*
 * Routes SharingPermissionsActivity's back_button clicks to its onClick(); no fields are bound,
 * only the listener. The constructors use the same root lookup, and unbind removes the listener
 * before calling the superclass and throws if called twice.
 */
package app.elvidex.com.meplay;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SharingPermissionsActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  private SharingPermissionsActivity target;

  private View view7f09006b;

  @UiThread
  public SharingPermissionsActivity_ViewBinding(SharingPermissionsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SharingPermissionsActivity_ViewBinding(final SharingPermissionsActivity target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws when the layout has no back_button, naming "method 'onClick'" in its
    // message.
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onClick'");
    view7f09006b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    SharingPermissionsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    view7f09006b.setOnClickListener(null);
    view7f09006b = null;

    super.unbind();
  }
}
