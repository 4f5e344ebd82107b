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

/**
 * Binds FreeTrialDialog's views. The close icon, the trial button and the "not now" button all go
 * to the same onClick, which tells them apart by view id.
 */
public class FreeTrialDialog_ViewBinding implements Unbinder {
  private FreeTrialDialog target;

  private View closeIconClick;
  private View startTrialBtnClick;
  private View notNowBtnClick;

  @UiThread
  public FreeTrialDialog_ViewBinding(final FreeTrialDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ic_close, "field 'closeIcon' and method 'onClick'");
    target.closeIcon = Utils.castView(view, R.id.ic_close, "field 'closeIcon'", ImageView.class);
    closeIconClick = view;
    // Debounced, so a double tap cannot run the new-user steps twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.freeTrialDesc = Utils.findRequiredViewAsType(source, R.id.free_trial_desc, "field 'freeTrialDesc'", TextView.class);
    view = Utils.findRequiredView(source, R.id.start_trial_btn, "field 'startTrialBtn' and method 'onClick'");
    target.startTrialBtn = Utils.castView(view, R.id.start_trial_btn, "field 'startTrialBtn'", Button.class);
    startTrialBtnClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The "not now" button has no field; it is kept only so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.not_now_btn, "method 'onClick'");
    notNowBtnClick = view;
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
    FreeTrialDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.closeIcon = null;
    target.title = null;
    target.freeTrialDesc = null;
    target.startTrialBtn = null;

    closeIconClick.setOnClickListener(null);
    closeIconClick = null;
    startTrialBtnClick.setOnClickListener(null);
    startTrialBtnClick = null;
    notNowBtnClick.setOnClickListener(null);
    notNowBtnClick = null;
  }
}
