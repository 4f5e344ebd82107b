/*
 * Drives the player screens end to end under Robolectric, against the local backend and a real
 * MusicService. Each test signs up a fresh account, builds the service and binds it for the
 * dashboard, then taps, long-presses and drags real views, checking both the screens and the
 * service's ExoPlayer. The three fields are shared between the tests and their helpers: the two
 * controllers are torn down after each test, and the e-mail of the current account is read by the
 * backend queries. Helpers lay a list out before taking a row from it. settle drains the main
 * looper without advancing the clock, so playback stays where a tap left it, while waitFor lets
 * time pass. PacedAudioTrack is installed for the whole class and makes songs advance only as the
 * test clock moves.
 */
package app.elvidex.com.meplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.SeekArc;
import app.elvidex.com.meplay.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The player screens from the app's own lists, against the stand-in backend and MusicService. */
@RunWith(AppTestRunner.class)
@Config(shadows = PlayerTest.PacedAudioTrack.class)
public class PlayerTest {

    /**
     * Built either by dashboard() or directly by the deep-link test; stopService destroys it, and
     * tests reach the player through get().getPlayer().
     */
    private ServiceController<MusicService> service;
    /**
     * Only set by dashboard(). Tests that open the player pause and stop it, as Android would once
     * the player covers it, and the mini-player test restarts and resumes it.
     */
    private ActivityController<DashboardActivity> dashboardController;
    /**
     * The account signed up by the current test; likeStatus and the Session.post calls inside
     * tests read it, so a helper that signs up must run first.
     */
    private String email;

    /**
     * Runs once before any test of the class, so every test finds the backend listening.
     */
    @BeforeClass
    public static void backend() throws Exception {
        LocalBackend.ensureStarted();
    }

    @Before
    public void workManagerAndNetwork() {
        // A single-thread executor runs the app's background work one job at a time, off the main
        // thread, while the tests poll for its results with waitFor.
        Screens.installWorkManager(java.util.concurrent.Executors.newSingleThreadExecutor());
    }

    @After
    public void stopService() {
        // Drains callbacks queued by the last taps before the activity and service they touch are
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        // Either controller is null when a test never built it; the deep-link preview test builds
        // no dashboard.
        if (dashboardController != null) dashboardController.destroy();
        if (service != null) service.destroy();
        Screens.dropWorkManager();
    }

