/*
 * Connects ExpandSearchResultsActivity's back button field to its view and sends that button's
 * clicks to the activity's no-argument onClick(). unbind reverses both, then defers to the parent
 * binding, and a second unbind throws.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ExpandSearchResultsActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  private ExpandSearchResultsActivity target;

  private View view7f09006b;

  @UiThread
  public ExpandSearchResultsActivity_ViewBinding(ExpandSearchResultsActivity target) {
    // Uses the window's decor view as the root to search for the bound views.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ExpandSearchResultsActivity_ViewBinding(final ExpandSearchResultsActivity target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws when the view is missing, naming both the field and the method in
    // the message.
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onClick'");
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
    // Kept so unbind can remove the click listener later.
    view7f09006b = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double tap
    // triggers onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    ExpandSearchResultsActivity target = this.target;
    // A null target marks that unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backButton = null;

    view7f09006b.setOnClickListener(null);
    view7f09006b = null;

    // The parent's bindings are cleared only after this class has released its own views.
    super.unbind();
  }
}
