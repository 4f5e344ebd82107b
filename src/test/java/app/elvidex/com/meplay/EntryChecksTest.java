/*
 * Drives the entry, sign-in, sign-up, password-reset, social sign-in, deep-link and settings
 * screens under Robolectric, feeding bad input one step at a time and asserting the alert, toast
 * or field error each step produces. The static helpers from EntryTest start screens, wait for
 * dialogs and call the backend, while Session creates accounts and Screens starts activities and
 * waits. Connectivity is switched through the shadow ConnectivityManager: offline() clears the
 * active network, and the @After online() puts back the network captured when the test instance
 * was made. Each click depends on the previous alert: a field is filled only after the alert for
 * its empty value has been seen, so the next click reaches the next check.
 */
package app.elvidex.com.meplay;

import static app.elvidex.com.meplay.EntryTest.alert;
import static app.elvidex.com.meplay.EntryTest.dialog;
import static app.elvidex.com.meplay.EntryTest.launch;
import static app.elvidex.com.meplay.EntryTest.open;
import static app.elvidex.com.meplay.EntryTest.openSetting;
import static app.elvidex.com.meplay.EntryTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;

import app.elvidex.com.meplay.model.db.UserModel;

import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The input checks and error paths of the entry, sign-in, deep-link and settings screens. */
@RunWith(AppTestRunner.class)
@Config(shadows = EntryTest.GraphConnection.class)
public class EntryChecksTest {

    /**
     * JUnit builds a new instance for every test, so this captures the default active network
     * before any test has cleared it; online() restores exactly this object.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();

    /**
     * The backend is started once per class, before any test posts to it or a screen calls it.
     */
    @BeforeClass
    public static void backend() throws Exception {
        LocalBackend.ensureStarted();
    }

    /**
     * Runs even when a test fails midway while offline, so the next test never starts without a
     * connection.
     */
    @After
    public void online() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    /**
     * launch() starts the music service, so it is stopped after every test to keep one test's
     * playback from leaking into the next.
     */
    @After
    public void stopMusicService() {
        Screens.stopMusicService();
    }

    /**
     * With no active network the screens' connection check fails, which these tests use to reach
     * the connection_not_available branch before any field is read.
     */
    private void offline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * The alerts appear in a fixed order: connection, e-mail, password, then the server's answer.
     */
    @Test
    public void signInChecksConnectionEmailPasswordAndTheServersAnswer() throws Exception {
        String email = Session.newEmail("check");
        Session.signUp(email, "check" + System.nanoTime());
        launch().findViewById(R.id.signinButton).performClick();
        Activity signin = Screens.startNext(1000);
        // Going offline with every field still empty shows the connection check runs before the
        // e-mail check.
        offline();
        signin.findViewById(R.id.signinButton).performClick();
        alert(app.getString(R.string.connection_not_available));
        online();
        signin.findViewById(R.id.signinButton).performClick();
        alert(app.getString(R.string.valid_email));
        ((EditText) signin.findViewById(R.id.signupemail)).setText(email);
        signin.findViewById(R.id.signinButton).performClick();
        alert(app.getString(R.string.password_cannot_empty));
        ((EditText) signin.findViewById(R.id.password)).setText("not" + Session.PASSWORD);
        signin.findViewById(R.id.signinButton).performClick();
        // A wrong password gets past the local checks and is refused by the server; its message is
        // shown under the signin_1 title.
        assertEquals(app.getString(R.string.signin_1), shadowOf(alert("Wrong e-mail or password")).getTitle());
        // The refused sign-in must leave no user in row 1, the row later tests read as the
        // signed-in user.
        assertNull(UserModel.getUser(1L));
    }

    /** Without remember-me a signed-in user starts on the landing screen next time. */
    @Test
    public void launcherOpensTheLandingScreenForAUserNotRemembered() throws Exception {
        // Shows that the launcher decides by remember-me and not by the logged-in flag alone.
        String email = Session.newEmail("forget");
        Session.signUp(email, "forget" + System.nanoTime());
        // Passing false unticks remember-me before signing in, yet the sign-in itself still
        // completes.
        EntryTest.signInFromLanding(email, false);
        assertEquals(DashboardActivity.class.getName(), EntryTest.nextStarted().getComponent().getClassName());
        assertTrue(UserModel.getUser(1L).isLoggedIn());
        // Although row 1 is marked logged in, the launcher sends this user back to the landing
        // screen.
        assertEquals(LandingActivity.class, launch().getClass());
    }

