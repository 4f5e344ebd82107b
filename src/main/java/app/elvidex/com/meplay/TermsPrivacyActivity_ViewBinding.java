/*
 * Binds TermsPrivacyActivity's four views under a root view and sends back button clicks to goBack
 * through a DebouncingOnClickListener. The back button is both assigned to mButton and kept in
 * view7f09006b so unbind can remove its listener, while the title, web view and progress bar are
 * only looked up and cast. unbind clears all four fields and the listener, then calls the
 * superclass unbind; a second call throws IllegalStateException.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TermsPrivacyActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  private TermsPrivacyActivity target;

  private View view7f09006b;

  @UiThread
  public TermsPrivacyActivity_ViewBinding(TermsPrivacyActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TermsPrivacyActivity_ViewBinding(final TermsPrivacyActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.back_button, "field 'mButton' and method 'goBack'");
    target.mButton = Utils.castView(view, R.id.back_button, "field 'mButton'", ImageView.class);
    view7f09006b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBack();
      }
    });
    // findRequiredViewAsType throws, naming the quoted field, when the id is absent or the view
    // has another type.
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleText'", TextView.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
    target.pageProgress = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'pageProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    TermsPrivacyActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mButton = null;
    target.titleText = null;
    target.webView = null;
    target.pageProgress = null;

    // The listener is removed before the view reference is dropped, so the button no longer calls
    // into the unbound activity.
    view7f09006b.setOnClickListener(null);
    view7f09006b = null;

    super.unbind();
  }
}
