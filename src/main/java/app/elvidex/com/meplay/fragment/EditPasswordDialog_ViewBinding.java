/*
 * Connects EditPasswordDialog to its inflated layout. The constructor looks up each view by id and
 * casts it into the dialog's field. For the two buttons it also keeps the view, so that unbind can
 * detach the listeners that forward clicks to cancelBtnClicked and changeBtnClicked. unbind may
 * run only once: it clears the target, then the fields, then the listeners.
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

/**
 * Binds the three password fields and both buttons of EditPasswordDialog. Each button is both a
 * field and a click target.
 */
public class EditPasswordDialog_ViewBinding implements Unbinder {
  /**
   * Nulled at the start of unbind; a second unbind finds it null and throws.
   */
  private EditPasswordDialog target;

  /**
   * Kept only so unbind can remove this button's listener.
   */
  private View cancelButtonView;

  private View changeButtonView;

  @UiThread
  public EditPasswordDialog_ViewBinding(final EditPasswordDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the layout lacks the id or the view is not a
    // TextInputEditText, so a layout mismatch fails at bind time.
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", TextInputEditText.class);
    target.newPassword = Utils.findRequiredViewAsType(source, R.id.new_password, "field 'newPassword'", TextInputEditText.class);
    target.newPasswordConfirmation = Utils.findRequiredViewAsType(source, R.id.new_password_confirmation, "field 'newPasswordConfirmation'", TextInputEditText.class);
    // The description names both the field and the method, so an error about a missing view
    // reports both uses.
    view = Utils.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'cancelBtnClicked'");
    target.cancelButton = Utils.castView(view, R.id.cancel_button, "field 'cancelButton'", Button.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancelBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.change_button, "field 'changeButton' and method 'changeBtnClicked'");
    target.changeButton = Utils.castView(view, R.id.change_button, "field 'changeButton'", Button.class);
    changeButtonView = view;
    // Debounced, so a double tap cannot start two password change requests.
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
    // Read into a local so the field can be cleared before the rest of unbind runs.
    EditPasswordDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.password = null;
    target.newPassword = null;
    target.newPasswordConfirmation = null;
    target.cancelButton = null;
    target.changeButton = null;

    // The listeners refer to target, so removing them stops the view from keeping the dialog
    // alive.
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    changeButtonView.setOnClickListener(null);
    changeButtonView = null;
  }
}
