/*
 * Shows the page named by the launching Intent's "url" extra in a WebView, under the "title" extra
 * and above a determinate progress bar. With a connection it installs TermsWebViewClient and
 * TermsWebChromeClient and loads that URL; without one it only shows a dialog and loads nothing.
 * The chrome client feeds load progress from 0 to 100 into the bar, and the view client shows the
 * bar when a page starts and hides it when one finishes. Clicks on a fixed set of site and social
 * links are cancelled and replaced by a reload of mainUrl through PageLoadRunnable, posted to the
 * WebView.
 */
package app.elvidex.com.meplay;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.network.DataConnection;

import butterknife.BindView;
import butterknife.OnClick;

public class TermsPrivacyActivity extends BottomSheetableActivity {

    @BindView(R.id.back_button)
    ImageView mButton;

    @BindView(R.id.title)
    TextView titleText;

    @BindView(R.id.webview)
    WebView webView;

    @BindView(R.id.progress_bar)
    ProgressBar pageProgress;

    /**
     * Target of every intercepted link and the page that hasHistory compares against; it is null
     * if the launching Intent has no "url" extra.
     */
    String mainUrl = "";
    /**
     * Rewritten on every page start: true while the page being loaded is anything other than
     * mainUrl.
     */
    private boolean hasHistory = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read from the Intent before super.onCreate, since this needs no views.
        mainUrl = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        titleText.setText(title);
        pageProgress.setIndeterminate(false);
        // setMin needs API 26; on older versions the bar keeps its default 0 to 100 range, which
        // already matches WebView progress.
        if (Build.VERSION.SDK_INT >= 26) {
            pageProgress.setMin(0);
            pageProgress.setMax(100);
        }
        if(DataConnection.isConnected(TermsPrivacyActivity.this)){
            webView.setWebViewClient(new TermsWebViewClient());
            webView.setWebChromeClient(new TermsWebChromeClient());
            webView.loadUrl(mainUrl);
        }else{
            showNoConnectionDialog(R.string.connection_not_available);
        }
    }

    @OnClick(R.id.back_button)
    public void goBack() {
        super.onBackPressed();
    }

    private void showNoConnectionDialog(int id) {
        try {
            // The dialog's button only dismisses it, so the activity stays open with an empty
            // WebView.
            DialogManager noConnectionDialog = new DialogManager(TermsPrivacyActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // A BadTokenException, raised when the window can no longer show a dialog, is printed
            // and ignored.
            noConnectionDialog.createDialog(getString(id), R.string.ok, this.getString(R.string.network));
        } catch(WindowManager.BadTokenException e) { e.printStackTrace(); }
    }

    private class TermsWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            // The animated setProgress(int, boolean) overload exists only from API 24.
            if (Build.VERSION.SDK_INT >= 24) {
                pageProgress.setProgress(progress, true);
            } else {
                pageProgress.setProgress(progress);
            }
        }
    }

    private class TermsWebViewClient extends WebViewClient {
        // Links to the app's own pages reload the main page instead of navigating away
        @TargetApi(21)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String destination = request.getUrl().toString();
            // Matching uses exact string equality, so a link that differs only in scheme or
            // trailing slash is not intercepted and loads normally.
            if (destination.equals("http://www.musicapp.example/") || destination.equals("https://instagram.com/musicapphq") || destination.equals("https://twitter.com/musicapp") || destination.equals("https://facebook.com/musicapp") || destination.equals("http://help.musicapp.example/support/solutions") || destination.equals("http://musicapp.example/artist") || destination.equals("http://musicapp.example/media") || destination.equals("http://musicapp.example/about")) {
                // Returning true cancels the tapped navigation, and the reload of mainUrl is
                // posted so it runs after this callback returns.
                view.post(new PageLoadRunnable("forward", mainUrl, view));
                return true;
            } else {
                return false;
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            pageProgress.setVisibility(View.VISIBLE);
            hasHistory = !url.equals(mainUrl);
        }

        public void onPageFinished(WebView view, String url) {
            pageProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Runs one deferred WebView action: "forward" loads url, "back" calls goBack, and any other
     * loadType does nothing.
     */
    private class PageLoadRunnable implements Runnable {
        String url;
        String loadType;
        WebView webView;

        public PageLoadRunnable(String loadType, String url, WebView webView) {
            this.loadType = loadType;
            this.url = url;
            this.webView = webView;
        }

        public void run() {
            switch (loadType) {
                case "forward":
                    webView.loadUrl(url);
                    break;
                case "back":
                    webView.goBack();
                    break;
            }
        }
    }
}