    @Test
    public void opensThePlayerFromEachKindOfList() throws Exception {
        DashboardActivity dashboard = dashboard("lists", false);
        // Selecting the home tab gives its layer lists adapters; the wait gives up after 5 s if
        // layer 4 still has none.
        dashboard.findViewById(R.id.bottom_nav_home).performClick();
        assertTrue(Screens.waitFor(() -> ((RecyclerView) dashboard.findViewById(R.id.layer_4_content_list)).getAdapter() != null, 5000));

        // a home layer of singles: the song's info dialog, then its play button (From LayerList, Type, Index)
        View single = row(dashboard.findViewById(R.id.layer_4_content_list), 1);
        // A single's tap opens an info dialog, not the player. Its title is read before play is
        // pressed, so that the player can be compared against it.
        single.performClick();
        String layerSong = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.song_title)).getText().toString();
        ShadowDialog.getLatestDialog().findViewById(R.id.play_button).performClick();
        // No collection is passed, so assertShows looks for the song in the action bar title.
        assertShows(Screens.startNext(3000), layerSong, null);

        // a genre's songs, long press (From GenreList, Position)
        row(dashboard.findViewById(R.id.genre_list), 0).performClick();
        Activity genre = Screens.startNext(3000);
        RecyclerView genreSongs = genre.findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> genreSongs.getAdapter() != null && genreSongs.getAdapter().getItemCount() > 1, 5000));
        // Row 1 is used rather than row 0, so a player that fell back to the list's first song
        // would not match the title read here.
        String genreSong = ((TextView) row(genreSongs, 1).findViewById(R.id.title)).getText().toString();
        row(genreSongs, 1).performLongClick();
        assertShows(Screens.startNext(3000), genreSong, null);

        // an artist's album, a tile tapped twice (From ArtistList Albums, ListNo, Index)
        row(dashboard.findViewById(R.id.layer_7_content_list), 0).performClick();
        Activity artist = Screens.startNext(3000);
        RecyclerView albums = artist.findViewById(R.id.list1);
        assertTrue(Screens.waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getItemCount() > 0, 5000));
        String album = ((TextView) row(albums, 0).findViewById(R.id.user_name)).getText().toString();
        // The album tile opens an info dialog whose own list holds the album's songs.
        row(albums, 0).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        View tile = row(info.findViewById(R.id.playlist_list), 1);
        // The first tap on a song tile shows that song in the dialog; the second tap on the same
        // tile plays it, so the title is read in between.
        tile.performClick();
        String albumSong = ((TextView) info.findViewById(R.id.song_title)).getText().toString();
        tile.performClick();
        // With an album given, the song must appear in title and the album name in title2.
        assertShows(Screens.startNext(3000), albumSong, album);

        // a shared link to a song (From DeepLink, Type)
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.tunefeed.example/single/3"))
                .setClass(dashboard, DeepLinkHandlerActivity.class);
        // The link is sent to DeepLinkHandlerActivity by explicit class; the player it starts must
        // show the backend's song for that link.
        Screens.start(link);
        assertShows(Screens.startNext(3000), "Third Mainland", null);
    }

    @Test
    public void playPauseNextPreviousSeekAndProgress() throws Exception {
        // A trial account gets the paid rules, so shuffle is not forced on and the queue plays in
        // order.
        PlayerActivity player = openFromPlaylistTab("transport", true);
        ImageView playPause = player.findViewById(R.id.rotor_player_pause);
        // While playing, the button shows the pause bitmap.
        assertEquals(R.drawable.player_pause, drawableOf(playPause));

        playPause.performClick();
        // settle, not waitFor, so the clock stays still and the song cannot end while the check
        // runs.
        assertTrue(settle(() -> drawableOf(playPause) == R.drawable.player_play));
        assertFalse(service.get().getPlayer().getPlayWhenReady());

        SeekArc arc = player.findViewById(R.id.seekArc);
        // Three o'clock is 190 of the arc's 280 degrees, about 0.68 of the song. For a 3 s song
        // that is about 2036 ms, inside the 1500 to 2500 window and shown as 0:02.
        dragToThreeOClock(arc);
        long position = service.get().getCurrentPosition();
        assertTrue("position " + position, position > 1500 && position < 2500);
        assertEquals("0:02", text(player, R.id.current_time));

        // waitFor is used here, since resuming is allowed to let time pass.
        playPause.performClick();
        assertTrue(Screens.waitFor(() -> drawableOf(playPause) == R.drawable.player_pause, 5000));
        assertTrue(service.get().getPlayer().getPlayWhenReady());

        // The next label is read before Forward; after it, that label must become the title and
        // the old title must move to the previous label.
        String current = text(player, R.id.title);
        String next = text(player, R.id.next_track);
        player.findViewById(R.id.player_forward).performClick();
        assertTrue(settle(() -> !text(player, R.id.title).equals(current)));
        assertEquals(next, text(player, R.id.title));
        assertEquals(current, text(player, R.id.previous_track));

        // Backward returns to the first song, which is checked both on screen and in the service.
        player.findViewById(R.id.player_backward).performClick();
        assertTrue(settle(() -> text(player, R.id.title).equals(current)));
        assertEquals(service.get().getCurrentSong().getTitle(), text(player, R.id.title));

        // waitFor lets the clock advance, and PacedAudioTrack turns that time into played frames,
        // so the arc's progress rises above zero.
        assertTrue(Screens.waitFor(() -> arc.getProgress() > 0, 5000));
    }

    @Test
    public void repeatCyclesAndShuffleTogglesOnAPaidPlan() throws Exception {
        PlayerActivity player = openFromPlaylistTab("modes", true);
        View repeat = player.findViewById(R.id.repeat);
        TextView badge = player.findViewById(R.id.repeat_badge);
        // The badge is hidden while repeat is off.
        assertEquals(View.GONE, badge.getVisibility());

        // Each tap moves repeat one step, OFF to ONE to ALL and back to OFF, with the badge
        // showing num_one, then all, then hidden again.
        repeat.performClick();
        assertTrue(settle(() -> service.get().getPlayer().getRepeatMode() == Player.REPEAT_MODE_ONE));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(player.getString(R.string.num_one), badge.getText().toString());
        repeat.performClick();
        assertTrue(settle(() -> service.get().getPlayer().getRepeatMode() == Player.REPEAT_MODE_ALL));
        assertEquals(player.getString(R.string.all), badge.getText().toString());
        repeat.performClick();
        assertTrue(settle(() -> service.get().getPlayer().getRepeatMode() == Player.REPEAT_MODE_OFF));
        assertEquals(View.GONE, badge.getVisibility());

        View shuffle = player.findViewById(R.id.shuffle);
        // Shuffle shows its state by alpha: 0.5 when off and 1 when on.
        assertEquals(0.5f, shuffle.getAlpha(), 0.01);
        shuffle.performClick();
        assertTrue(settle(() -> service.get().getPlayer().getShuffleModeEnabled()));
        assertEquals(1f, shuffle.getAlpha(), 0.01);
        shuffle.performClick();
        assertTrue(settle(() -> !service.get().getPlayer().getShuffleModeEnabled()));
        assertEquals(0.5f, shuffle.getAlpha(), 0.01);
    }

    @Test
    public void freePlanGetsTheUpgradePromptForRepeatShuffleAndSave() throws Exception {
        // A free account has shuffle forced on from the start, so the button already shows full
        // alpha.
        PlayerActivity player = openFromPlaylistTab("free", false);
        assertTrue(service.get().getPlayer().getShuffleModeEnabled());
        assertEquals(1f, player.findViewById(R.id.shuffle).getAlpha(), 0.01);
        // Each paid control shows the same prompt, and its positive button starts
        // SubscriptionUpgradeActivity. getNextStartedActivity removes the intent it returns, so
        // each pass of the loop sees only its own start.
        for (int id : new int[]{R.id.repeat, R.id.shuffle, R.id.save_offline_container}) {
            player.findViewById(id).performClick();
            AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(player.getString(R.string.feature_for_paid_user), shadowOf(prompt).getMessage().toString());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SubscriptionUpgradeActivity.class.getName(),
                    shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        }
        // None of the three controls took effect: repeat is still off, shuffle is still on, and
        // nothing was saved.
        assertEquals(Player.REPEAT_MODE_OFF, service.get().getPlayer().getRepeatMode());
        assertTrue(service.get().getPlayer().getShuffleModeEnabled());
        assertEquals(player.getString(R.string.download), text(player, R.id.save_offline_text));
    }

    @Test
    public void likeUnlikeShareAndAddToPlaylist() throws Exception {
        PlayerActivity player = openFromPlaylistTab("like", false);
        // Pausing keeps the song from changing while its like state is checked on the backend.
        pause(player);
        SongData song = service.get().getCurrentSong();
        View like = player.findViewById(R.id.like);
        // The like alpha changes at once on tap, before the backend answers.
        assertEquals(0.5f, like.getAlpha(), 0.01);

        like.performClick();
        assertEquals(1f, like.getAlpha(), 0.01);
        // The backend is updated in the background, so its like state is polled for up to 5 s.
        assertTrue(Screens.waitFor(() -> "liked".equals(likeStatus(song)), 5000));
        assertTrue(player.isLiked(song));
        like.performClick();
        assertEquals(0.5f, like.getAlpha(), 0.01);
        assertTrue(Screens.waitFor(() -> "unliked".equals(likeStatus(song)), 5000));

        Application app = RuntimeEnvironment.getApplication();
        // A handler for text sends is registered, so the share intent resolves and is recorded as
        // started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/*"), handler("share"));
        player.findViewById(R.id.share).performClick();
        Intent shared = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text must end with a link to this song's id.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/single/" + song.getId()));

        // A playlist named Road trip is created for this account on the backend before the dialog
        // opens. As the account's only playlist, it is row 0 of the dialog.
        Session.post("resource.php", 15, "email", email, "playlist_name", "Road trip", "mood", "");
        player.findViewById(R.id.playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is a DialogFragment found by its tag, AddToPlaylist.
        RecyclerView playlists = (RecyclerView) ((DialogFragment) player.getSupportFragmentManager()
                .findFragmentByTag("AddToPlaylist")).getView().findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> playlists.getAdapter() != null, 5000));
        row(playlists, 0).performClick();
        assertTrue(Screens.waitFor(() -> player.getString(R.string.added_to_playlist, "Road trip")
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The first playlist the backend holds for this user must now begin with the song that was
        // playing.
        JSONObject own = Session.post("user.php", 9, "email", email).getJSONArray("playlists").getJSONObject(0);
        assertEquals(song.getId(), own.getJSONArray("songs").getJSONObject(0).getLong("id"));
    }

    @Test
    public void saveTheSongOfflineAndRemoveIt() throws Exception {
        // Saving offline needs a paid plan, so the account starts a trial.
        PlayerActivity player = openFromPlaylistTab("save", true);
        pause(player);
        SongData song = service.get().getCurrentSong();
        player.findViewById(R.id.save_offline_container).performClick();
        // The label switches to saving_ellipsis at once, before the download finishes.
        assertEquals(player.getString(R.string.saving_ellipsis), text(player, R.id.save_offline_text));
        // The download and the label change to remove may take up to 10 s.
        assertTrue(Screens.waitFor(() -> player.getString(R.string.remove).equals(text(player, R.id.save_offline_text)), 10000));
        assertEquals(R.drawable.ic_action_save_offline_green, resourceOf(player.findViewById(R.id.save_offline_image)));
        assertEquals(player.getString(R.string._song_saved, song.getTitle(), song.getArtist()), ShadowToast.getTextOfLatestToast());
        assertTrue(Util.isSaved(player, song.getId()));

        // A second tap on a saved song asks for confirmation; the positive button removes the
        // file.
        player.findViewById(R.id.save_offline_container).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.about_to_remove_downloaded), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After removal the label, the gray icon and Util.isSaved all go back to the unsaved
        // state.
        assertEquals(player.getString(R.string.download), text(player, R.id.save_offline_text));
        assertEquals(R.drawable.ic_action_save_offline_gray, resourceOf(player.findViewById(R.id.save_offline_image)));
        assertFalse(Util.isSaved(player, song.getId()));
    }

    @Test
    public void upNextListPlaysARowAndItsMenuFollowsTheArtist() throws Exception {
        PlayerActivity player = openFromPlaylistTab("upnext", true);
        RecyclerView list = player.findViewById(R.id.list);
        int current = service.get().getPlayer().getCurrentWindowIndex();
        // The picked index always differs from the current one: it is 2, or 1 when 2 is playing.
        // For example, current 0 gives 2.
        int other = current == 2 ? 1 : 2;
        SongData song = service.get().getSongList().get(other);
        View row = row(list, other);
        assertEquals(song.getTitle(), ((TextView) row.findViewById(R.id.player_bottom_list_item_title)).getText().toString());
        // Tapping a row of the up-next list plays that song; its window index must match the row.
        row.performClick();
        assertTrue(settle(() -> song.getTitle().equals(text(player, R.id.title))));
        assertEquals(other, service.get().getPlayer().getCurrentWindowIndex());

        // The overflow menu offers follow_artist while the artist is not followed. A follow is
        // stored locally under the filtered artist name.
        row(list, other).findViewById(R.id.player_bottom_list_item_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(player.getString(R.string.follow_artist), menu.getMenu().findItem(R.id.action_follow).getTitle().toString());
        menu.getMenu().performIdentifierAction(R.id.action_follow, 0);
        assertTrue(settle(() -> FollowModel.getFollow(Util.filterArtistName(song.getArtist())) != null));
        // The menu is rebuilt on each open, so after the follow the same item reads
        // unfollow_artist.
        row(list, other).findViewById(R.id.player_bottom_list_item_overflow).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(player.getString(R.string.unfollow_artist), menu.getMenu().findItem(R.id.action_follow).getTitle().toString());
        menu.getMenu().performIdentifierAction(R.id.action_artist_profile, 0);
        Intent profile = shadowOf(player).getNextStartedActivity();
        assertEquals(ArtistProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the artist's name as the song holds it, not the filtered
        // form.
        assertEquals(song.getArtist(), profile.getStringExtra("artist"));
    }

    @Test
    public void miniPlayerReopensThePlayer() throws Exception {
        PlayerActivity player = openFromPlaylistTab("mini", false);
        // Pausing first makes the mini player show a stopped song, so the reopened player must
        // show the play bitmap.
        pause(player);
        SongData song = service.get().getCurrentSong();
        // The down arrow finishes the player rather than starting the dashboard.
        player.findViewById(R.id.bottom_down_arrow).performClick();
        assertTrue(player.isFinishing());

        // restart().resume() brings the dashboard back as it would return once the player closes;
        // its bottom sheet then shows the current song.
        DashboardActivity dashboard = dashboardController.restart().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.bottom_sheet).getVisibility());
        assertEquals(song.getTitle(), text(dashboard, R.id.bottom_title));
        dashboard.findViewById(R.id.expand_bottom_sheet).performClick();
        PlayerActivity again = (PlayerActivity) Screens.startNext(3000);
        // The reopened player is told through Expand "1" that it came from the mini player.
        assertEquals("1", again.getIntent().getStringExtra("Expand"));
        assertTrue(settle(() -> song.getTitle().equals(text(again, R.id.title))));
        assertEquals(R.drawable.player_play, drawableOf(again.findViewById(R.id.rotor_player_pause)));
    }

    @Test
    public void checkupPollBringsNewFeedsToTheFeedTab() throws Exception {
        DashboardActivity dashboard = dashboard("checkup", false);
        TextView unread = dashboard.findViewById(R.id.unread);
        // The unread badge appears only after a background poll, so this allows up to 15 s.
        assertTrue(Screens.waitFor(() -> dashboard.findViewById(R.id.unread_container).getVisibility() == View.VISIBLE, 15000));
        // The backend is asked directly for this account's feeds, and the badge must show exactly
        // that count.
        int feeds = Session.post("resource.php", 36, "email", email, "country", "NG").getJSONArray("feeds").length();
        assertEquals(String.valueOf(feeds), unread.getText().toString());
        dashboard.findViewById(R.id.bottom_nav_feed).performClick();
        RecyclerView list = dashboard.getSupportFragmentManager().findFragmentById(R.id.feeds_fragment)
                .getView().findViewById(R.id.list);
        // The feed tab must list at least as many rows as the backend returned.
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= feeds, 10000));
    }

    @Test
    public void songInfoTilesShowASongThenPlayIt() throws Exception {
        DashboardActivity dashboard = dashboard("tiles", false);
        RecyclerView playlists = playlistTab(dashboard);
        row(playlists, 0).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        RecyclerView tiles = info.findViewById(R.id.playlist_list);
        View tile = row(tiles, 2);
        // The tile at row 2 shows "2" in its mule view.
        assertEquals("2", ((TextView) tile.findViewById(R.id.mule)).getText().toString());
        TextView title = info.findViewById(R.id.song_title);
        String first = title.getText().toString();
        // Tapping a tile swaps the dialog's song title to that tile's song, which must differ from
        // the first one shown.
        tile.performClick();
        String song = title.getText().toString();
        assertNotEquals(first, song);
        // The tile's own play button starts the player with Index "2", and the queue must start at
        // window 2.
        tile.findViewById(R.id.play_button).performClick();
        PlayerActivity player = (PlayerActivity) Screens.startNext(3000);
        assertEquals("2", player.getIntent().getStringExtra("Index"));
        assertTrue(settle(() -> song.equals(text(player, R.id.title))));
        assertEquals(2, service.get().getPlayer().getCurrentWindowIndex());
    }

    @Test
    public void freePlanSkipCapStopsNextAndTheUpNextList() throws Exception {
        // A free account, so the skip cap applies.
        PlayerActivity player = openFromPlaylistTab("skips", false);
        RecyclerView list = player.findViewById(R.id.list);
        for (int i = 0; i < 5; i++) {
            // Each target is the next row after the current window, wrapping to 0. With three
            // songs and window 2 playing, the target is 0.
            int target = (service.get().getPlayer().getCurrentWindowIndex() + 1) % list.getAdapter().getItemCount();
            row(list, target).performClick();
            assertTrue(settle(() -> service.get().getPlayer().getCurrentWindowIndex() == target));
        }
        // Five row taps count as five skips; the service reports the count as a string.
        assertEquals("5", service.get().getSkipTimes());
        AlertDialog capped = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.skip_time_up), shadowOf(capped).getMessage().toString());
        // At the cap, the up-next list is dimmed to 0.5 and disabled.
        assertEquals(0.5f, list.getAlpha(), 0.01);
        assertFalse(list.isEnabled());

        // After the cap, neither Forward nor a tap on another row changes the song, on screen or
        // in the service.
        String title = text(player, R.id.title);
        player.findViewById(R.id.player_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int other = service.get().getPlayer().getCurrentWindowIndex() == 0 ? 1 : 0;
        row(list, other).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, text(player, R.id.title));
        assertEquals(title, service.get().getCurrentSong().getTitle());
    }

    @Test
    public void audioAdShowsItsBannerAndRowAndRowsBelowItPlayTheirOwnSong() throws Exception {
        // Ads are switched on at the backend for this test only; the finally block switches them
        // off again even if an assertion fails.
        backendSwitch("ads?state=on");
        try {
            DashboardActivity dashboard = dashboard("ads", false);
            dashboard.findViewById(R.id.bottom_nav_home).performClick();
            assertTrue(Screens.waitFor(() -> ((RecyclerView) dashboard.findViewById(R.id.layer_4_content_list)).getAdapter() != null, 5000));
            row(dashboard.findViewById(R.id.layer_4_content_list), 0).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.play_button).performClick();
            PlayerActivity player = (PlayerActivity) Screens.startNext(3000);
            // The dashboard is paused and stopped as if the player covered it.
            dashboardController.pause().stop();
            assertTrue(Screens.waitFor(() -> service.get().getPlayer().isPlaying(), 10000));
            RecyclerView list = player.findViewById(R.id.list);
            // Two row taps change songs, then the test waits for the service to start an ad.
            for (int target : new int[]{1, 2}) {
                row(list, target).performClick();
                assertTrue(settle(() -> service.get().getPlayer().getCurrentWindowIndex() == target));
            }

            assertTrue(Screens.waitFor(() -> service.get().isAdPlaying, 10000));
            assertEquals(View.VISIBLE, player.findViewById(R.id.ad_banner_full_screen).getVisibility());
            // While the ad plays, Forward and play/pause are disabled.
            assertFalse(player.findViewById(R.id.player_forward).isEnabled());
            assertFalse(player.findViewById(R.id.rotor_player_pause).isEnabled());
            // The list holds one row more than the song list while the ad is in it, and row 3's
            // action pane is hidden.
            assertEquals(service.get().getSongList().size() + 1, list.getAdapter().getItemCount());
            assertEquals(View.GONE, row(list, 3).findViewById(R.id.player_bottom_list_action_pane).getVisibility());
            Application app = RuntimeEnvironment.getApplication();
            // A browser handler is registered, so the banner's link resolves and the started
            // intent can be read.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://musicapp.example/ad/MPAD1")), handler("browser"));
            player.findViewById(R.id.ad_banner_full_screen_image).performClick();
            assertEquals("https://musicapp.example/ad/MPAD1", shadowOf(player).getNextStartedActivity().getDataString());

            // Once the ad is over, the banner hides and Forward works again.
            assertTrue(Screens.waitFor(() -> !service.get().isAdPlaying, 10000));
            assertEquals(View.GONE, player.findViewById(R.id.ad_banner_full_screen).getVisibility());
            assertTrue(player.findViewById(R.id.player_forward).isEnabled());
            // Rows after the ad row sit one position ahead of the song list: row 5 plays song
            // index 4.
            SongData below = service.get().getSongList().get(4);
            row(list, 5).performClick();
            assertTrue(settle(() -> below.getTitle().equals(text(player, R.id.action_bar_title))));
            assertEquals(4, service.get().getPlayer().getCurrentWindowIndex());
        } finally {
            backendSwitch("ads?state=off");
        }
    }

    @Test
    public void aSongWithNoFileIsSkippedWithANotice() throws Exception {
        // The backend is switched to serve song 5 without a file, and it is switched back in the
        // finally block.
        backendSwitch("nofile?song=5&state=on");
        try {
            PlayerActivity player = openFromPlaylistTab("nofile", true);
            pause(player);
            // The queue starts at window 0, and index 1 must be that song with id 5.
            assertEquals(0, service.get().getPlayer().getCurrentWindowIndex());
            SongData noFile = service.get().getSongList().get(1);
            assertEquals(5, noFile.getId());
            // Forward onto the song with no file moves on to index 2 and shows the song_url_null
            // toast.
            player.findViewById(R.id.player_forward).performClick();
            String after = service.get().getSongList().get(2).getTitle();
            assertTrue(settle(() -> after.equals(text(player, R.id.title))));
            assertEquals(player.getString(R.string.song_url_null), ShadowToast.getTextOfLatestToast());
            assertEquals(2, service.get().getPlayer().getCurrentWindowIndex());
        } finally {
            backendSwitch("nofile?song=5&state=off");
        }
    }

    /**
     * DeepLinkHandlerActivity sends no one here without a stored user (it signs out instead), so this starts the
     * player as the handler would: content fetched (resource.php 9), MusicService given its songs, From DeepLink.
     */
    @Test
    public void unsignedDeepLinkPreviewPlaysButIgnoresNextAndTheList() throws Exception {
        // The account is signed up but never signed in, so no user row 1 is stored locally.
        email = Session.newEmail("preview");
        Session.signUp(email, "preview" + System.nanoTime());
        JSONObject content = Session.post("resource.php", 9, "email", email, "country", "NG", "type", "playlist", "id", "MPP1");
        Playlist playlist = new Gson().fromJson(content.getJSONObject("playlist").toString(), Playlist.class);
        assertNull(UserModel.getUser(1L));
        Application app = RuntimeEnvironment.getApplication();
        // The service is built without any dashboard or bind, and given its song list, playlist
        // and pool directly, as the class comment describes.
        service = Robolectric.buildService(MusicService.class).create();
        List<SongData> songs = new ArrayList<>(Arrays.asList(playlist.getSongs()));
        service.get().setSongList(songs);
        service.get().setCurrentPlaylist(playlist);
        service.get().setCurrentPool(songs);

        // The player is started with From DeepLink and Type Playlist and no stored user.
        PlayerActivity player = (PlayerActivity) Screens.start(new Intent(app, PlayerActivity.class)
                .putExtra("From", "DeepLink").putExtra("Type", "Playlist"));
        String first = playlist.getSongs()[0].getTitle();
        assertTrue(settle(() -> first.equals(text(player, R.id.title))));
        assertEquals(playlist.getTitle(), text(player, R.id.title2));
        // The service marks this playback as an unsigned deep-link preview.
        assertTrue(service.get().unSignedInDeepLinkCheck);
        RecyclerView list = player.findViewById(R.id.list);
        // In the preview the list is dimmed and disabled, and both Forward and Backward leave
        // window 0 and its title unchanged.
        assertEquals(0.5f, list.getAlpha(), 0.01);
        assertFalse(list.isEnabled());
        player.findViewById(R.id.player_forward).performClick();
        player.findViewById(R.id.player_backward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, text(player, R.id.title));
        assertEquals(0, service.get().getPlayer().getCurrentWindowIndex());
    }

    @Test
    public void aQueueThatRunsOutStopsOnPlayAndPlayStartsItAgain() throws Exception {
        // The deep link to a single gives a queue of one song.
        DashboardActivity dashboard = dashboard("runout", false);
        Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.tunefeed.example/single/3"))
                .setClass(dashboard, DeepLinkHandlerActivity.class));
        PlayerActivity player = (PlayerActivity) Screens.startNext(3000);
        ImageView playPause = player.findViewById(R.id.rotor_player_pause);
        // waitFor lets the clock run, so the only song plays to its end and the player reaches
        // STATE_ENDED.
        assertTrue(Screens.waitFor(() -> service.get().getPlayer().getPlaybackState() == Player.STATE_ENDED, 10000));
        assertTrue(settle(() -> drawableOf(playPause) == R.drawable.player_play));
        // With no song after it, the next label is empty.
        assertEquals("", text(player, R.id.next_track));

        // Forward at the end of the queue leaves the player ended and the same title showing.
        player.findViewById(R.id.player_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Player.STATE_ENDED, service.get().getPlayer().getPlaybackState());
        assertEquals("Third Mainland", text(player, R.id.action_bar_title));

        // Play after the end restarts the song, so the position is back under 2000 ms.
        playPause.performClick();
        assertTrue(Screens.waitFor(() -> drawableOf(playPause) == R.drawable.player_pause, 5000));
        assertTrue(service.get().getCurrentPosition() < 2000);
    }

    // ---------------------------------------------------------------------------------------------

    /** A new user signed in (on a free trial when asked), on the dashboard, with MusicService bound as Android would. */
    private DashboardActivity dashboard(String prefix, boolean trial) throws Exception {
        email = Session.newEmail(prefix);
        Session.signUp(email, prefix + System.nanoTime());
        // The trial is started on the backend before sign-in, so the sign-in intent already
        // carries the paid plan.
        if (trial) assertEquals(200, Session.startFreeTrial(email).getInt("response_code"));
        Intent intent = Session.signIn(email);
        Application app = RuntimeEnvironment.getApplication();
        // The service is created first and registered as the binder for its component name, so the
        // dashboard's bindService connects to this very instance.
        service = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.get().onBind(null));
        // setup() runs create, start and resume; the idle then lets the service connection and
        // first loads run.
        dashboardController = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return dashboardController.get();
    }

    /** Long press on the first playlist of the playlist tab, as a user starts a playlist; the player once it shows it. */
    private PlayerActivity openFromPlaylistTab(String prefix, boolean trial) throws Exception {
        DashboardActivity dashboard = dashboard(prefix, trial);
        // A long press plays the playlist at once instead of opening its info dialog.
        row(playlistTab(dashboard), 0).performLongClick();
        PlayerActivity player = (PlayerActivity) Screens.startNext(3000);
        // The dashboard is paused and stopped as it would be behind the player.
        dashboardController.pause().stop();
        // Returns only once playback has started and the player shows a title, allowing up to 10
        // s.
        assertTrue(Screens.waitFor(() -> service.get().getPlayer().isPlaying()
                && !text(player, R.id.title).isEmpty(), 10000));
        return player;
    }

    /** The playlist tab's list, once MusicService's playlist load (on connect) has filled it. */
    private static RecyclerView playlistTab(DashboardActivity dashboard) {
        // Waits up to 10 s for the service's playlist load to give the tab at least one row.
        RecyclerView list = dashboard.getSupportFragmentManager().findFragmentById(R.id.playlist_fragment)
                .getView().findViewById(R.id.list);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
        return list;
    }

    /** The player shows the song (and the album or playlist, when given) that MusicService now plays. */
    private void assertShows(Activity activity, String song, String collection) throws InterruptedException {
        PlayerActivity player = (PlayerActivity) activity;
        // Songs played without a collection appear in the action bar title; with an album or
        // playlist, the song moves to title and the collection to title2.
        int songView = collection == null ? R.id.action_bar_title : R.id.title;
        // The assertion message is the title actually shown, so a mismatch prints it.
        assertTrue(text(player, songView), settle(() -> song.equals(text(player, songView))));
        assertEquals(song, service.get().getCurrentSong().getTitle());
        if (collection != null) assertEquals(collection, text(player, R.id.title2));
    }

    /** Switches a stand-in backend setting for a test (ads=on|off, a song with no file), then back. */
    private static void backendSwitch(String setting) throws Exception {
        // A GET to the backend's switch path; the response is closed at once, since only the side
        // effect matters.
        new OkHttpClient().newCall(new Request.Builder().url("https://api.example/_stub/" + setting).build())
                .execute().close();
    }

    /** An app of the device that takes the intent (a share target, a browser). */
    private static ResolveInfo handler(String name) {
        // A bare ResolveInfo whose package is the given name and whose activity is that name plus
        // .Main, so "share" gives share.Main.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Main";
        return info;
    }

    /** Pauses playback with the player's button, so that the song stays put. */
    private static void pause(PlayerActivity player) throws InterruptedException {
        // Waits, without moving the clock, until the button shows the play bitmap, which means
        // playback has stopped.
        ImageView playPause = player.findViewById(R.id.rotor_player_pause);
        playPause.performClick();
        assertTrue(settle(() -> drawableOf(playPause) == R.drawable.player_play));
    }

    /** The backend's like state of the song for this test's user (user.php 29). */
    private String likeStatus(SongData song) {
        // The like state as the backend reports it for this test's user and the song's id.
        try {
            return Session.post("user.php", 29, "email", email, "what", "song", "song_id", String.valueOf(song.getId()))
                    .optString("like_status");
        } catch (Exception e) {
            // An exception is returned as its text, so polling goes on instead of failing; that
            // text never equals liked or unliked.
            return e.toString();
        }
    }

    /** Runs the main looper without moving the clock (so the player makes no progress) until the condition holds. */
    private static boolean settle(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of idling plus a 5 ms sleep, about 2 s of real time, while the looper's
        // clock stays where it is.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so the result is true if it held in
        // the last round.
        return condition.getAsBoolean();
    }

    private static View row(RecyclerView list, int position) {
        // The list is scrolled, then measured and laid out at 1080 by 1920, so the row's view
        // holder exists before it is looked up. A row that is still not laid out makes the lookup
        // null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image view was given. */
    private static int resourceOf(ImageView view) {
        // The resource id Robolectric recorded when the drawable was created.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The drawable resource a bitmap-backed image shows (the player decodes its play and pause bitmaps). */
    private static int drawableOf(ImageView view) {
        // The play and pause images are bitmaps, so the id is read from the shadow of the bitmap
        // rather than of the drawable.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** A finger put on the arc at three o'clock and lifted: 190 of its 280 degrees. */
    private static void dragToThreeOClock(SeekArc arc) {
        // At 400 by 400 the centre is (200, 200), so (390, 200) lies to its right at three
        // o'clock. This matches arcPoint elsewhere in the document: -100 + 280 × part = 90 gives
        // part = 190/280, about 0.68.
        arc.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        arc.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 390, 200, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 390, 200, 0));
        // Idling delivers the seek to the service before the caller reads the position.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's AudioTrack reports every written frame as played at once, so a song would end as soon as it is
     * loaded. This one plays them at the track's sample rate on the (test-driven) clock, as a device would.
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        /**
         * The AudioTrack this shadow stands beside, read for its play state and sample rate.
         */
        @RealObject private AudioTrack track;
        /**
         * Milliseconds counted while the track was playing.
         */
        private long playedMs;
        /**
         * Uptime at the previous call while playing; -1 means not playing, so time spent paused is
         * never counted.
         */
        private long lastMs = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // Robolectric's clock only advances when a test moves it, so idling without moving the
            // clock adds no played time.
            long now = SystemClock.uptimeMillis();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Only the time between two calls that both saw the track playing is added; the
                // first call after a start only sets lastMs.
                if (lastMs >= 0) playedMs += now - lastMs;
                lastMs = now;
            } else {
                // A pause or stop resets the mark, so a later resume starts counting afresh.
                lastMs = -1;
            }
            // The head can never pass the frames written, nor the frames that elapsed time allows.
            // At 44100 Hz, 500 ms of play allows 22050 frames, even if more were written.
            return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * track.getSampleRate() / 1000);
        }
    }
}
