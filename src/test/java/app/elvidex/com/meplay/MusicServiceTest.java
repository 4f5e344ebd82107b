package app.elvidex.com.meplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.FeedModel;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.PendingFollow;
import app.elvidex.com.meplay.model.db.PendingLike;
import app.elvidex.com.meplay.model.db.PendingRemoval;
import app.elvidex.com.meplay.model.db.PendingUnlike;
import app.elvidex.com.meplay.model.db.SettingsModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.SeekArc;
import app.elvidex.com.meplay.util.Util;

import com.google.android.exoplayer2.Player;


import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * MusicService through the screens that drive it: the playlist tab starts PlayerActivity, whose
 * broadcasts the service answers, against the stand-in backend and its generated audio. Those songs last 3 s and
 * play far faster than real time here (the audio track stand-in takes any amount at once), so the tests have the
 * player stop at the end of each song: it then stays on the song that the app or a tap chose.
 */
@RunWith(AppTestRunner.class)
public class MusicServiceTest {

    private Application app;
    private ServiceController<MusicService> controller;
    private MusicService service;

    @BeforeClass
    public static void backend() throws Exception {
        LocalBackend.ensureStarted();
    }

    @Before
    public void workManagerAndNetwork() {
        app = RuntimeEnvironment.getApplication();
        Screens.installWorkManager(null);
    }

    @After
    public void release() {
        if (controller != null) controller.destroy();
        Screens.dropWorkManager();
    }

