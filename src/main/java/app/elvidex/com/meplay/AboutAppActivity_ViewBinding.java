/*
 * Connects AboutAppActivity's layout to its fields and click handlers. The constructor lets the
 * parent binding run first, then finds each required view under the root and fills the two fields.
 * It puts a debouncing listener on the back button and the three link rows. unbind undoes all of
 * this once and ends with the parent's unbind.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds AboutAppActivity's back button and version text, and sends the three link rows to onClick.
 */
public class AboutAppActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  private AboutAppActivity target;

  private View backButtonView;

  private View termsView;

  private View privacyView;

  private View licensesView;

  /**
   * Used when the activity binds itself; the decor view is the root of its whole window, so every
   * id is searched there.
   */
  @UiThread
  public AboutAppActivity_ViewBinding(AboutAppActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AboutAppActivity_ViewBinding(final AboutAppActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and castView throws if the view is not an
    // ImageView; the quoted text only names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'goBack'");
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBack();
      }
    });
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.app_version, "field 'appVersion'", TextView.class);
    // The rows have no fields; they are kept only so unbind can remove their listeners.
    view = Utils.findRequiredView(source, R.id.terms, "method 'onClick'");
    termsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All three rows call the same handler with the clicked view, and AboutAppActivity.onClick
        // picks the action by its id.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy, "method 'onClick'");
    privacyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.licenses, "method 'onClick'");
    licensesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AboutAppActivity target = this.target;
    // target is cleared before anything else, so a second unbind fails here instead of calling
    // setOnClickListener on views already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backButton = null;
    target.appVersion = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;
    termsView.setOnClickListener(null);
    termsView = null;
    privacyView.setOnClickListener(null);
    privacyView = null;
    licensesView.setOnClickListener(null);
    licensesView = null;

    super.unbind();
  }
}
