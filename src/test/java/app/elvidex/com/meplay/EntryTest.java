package app.elvidex.com.meplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.fragment.SettingsFragment;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.SettingsModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.SharedPref;
import app.elvidex.com.meplay.util.Util;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Entry and sign-in jobs, from the launcher through the app's own screens against the stand-in backend (Facebook's
 * Graph API included: see GraphConnection).
 */
@RunWith(AppTestRunner.class)
@Config(shadows = EntryTest.GraphConnection.class)
public class EntryTest {

    @BeforeClass
    public static void backend() throws Exception {
        LocalBackend.ensureStarted();
    }

    @After
    public void stopMusicService() {
        Screens.stopMusicService();
    }

    /**
     * A remembered user goes from the launcher to the dashboard; the install is reported on the first launch only.
     */
    @Test
    @Config(shadows = AdIdService.class)
    public void launcherOpensTheDashboardAndReportsTheInstallOnce() throws Exception {
        Session.newSignedInUser("launch");
        AdIdService.lookups.set(0);
        assertEquals(DashboardActivity.class, launch().getClass());
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(SharedPref.get(app, "OperaChecked", false));
        String clickId = post("https://musicapp3.example/app_service/user.php?process_id=35", "gaid", AdIdService.ID)
                .getString("click_id");
        assertTrue(Screens.waitFor(() -> get("https://cb-odx.op-mobile.opera.com/_stub/postbacks")
                .contains("click_id=" + clickId + "&event_name=install"), 5000));

        int lookups = AdIdService.lookups.get();
        assertEquals(DashboardActivity.class, launch().getClass());
        assertEquals(lookups, AdIdService.lookups.get());
    }

    /** The landing screen opens sign-in and sign-up, and its terms text links the terms and the privacy policy. */
    @Test
    public void landingOpensSignInSignUpAndTheTermsLinks() throws Exception {
        Activity landing = launch();
        assertEquals(LandingActivity.class, landing.getClass());
        landing.findViewById(R.id.signinButton).performClick();
        assertEquals(SigninActivity.class, Screens.startNext(1000).getClass());
        landing.findViewById(R.id.signupButton).performClick();
        assertEquals(SignupActivity.class, Screens.startNext(1000).getClass());
        TextView terms = landing.findViewById(R.id.agree_terms_of_use);
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(terms);
        assertEquals("http://musicapp.example/privacy", nextStarted().getDataString());
    }

