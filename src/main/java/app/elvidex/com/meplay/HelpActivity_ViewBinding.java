/*
 * Connects HelpActivity's back button, WebView, loading overlay and page progress bar to views
 * under a root, after the superclass binds its own. The back button reaches goBack through a
 * debouncing click listener, so it follows the WebView history rule rather than always leaving.
 * unbind clears these fields and the listener, then calls the superclass; a second call throws
 * because target is already null.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class HelpActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
    private HelpActivity target;

    private View backButtonView;

    @UiThread
    public HelpActivity_ViewBinding(HelpActivity target) {
        // The decor view as root covers every view in the activity's window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public HelpActivity_ViewBinding(final HelpActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.back_button, "field 'backBtn' and method 'goBack'");
        target.backBtn = Utils.castView(view, R.id.back_button, "field 'backBtn'", ImageView.class);
        backButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.goBack();
            }
        });
        target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
        target.progressInd = Utils.findRequiredViewAsType(source, R.id.loading_screen, "field 'progressInd'", RelativeLayout.class);
        target.pageProgress = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'pageProgress'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        HelpActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.backBtn = null;
        target.webView = null;
        target.progressInd = null;
        target.pageProgress = null;

        // Removing the listener drops its reference to the activity before the view field itself
        // is released.
        backButtonView.setOnClickListener(null);
        backButtonView = null;

        super.unbind();
    }
}
