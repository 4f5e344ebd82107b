/*
 * Binds the edit dialog's title and text field from the inflated layout and routes clicks on the
 * OK button to onClick(). unbind() reverses this once: it nulls both fields and removes the button
 * listener, and a second call throws IllegalStateException.
 */
package app.elvidex.com.meplay.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;

public class EditCityOthersDialog_ViewBinding implements Unbinder {
  private EditCityOthersDialog target;

  private View view7f090270;

  @UiThread
  public EditCityOthersDialog_ViewBinding(EditCityOthersDialog target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.editCity = Utils.findRequiredViewAsType(source, R.id.edit_city, "field 'editCity'", TextInputEditText.class);
    // The OK button is used only as a click source, so its view is held in view7f090270 for
    // unbind() rather than in a dialog field.
    view = Utils.findRequiredView(source, R.id.ok_button, "method 'onClick'");
    view7f090270 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditCityOthersDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.editCity = null;

    view7f090270.setOnClickListener(null);
    view7f090270 = null;
  }
}
