/*
 * Exercises DashboardActivity and its five tabs (home, playlists, my playlists, feeds, settings)
 * under Robolectric. Each test creates and signs in a new account through Session, starts the
 * dashboard with MusicService running and drives it with clicks, checking the activity intents the
 * app asks for, dialogs, toasts, local models and the backend's replies. WorkManager and
 * FileProvider keep static state, so both are reset before each test for the new application, and
 * the service is stopped after each. The static helpers (startDashboard, online, runCheckup,
 * nextIntent, card, the dialog and menu helpers) carry the shared steps; online() keeps the first
 * active network in a static field so it can restore it.
 */
package app.elvidex.com.meplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.elvidex.com.meplay.adapter.AlbumListAdapter;
import app.elvidex.com.meplay.adapter.WhatsNewListAdapter;
import app.elvidex.com.meplay.dialogfragment.DashboardPreferencesDialog;
import app.elvidex.com.meplay.dialogfragment.SettingPreferencesDialog;
import app.elvidex.com.meplay.fragment.FeedsFragment;
import app.elvidex.com.meplay.fragment.HomeFragment;
import app.elvidex.com.meplay.fragment.MyPlaylistFragment;
import app.elvidex.com.meplay.fragment.PlaylistFragment;
import app.elvidex.com.meplay.fragment.SettingsFragment;
import app.elvidex.com.meplay.model.Feed;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.FeedModel;
import app.elvidex.com.meplay.model.db.LayerModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.service.MusicService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The dashboard and its five tabs, from sign-in, against the stand-in backend. */
@RunWith(AppTestRunner.class)
public class DashboardTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test of the class, so all tests use one running LocalBackend.
        LocalBackend.ensureStarted();
    }


    /**
     * WorkManager as the app's start-up initializer sets it up (the merged manifest's InitializationProvider), for
     * this test's application: its instance is static, so the previous test's one is dropped first. Work that it
     * schedules does not run here.
     */
    @Before
    public void workManager() {
        // Clearing the static delegate lets initialize accept a new set-up; WorkManager refuses a
        // second initialization while an instance exists.
        WorkManagerImpl.setDelegate(null);
        // The process name is the application's own, so the set-up counts as the main process.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder()
                .setDefaultProcessName(Application.getProcessName()).build());
    }

    /** FileProvider's paths are static too, so the previous test's files directory is dropped as well. */
    @Before
    public void fileProvider() throws Exception {
        // sCache is FileProvider's private static map of path strategies; it is reached by
        // reflection.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** The test's loads are answered within it, so that no reply reaches the next test's application. */
    @After
    public void settle() {
        // Stopping the service makes it drop the test's outstanding loads.
        Screens.stopMusicService();
    }

    /** Starts the dashboard with its MusicService up, as the system creates it for startService/bindService. */
    static DashboardActivity startDashboard(Intent intent) {
        // The service is made first so that the dashboard finds it when it starts or binds to it.
        Screens.musicService();
        return (DashboardActivity) Screens.start(intent);
    }

    /** Turns the device's network off (false) or back on (true). */
    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the first call records the network, so a later online(true) restores the real one
        // even after an online(false).
        if (savedNetwork == null) savedNetwork = cm.getActiveNetworkInfo();
        // A null active network is what ConnectivityManager returns with no connection.
        shadowOf(cm).setActiveNetworkInfo(on ? savedNetwork : null);
    }

    /**
     * Static, so it outlives each test and every later call reuses the first recorded network.
     */
    private static NetworkInfo savedNetwork;

    /**
     * What the push/feed worker (PushNotWorker, run by WorkManager) does for the signed-in user: resource.php 36,
     * reply handed to the running MusicService.
     */
    static void runCheckup() throws Exception {
        // The signed-in user is stored with id 1.
        UserModel user = UserModel.getUser(1L);
        // resource.php operation 36 takes the user's email and country code.
        JSONObject reply = Session.post("resource.php", 36, "email", user.getEmail(), "country", user.getCountryCode());
        // The reply is handed to the running service, as the worker does.
        MusicService.getInstance().handleCheckupResponse(reply);
        // Idling the main looper runs the UI work the reply posts, such as the badge and
        // notifications, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new account, signed in through the app, and its dashboard. */
    static DashboardActivity signedInDashboard(String prefix) throws Exception {
        String email = Session.newEmail(prefix);
        // The password gets a nanoTime suffix so that each account has its own.
        Session.signUp(email, prefix + System.nanoTime());
        return startDashboard(Session.signIn(email));
    }

    /** The dashboard's own banner (list rows have AdViews of the same id). */
    static View banner(DashboardActivity dash) {
        // Only direct children of the bottom nav's parent are searched, so the AdViews of the same
        // id inside list rows are never matched; null if none is there.
        ViewGroup parent = (ViewGroup) dash.findViewById(R.id.bottom_nav_view).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getId() == R.id.adView) return parent.getChildAt(i);
        }
        return null;
    }


    /** The next activity intent the app asked for (without starting it), or null. */
    static Intent nextIntent(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes each intent, so every call returns the next new request;
        // null after millis without one.
        Screens.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** The row's holder at position, scrolled into place. */
    static View card(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The holder exists only once the row has been laid out after the scroll; if that takes
        // over 3 s, the next line fails.
        Screens.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a view of the latest (DialogPlus or plain) dialog. */
    static void clickInDialog(int id) {
        // Uses the latest dialog only, so the dialog must already be shown.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Idling runs the click's posted work before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when a showing dialog shows the text. */
    static boolean dialogShows(String text) {
        // getShownDialogs also keeps dismissed dialogs, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Screens.visibleTexts(dialog.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty list when no dialog is showing keeps the waitFor lambdas from failing on null.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : Screens.visibleTexts(dialog.getWindow().getDecorView());
    }

    @Test
    public void newLoginOffersTrialShowsAdsAndReminder() throws Exception {
        String email = Session.newEmail("dash");
        Session.signUp(email, "dash" + System.nanoTime());
        Intent intent = Session.signIn(email);
        // The stored user is marked as new, which makes the dashboard offer the free trial.
        UserModel.updateNewUser(true); // as SignupActivity stores a new account
        DashboardActivity dash = startDashboard(intent);
        // free plan: the banner is shown
        assertEquals(View.VISIBLE, banner(dash).getVisibility());
        // The trial offer is a dialog fragment found by its tag.
        DialogFragment trial = (DialogFragment) dash.getSupportFragmentManager().findFragmentByTag("FreeTrialDialog");
        assertNotNull(trial);
        // version check answered "1.6.3" (current), so the reminder follows
        Screens.waitFor(() -> dialogTexts().contains(dash.getString(R.string.upgrade_reminder_title)), 5000);
        assertTrue(dialogTexts().contains(dash.getString(R.string.upgrade_reminder_title)));
        // The reminder is closed first; the trial's "not now" then leads to the genre preferences
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.not_now).performClick();
        trial.getDialog().findViewById(R.id.not_now_btn).performClick();
        Screens.waitFor(() -> DashboardPreferencesDialog.getInstance() != null, 2000);
        assertNotNull(DashboardPreferencesDialog.getInstance());
        // Leaving the trial offer clears the stored new-user flag.
        assertTrue(!UserModel.getUser(1L).isNewUser());
        // the app goes to the background while the picked genres are saved
        DashboardPreferencesDialog.getInstance().prefs.add("Afrobeats");
        // Tapping the title saves the picked genres.
        DashboardPreferencesDialog.getInstance().getView().findViewById(R.id.title).performClick();
        // The activity's state is saved while that save is still under way.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(dash, new Bundle());
        // The preferences dialog must still be gone within 10 s even though the state was saved.
        assertTrue(Screens.waitFor(() -> DashboardPreferencesDialog.getInstance() == null, 10000));
    }

    @Test
    public void homeShowsLayersAndEachKindOfCardActs() throws Exception {
        DashboardActivity dash = signedInDashboard("home");
        dash.findViewById(R.id.bottom_nav_home).performClick();
        HomeFragment home = HomeFragment.getInstance();
        // The tenth layer turns visible once the home layers are drawn.
        assertTrue(Screens.waitFor(() -> home.layer10.getVisibility() == View.VISIBLE, 10000));
        assertEquals("What's New", home.layer1Title.getText().toString());
        // The first list, mRecyclerView, holds the genres.
        assertTrue(home.mRecyclerView.getAdapter().getItemCount() > 0); // genres

        // (rows 1-3 also take the service's what's-new/playlist/album lists, so the kinds are tried on later rows)
        // single: song info, then play
        card(home.mRecyclerView4, 0).performClick();
        clickInDialog(R.id.play_button);
        // A single from a layer opens PlayerActivity with From "LayerList", Type 0 and the song's
        // Index as the text "0".
        Intent play = nextIntent(2000);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("LayerList", play.getStringExtra("From"));
        assertEquals(0, play.getIntExtra("Type", -1));
        assertEquals("0", play.getStringExtra("Index"));
        // album
        card(home.mRecyclerView5, 0).performClick();
        clickInDialog(R.id.play_button);
        // Album cards send Type 2.
        assertEquals(2, nextIntent(2000).getIntExtra("Type", -1));
        // playlist
        card(home.mRecyclerView8, 0).performClick();
        clickInDialog(R.id.play_button);
        // Playlist cards send Type 1.
        assertEquals(1, nextIntent(2000).getIntExtra("Type", -1));
        // artist and user open their profiles
        card(home.mRecyclerView7, 0).performClick();
        Intent artist = nextIntent(2000);
        // Artist cards go straight to the artist's profile with its name; user cards, below, to
        // the user profile with a gen_id.
        assertEquals(ArtistProfileActivity.class.getName(), artist.getComponent().getClassName());
        assertNotNull(artist.getStringExtra("artist"));
        card(home.mRecyclerView10, 0).performClick();
        Intent user = nextIntent(2000);
        assertEquals(UserProfileActivity.class.getName(), user.getComponent().getClassName());
        assertNotNull(user.getStringExtra("gen_id"));

        // view all of the 11-song layer; on the free plan its ninth card is an ad
        RecyclerView trending = home.mRecyclerView4;
        // On the free plan the ninth card (position 8) has view type 1, the ad; the paid-plan test
        // expects 0 there.
        assertEquals(1, trending.getAdapter().getItemViewType(8));
        // The view-all card is always the last one.
        int viewAll = trending.getAdapter().getItemCount() - 1;
        // The view-all card has no overflow menu.
        assertEquals("no menu on view-all", View.GONE, card(trending, viewAll).findViewById(R.id.overflow).getVisibility());
        card(trending, viewAll).performClick();
        Intent all = nextIntent(2000);
        // Position names the layer as text, "4" for mRecyclerView4.
        assertEquals("4", all.getStringExtra("Position"));
        AllLayerContentActivity screen = (AllLayerContentActivity) Screens.start(all);
        RecyclerView grid = screen.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> grid.getAdapter() != null, 10000));
        // The full screen lists the layer's 11 songs.
        assertEquals(11, grid.getAdapter().getItemCount());
    }

    @Test
    public void whatsNewRowPlaysAFreshSongAndViewsAll() throws Exception {
        DashboardActivity dash = signedInDashboard("whatsnew");
        dash.findViewById(R.id.bottom_nav_home).performClick();
        HomeFragment home = HomeFragment.getInstance();
        // Without settling, a later redraw could replace the lists under the asserts.
        WalletTest.settle(); // the layers are drawn twice (stored, then fetched), and the service's lists follow each
        // once the layers are drawn, the service's lists take rows 1 to 3, which stay shown
        assertTrue(Screens.waitFor(() -> home.mRecyclerView1.getAdapter() instanceof WhatsNewListAdapter
                && home.mRecyclerView3.getAdapter() instanceof AlbumListAdapter, 10000));
        assertEquals(View.VISIBLE, home.layer2.getVisibility());
        assertEquals(View.VISIBLE, home.layer3.getVisibility());
        // The message carries the expected sum: 9 songs plus the view-all card is 10.
        assertEquals("nine of the 23 songs and view-all", 10, home.mRecyclerView1.getAdapter().getItemCount());

        card(home.mRecyclerView1, 0).performClick();
        clickInDialog(R.id.play_button);
        Intent play = nextIntent(2000);
        // The what's-new row marks its plays with From "WhatsNew".
        assertEquals("WhatsNew", play.getStringExtra("From"));
        // Broadcasts are cleared before the player starts, so the first ACTION_LATEST found
        // belongs to this play.
        shadowOf(dash.getApplication()).clearBroadcastIntents();
        Screens.start(play);
        Intent[] latest = new Intent[1];
        // findFirst takes the earliest matching broadcast, the player's first announced song.
        assertTrue(Screens.waitFor(() -> (latest[0] = shadowOf(dash.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MusicService.ACTION_LATEST.equals(i.getAction())).findFirst().orElse(null)) != null, 10000));
        assertEquals("the newest song", "Brand New Day", ((SongData) latest[0].getSerializableExtra("Current Song")).getTitle());

        // Position 9 is the view-all card, right after the nine songs.
        card(home.mRecyclerView1, 9).performClick();
        Intent all = nextIntent(2000);
        // The what's-new layer is sent as Position "1".
        assertEquals("1", all.getStringExtra("Position"));
        AllLayerContentActivity screen = (AllLayerContentActivity) Screens.start(all);
        RecyclerView grid = screen.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> grid.getAdapter() != null, 10000));
        // The full list shows 7 items.
        assertEquals(7, grid.getAdapter().getItemCount());
    }

    @Test
    public void offlineHomeOffersReloadThatLoadsTheLayers() throws Exception {
        String email = Session.newEmail("offline");
        Session.signUp(email, "offline" + System.nanoTime());
        Intent intent = Session.signIn(email);
        // The network is cut before the dashboard starts, so every tab builds offline.
        online(false);
        DashboardActivity dash = startDashboard(intent);
        dash.findViewById(R.id.bottom_nav_home).performClick();
        HomeFragment home = HomeFragment.getInstance();
        // Home shows the discovery connection message in a dialog and offers the reload button
        // instead of the layers.
        assertTrue(dialogShows(dash.getString(R.string.connection_not_available_discovery)));
        assertEquals(View.VISIBLE, home.mReloadButton.getVisibility());
        assertEquals(View.GONE, home.layer10.getVisibility());
        // The playlist tab shows its own offline text in issue_text.
        TextView tabIssue = PlaylistFragment.getInstance().getView().findViewById(R.id.issue_text);
        assertEquals(dash.getString(R.string.connection_not_available), tabIssue.getText().toString());

        online(true);
        // With the network back, the reload button alone must bring the layers in.
        home.mReloadButton.performClick();
        assertTrue(Screens.waitFor(() -> home.layer10.getVisibility() == View.VISIBLE, 10000));
        assertEquals("What's New", home.layer1Title.getText().toString());
        // the settings tab, built offline, loads the profile once the connection is back
        dash.findViewById(R.id.bottom_nav_settings).performClick();
        TextView country = SettingsFragment.getInstance().getView().findViewById(R.id.country);
        // The country comes from the profile the settings tab loads, so it is polled for up to 10
        // s.
        assertTrue(Screens.waitFor(() -> "Nigeria".equals(country.getText().toString()), 10000));
    }

    @Test
    public void periodicChecksRefreshTheTabs() throws Exception {
        DashboardActivity dash = signedInDashboard("alarm");
        HomeFragment home = HomeFragment.getInstance();
        assertTrue(Screens.waitFor(() -> home.layer10.getVisibility() == View.VISIBLE, 10000));
        // Hiding the tenth layer by hand lets its return prove that the alarms reloaded home.
        home.layer10.setVisibility(View.GONE);
        AlarmManager alarms = (AlarmManager) dash.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // The dashboard schedules exactly three alarms.
        assertEquals(3, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // the system creates the receiver the alarm names, then delivers the intent
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(fired.getComponent().getClassName())
                    .getDeclaredConstructor().newInstance();
            // The dashboard is passed as the receiver's context.
            receiver.onReceive(dash, fired);
        }
        assertTrue(Screens.waitFor(() -> home.layer10.getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void tabsSwitchAndSearchFromEachTab() throws Exception {
        DashboardActivity dash = signedInDashboard("tabs");
        int[] navs = {R.id.bottom_nav_home, R.id.bottom_nav_playlist, R.id.bottom_nav_myplaylist,
                R.id.bottom_nav_feed, R.id.bottom_nav_settings};
        int[] tabs = {R.id.home_fragment, R.id.playlist_fragment, R.id.myplaylist_fragment,
                R.id.feeds_fragment, R.id.settings_fragment};
        for (int i = 0; i < navs.length; i++) {
            dash.findViewById(navs[i]).performClick();
            // getCurrentNav reports the tab's index, 0 for home to 4 for settings.
            assertEquals(i, dash.getCurrentNav());
            for (int j = 0; j < tabs.length; j++) {
                // Only the tab at the chosen index is visible.
                assertEquals(i == j, dash.getSupportFragmentManager().findFragmentById(tabs[j]).getView().getVisibility() == View.VISIBLE);
            }
            // The floating button shows only on my playlists, index 2.
            assertEquals(i == 2, dash.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        }
        // the settings tab shows the profile loaded from the server
        View settings = SettingsFragment.getInstance().getView();
        // The user name shown starts with the account's email prefix.
        assertTrue(Screens.waitFor(() -> ((TextView) settings.findViewById(R.id.user_name)).getText().toString().startsWith("tabs"), 10000));

        // Only these three tabs carry a search box.
        for (int tab : new int[]{R.id.home_fragment, R.id.playlist_fragment, R.id.myplaylist_fragment}) {
            EditText search = dash.getSupportFragmentManager().findFragmentById(tab).getView().findViewById(R.id.search);
            search.setText("Sun");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Intent results = nextIntent(2000);
            assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
            // The query travels to SearchResultsActivity in its "Query" extra.
            assertEquals("Sun", results.getStringExtra("Query"));
            // a keyboard's Enter reaches the listener on key down and again on key up: one search
            search.setText("Sun");
            search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            assertEquals("Sun", nextIntent(2000).getStringExtra("Query"));
            // 300 ms with no further request proves that Enter's key up did not search again.
            assertNull(nextIntent(300));
        }
    }

    /** Position of the first stored feed of the type, in the order the feed tab lists them. */
    static int feedOfType(String type) {
        // The stored feeds are converted in the order the feed tab lists them, so the index found
        // is also the card's position.
        Feed[] feeds = FeedModel.feedModelsToFeeds(FeedModel.getFeeds().toArray(new FeedModel[0]));
        for (int i = 0; i < feeds.length; i++) if (feeds[i].getType().equals(type)) return i;
        // A missing type fails the test instead of returning -1.
        throw new AssertionError("no " + type + " feed");
    }

    @Test
    public void feedsShowWithBadgeAndEachKindOfCardActs() throws Exception {
        DashboardActivity dash = signedInDashboard("feeds");
        TextView noFeeds = FeedsFragment.getInstance().getView().findViewById(R.id.issue_text);
        // The empty-feed text must show before the checkup adds feeds.
        assertTrue(Screens.waitFor(() -> dash.getString(R.string.no_feeds_yet).equals(noFeeds.getText().toString()), 5000));
        // With notifications off, the checkup may only update the in-app badge.
        notifications(false);
        runCheckup();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.unread_container).getVisibility());
        // The badge counts the five feeds the checkup brought.
        assertEquals("5", ((TextView) dash.findViewById(R.id.unread)).getText().toString());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        // a home load clears the layers' rows, which the single and artist feeds point at
        LayerModel.deleteLayers();

        dash.findViewById(R.id.bottom_nav_feed).performClick();
        // Opening the feed tab hides the unread badge.
        assertEquals(View.GONE, dash.findViewById(R.id.unread_container).getVisibility());
        RecyclerView list = FeedsFragment.getInstance().getView().findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5, 5000));
        // The playlist card's creator icon is measured against the list's own position.
        View creator = card(list, feedOfType("playlist")).findViewById(R.id.user_icon);
        int[] at = new int[2];
        int[] listAt = new int[2];
        creator.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // The icon must be laid out and fully inside the list: a list at y 300 that is 1000 tall
        // allows the icon's bottom to reach 1300.
        assertTrue(creator.getHeight() > 0 && at[1] + creator.getHeight() <= listAt[1] + list.getHeight());

        card(list, feedOfType("single")).performClick();
        // A single feed plays without a dialog, with From "FeedList" and Type 0.
        Intent single = nextIntent(2000);
        assertEquals("FeedList", single.getStringExtra("From"));
        assertEquals(0, single.getIntExtra("Type", -1));
        card(list, feedOfType("album")).performClick();
        clickInDialog(R.id.play_button);
        assertEquals(2, nextIntent(2000).getIntExtra("Type", -1));
        card(list, feedOfType("playlist")).performClick();
        clickInDialog(R.id.play_button);
        assertEquals(1, nextIntent(2000).getIntExtra("Type", -1));
        // The creator icon opens that user's profile.
        card(list, feedOfType("playlist")).findViewById(R.id.user_icon).performClick();
        assertEquals(UserProfileActivity.class.getName(), nextIntent(2000).getComponent().getClassName());
        card(list, feedOfType("artist")).performClick();
        Intent artist = nextIntent(2000);
        assertEquals(ArtistProfileActivity.class.getName(), artist.getComponent().getClassName());
        assertNotNull(artist.getStringExtra("artist"));
        // push click opens the deep link
        card(list, feedOfType("push")).performClick();
        // A push card opens DeepLinkHandlerActivity with the pushed link as its data.
        Intent push = nextIntent(2000);
        assertEquals(DeepLinkHandlerActivity.class.getName(), push.getComponent().getClassName());
        assertEquals("https://app.tunefeed.example/album/506", push.getDataString());
        // The push opener is marked with From "PushNot".
        assertEquals("PushNot", push.getStringExtra("From"));

        // dismissing a card removes it from the list and the store
        card(list, 0).findViewById(R.id.ic_close).performClick();
        // The never-true condition simply waits 500 ms for the removal to apply.
        Screens.waitFor(() -> false, 500);
        assertEquals(4, list.getAdapter().getItemCount());
        // The card leaves both the adapter and FeedModel: 5 become 4.
        assertEquals(4, FeedModel.getFeeds().size());

        // with notifications on, the push comes back as a notification; tapped, it shows the open dashboard's feeds
        notifications(true);
        // Home is picked first so that the feed tab opened by the notification is a change.
        dash.findViewById(R.id.bottom_nav_home).performClick();
        runCheckup();
        // The checkup now posts a notification; the first one is taken.
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        // Its content intent is delivered to the running dashboard, which must switch to the feeds
        // tab, index 3.
        dash.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(3, dash.getCurrentNav());
    }

    /** Turns push notifications on or off with the settings' notifications switch. */
    static void notifications(boolean on) {
        // The notifications screen is started just for its switch and closed again.
        NotificationActivity screen = (NotificationActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class));
        Switch toggle = screen.findViewById(R.id.notification_switch);
        // The switch is clicked only when it differs, so the call sets the wanted state whatever
        // the state was before.
        if (toggle.isChecked() != on) toggle.performClick();
        screen.finish();
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Picks an item of the popup menu that the view opens. */
    static void menu(View opener, int item) {
        // Unlike BrowseTest's menu, this one clicks directly and does not check that the item is
        // visible.
        opener.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(item, 0);
        // Idling runs the action's posted work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myPlaylistsCreateWithMoodAndCoverAddSongAndDelete() throws Exception {
        DashboardActivity dash = signedInDashboard("mine");
        dash.findViewById(R.id.bottom_nav_myplaylist).performClick();
        View tab = MyPlaylistFragment.getInstance().getView();
        RecyclerView list = tab.findViewById(R.id.list);
        TextView issue = tab.findViewById(R.id.issue_text);
        // A new account has no playlists, so issue_text shows no_playlists_yet.
        assertTrue(Screens.waitFor(() -> dash.getString(R.string.no_playlists_yet).equals(issue.getText().toString()), 10000));

        // new playlist from the button: moods from the server, a cover from the camera
        dash.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The create form is a dialog fragment with the tag "createPlaylist".
        DialogFragment create = (DialogFragment) dash.getSupportFragmentManager().findFragmentByTag("createPlaylist");
        View form = create.getView();
        Spinner mood = form.findViewById(R.id.playlist_mood);
        long now = SystemClock.uptimeMillis();
        // Touching the mood spinner makes it load the moods from the server.
        mood.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // More than three entries show that the server's moods arrived.
        assertTrue(Screens.waitFor(() -> mood.getAdapter().getCount() > 3 && mood.getVisibility() == View.VISIBLE, 10000));
        mood.setSelection(1);

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A made-up camera activity is registered, so the capture intent resolves.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(dash.getPackageManager()).addResolveInfoForIntent(capture, camera);
        // The camera permission is granted in advance so that the app goes straight to the
        // capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        form.findViewById(R.id.playlist_cover).performClick();
        clickInDialog(R.id.camera);
        // The capture is started for a result, and its intent carries the output location.
        Intent shot = shadowOf(dash).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // the camera writes its picture where the app asked (a private file behind EXTRA_OUTPUT) and answers OK
        android.net.Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file goes in the images folder of filesDir under the name the URI ends with.
        File picture = new File(new File(dash.getFilesDir(), "images"), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Four bytes are written as the picture's content.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Answering RESULT_OK makes the form take the picture as its cover.
        shadowOf(dash).receiveResult(shot, Activity.RESULT_OK, new Intent());
        ((EditText) form.findViewById(R.id.playlist_name)).setText("Road trip");
        form.findViewById(R.id.create).performClick();
        // The tab shows the new playlist as its only row.
        assertTrue(Screens.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getItemCount() == 1, 10000));
        // The toast names the new playlist.
        assertEquals(dash.getString(R.string.new_playlist_created, "Road trip"), ShadowToast.getTextOfLatestToast());
        File[] covers = dash.getNoBackupFilesDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        // Exactly one .jpg cover is kept in the no-backup files directory.
        assertEquals(1, covers.length);

        // add a home song to it through the card's menu
        dash.findViewById(R.id.bottom_nav_home).performClick();
        HomeFragment home = HomeFragment.getInstance();
        assertTrue(Screens.waitFor(() -> home.mRecyclerView4.getAdapter() != null, 10000));
        // The song card's overflow menu offers "add to playlist".
        menu(card(home.mRecyclerView4, 0).findViewById(R.id.overflow), R.id.action_add_playlist);
        DialogFragment add = (DialogFragment) dash.getSupportFragmentManager().findFragmentByTag("AddToPlaylist");
        RecyclerView mine = add.getView().findViewById(R.id.list);
        // The dialog lists the user's one playlist.
        assertTrue(Screens.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getItemCount() == 1, 10000));
        card(mine, 0).performClick();
        // Picking the playlist closes the dialog.
        assertTrue(Screens.waitFor(() -> add.getDialog() == null, 10000));

        // delete it from the my-playlist tab
        dash.findViewById(R.id.bottom_nav_myplaylist).performClick();
        // The old adapter is kept so that the reload can be seen as an adapter change.
        RecyclerView.Adapter<?> before = list.getAdapter();
        MyPlaylistFragment.getInstance().reLoadDataSet();
        assertTrue(Screens.waitFor(() -> list.getAdapter() != before, 10000));
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting uses overflow1, the menu of the my-playlist card, and the row goes at once.
        menu(card(list, 0).findViewById(R.id.overflow1), R.id.action_delete);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void newPlaylistFormSurvivesCancelledPicturesARefusalAndClosing() throws Exception {
        DashboardActivity dash = signedInDashboard("form");
        String email = UserModel.getUser(1L).getEmail();
        // The name is taken on the server first so that the form's "Road trip" below is refused.
        Session.post("resource.php", 15, "email", email, "playlist_name", "Road trip", "mood", "");
        dash.findViewById(R.id.bottom_nav_myplaylist).performClick();
        dash.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment create = (DialogFragment) dash.getSupportFragmentManager().findFragmentByTag("createPlaylist");
        View form = create.getView();

        // the picture sheet closed without a choice gives the form back
        form.findViewById(R.id.playlist_cover).performClick();
        // Cancelling the picture sheet must return to the form, which is still showing.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(create.getDialog().isShowing());

        // a cancelled gallery and a cancelled camera leave no cover
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.pictures";
        app.activityInfo.name = "Pictures";
        // One made-up app answers both gallery picks and captures.
        shadowOf(dash.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), app);
        shadowOf(dash.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // a picked image that the gallery holds no file for is refused
        AccountTest.Gallery.images = new String[0];
        Robolectric.setupContentProvider(AccountTest.Gallery.class, MediaStore.AUTHORITY);
        form.findViewById(R.id.playlist_cover).performClick();
        clickInDialog(R.id.gallery);
        shadowOf(dash).receiveResult(shadowOf(dash).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        // The picked image has no file, so the form shows request_failed.
        assertEquals(dash.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());
        for (int choice : new int[]{R.id.gallery, R.id.camera}) {
            form.findViewById(R.id.playlist_cover).performClick();
            clickInDialog(choice);
            // Cancelled results bring no data, and the form must stay without a cover.
            shadowOf(dash).receiveResult(shadowOf(dash).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        }

        // a refused name can be changed and sent again
        TextView button = form.findViewById(R.id.create);
        ((EditText) form.findViewById(R.id.playlist_name)).setText("Road trip");
        button.performClick();
        // The taken name is refused with a toast that names it.
        assertTrue(Screens.waitFor(() -> dash.getString(R.string.failed_to_create_, "Road trip").equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The button's text is back to "create", so the form can be sent again.
        assertEquals(dash.getString(R.string.create), button.getText().toString());
        ((EditText) form.findViewById(R.id.playlist_name)).setText("Road trip 2");
        button.performClick();
        // A free name is accepted and the form closes.
        assertTrue(Screens.waitFor(() -> create.getDialog() == null, 10000));
        JSONArray mine = Session.post("user.php", 9, "email", email, "country", "NG", "network_country", "NG").getJSONArray("playlists");
        for (int i = 0; i < mine.length(); i++) {
            // Neither playlist got artwork, since every picture attempt was cancelled or refused.
            assertEquals("", mine.getJSONObject(i).getString("artwork_path"));
        }

        // a reply that lands after the form is closed changes nothing on screen
        dash.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment closed = (DialogFragment) dash.getSupportFragmentManager().findFragmentByTag("createPlaylist");
        ((EditText) closed.getView().findViewById(R.id.playlist_name)).setText("Late");
        closed.getView().findViewById(R.id.create).performClick();
        // The form is dismissed right after sending, before the reply can arrive.
        closed.dismiss();
        assertTrue(Screens.waitFor(() -> {
            try {
                // The backend's copy shows that the request went through; exceptions count as not
                // yet.
                return Session.post("user.php", 9, "email", email, "country", "NG", "network_country", "NG").toString().contains("Late");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // Gives the late reply 500 ms to reach the closed form.
        Screens.waitFor(() -> false, 500);

        // with no stored user the mood list ends the session
        UserModel.getUser(1L).delete();
        dash.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View moods = ((DialogFragment) dash.getSupportFragmentManager().findFragmentByTag("createPlaylist")).getView().findViewById(R.id.playlist_mood);
        long now = SystemClock.uptimeMillis();
        // With the user deleted, the touch that loads the moods must end the session and finish
        // the dashboard.
        moods.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(dash.isFinishing());
    }


    @Test
    public void settingsShowProfileRedeemCouponAndOpenEachRow() throws Exception {
        DashboardActivity dash = signedInDashboard("sets");
        dash.findViewById(R.id.bottom_nav_settings).performClick();
        View settings = SettingsFragment.getInstance().getView();
        // The profile name starts with the account's email prefix, "sets".
        assertTrue(Screens.waitFor(() -> ((TextView) settings.findViewById(R.id.user_name)).getText().toString().startsWith("sets"), 10000));
        assertEquals("Nigeria", ((TextView) settings.findViewById(R.id.country)).getText().toString());

        // free plan: 320 kbps is refused with an upgrade offer
        settings.findViewById(R.id.quality_320).performClick();
        assertTrue(dialogShows(dash.getString(R.string.pay_to_change_quality)));
        // The quality stays at 192, on screen and in the stored user.
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.quality_192)).isChecked());
        assertEquals("192", UserModel.getUser(1L).getStreamQuality());

        // coupon: the server's answer is shown and the credited wallet stored
        settings.findViewById(R.id.promotions).performClick();
        Dialog coupon = ShadowDialog.getLatestDialog();
        ((EditText) coupon.findViewById(R.id.dialog_code)).setText("WELCOME500");
        coupon.findViewById(R.id.dialog_ok).performClick();
        // The dialog must close and a dialog with the coupon text appear.
        assertTrue(Screens.waitFor(() -> !coupon.isShowing() && dialogShows(dash.getString(R.string.coupon)), 10000));
        // the wallet shown from the next profile load has the credit
        dash.findViewById(R.id.bottom_nav_settings).performClick();
        // The credited balance is 500.0 after the profile reload.
        assertTrue(Screens.waitFor(() -> WalletModel.getWallet(1).getBalance() == 500.0, 10000));

        // Rows and screens are parallel arrays: row i must ask for screen i.
        int[] rows = {R.id.about, R.id.notifications, R.id.help, R.id.my_account, R.id.streaming_network, R.id.wallet,
                R.id.sharing_permissions, R.id.manage_subscription};
        Class<?>[] screens = {AboutAppActivity.class, NotificationActivity.class, HelpActivity.class, MyAccountActivity.class,
                StreamingNetworkActivity.class, WalletActivity.class, SharingPermissionsActivity.class,
                ManageSubscriptionActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent row = nextIntent(2000);
            assertEquals(screens[i].getName(), row.getComponent().getClassName());
            // My account is also handed the stored user.
            if (rows[i] == R.id.my_account) assertNotNull(row.getSerializableExtra("user"));
        }
        settings.findViewById(R.id.edit_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Edit profile opens a fragment with the tag "EditProfile".
        assertNotNull(dash.getSupportFragmentManager().findFragmentByTag("EditProfile"));

        // Facebook data from the sharing-permission screens
        SettingsFragment.getInstance().updateWithFacebookData("Ada", "Obi", "", "female", "Lagos");
        // First and last names are joined with a space, and the first name is stored.
        assertEquals("Ada Obi", ((TextView) settings.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Ada", UserModel.getUser(1L).getFirstName());
    }

    @Test
    public void genrePreferencesAndOfflineSwitch() throws Exception {
        DashboardActivity dash = signedInDashboard("prefs");
        dash.findViewById(R.id.bottom_nav_settings).performClick();
        View settings = SettingsFragment.getInstance().getView();
        settings.findViewById(R.id.preferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingPreferencesDialog prefs = SettingPreferencesDialog.getInstance();
        RecyclerView genres = prefs.getView().findViewById(R.id.list);
        // The genres come from the server, so the list is waited on.
        assertTrue(Screens.waitFor(() -> genres.getAdapter() != null && genres.getAdapter().getItemCount() > 0, 10000));
        card(genres, 1).findViewById(R.id.container).performClick();
        card(genres, 3).findViewById(R.id.container).performClick();
        // The picks are kept in tap order: position 1 is Highlife and position 3 is Hip Hop.
        assertEquals(List.of("Highlife", "Hip Hop"), prefs.prefs);
        // Tapping the title saves and closes the dialog.
        prefs.getView().findViewById(R.id.title).performClick();
        assertTrue(Screens.waitFor(() -> SettingPreferencesDialog.getInstance() == null, 10000));
        assertTrue(Screens.waitFor(() -> savedPreferences("Highlife") && savedPreferences("Hip Hop"), 10000));
        // the home's genre strip keeps the preferred genres once the home and the service's lists have loaded
        dash.findViewById(R.id.bottom_nav_home).performClick();
        // The home and the service's lists are reloaded and settled before the strip is read.
        HomeFragment.getInstance().reloadList();
        WalletTest.settle();
        List<String> strip = Screens.visibleTexts(HomeFragment.getInstance().mRecyclerView);
        // Only preferred genres remain, so Afrobeats, not picked, is gone.
        assertTrue(strip.toString(), strip.containsAll(List.of("Highlife", "Hip Hop")) && !strip.contains("Afrobeats"));
        dash.findViewById(R.id.bottom_nav_settings).performClick();

        // free plan: turning offline mode on offers the upgrade
        settings.findViewById(R.id.offline_mode_switch).performClick(); // the switch's root takes the tag's id
        shadowOf(Looper.getMainLooper()).idle();
        // The offline switch's fragment is found among the settings' child fragments by that id.
        Fragment offline = SettingsFragment.getInstance().getChildFragmentManager().findFragmentById(R.id.offline_mode_switch);
        // The upgrade offer is a dialog with the tag "OfflineModeUpgrade" in the same manager.
        DialogFragment upgrade = (DialogFragment) offline.getFragmentManager().findFragmentByTag("OfflineModeUpgrade");
        assertNotNull(upgrade);
        upgrade.getView().findViewById(R.id.start_here_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // start_here opens the "Subscribe" fragment.
        assertNotNull(offline.getFragmentManager().findFragmentByTag("Subscribe"));
    }

    /** True when the server has the genre among the signed-in user's preferences (resource.php 8). */
    static boolean savedPreferences(String genre) {
        try {
            // resource.php operation 8 returns the preferences, and the whole reply text is
            // searched for the genre.
            return Session.post("resource.php", 8, "email", UserModel.getUser(1L).getEmail()).toString().contains(genre);
        } catch (Exception e) {
            // Failures read as false, so callers keep polling.
            return false;
        }
    }

    @Test
    public void playlistTabCardOpensThePlayer() throws Exception {
        DashboardActivity dash = signedInDashboard("tab");
        RecyclerView list = PlaylistFragment.getInstance().getView().findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
        // The second card is "Chill Evenings", showing 25 likes.
        assertEquals("Chill Evenings", ((TextView) card(list, 1).findViewById(R.id.title)).getText().toString());
        assertEquals(dash.getString(R.string.likes, "25"), ((TextView) card(list, 1).findViewById(R.id.likes)).getText().toString());
        card(list, 1).performClick();
        clickInDialog(R.id.play_button);
        Intent play = nextIntent(2000);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Playlist-tab plays carry From "Playlists" and Position as the integer 1, not as text.
        assertEquals("Playlists", play.getStringExtra("From"));
        assertEquals(1, play.getIntExtra("Position", -1));
        // The service takes the playlist as current when the play starts.
        assertTrue(MusicService.getInstance().getCurrentPlaylist() != null);
    }

    @Test
    public void connectionStatusAndNetworkErrorDialogWithReplay() throws Exception {
        DashboardActivity dash = signedInDashboard("net");
        // the service reports the connection quality when the network changes
        online(false);
        // The broadcast makes the service re-measure the connection.
        dash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Screens.waitFor(() -> "poor".equals(dash.connectionStatus), 3000));
        ImageView indicator = dash.findViewById(R.id.network_indicator);
        // With no network the status is "poor", and the indicator is the red drawable.
        assertEquals(R.drawable.ic_action_network_ind_red, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        // tapped on a poor connection, the indicator offers the upgrade
        indicator.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SubscriptionUpgradeActivity.class.getName(), nextIntent(2000).getComponent().getClassName());
        online(true);
        dash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Screens.waitFor(() -> !"poor".equals(dash.connectionStatus), 3000));
        // Back online, the status is "excellent" with green or some other value with orange.
        assertEquals("excellent".equals(dash.connectionStatus) ? R.drawable.ic_action_network_ind_green : R.drawable.ic_action_network_ind_orange,
                shadowOf(indicator.getDrawable()).getCreatedFromResId());

        // a playback network error: one dialog however often it is reported; OK asks the service to replay
        dash.showNetworkErrorDialog();
        // A second report while the dialog shows must not add another.
        dash.showNetworkErrorDialog();
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && Screens.visibleTexts(d.getWindow().getDecorView()).contains(dash.getString(R.string.network_problem))) shown++;
        }
        // Exactly one showing dialog has the network_problem text.
        assertEquals(1, shown);
        android.app.AlertDialog error = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean replay = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // OK must broadcast EXT_ACTION_REPLAY at least once.
            replay |= DashboardActivity.EXT_ACTION_REPLAY.equals(sent.getAction());
        }
        assertTrue(replay);
        dash.showNetworkErrorDialog();
        // Once it is closed, a new report shows a new dialog.
        assertTrue(ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadsViewAllShowsEveryDownload() throws Exception {
        DashboardActivity dash = signedInDashboard("downloads");
        for (int i = 1; i <= 12; i++) {
            // Twelve downloads, each with its own path, cover, title and id.
            new DownloadModel("/song" + i + ".mp3", "Pop", "/cover" + i + ".jpg", "3:00", "Ada", "Song " + i,
                    "", "", "", String.valueOf(i), "", String.valueOf(9000 + i), "Hits", 0, 0).save();
        }
        // Position "6" is the downloads layer.
        Activity all = Screens.start(new Intent(dash, AllLayerContentActivity.class)
                .putExtra("Title", dash.getString(R.string.downloads)).putExtra("Position", "6"));
        // The full list holds all twelve.
        assertEquals(12, ((RecyclerView) all.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void paidPlanHasNoAdsShowsDownloadsAndAllowsHighQuality() throws Exception {
        String email = Session.newEmail("paid");
        Session.signUp(email, "paid" + System.nanoTime());
        // payment.php operation 11 answers with response_code 200.
        assertEquals(200, Session.post("payment.php", 11, "email", email).getInt("response_code"));
        Intent intent = Session.signIn(email);
        // The sign-in intent marks the account as on trial.
        assertTrue(intent.getBooleanExtra("On_Trial", false));
        DashboardActivity dash = startDashboard(intent);
        // The paid plan hides the banner.
        assertEquals(View.GONE, banner(dash).getVisibility());
        Screens.waitFor(() -> false, 1500);
        // After 1.5 s no upgrade reminder may be showing.
        assertTrue(!dialogShows(dash.getString(R.string.upgrade_reminder_title)));

        dash.findViewById(R.id.bottom_nav_home).performClick();
        HomeFragment home = HomeFragment.getInstance();
        assertTrue(Screens.waitFor(() -> home.layer4.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, home.layer6.getVisibility());
        // Layer 6 shows the downloads title.
        assertEquals(dash.getString(R.string.downloads), home.layer6Title.getText().toString());
        // Position 8 is an ordinary card (view type 0), not the free plan's ad.
        assertEquals(0, home.mRecyclerView4.getAdapter().getItemViewType(8));

        dash.findViewById(R.id.bottom_nav_settings).performClick();
        View settings = SettingsFragment.getInstance().getView();
        settings.findViewById(R.id.quality_320).performClick();
        // 320 is accepted: stored and checked on screen.
        assertEquals("320", UserModel.getUser(1L).getStreamQuality());
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.quality_320)).isChecked());
    }
}