    @Test
    public void playlistTabPlaysTheSongListAtTheFreeStreamQuality() throws Exception {
        DashboardActivity dash = dashboard(Session.signIn(account("play", false)));
        boolean[] ready = {false};
        service.getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                ready[0] |= state == Player.STATE_READY;
            }
        });
        String rowTitle = playlistRowTitle(dash, 0);
        int mark = broadcasts();
        PlayerActivity player = open(dash, 0);

        assertTrue(ready[0]);
        Intent latest = firstOf(mark, MusicService.ACTION_LATEST);
        assertEquals(PlayerActivity.PLAYLIST, latest.getIntExtra("Play Type", -1));
        assertEquals(rowTitle, ((Playlist) latest.getSerializableExtra("New Playlist")).getTitle());
        String uri = service.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
        assertTrue(uri, uri.startsWith("https://") && uri.contains("/192/"));
        assertEquals(service.getCurrentSong().getTitle(), ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals(MusicService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void playerControlsChangeThePlaybackState() throws Exception {
        DashboardActivity dash = dashboard(Session.signIn(account("controls", true)));
        PlayerActivity player = open(dash, 0);
        Player exo = service.getPlayer();
        List<SongData> queue = service.getSongList();
        assertEquals(0, exo.getCurrentWindowIndex());
        assertTrue(exo.getCurrentMediaItem().playbackProperties.uri.toString().contains("/192/"));

        dash.getSupportFragmentManager().findFragmentById(R.id.settings_fragment).getView()
                .findViewById(R.id.quality_320).performClick();
        assertEquals(0, exo.getCurrentWindowIndex());
        assertTrue(exo.getCurrentMediaItem().playbackProperties.uri.toString().contains("/320/"));

        dragSeekArc(player, 0.2f);
        assertTrue(String.valueOf(exo.getCurrentPosition()), exo.getCurrentPosition() < 1000);
        assertTrue(Screens.waitFor(() -> exo.getPlaybackState() == Player.STATE_READY, 5000));

        // Two taps in a row: the first plays, the second pauses.
        int mark = broadcasts();
        player.findViewById(R.id.rotor_player_pause).performClick();
        tap(player, R.id.rotor_player_pause);
        assertFalse(exo.getPlayWhenReady());
        assertEquals(MusicService.ACTION_PAUSED, lastOf(mark, MusicService.ACTION_PLAYED, MusicService.ACTION_PAUSED));

        mark = broadcasts();
        tap(player, R.id.player_forward);
        assertEquals(1, exo.getCurrentWindowIndex());
        assertEquals(queue.get(1).getId(), currentSongOf(awaitBroadcast(MusicService.ACTION_NEXTED, mark)));
        assertTrue(Screens.waitFor(() -> !exo.getPlayWhenReady(), 5000));
        assertEquals(queue.get(1).getTitle(), ((TextView) player.findViewById(R.id.title)).getText().toString());

        mark = broadcasts();
        tap(player, R.id.player_backward);
        assertEquals(0, exo.getCurrentWindowIndex());
        assertEquals(queue.get(0).getId(), currentSongOf(awaitBroadcast(MusicService.ACTION_PREVED, mark)));
        assertTrue(Screens.waitFor(() -> !exo.getPlayWhenReady(), 5000));

        tap(player, R.id.repeat);
        assertEquals(Player.REPEAT_MODE_ONE, exo.getRepeatMode());
        tap(player, R.id.repeat);
        assertEquals(Player.REPEAT_MODE_ALL, exo.getRepeatMode());
        assertEquals(player.getString(R.string.all), ((TextView) player.findViewById(R.id.repeat_badge)).getText().toString());

        tap(player, R.id.shuffle);
        assertTrue(exo.getShuffleModeEnabled());
        tap(player, R.id.shuffle);
        assertFalse(exo.getShuffleModeEnabled());
    }

    @Test
    public void likeAndFollowReachTheBackendAndTheLocalTablesAndWaitForTheConnectionOffline() throws Exception {
        String email = account("like", false);
        PlayerActivity player = open(dashboard(Session.signIn(email)), 0);
        String songId = String.valueOf(player.getCurrentSongData().getId());

        tap(player, R.id.like);
        assertNotNull(LikeModel.getLike(songId));
        assertTrue(Screens.waitFor(() -> server(email, "likes", "liked_content_id").contains(songId), 5000));
        assertTrue(Screens.waitFor(() -> PendingLike.getPendingLikes().isEmpty(), 5000));

        RecyclerView list = layOut(player.findViewById(R.id.list));
        list.getChildAt(0).findViewById(R.id.player_bottom_list_item_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem follow = menu.getMenu().findItem(R.id.action_follow);
        assertEquals(player.getString(R.string.follow_artist), follow.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(follow);
        shadowOf(Looper.getMainLooper()).idle();
        String artist = Util.filterArtistName(service.getSongList().get(0).getArtist());
        assertNotNull(FollowModel.getFollow(artist));
        assertTrue(Screens.waitFor(() -> server(email, "follows", "follow_id").contains(artist), 5000));
        assertTrue(Screens.waitFor(() -> PendingFollow.getFollows().isEmpty(), 5000));

        offline(true);
        tap(player, R.id.like);
        assertNull(LikeModel.getLike(songId));
        assertTrue(Screens.waitFor(() -> PendingUnlike.getPendingUnLikes().size() == 1, 5000));
        assertTrue(server(email, "likes", "liked_content_id").contains(songId));
        offline(false);
        assertTrue(Screens.waitFor(() -> PendingUnlike.getPendingUnLikes().isEmpty(), 5000));
        assertFalse(server(email, "likes", "liked_content_id").contains(songId));
    }

    /**
     * Skips are taken by tapping other rows of the player's list: with the free plan's shuffle, a list can end
     * and roll over to the next playlist of the tab at any time, and the tab's last playlist ends for good.
     */
    @Test
    public void freeAccountHitsTheSkipCapAndTheUpgradePrompt() throws Exception {
        DashboardActivity dash = dashboard(Session.signIn(account("skips", false)));
        PlayerActivity player = open(dash, 0);
        Player exo = service.getPlayer();
        assertTrue(exo.getShuffleModeEnabled());
        // the forced shuffle begins with the chosen song (the row's first), so the rest of its playlist follows it
        assertEquals(0, exo.getCurrentTimeline().getFirstWindowIndex(true));
        // and the player's next label names the song that Next plays
        assertEquals(service.getSongList().get(exo.getNextWindowIndex()).getTitle(),
                ((TextView) player.findViewById(R.id.next_track)).getText().toString());

        tap(player, R.id.repeat);
        assertEquals(player.getString(R.string.feature_for_paid_user), messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(Player.REPEAT_MODE_OFF, exo.getRepeatMode());

        for (int skip = 1; skip <= 5; skip++) {
            assertEquals(String.valueOf(skip - 1), service.getSkipTimes());
            int window = exo.getCurrentWindowIndex();
            RecyclerView list = layOut(player.findViewById(R.id.list));
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAdapterPosition(list.getChildAt(i)) != window) {
                    list.getChildAt(i).performClick();
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Screens.waitFor(() -> exo.getPlaybackState() == Player.STATE_ENDED || !exo.getPlayWhenReady(), 5000));
        }
        assertEquals("5", SettingsModel.getSetting("skip_times"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.skip_time_up), messageOf(prompt));
        assertFalse(service.isSkipCleared());

        int window = exo.getCurrentWindowIndex();
        String playlist = service.getCurrentPlaylist().getTitle();
        tap(player, R.id.player_forward);
        assertEquals(window, exo.getCurrentWindowIndex());
        assertEquals(playlist, service.getCurrentPlaylist().getTitle());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != prompt && again.isShowing());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscriptionUpgradeActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // A capped account can still start another playlist of the tab, but not the one the service holds: the
        // tab compares its row with the very instance it handed to the service.
        RecyclerView tab = playlistList(dash);
        View other = null;
        for (int i = 0; i < tab.getChildCount() && other == null; i++) {
            TextView title = tab.getChildAt(i).findViewById(R.id.title);
            if (title != null && !playlist.equals(title.getText().toString())) other = tab.getChildAt(i);
        }
        other.performLongClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        other.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(dash).getNextStartedActivity());
        assertEquals(player.getString(R.string.skip_time_up), messageOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void savedSongPlaysOfflineAndIsRemovedAgain() throws Exception {
        String email = account("offline", true);
        DashboardActivity dash = dashboard(Session.signIn(email));
        PlayerActivity player = open(dash, 0);
        SongData song = player.getCurrentSongData();
        TextView label = player.findViewById(R.id.save_offline_text);
        assertEquals(player.getString(R.string.download), label.getText().toString());

        tap(player, R.id.save_offline_container);
        assertTrue(Screens.waitFor(() -> player.getString(R.string.remove).equals(label.getText().toString()), 10000));
        DownloadModel download = DownloadModel.getDownload(String.valueOf(song.getId()));
        File file = new File(download.getAudioPath());
        assertTrue(file.length() > 1000);
        File cover = new File(download.getArtworkPath());
        assertTrue(Screens.waitFor(() -> cover.length() > 0, 5000));
        assertTrue(Screens.waitFor(() -> server(email, "downloads", "id").contains(String.valueOf(song.getId())), 5000));

        offline(true);
        PlayerActivity again = open(dash, 0);
        assertEquals(song.getId(), service.getCurrentSong().getId());
        assertEquals(Uri.fromFile(file), service.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        assertEquals(Player.STATE_READY, service.getPlayer().getPlaybackState());

        TextView againLabel = again.findViewById(R.id.save_offline_text);
        assertEquals(again.getString(R.string.remove), againLabel.getText().toString());
        tap(again, R.id.save_offline_container);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists() || cover.exists());
        assertNull(DownloadModel.getDownload(String.valueOf(song.getId())));
        assertTrue(Screens.waitFor(() -> PendingRemoval.getRemovedSongs().size() == 1, 5000));
        offline(false);
        assertTrue(Screens.waitFor(() -> PendingRemoval.getRemovedSongs().isEmpty(), 5000));
        assertFalse(server(email, "downloads", "id").contains(String.valueOf(song.getId())));
    }

    /**
     * The expiry checks ask the backend once the stored end date has passed, and keep what it answers: first the
     * trial still runs there; once it has ended there, the plan becomes free and the player follows the free rules.
     */
    @Test
    public void expiryChecksEndAPassedTrialThroughTheBackend() throws Exception {
        String email = account("expiry", true);
        Session.signIn(email);
        assertEquals("free_trial", UserModel.getUser(1).getSubscriptionPlan());
        UserModel.updateSubscription("free_trial", "trial", "0", 1, 2, true);
        startService();
        assertFalse(service.getPlayer().getShuffleModeEnabled());

        service.startTrialExpirationCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("free_trial", UserModel.getUser(1).getSubscriptionPlan());
        assertTrue(UserModel.toUser(UserModel.getUser(1)).getSubscriptionEnd() > System.currentTimeMillis());

        assertEquals(200, Session.post("payment.php", 16, "email", email).optInt("response_code"));
        UserModel.updateSubscription("free_trial", "trial", "0", 1, 2, true);
        service.startSubExpirationCheck("daily");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("free", UserModel.getUser(1).getSubscriptionPlan());
        assertTrue(service.getPlayer().getShuffleModeEnabled());
    }

    /** The service enqueues the checkup when it starts; the reply's feeds are stored and listed, and its push shown. */
    @Test
    public void checkupWorkFeedsTheServiceAndShowsPushes() throws Exception {
        Session.signIn(account("checkup", false));
        startService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, FeedModel.getFeeds().size());
        assertEquals(5, service.getFeedList().size());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("New album: Sunshine Dub",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    // ------------------------------------------------------------------------------------------------

    /** A new account on the backend, on a free trial there when asked; returns its e-mail. */
    private static String account(String prefix, boolean trial) throws Exception {
        String email = Session.newEmail(prefix);
        Session.signUp(email, prefix + System.nanoTime());
        if (trial) assertEquals(200, Session.post("payment.php", 11, "email", email, "plan_id", "1").optInt("response_code"));
        return email;
    }

    /** MusicService as the system creates it for the dashboard's bindService and startService. */
    private void startService() {
        Intent intent = new Intent(app, MusicService.class);
        controller = Robolectric.buildService(MusicService.class, intent).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(intent));
        service.getPlayer().setPauseAtEndOfMediaItems(true);
    }

    /** The dashboard a sign-in opens, with its MusicService, once its playlist tab has rows. */
    private DashboardActivity dashboard(Intent signedIn) {
        startService();
        DashboardActivity dash = (DashboardActivity) Screens.start(signedIn);
        assertTrue("no playlists", Screens.waitFor(() -> playlistList(dash).getAdapter() != null
                && playlistList(dash).getAdapter().getItemCount() > 1, 10000));
        return dash;
    }

    private static RecyclerView playlistList(DashboardActivity dash) {
        return layOut(dash.getSupportFragmentManager().findFragmentById(R.id.playlist_fragment).getView()
                .findViewById(R.id.list));
    }

    private static String playlistRowTitle(DashboardActivity dash, int row) {
        return ((TextView) playlistList(dash).getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Long-presses a row of the playlist tab (play at once) and opens the player it starts; returns once the first
     * song has played and the player stopped at its end (or, on the free plan, the tab's playlists have all ended).
     */
    private PlayerActivity open(DashboardActivity dash, int row) {
        playlistList(dash).getChildAt(row).performLongClick();
        PlayerActivity player = (PlayerActivity) Screens.startNext(3000);
        assertNotNull(player);
        Player exo = service.getPlayer();
        assertTrue("not played", Screens.waitFor(() -> exo.getPlaybackState() == Player.STATE_ENDED
                || exo.getPlaybackState() == Player.STATE_READY && !exo.getPlayWhenReady(), 10000));
        return player;
    }

    /** Taps a view and runs what the main looper has due (broadcasts there and back), leaving the clock. */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the network away, or gives it back and tells the app as the system does. */
    private void offline(boolean offline) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(offline ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T layOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private int broadcasts() {
        return shadowOf(app).getBroadcastIntents().size();
    }

    /** The first broadcast with one of the actions sent after the first mark ones, or null. */
    private Intent firstOf(int mark, String... actions) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = mark; i < sent.size(); i++) {
            for (String action : actions) if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    /** The action of the last broadcast with one of the actions sent after the first mark ones, or null. */
    private String lastOf(int mark, String... actions) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= mark; i--) {
            for (String action : actions) if (action.equals(sent.get(i).getAction())) return action;
        }
        return null;
    }

    private Intent awaitBroadcast(String action, int mark) {
        Intent[] found = new Intent[1];
        Screens.waitFor(() -> (found[0] = firstOf(mark, action)) != null, 5000);
        assertNotNull("no " + action, found[0]);
        return found[0];
    }

    private static long currentSongOf(Intent intent) {
        return ((SongData) intent.getSerializableExtra("Current Song")).getId();
    }

    /** Drags the player's seek arc from its start to the given part of its sweep. */
    private static void dragSeekArc(PlayerActivity player, float part) {
        SeekArc arc = player.findViewById(R.id.seekArc);
        arc.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        arc.layout(0, 0, 600, 600);
        float[] from = arcPoint(0.99f), to = arcPoint(part);
        long now = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** A point on the arc of a 600 px seek arc: its sweep starts at -100 degrees from 12 o'clock and spans 280. */
    private static float[] arcPoint(float part) {
        double angle = Math.toRadians(-100 + 280 * part);
        return new float[]{(float) (300 + 250 * Math.sin(angle)), (float) (300 - 250 * Math.cos(angle))};
    }

    /** The ids in a list of the account as the backend holds it (its sign-in reply's likes, follows or downloads). */
    private static List<String> server(String email, String list, String idKey) {
        try {
            JSONArray items = Session.post("user.php", 2, "email", email, "password", Util.saltHashPassword(Session.PASSWORD))
                    .getJSONArray(list);
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) ids.add(items.getJSONObject(i).getString(idKey));
            return ids;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