    /**
     * Sign-up checks run in order: e-mail empty, e-mail format, user name, password, confirmation,
     * match, then the server.
     */
    @Test
    public void signUpChecksEmailUserNamePasswordsCountryAndTheServersAnswer() throws Exception {
        String taken = Session.newEmail("taken");
        Session.signUp(taken, "taken" + System.nanoTime());
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // A SIM country of "ng" prefills the country, so the first form never reaches the
        // missing-country branch.
        shadowOf(phone).setSimCountryIso("ng");
        launch().findViewById(R.id.signupButton).performClick();
        Activity signup = Screens.startNext(1000);
        signup.findViewById(R.id.signupButton).performClick();
        alert(app.getString(R.string.non_empty_email));
        ((EditText) signup.findViewById(R.id.signupemail)).setText("taken.at.test.example");
        signup.findViewById(R.id.signupButton).performClick();
        alert(app.getString(R.string.invalid_email));
        ((EditText) signup.findViewById(R.id.signupemail)).setText(taken);
        ((EditText) signup.findViewById(R.id.username)).setText("two words");
        signup.findViewById(R.id.signupButton).performClick();
        alert(app.getString(R.string.invalid_username));
        ((EditText) signup.findViewById(R.id.username)).setText("taken" + System.nanoTime());
        signup.findViewById(R.id.signupButton).performClick();
        alert(app.getString(R.string.empty_password));
        ((EditText) signup.findViewById(R.id.password)).setText(Session.PASSWORD);
        signup.findViewById(R.id.signupButton).performClick();
        alert(app.getString(R.string.empty_confirm_password));
        ((EditText) signup.findViewById(R.id.confirmpassword)).setText("x" + Session.PASSWORD);
        signup.findViewById(R.id.signupButton).performClick();
        alert(app.getString(R.string.confirm_password_mismatch));
        ((EditText) signup.findViewById(R.id.confirmpassword)).setText(Session.PASSWORD);
        signup.findViewById(R.id.signupButton).performClick();
        // All local checks pass here, so the click reaches the server, which refuses the already
        // registered e-mail by name.
        AlertDialog refused = alert("An account with " + taken + " already exists");
        assertEquals(app.getString(R.string.signup_1), shadowOf(refused).getTitle());

        // An empty SIM country leaves the country unset for a sign-up screen started directly.
        shadowOf(phone).setSimCountryIso("");
        Activity noCountry = Screens.start(new Intent(app, SignupActivity.class));
        ((EditText) noCountry.findViewById(R.id.signupemail)).setText(Session.newEmail("nocountry"));
        ((EditText) noCountry.findViewById(R.id.password)).setText(Session.PASSWORD);
        ((EditText) noCountry.findViewById(R.id.confirmpassword)).setText(Session.PASSWORD);
        // No user name is typed on this screen, yet the click still ends at the country toast and
        // the screen finishing.
        noCountry.findViewById(R.id.signupButton).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.country_picker_error)));
        assertTrue(noCountry.isFinishing());
    }

    /**
     * The forgot-password screen is reached from sign-in, as a user would; the reset screen is
     * then started on its own.
     */
    @Test
    public void passwordResetChecksEmailCodePasswordsAndTheServersAnswer() throws Exception {
        launch().findViewById(R.id.signinButton).performClick();
        Screens.startNext(1000).findViewById(R.id.forgetpassword).performClick();
        Activity forgot = Screens.startNext(1000);
        // As on sign-in, the connection check comes before the e-mail checks.
        offline();
        forgot.findViewById(R.id.send_reset_code).performClick();
        alert(app.getString(R.string.connection_not_available));
        online();
        forgot.findViewById(R.id.send_reset_code).performClick();
        alert(app.getString(R.string.non_empty_email));
        ((EditText) forgot.findViewById(R.id.signupemail)).setText("nobody");
        forgot.findViewById(R.id.send_reset_code).performClick();
        alert(app.getString(R.string.invalid_email));
        String nobody = Session.newEmail("nobody");
        ((EditText) forgot.findViewById(R.id.signupemail)).setText(nobody);
        forgot.findViewById(R.id.send_reset_code).performClick();
        // A well-formed but unregistered e-mail is refused by the server, with the address echoed
        // in the message.
        alert("There is no account with the e-mail address " + nobody);
        // On that refusal no screen is started, so the reset screen is never offered.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Started directly, with no code sent, so only its own checks and the server's refusal are
        // tested.
        Activity reset = Screens.start(new Intent(app, ResetPasswordActivity.class));
        reset.findViewById(R.id.reset_password).performClick();
        alert(app.getString(R.string.empty_reset_code_cant));
        ((EditText) reset.findViewById(R.id.reset_code)).setText("abcdef");
        reset.findViewById(R.id.reset_password).performClick();
        alert(app.getString(R.string.empty_password));
        ((EditText) reset.findViewById(R.id.new_password)).setText("newSecret9");
        reset.findViewById(R.id.reset_password).performClick();
        alert(app.getString(R.string.empty_confirm_password));
        ((EditText) reset.findViewById(R.id.confirm_new_password)).setText("newSecret8");
        reset.findViewById(R.id.reset_password).performClick();
        alert(app.getString(R.string.confirm_password_mismatch));
        ((EditText) reset.findViewById(R.id.confirm_new_password)).setText("newSecret9");
        reset.findViewById(R.id.reset_password).performClick();
        // Every local check passes and the server refuses the made-up code; the screen must stay
        // open for another try.
        alert("The reset code is not valid");
        assertFalse(reset.isFinishing());
    }

    /**
     * Facebook and Google sign-in: offline; a Facebook account that shares no e-mail; Google's refusal; a new Google
     * account whose chosen user name has a space.
     */
    @Test
    public void socialSignInChecksConnectionEmailGoogleErrorAndUserName() throws Exception {
        // All social paths start from the same landing screen, which stays open throughout.
        Activity landing = launch();
        offline();
        landing.findViewById(R.id.facebooksigninButton).performClick();
        alert(app.getString(R.string.connection_not_available));
        online();

        // The account is created with names only, and the SDK is given its token and profile, so
        // the button goes straight to the Graph data and finds no e-mail.
        EntryTest.signedInToFacebook(post("https://graph.facebook.com/_stub/account", "first_name", "No",
                "last_name", "Mail"), "No", "Mail");
        landing.findViewById(R.id.facebooksigninButton).performClick();
        assertEquals(app.getString(R.string.facebook_login),
                shadowOf(alert(app.getString(R.string.email_retrieval_failed))).getTitle());

        landing.findViewById(R.id.googlesigninButton).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(landing).getNextStartedActivityForResult();
        // A cancelled result carrying a status; the toast must echo that status code as given.
        shadowOf(landing).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals("Google Sign in failed. Code 12501", ShadowToast.getTextOfLatestToast());

        // A Google e-mail not yet registered makes the app ask for a country and then a user name.
        String email = Session.newEmail("newgoogle");
        landing.findViewById(R.id.googlesigninButton).performClick();
        signIn = shadowOf(landing).getNextStartedActivityForResult();
        shadowOf(landing).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", EntryTest.googleAccount(email, "Yaw", "Boateng")));
        EntryTest.pickCountry("Ghana");
        Dialog edit = dialog(d -> d.findViewById(R.id.dialog_ok) != null);
        EditText userName = edit.findViewById(R.id.dialog_user_name);
        userName.setText("yaw boateng");
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        edit.findViewById(R.id.dialog_ok).performClick();
        // The space is reported as an error on the field itself, the dialog stays open and nothing
        // is started.
        assertEquals(app.getString(R.string.username_no_space), String.valueOf(userName.getError()));
        assertTrue(edit.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Deep links: no user (back to the landing screen); a link to nothing; an album that does not exist; no
     * connection.
     */
    @Test
    public void deepLinksReportNoUserInvalidPathMissingContentAndNoConnection() throws Exception {
        // Opened before anyone signs in, the album link can only send the user back to the landing
        // screen.
        Uri album = Uri.parse("https://app.tunefeed.example/album/501");
        List<Intent> started = open(album, null);
        assertEquals(1, started.size());
        assertEquals(LandingActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.user_profile_error)));

        // A user is signed in and launch() runs, so the later links find a signed-in app.
        Session.newSignedInUser("badlink");
        launch();
        // A link with no content path starts nothing and only shows a toast.
        assertTrue(open(Uri.parse("https://app.tunefeed.example/"), null).isEmpty());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.invalid_content_path)));
        // A well-formed album link whose id the server does not know starts nothing either.
        assertTrue(open(Uri.parse("https://app.tunefeed.example/album/999999"), null).isEmpty());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.content_not_found)));
        // The same album link that works online reports the missing connection instead.
        offline();
        assertTrue(open(album, null).isEmpty());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.connection_not_available)));
    }

    /**
     * The help page sends support log-in pages to the solutions page and steps back through its own history before
     * it leaves; the terms page reloads itself for the site's own links.
     */
    @Test
    public void helpAndTermsPagesKeepTheirOwnNavigation() throws Exception {
        // Uses one dashboard for both the help page and the about page.
        Session.newSignedInUser("pages");
        DashboardActivity dashboard = (DashboardActivity) launch();
        Activity help = openSetting(dashboard, R.id.help);
        WebView web = help.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String topic = "https://support.example/support/solutions/articles/1";
        // An article page on the support site is not overridden and loads in the web view.
        assertFalse(client.shouldOverrideUrlLoading(web, topic));
        web.loadUrl(topic);
        // Robolectric's WebView keeps no history of its own loads; a device's holds both pages.
        shadowOf(web).pushEntryToHistory("https://support.example/support/solutions");
        shadowOf(web).pushEntryToHistory(topic);
        // Tells the client which page is showing, as the web view would once the article starts
        // loading.
        client.onPageStarted(web, topic, null);
        // A support log-in link is taken over by the client, which loads the solutions page
        // instead; the wait allows that load to be posted.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://support.example/support/login"));
        assertTrue(Screens.waitFor(() -> "https://support.example/support/solutions"
                .equals(shadowOf(web).getLastLoadedUrl()), 1000));
        help.findViewById(R.id.back_button).performClick();
        // Runs the work posted by the back click, so the check that follows sees its outcome.
        shadowOf(Looper.getMainLooper()).idle();
        // With history behind the current page, back steps through the web view instead of closing
        // the screen.
        assertFalse(help.isFinishing());
        // Once the solutions page is reported as current, the next back press closes the screen.
        client.onPageStarted(web, "https://support.example/support/solutions", null);
        help.findViewById(R.id.back_button).performClick();
        assertTrue(help.isFinishing());

        Activity about = openSetting(dashboard, R.id.about);
        about.findViewById(R.id.terms).performClick();
        WebView page = Screens.startNext(1000).findViewById(R.id.webview);
        WebViewClient terms = shadowOf(page).getWebViewClient();
        // The first page is not overridden and loads normally.
        assertFalse(terms.shouldOverrideUrlLoading(page, request("https://example.com/")));
        page.loadUrl("https://example.com/");
        // A link to another site is taken over, and the terms page loads its own terms address
        // again.
        assertTrue(terms.shouldOverrideUrlLoading(page, request("https://twitter.com/musicapp")));
        assertTrue(Screens.waitFor(() -> "http://musicapp.example/terms"
                .equals(shadowOf(page).getLastLoadedUrl()), 1000));
    }

    /** Offline, the help page says so, and a Facebook switch tap is undone with a message. */
    @Test
    public void helpAndSharingScreensSayWhenOffline() throws Exception {
        // The dashboard is launched online and the network is removed afterwards, so only the
        // settings screens see the missing connection.
        Session.newSignedInUser("offline");
        DashboardActivity dashboard = (DashboardActivity) launch();
        offline();
        openSetting(dashboard, R.id.help);
        alert(app.getString(R.string.connection_not_available));
        Activity sharing = openSetting(dashboard, R.id.sharing_permissions);
        SwitchCompat link = sharing.findViewById(R.id.facebook_switch);
        // The tap turns the switch on; offline, the screen turns it back off and shows the
        // connection toast.
        link.performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.connection_not_available)));
        assertFalse(link.isChecked());
    }

    /** On the free plan the audio-quality picker keeps 192 kbps and does not offer 320. */
    @Test
    public void audioQualityPickerHoldsTheFreePlanTo192() throws Exception {
        // A newly created account is on the free plan, as the paid-plan test in EntryTest needs a
        // code to leave it.
        Session.newSignedInUser("free");
        DashboardActivity dashboard = (DashboardActivity) launch();
        dashboard.findViewById(R.id.bottom_nav_settings).performClick();
        // The settings tab fills its rows after the click, so the row is awaited before it is
        // tapped.
        Screens.waitFor(() -> dashboard.findViewById(R.id.audio_quality) != null, 5000);
        dashboard.findViewById(R.id.audio_quality).performClick();
        Dialog picker = dialog(d -> d.findViewById(R.id.save_quality) != null);
        assertTrue(((RadioButton) picker.findViewById(R.id.quality_192)).isChecked());
        // 320 is shown but disabled, while 192 stays the selected choice.
        assertFalse(picker.findViewById(R.id.quality_320).isEnabled());
    }

    /** A link as the web view reports it to a client. */
    private static WebResourceRequest request(String url) {
        // Every call returns a main-frame GET with a gesture, no redirect and no headers, so the
        // URL is the only part that differs between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
