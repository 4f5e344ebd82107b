/*
 * Shows help pages in a WebView, starting from the intent's "Url" extra or else the support
 * solutions page, and shows only a dialog when there is no connection. HelpWebViewClient sends a
 * fixed set of support URLs back to the solutions page and updates hasHistory on each page start.
 * Both the system back key and the on-screen back button go back inside the WebView when
 * hasHistory is set and history exists, and otherwise leave the screen. HelpWebChromeClient drives
 * the progress bar, which is shown on page start and hidden on finish.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.network.DataConnection;

import butterknife.BindView;
import butterknife.OnClick;

public class HelpActivity extends BottomSheetableActivity {

    @BindView(R.id.back_button) ImageView backBtn;
    @BindView(R.id.webview) WebView webView;
    @BindView(R.id.loading_screen) RelativeLayout progressInd;
    @BindView(R.id.progress_bar) ProgressBar pageProgress;

    /**
     * True while the current page is not the solutions page. When true and the WebView can go
     * back, back navigates in the WebView instead of leaving the screen.
     */
    private boolean hasHistory = false;

    public static final String TAG = "HelpActivity";


    /**
     * Same rule as goBack, so the hardware back key and the on-screen button behave alike.
     */
    @Override
    public void onBackPressed() {
        if (hasHistory && webView.canGoBack()) {
            // Navigation is posted to the WebView's message queue rather than done directly.
            webView.post(new PageLoadRunnable("back", "", webView));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        // The bar runs from 0 to 100, matching WebChromeClient progress; setMin exists only from
        // API 26, and below that the minimum is already 0.
        pageProgress.setIndeterminate(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pageProgress.setMin(0);
            pageProgress.setMax(100);
        }
        // Without a connection no clients are attached and nothing is loaded, so the user sees
        // only the dialog.
        if(DataConnection.isConnected(this)) {
            webView.setWebViewClient(new HelpWebViewClient());
            webView.setWebChromeClient(new HelpWebChromeClient());
            String givenUrl = this.getIntent().getStringExtra("Url");
            if(givenUrl != null) {
                webView.loadUrl(givenUrl);
            } else {
                webView.loadUrl("https://support.example/support/solutions");
            }
        } else {
            showNoConnectionDialog(R.string.connection_not_available);
        }

    }

    @OnClick(R.id.back_button)
    public void goBack() {
        if (hasHistory && webView.canGoBack()) {
            webView.post(new PageLoadRunnable("back", "", webView));
        } else {
            super.onBackPressed();
        }
    }

    private class PageLoadRunnable implements Runnable {
        String loadType;
        String url;
        WebView webView;

        public PageLoadRunnable(String loadType, String url, WebView webView) {
            this.loadType = loadType;
            this.url = url;
            this.webView = webView;
        }

        @Override
        public void run() {
            // "forward" loads url; "back" ignores url and steps back in history; any other type
            // does nothing.
            switch(loadType) {
                case "forward":
                    webView.loadUrl(url);
                    break;
                case "back":
                    webView.goBack();
                    break;
                default:
                    break;
            }

        }
    }

    private class HelpWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The animated setProgress overload exists only from API 24.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pageProgress.setProgress(newProgress, true);
            }else {
                pageProgress.setProgress(newProgress);
            }
        }
    }

    private class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching uses exact string equality, so the same pages with a query string or
            // trailing slash load normally. Returning true cancels the WebView's own load in
            // favour of the posted solutions load.
            if (
                    url.equals("https://support.example/support/home") ||
                    url.equals("https://support.example/support/login") ||
                    url.equals("https://support.example/support/signup") ||
                    url.equals("https://support.example/support/solutions") ||
                    url.equals("https://support.example/support/discussions")

            ) {
                view.post(new PageLoadRunnable("forward", "https://support.example/support/solutions", view));
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageProgress.setVisibility(View.VISIBLE);
            // For example, landing on any page but solutions sets it true, so back steps through
            // history; reaching solutions sets it false, so back leaves the screen.
            hasHistory = !url.equals("https://support.example/support/solutions");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageProgress.setVisibility(View.GONE);
        }

    }



    /**
     * Builds its own DialogManager whose button only dismisses the dialog. A BadTokenException,
     * raised when the window can no longer show a dialog, is caught and printed.
     */
    private void showNoConnectionDialog(int resId) {
        try {
            DialogManager dialogManager = new DialogManager(HelpActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialogManager.createDialog(getString(resId), R.string.ok, getString(R.string.network));
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
}
