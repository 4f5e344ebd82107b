/*
 * Connects SearchResultsActivity's bound fields to its layout: it finds back_button and title
 * under the given root view, stores them in backButton and title, and routes back button clicks to
 * the activity's onClick(). The single-argument constructor uses the window's decor view as root.
 * unbind clears these and may run once only; a second call throws IllegalStateException.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SearchResultsActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  private SearchResultsActivity target;

  /**
   * Kept so unbind can remove the click listener from the back button.
   */
  private View view7f09006b;

  @UiThread
  public SearchResultsActivity_ViewBinding(SearchResultsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchResultsActivity_ViewBinding(final SearchResultsActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onClick'");
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
    view7f09006b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchResultsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backButton = null;
    target.title = null;

    view7f09006b.setOnClickListener(null);
    view7f09006b = null;

    super.unbind();
  }
}
