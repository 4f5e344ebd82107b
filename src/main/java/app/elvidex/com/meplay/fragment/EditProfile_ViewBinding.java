/*
 * Connects EditProfile to its layout. The constructor fills both name fields, keeps each button
 * view, and sets listeners that forward clicks to cancelBtnClicked and saveBtnClicked. unbind
 * reverses all of this and may run only once.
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
 * Binds the two name fields and both buttons of EditProfile. Each button is both a field and a
 * click target.
 */
public class EditProfile_ViewBinding implements Unbinder {
  /**
   * Nulled at the start of unbind; a second unbind finds it null and throws.
   */
  private EditProfile target;

  /**
   * Kept only so unbind can remove this button's listener.
   */
  private View cancelButtonView;

  private View saveButtonView;

  @UiThread
  public EditProfile_ViewBinding(final EditProfile target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks the id or the view is not a TextInputEditText.
    target.firstName = Utils.findRequiredViewAsType(source, R.id.dialog_first_name, "field 'firstName'", TextInputEditText.class);
    target.lastName = Utils.findRequiredViewAsType(source, R.id.dialog_last_name, "field 'lastName'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'cancelBtnClicked'");
    target.cancelButton = Utils.castView(view, R.id.cancel_button, "field 'cancelButton'", Button.class);
    cancelButtonView = view;
    // Debounced as well, so quick repeated taps run cancelBtnClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancelBtnClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.save_button, "field 'saveButton' and method 'saveBtnClicked'");
    target.saveButton = Utils.castView(view, R.id.save_button, "field 'saveButton'", Button.class);
    saveButtonView = view;
    // Debounced, so a double tap cannot send the names twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.saveBtnClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Read into a local so the field can be cleared before the rest of unbind runs.
    EditProfile target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.firstName = null;
    target.lastName = null;
    target.cancelButton = null;
    target.saveButton = null;

    // The listeners refer to target, so removing them stops the views from keeping the dialog
    // alive.
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
  }
}
