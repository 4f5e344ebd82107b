/*
 * Wires PersonalDetailActivity's view fields and click handlers to the layout and later undoes
 * that wiring. The constructor looks up each required view by id and assigns the ten annotated
 * fields. It attaches debouncing click listeners that forward to updatePersonalInfo,
 * onBackBtnPressed, or the shared onClick with the tapped view. Each clickable view is also kept
 * in a field so unbind can detach its listener. unbind nulls the activity's fields and listeners
 * before handing over to the superclass, and may succeed only once.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PersonalDetailActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  /**
   * The bound activity. unbind sets it to null, which is how a second unbind is detected.
   */
  private PersonalDetailActivity target;

  /**
   * view2131297031 and the nine fields after it each hold one clickable view, so unbind can remove
   * that view's listener.
   */
  private View view2131297031;

  private View view2131296363;

  private View view2131296342;

  private View view2131296520;

  private View view2131296577;

  private View view2131297130;

  private View view2131296602;

  private View view2131296937;

  private View view2131297213;

  private View view2131296420;

  @UiThread
  public PersonalDetailActivity_ViewBinding(PersonalDetailActivity target) {
    // Binds against the activity's decor view, so every id is searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PersonalDetailActivity_ViewBinding(final PersonalDetailActivity target, View source) {
    // The superclass binds its own fields first.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not a TextView, so a layout
    // mismatch surfaces at bind time rather than as a null field later.
    target.editFirstname = Utils.findRequiredViewAsType(source, R.id.edit_firstname, "field 'editFirstname'", TextView.class);
    target.editSurname = Utils.findRequiredViewAsType(source, R.id.edit_surname, "field 'editSurname'", TextView.class);
    target.editUserName = Utils.findRequiredViewAsType(source, R.id.edit_username, "field 'editUserName'", TextView.class);
    target.userId = Utils.findRequiredViewAsType(source, R.id.user_id, "field 'userId'", TextView.class);
    target.editDob = Utils.findRequiredViewAsType(source, R.id.edit_dob, "field 'editDob'", TextView.class);
    target.editGender = Utils.findRequiredViewAsType(source, R.id.edit_gender, "field 'editGender'", TextView.class);
    target.editAddress = Utils.findRequiredViewAsType(source, R.id.edit_address, "field 'editAddress'", TextView.class);
    target.editPostcode = Utils.findRequiredViewAsType(source, R.id.edit_postcode, "field 'editPostcode'", TextView.class);
    target.editCity = Utils.findRequiredViewAsType(source, R.id.edit_city, "field 'editCity'", TextView.class);
    // The save button is both a field and a click target, so it is found once, cast for the field
    // and stored for unbinding.
    view = Utils.findRequiredView(source, R.id.save_button, "field 'saveButton' and method 'updatePersonalInfo'");
    target.saveButton = Utils.castView(view, R.id.save_button, "field 'saveButton'", Button.class);
    view2131297031 = view;
    // DebouncingOnClickListener drops repeat clicks that arrive in quick succession, so a fast
    // double tap calls updatePersonalInfo once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updatePersonalInfo();
      }
    });
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onBackBtnPressed'");
    view2131296363 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackBtnPressed();
      }
    });
    // The eight wrapper rows all forward the tapped view to the same onClick, which tells them
    // apart by id.
    view = Utils.findRequiredView(source, R.id.address_wrapper, "method 'onClick'");
    view2131296342 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.dob_wrapper, "method 'onClick'");
    view2131296520 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.firstname_wrapper, "method 'onClick'");
    view2131296577 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.surname_wrapper, "method 'onClick'");
    view2131297130 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.gender_wrapper, "method 'onClick'");
    view2131296602 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.postcode_wrapper, "method 'onClick'");
    view2131296937 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.username_wrapper, "method 'onClick'");
    view2131297213 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.city_wrapper, "method 'onClick'");
    view2131296420 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    PersonalDetailActivity target = this.target;
    // Clearing target first makes any later call fail here instead of touching the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editFirstname = null;
    target.editSurname = null;
    target.editUserName = null;
    target.userId = null;
    target.editDob = null;
    target.editGender = null;
    target.editAddress = null;
    target.editPostcode = null;
    target.editCity = null;
    target.saveButton = null;

    // Removing the listeners drops the views' references to the activity that the anonymous
    // listeners captured.
    view2131297031.setOnClickListener(null);
    view2131297031 = null;
    view2131296363.setOnClickListener(null);
    view2131296363 = null;
    view2131296342.setOnClickListener(null);
    view2131296342 = null;
    view2131296520.setOnClickListener(null);
    view2131296520 = null;
    view2131296577.setOnClickListener(null);
    view2131296577 = null;
    view2131297130.setOnClickListener(null);
    view2131297130 = null;
    view2131296602.setOnClickListener(null);
    view2131296602 = null;
    view2131296937.setOnClickListener(null);
    view2131296937 = null;
    view2131297213.setOnClickListener(null);
    view2131297213 = null;
    view2131296420.setOnClickListener(null);
    view2131296420 = null;

    // The superclass unbinds its own fields last.
    super.unbind();
  }
}