    /**
     * Facebook, new account: the button starts the SDK's login; once the SDK holds the token and profile, the
     * Graph data leads to the country picker, the user name and suggested follows, then the dashboard.
     */
    @Test
    public void facebookSignUpPicksCountryUserNameAndFollows() throws Exception {
        String email = Session.newEmail("fb");
        JSONObject fb = post("https://graph.facebook.com/_stub/account", "email", email, "first_name", "Ada",
                "last_name", "Obi", "gender", "female", "location", "Lagos, Nigeria", "age_min", "21", "age_max", "24");
        CustomDialog.follows.clear();
        Activity landing = launch();
        landing.findViewById(R.id.facebooksigninButton).performClick();
        assertEquals("com.facebook.FacebookActivity", nextStarted().getComponent().getClassName());

        signedInToFacebook(fb, "Ada", "Obi");
        landing.findViewById(R.id.facebooksigninButton).performClick();
        pickCountry("Ghana");
        Dialog edit = dialog(d -> d.findViewById(R.id.dialog_ok) != null);
        assertEquals("Ada Obi", ((EditText) edit.findViewById(R.id.dialog_full_name)).getText().toString());
        RecyclerView suggested = edit.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> suggested.getChildCount() > 0, 10000));
        suggested.getChildAt(0).findViewById(R.id.follow).performClick();
        String userName = "ada" + System.nanoTime() % 100000;
        ((EditText) edit.findViewById(R.id.dialog_user_name)).setText(userName);
        edit.findViewById(R.id.dialog_ok).performClick();

        Intent dashboard = nextStarted();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("New_Login", false));
        UserModel user = UserModel.getUser(1L);
        assertEquals(email, user.getEmail());
        assertEquals(userName, user.getUserName());
        assertEquals("GH", user.getIso());
        assertEquals(1, FollowModel.getFollows().size());
    }

    /** Google, existing account: the button starts Google's sign-in; its account signs the user in. */
    @Test
    public void googleSignInOfAnExistingAccountOpensTheDashboard() throws Exception {
        String email = Session.newEmail("google");
        Session.signUp(email, "g" + System.nanoTime());
        Activity landing = launch();
        landing.findViewById(R.id.googlesigninButton).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(landing).getNextStartedActivityForResult();
        nextStarted();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                signIn.intent.getComponent().getClassName());

        shadowOf(landing).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", googleAccount(email, "Kofi", "Mensah")));

        Intent dashboard = nextStarted();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(email, UserModel.getUser(1L).getEmail());
    }

    /** E-mail sign-in from the landing screen; remember-me keeps the user and prefills the next sign-in. */
    @Test
    public void emailSignInStoresTheUserAndOpensTheDashboard() throws Exception {
        String email = Session.newEmail("signin");
        Session.signUp(email, "signin" + System.nanoTime());
        Activity signin = signInFromLanding(email, true);

        Intent dashboard = nextStarted();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("New_Login", false));
        UserModel user = UserModel.getUser(1L);
        assertEquals(email, user.getEmail());
        assertTrue(user.isLoggedIn() && user.isRememberMe());
        Activity again = Screens.start(new Intent(signin, SigninActivity.class));
        assertEquals(email, ((EditText) again.findViewById(R.id.signupemail)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.remembercheck)).isChecked());
    }

    /** E-mail sign-up (country from the SIM), then following a suggested user, then the dashboard. */
    @Test
    public void emailSignUpThenFollowsASuggestedUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("ng");
        CustomDialog.follows.clear();
        launch().findViewById(R.id.signupButton).performClick();
        Activity signup = Screens.startNext(1000);
        assertEquals("Nigeria", ((TextView) signup.findViewById(R.id.country_select)).getText().toString());
        String email = Session.newEmail("signup");
        ((EditText) signup.findViewById(R.id.signupemail)).setText(email);
        ((EditText) signup.findViewById(R.id.username)).setText("su" + System.nanoTime() % 1000000);
        ((EditText) signup.findViewById(R.id.password)).setText(Session.PASSWORD);
        ((EditText) signup.findViewById(R.id.confirmpassword)).setText(Session.PASSWORD);
        signup.findViewById(R.id.signupButton).performClick();

        Dialog follow = dialog(d -> d.findViewById(R.id.dialog_ok) != null);
        RecyclerView suggested = follow.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> suggested.getChildCount() > 0, 10000));
        suggested.getChildAt(0).findViewById(R.id.follow).performClick();
        follow.findViewById(R.id.dialog_ok).performClick();

        Intent dashboard = nextStarted();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(email, UserModel.getUser(1L).getEmail());
        JSONObject account = post("https://api.example/app_service/user.php?process_id=5", "email", email);
        assertEquals(1, account.getJSONObject("user").getInt("following_count"));
    }

    /**
     * Sign-in's "forgot password" sends a reset code; its dialog opens the reset screen once; the mailed
     * code sets a new password, with which the user signs in.
     */
    @Test
    public void passwordResetWithTheMailedCode() throws Exception {
        String email = Session.newEmail("reset");
        Session.signUp(email, "reset" + System.nanoTime());
        launch().findViewById(R.id.signinButton).performClick();
        Screens.startNext(1000).findViewById(R.id.forgetpassword).performClick();
        Activity forgot = Screens.startNext(1000);
        ((EditText) forgot.findViewById(R.id.signupemail)).setText(email);
        forgot.findViewById(R.id.send_reset_code).performClick();

        alert(forgot.getString(R.string.reset_code_sent)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity reset = Screens.startNext(1000);
        assertEquals(ResetPasswordActivity.class, reset.getClass());
        assertNull(Screens.startNext(200));
        assertTrue(forgot.isFinishing());

        String code = get("https://api.example/_stub/mailbox?email=" + email).replaceAll(".*: ", "").trim();
        ((EditText) reset.findViewById(R.id.reset_code)).setText(code);
        ((EditText) reset.findViewById(R.id.new_password)).setText("newSecret9");
        ((EditText) reset.findViewById(R.id.confirm_new_password)).setText("newSecret9");
        reset.findViewById(R.id.reset_password).performClick();
        alert(reset.getString(R.string.password_reset_successful)).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        assertTrue(Screens.waitFor(reset::isFinishing, 1000));
        assertEquals(200, post("https://api.example/app_service/user.php?process_id=2", "email", email,
                "password", Util.saltHashPassword("newSecret9")).getInt("response_code"));
    }

    /**
     * Links from outside, app not running: https, dplk and app links open a user, an artist or the plans over
     * the dashboard; an album link starts the music service, fetches the album and opens the player.
     */
    @Test
    public void deepLinksOpenProfileArtistPlansAndPlayer() throws Exception {
        Session.newSignedInUser("link");
        noDashboard();
        Screens.musicService();
        List<Intent> user = open(Uri.parse("https://app.tunefeed.example/user/MPU7"), null);
        assertEquals(DashboardActivity.class.getName(), user.get(0).getComponent().getClassName());
        assertEquals(UserProfileActivity.class.getName(), user.get(1).getComponent().getClassName());
        assertEquals("MPU7", user.get(1).getStringExtra("gen_id"));
        List<Intent> artist = open(Uri.parse("dplk://open/artist/Ada%20Sunday"), null);
        assertEquals(ArtistProfileActivity.class.getName(), artist.get(1).getComponent().getClassName());
        assertEquals("Ada Sunday", artist.get(1).getStringExtra("artist"));
        List<Intent> plans = open(Uri.parse("app://open/plans/all"), null);
        assertEquals(SubscriptionUpgradeActivity.class.getName(), plans.get(1).getComponent().getClassName());

        List<Intent> album = open(Uri.parse("https://app.tunefeed.example/album/501"), null);
        assertEquals(DashboardActivity.class.getName(), album.get(0).getComponent().getClassName());
        assertEquals(PlayerActivity.class.getName(), album.get(1).getComponent().getClassName());
        assertEquals("Album", album.get(1).getStringExtra("Type"));
        assertEquals("Lagos Nights", MusicService.getInstance().getCurrentAlbum().getTitle());
    }

    /**
     * Push links while the app runs and the mini-player: a playlist push link fetches the playlist and opens the
     * player, which plays it; once paused there, the bottom sheet of the next screen (a user linked to) shows the
     * song and plays it on.
     */
    @Test
    public void pushLinkPlaysAndTheMiniPlayerPauses() throws Exception {
        Session.newSignedInUser("push");
        launch();
        List<Intent> playlist = open(Uri.parse("https://app.tunefeed.example/playlist/MPP1"), "PushNot");
        assertEquals(1, playlist.size());
        assertEquals("Playlist", playlist.get(0).getStringExtra("Type"));
        assertEquals("Fresh Picks", MusicService.getInstance().getCurrentPlaylist().getTitle());
        PlayerActivity player = (PlayerActivity) Screens.start(playlist.get(0));
        MusicService music = MusicService.getInstance();
        assertTrue(Screens.waitFor(() -> music.getCurrentSong() != null, 10000));
        player.togglePlayPause();
        assertTrue(Screens.waitFor(music::getPaused, 5000));

        String me = UserModel.getUser(1L).getGenid();
        List<Intent> user = open(Uri.parse("https://app.tunefeed.example/user/" + me), null);
        Activity screen = Screens.start(user.get(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_sheet).getVisibility());
        assertEquals(music.getCurrentSong().getTitle(),
                ((TextView) screen.findViewById(R.id.bottom_title)).getText().toString());
        screen.findViewById(R.id.bottom_player_pause).performClick();
        assertTrue(Screens.waitFor(() -> music.getPlayer().getPlayWhenReady(), 5000));
    }

    /**
     * The help page, and the about screen's terms and privacy pages and licence notice, open from the settings.
     */
    @Test
    public void helpTermsAndPrivacyPagesOpenFromSettings() throws Exception {
        Session.newSignedInUser("help");
        DashboardActivity dashboard = (DashboardActivity) launch();
        Activity help = openSetting(dashboard, R.id.help);
        assertEquals("https://support.example/support/solutions", loadedUrl(help));
        Activity about = openSetting(dashboard, R.id.about);
        about.findViewById(R.id.terms).performClick();
        Activity terms = Screens.startNext(1000);
        assertEquals(about.getString(R.string.terms_of_use),
                ((TextView) terms.findViewById(R.id.title)).getText().toString());
        assertEquals("http://musicapp.example/terms", loadedUrl(terms));
        about.findViewById(R.id.privacy).performClick();
        assertEquals("http://musicapp.example/privacy", loadedUrl(Screens.startNext(1000)));
        about.findViewById(R.id.licenses).performClick();
        Dialog licence = dialog(d -> d.findViewById(R.id.dialog_close) != null);
        licence.findViewById(R.id.dialog_close).performClick();
        assertFalse(licence.isShowing());
    }

    /** The Wi-Fi-only switch is stored and shown again the next time. */
    @Test
    public void wifiOnlyStreamingIsKept() throws Exception {
        Session.newSignedInUser("wifi");
        DashboardActivity dashboard = (DashboardActivity) launch();
        Activity streaming = openSetting(dashboard, R.id.streaming_network);
        Switch wifiOnly = streaming.findViewById(R.id.network_switch);
        assertFalse(wifiOnly.isChecked());
        wifiOnly.performClick();
        assertEquals("true", SettingsModel.getSetting("wifi_only"));
        Activity again = openSetting(dashboard, R.id.streaming_network);
        assertTrue(((Switch) again.findViewById(R.id.network_switch)).isChecked());
    }

    /**
     * Linking Facebook (after the SDK's login) with the profile override, making its data private, then
     * unlinking, which clears the local data and leaves the dashboard.
     */
    @Test
    public void facebookLinkPrivacyAndUnlink() throws Exception {
        String email = Session.newSignedInUser("share");
        JSONObject fb = post("https://graph.facebook.com/_stub/account", "first_name", "Ngozi", "last_name", "Eze",
                "friends", "100000000000001,100000000000002");
        DashboardActivity dashboard = (DashboardActivity) launch();
        Activity sharing = openSetting(dashboard, R.id.sharing_permissions);
        SwitchCompat link = sharing.findViewById(R.id.facebook_switch);
        SwitchCompat privacy = sharing.findViewById(R.id.facebook_privacy_switch);
        assertFalse(link.isChecked() || privacy.isEnabled());

        signedInToFacebook(fb, "Ngozi", "Eze");
        link.performClick();
        alert(sharing.getString(R.string.facebook_override_permission)).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        assertTrue(Screens.waitFor(() -> link.isChecked() && privacy.isEnabled(), 15000));
        assertTrue(UserModel.getUser(1L).isFacebookLinked());
        assertEquals("Ngozi", UserModel.getUser(1L).getFirstName());

        privacy.performClick();
        dialog(d -> d.findViewById(R.id.dialog_positive) != null).findViewById(R.id.dialog_positive).performClick();
        assertTrue(Screens.waitFor(privacy::isChecked, 10000));
        assertTrue(UserModel.getUser(1L).isFacebookPrivate());

        link.performClick();
        dialog(d -> d.findViewById(R.id.dialog_positive) != null).findViewById(R.id.dialog_positive).performClick();
        assertTrue(Screens.waitFor(() -> sharing.isFinishing() && dashboard.isFinishing(), 10000));
        assertFalse(link.isChecked());
        assertNull(UserModel.getUser(1L));
        assertEquals(0, post("https://api.example/app_service/user.php?process_id=5", "email", email)
                .getJSONObject("user").getInt("is_facebook_linked"));
    }

    /** On a paid plan the audio-quality picker saves 320 kbps for the user and the player. */
    @Test
    public void audioQualityPickerSaves320() throws Exception {
        String email = Session.newEmail("quality");
        Session.signUp(email, "q" + System.nanoTime());
        post("https://api.example/app_service/payment.php?process_id=18", "email", email, "code", "PREMIUM7");
        Session.signIn(email);
        DashboardActivity dashboard = (DashboardActivity) launch();
        dashboard.findViewById(R.id.bottom_nav_settings).performClick();
        Screens.waitFor(() -> dashboard.findViewById(R.id.audio_quality) != null, 5000);
        dashboard.findViewById(R.id.audio_quality).performClick();
        Dialog picker = dialog(d -> d.findViewById(R.id.save_quality) != null);
        RadioButton q320 = picker.findViewById(R.id.quality_320);
        assertTrue(((RadioButton) picker.findViewById(R.id.quality_192)).isChecked() && q320.isEnabled());
        q320.performClick();
        picker.findViewById(R.id.save_quality).performClick();
        assertEquals("320", UserModel.getUser(1L).getStreamQuality());
        // the server has it too: the dialog closes once it answers, and the next settings load keeps 320
        assertTrue(Screens.waitFor(() -> !picker.isShowing(), 10000));
        dashboard.findViewById(R.id.bottom_nav_home).performClick();
        dashboard.findViewById(R.id.bottom_nav_settings).performClick();
        WalletTest.settle();
        assertTrue(((CompoundButton) SettingsFragment.getInstance().getView().findViewById(R.id.quality_320)).isChecked());
    }

    // ---------------------------------------------------------------------------------------- helpers

    /**
     * Starts the app from its launcher entry and returns the screen the splash screen opens (a dashboard with its
     * music service).
     */
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Screens.musicService();
        Screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return Screens.startNext(15000);
    }

    /** From the launcher's landing screen, signs the account in (remember-me as given); returns the sign-in screen. */
    static Activity signInFromLanding(String email, boolean remember) {
        launch().findViewById(R.id.signinButton).performClick();
        Activity signin = Screens.startNext(1000);
        ((EditText) signin.findViewById(R.id.signupemail)).setText(email);
        ((EditText) signin.findViewById(R.id.password)).setText(Session.PASSWORD);
        ((CheckBox) signin.findViewById(R.id.remembercheck)).setChecked(remember);
        signin.findViewById(R.id.signinButton).performClick();
        return signin;
    }

    /** Opens a settings row of the dashboard's settings tab and returns the screen it starts. */
    static Activity openSetting(DashboardActivity dashboard, int row) {
        dashboard.findViewById(R.id.bottom_nav_settings).performClick();
        Screens.waitFor(() -> dashboard.findViewById(row) != null, 5000);
        dashboard.findViewById(row).performClick();
        return Screens.startNext(5000);
    }

    /** The URL the screen's web view was asked to load. */
    static String loadedUrl(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Opens the link as the system does (the activity whose intent filter takes it), waits until that screen is
     * done, and returns the screens it started.
     */
    static List<Intent> open(Uri link, String from) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        if (from != null) view.putExtra("From", from);
        Activity screen = Screens.start(view);
        Screens.waitFor(screen::isFinishing, 15000);
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, next);
        return started;
    }

    /** As in a new process: no dashboard yet (Robolectric keeps the app's static fields from test to test). */
    static void noDashboard() throws Exception {
        Field dashboard = DashboardActivity.class.getDeclaredField("sActivity");
        dashboard.setAccessible(true);
        dashboard.set(null, null);
    }

    /** The next activity the app asked to start (not started), waiting for background work. */
    static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        return next[0];
    }

    /** The latest showing dialog that the test accepts, waiting for background work. */
    static Dialog dialog(Predicate<Dialog> which) {
        Dialog[] shown = new Dialog[1];
        Screens.waitFor(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0 && shown[0] == null; i--) {
                if (dialogs.get(i).isShowing() && which.test(dialogs.get(i))) shown[0] = dialogs.get(i);
            }
            return shown[0] != null;
        }, 15000);
        if (shown[0] == null) throw new AssertionError("no such dialog is showing");
        return shown[0];
    }

    /** The showing alert dialog with this message. */
    static AlertDialog alert(String message) {
        return (AlertDialog) dialog(d -> d instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
    }

    /** Types the name into the country picker's search field and taps the first country left. */
    static void pickCountry(String name) {
        View content = dialog(d -> d.findViewById(R.id.list) == null
                && Screens.find(d.getWindow().getDecorView(), RecyclerView.class) != null).getWindow().getDecorView();
        Screens.find(content, EditText.class).setText(name);
        RecyclerView countries = Screens.find(content, RecyclerView.class);
        Screens.waitFor(() -> countries.getChildCount() > 0
                && name.equals(((TextView) countries.getChildAt(0)).getText().toString()), 5000);
        countries.getChildAt(0).performClick();
    }

    /** A Google account as Google's sign-in returns it (read from the JSON form the SDK stores accounts in). */
    static GoogleSignInAccount googleAccount(String email, String givenName, String familyName) throws Exception {
        return GoogleSignInAccount.zaa(new JSONObject().put("id", String.valueOf(100000000000L + email.hashCode()))
                .put("email", email).put("givenName", givenName).put("familyName", familyName)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "stand-in")
                .put("grantedScopes", new JSONArray().put("email").put("profile"))
                .toString());
    }

    /** What the Facebook SDK holds after a login to the stand-in account: the current token and profile. */
    static void signedInToFacebook(JSONObject account, String firstName, String lastName) throws Exception {
        String id = account.getString("id");
        AccessToken.setCurrentAccessToken(new AccessToken(account.getString("access_token"),
                FacebookSdk.getApplicationId(), id, Arrays.asList("public_profile", "email", "user_friends",
                "user_gender", "user_location", "user_age_range"), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
        Profile.setCurrentProfile(new Profile(id, firstName, null, lastName, firstName + " " + lastName, null));
    }

    /** Posts a form (name, value, ...) to the stand-in backend as the app does and returns the JSON reply. */
    static JSONObject post(String url, String... fields) throws Exception {
        FormBody.Builder body = new FormBody.Builder().add("api_client_code", "MPL3");
        for (int i = 0; i + 1 < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(url).header("Authorization", Util.getAuthorization())
                .post(body.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** The body of a GET from the stand-in backend ("" when it cannot be read). */
    static String get(String url) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        } catch (IOException e) {
            return "";
        }
    }

    /** Google Play services' advertising-id service, which Robolectric lacks: a fixed id, ad tracking allowed. */
    @Implements(AdvertisingIdClient.class)
    public static class AdIdService {
        static final String ID = UUID.randomUUID().toString();
        static final AtomicInteger lookups = new AtomicInteger();

        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            lookups.incrementAndGet();
            return new AdvertisingIdClient.Info(ID, false);
        }
    }

    /**
     * The Facebook SDK's Graph connection as it behaves on Android, where HttpURLConnection sends a GET without a
     * body in chunked streaming mode; the JVM's refuses such a GET, so here the connection is made without that mode.
     */
    @Implements(GraphRequest.class)
    public static class GraphConnection {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            return connection;
        }
    }
}
