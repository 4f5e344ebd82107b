/*
 * Connects OfflineModeSwitchFragment to its views. The constructor looks up the required slider
 * and container views in the given root and routes container clicks through a debouncing listener
 * to the fragment's onClick. unbind reverses both steps, and a second call throws
 * IllegalStateException.
 */
package app.elvidex.com.meplay.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OfflineModeSwitchFragment_ViewBinding implements Unbinder {
  private OfflineModeSwitchFragment target;

  private View containerView;

  @UiThread
  public OfflineModeSwitchFragment_ViewBinding(final OfflineModeSwitchFragment target,
      View source) {
    this.target = target;

    View view;
    target.slider = Utils.findRequiredViewAsType(source, R.id.slider, "field 'slider'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.container, "method 'onClick'");
    containerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    OfflineModeSwitchFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.slider = null;

    // Removing the listener stops the container view from holding a reference to the fragment.
    containerView.setOnClickListener(null);
    containerView = null;
  }
}
