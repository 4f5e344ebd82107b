/*
 * Connects the change-email dialog to its layout. The four text fields and the two buttons are
 * stored into the dialog; the cancel button calls cancelBtnClicked() and the change button calls
 * changeBtnClicked(). unbind() runs once, clearing all six fields and both listeners; calling it
 * again throws IllegalStateException.
 */
package app.elvidex.com.meplay.fragment;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;

public class EditEmailDialog_ViewBinding implements Unbinder {
  private EditEmailDialog target;

  /**
   * Kept for unbind(). The cancel view is also the cancelButton field, but that field is nulled
   * before the listener is removed, so the binding needs its own reference.
   */
  private View view7f090095;

  private View view7f09009c;

  @UiThread
  public EditEmailDialog_ViewBinding(EditEmailDialog target, View source) {
    this.target = target;

    View view;
    target.currentEmail = Utils.findRequiredViewAsType(source, R.id.current_email, "field 'currentEmail'", TextInputEditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", TextInputEditText.class);
    target.newEmail = Utils.findRequiredViewAsType(source, R.id.new_email, "field 'newEmail'", TextInputEditText.class);
    target.newEmailConfirmation = Utils.findRequiredViewAsType(source, R.id.new_email_confirmation, "field 'newEmailConfirmation'", TextInputEditText.class);
    // Looked up once because the same view serves as the cancelButton field and as the click
    // source.
    view = Utils.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'cancelBtnClicked'");
    target.cancelButton = Utils.castView(view, R.id.cancel_button, "field 'cancelButton'", Button.class);
    view7f090095 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancelBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.change_button, "field 'changeButton' and method 'changeBtnClicked'");
    target.changeButton = Utils.castView(view, R.id.change_button, "field 'changeButton'", Button.class);
    view7f09009c = view;
    // Debouncing drops a second tap that arrives before the first has been handled, so such a tap
    // does not start another ChangeEmailTask.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.changeBtnClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditEmailDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.currentEmail = null;
    target.password = null;
    target.newEmail = null;
    target.newEmailConfirmation = null;
    target.cancelButton = null;
    target.changeButton = null;

    view7f090095.setOnClickListener(null);
    view7f090095 = null;
    view7f09009c.setOnClickListener(null);
    view7f09009c = null;
  }
}
