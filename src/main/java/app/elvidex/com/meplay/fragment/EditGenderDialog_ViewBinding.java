package app.elvidex.com.meplay.fragment;

import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the two gender radio buttons of EditGenderDialog. Each is both a field and a click target,
 * and both clicks go to onClick, which tells them apart by view id.
 */
public class EditGenderDialog_ViewBinding implements Unbinder {
  private EditGenderDialog target;

  private View maleClick;

  private View femaleClick;

  @UiThread
  public EditGenderDialog_ViewBinding(final EditGenderDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.male, "field 'male' and method 'onClick'");
    target.male = Utils.castView(view, R.id.male, "field 'male'", RadioButton.class);
    maleClick = view;
    // Debounced, so a double tap sends the choice once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.female, "field 'female' and method 'onClick'");
    target.female = Utils.castView(view, R.id.female, "field 'female'", RadioButton.class);
    femaleClick = view;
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
    EditGenderDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.male = null;
    target.female = null;

    // The listeners hold target, so they are removed once the fields are cleared.
    maleClick.setOnClickListener(null);
    maleClick = null;
    femaleClick.setOnClickListener(null);
    femaleClick = null;
  }
}
