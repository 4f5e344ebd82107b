package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.util.ContextUtils;

import butterknife.BindView;
import butterknife.OnClick;

/**
 * About screen opened from the settings "about" row: shows the app version and links to the terms
 * of use, the privacy policy (both shown by TermsPrivacyActivity) and the licence notice.
 */
public class AboutAppActivity extends BottomSheetableActivity {
    public static final String TAG = AboutAppActivity.class.getSimpleName();

    /**
     * TermsPrivacyActivity reloads these pages whenever one of the site's own links is followed.
     */
    private static final String TERMS_URL = "http://musicapp.example/terms";
    private static final String PRIVACY_URL = "http://musicapp.example/privacy";

    @BindView(R.id.back_button)
    ImageView backButton;
    @BindView(R.id.app_version)
    TextView appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        // appType() is "<platform>:<version>", e.g. "0:1.6.3"; only the version part is shown.
        String appType = ContextUtils.appType();
        appVersion.setText(getString(R.string.app_version, appType.substring(appType.indexOf(':') + 1)));
    }

    @OnClick(R.id.back_button)
    public void goBack() {
        super.onBackPressed();
    }

    @OnClick({R.id.terms, R.id.privacy, R.id.licenses})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.terms:
                startActivity(new Intent(this, TermsPrivacyActivity.class)
                        .putExtra("url", TERMS_URL)
                        .putExtra("title", getString(R.string.terms_of_use)));
                break;
            case R.id.privacy:
                startActivity(new Intent(this, TermsPrivacyActivity.class)
                        .putExtra("url", PRIVACY_URL)
                        .putExtra("title", getString(R.string.privacy_policy)));
                break;
            case R.id.licenses:
                // The licence dialog is built on this activity.
                new DialogManager(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).createLicenseDialog();
                break;
        }
    }
}
