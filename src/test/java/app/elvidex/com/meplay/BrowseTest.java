/*
 * Drives the app's browse screens end to end under Robolectric. Each test signs in a new user
 * through home(), starts from the launcher activity and reaches a screen by tapping list rows
 * found by their text. It then checks what the screen shows, the broadcasts the app sent, the
 * local models (FollowModel, LikeModel) and, through Session posts, the backend's copy of the
 * account. Playback is confirmed by waiting for MusicService's ACTION_LATEST broadcast and reading
 * its "Current Song" extra. The email that home() stores is what serverState() and songIds() post
 * with, so home() must run first in every test.
 */
package app.elvidex.com.meplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.SettingsModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Browse jobs (another user's profile, an artist's profile, genres, all albums, search, the album and song menus,
 * playing from the lists) from the launcher activity, signed in, against the stand-in backend.
 */
@RunWith(AppTestRunner.class)
public class BrowseTest {
    /**
     * App broadcast actions are this package name plus a suffix, so lastBroadcast is called with
     * PREFIX + "FOLLOW_USER", PREFIX + "SHARE" and so on.
     */
    private static final String PREFIX = "app.elvidex.com.meplay.";
    /**
     * Set by home() for each test and read by serverState() and songIds(); before home() runs it
     * is null and their posts would send no user.
     */
    private String email;

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test of the class, so every test talks to the same running
        // LocalBackend.
        LocalBackend.ensureStarted();
    }

    @After
    public void stopMusicService() {
        // Ends the service after every test so that its pending loads and replies do not reach the
        // next test's application.
        Screens.stopMusicService();
    }

    @Test
    public void userProfileShowsDetailsAndFollowsAndPlaysAPlaylist() throws Exception {
        // The user profile is reached the way a person would: a home search, then the matching row
        // of the profiles section.
        Activity results = search(home(false), "chioma");
        tap(row(results, R.id.profile_list, "chioma"));
        // startNext waits up to 3 s for the activity the tap asked for, and loaded() then waits
        // until its loading screen is hidden.
        Activity profile = loaded(Screens.startNext(3000));
        List<String> shown = Screens.visibleTexts(profile);
        assertTrue(shown.toString(), shown.containsAll(List.of("chioma", "Nigeria", "Sunday Best", "3 tracks", "Follow")));
        // The count is read before following so that the reopened profile can be checked against
        // it: 7 here must read "8" after the follow.
        int followers = Integer.parseInt(text(profile, R.id.follower_count));

        // One tap must do three things: flip the button to "Unfollow", broadcast FOLLOW_USER with
        // the user's GenID and store a FollowModel row.
        tap(profile.findViewById(R.id.follow));
        assertEquals("Unfollow", text(profile, R.id.follow));
        assertEquals("MPU1002", lastBroadcast(PREFIX + "FOLLOW_USER").getStringExtra("GenID"));
        assertNotNull(FollowModel.getFollow("MPU1002"));
        // The backend learns of the follow later than the screen does, so its follows list is
        // polled for up to 10 s.
        assertTrue(Screens.waitFor(() -> serverState().optJSONArray("follows").toString().contains("MPU1002"), 10000));
        // The profile is closed and opened again from the same results screen to prove the
        // followed state and the raised count come back from storage.
        profile.finish();
        tap(row(results, R.id.profile_list, "chioma"));
        Activity again = loaded(Screens.startNext(3000));
        assertEquals("Unfollow", text(again, R.id.follow));
        assertEquals(String.valueOf(followers + 1), text(again, R.id.follower_count));

        // Unfollowing mirrors the follow: the button flips back, UNFOLLOW_USER is broadcast and
        // the local FollowModel row is gone at once.
        tap(again.findViewById(R.id.follow));
        assertEquals("Follow", text(again, R.id.follow));
        assertEquals("MPU1002", lastBroadcast(PREFIX + "UNFOLLOW_USER").getStringExtra("GenID"));
        assertNull(FollowModel.getFollow("MPU1002"));

        // Tapping a playlist row opens its info dialog rather than the player; the song is started
        // from the dialog.
        tap(row(again, R.id.list, "Sunday Best"));
        playSecondSongOfDialog();
        assertEquals("Hallelujah Dawn", played(Screens.startNext(3000)).getTitle());
        // Besides the song, the service must now hold the whole playlist it came from.
        assertEquals("Sunday Best", MusicService.getInstance().getCurrentPlaylist().getTitle());
    }

    @Test
    public void artistProfileFollowsAndListsAndPlaysSongsAndAlbums() throws Exception {
        // The artist is reached through search, in the same way as the user profile.
        Activity results = search(home(false), "Ada Sunday");
        tap(row(results, R.id.profile_list, "Ada Sunday"));
        Activity artist = loaded(Screens.startNext(3000));
        List<String> shown = Screens.visibleTexts(artist);
        assertTrue(shown.toString(), shown.containsAll(List.of("Ada Sunday", "Morning Light", "Brand New Day", "Lagos Nights", "4 tracks")));
        // The screen shows the artist's own song count in song_count, apart from the "4 tracks"
        // text among the visible strings.
        assertEquals("5", text(artist, R.id.song_count));
        int followers = Integer.parseInt(text(artist, R.id.follower_count));

        tap(artist.findViewById(R.id.follow));
        assertEquals("Unfollow artist", text(artist, R.id.follow));
        // Unlike the user profile, the artist screen raises its follower count on the same screen,
        // without a reload.
        assertEquals(String.valueOf(followers + 1), text(artist, R.id.follower_count));
        assertEquals("Ada Sunday", lastBroadcast(PREFIX + "FOLLOW_ARTIST").getStringExtra("Artist"));
        assertNotNull(FollowModel.getFollow("Ada Sunday"));
        // The follow reaches the backend asynchronously, so its follows list is polled for up to
        // 10 s.
        assertTrue(Screens.waitFor(() -> serverState().optJSONArray("follows").toString().contains("Ada Sunday"), 10000));
        artist.finish();
        tap(row(results, R.id.profile_list, "Ada Sunday"));
        Activity again = loaded(Screens.startNext(3000));
        assertEquals("Unfollow artist", text(again, R.id.follow));
        assertEquals(String.valueOf(followers + 1), text(again, R.id.follower_count));

        tap(row(artist, R.id.list, "Owambe"));
        // A song row opens the song's info dialog, and its play button is what starts the player.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.play_button));
        assertEquals("Owambe", played(Screens.startNext(3000)).getTitle());
        // A long click on an album row skips the dialog and plays the album from its first song,
        // which also becomes the service's current album.
        row(artist, R.id.list1, "Lagos Nights").performLongClick();
        assertEquals("Morning Light", played(Screens.startNext(3000)).getTitle());
        assertEquals("Lagos Nights", MusicService.getInstance().getCurrentAlbum().getTitle());
    }

    @Test
    public void genreStripOpensGenreSongsAndExploreAllOpensEveryGenre() throws Exception {
        DashboardActivity dashboard = home(false);
        // A genre entry in the home strip opens that genre's song list.
        tap(row(dashboard, R.id.genre_list, "Afrobeats"));
        Activity afrobeats = loaded(Screens.startNext(3000));
        assertTrue(Screens.visibleTexts(afrobeats).containsAll(List.of("Afrobeats", "Morning Light", "Danfo Ride")));

        tap(row(dashboard, R.id.genre_list, "Explore All"));
        // The all-genres screen is used as started, without waiting on a loading screen.
        Activity all = Screens.startNext(3000);
        assertTrue(Screens.visibleTexts(all).containsAll(List.of("All genres", "Afrobeats", "Highlife", "Gospel", "Hip Hop", "Jazz", "Reggae")));
        tap(row(all, R.id.list, "Jazz"));
        Activity jazz = loaded(Screens.startNext(3000));
        assertTrue(Screens.visibleTexts(jazz).containsAll(List.of("Jazz", "Blue Hour", "Last Call")));
        // Jazz's list must hold only Jazz songs, so an Afrobeats song must not appear.
        assertFalse(Screens.visibleTexts(jazz).contains("Morning Light"));
    }

    @Test
    public void allAlbumsListsEveryAlbumAndPlaysOne() throws Exception {
        DashboardActivity dashboard = home(false);
        // The home album row (the service's album list) shows nine of the eleven albums and a "View All" entry.
        assertTrue(Screens.waitFor(() -> row(dashboard, R.id.layer_3_content_list, "View All") != null, 10000));
        // The "View All" entry opens the full album list.
        tap(row(dashboard, R.id.layer_3_content_list, "View All"));
        Activity all = loaded(Screens.startNext(3000));
        assertTrue(Screens.visibleTexts(all).containsAll(List.of("All albums", "Lagos Nights", "Accra Evenings", "Morning Praise", "City Lines")));
        tap(row(all, R.id.list, "Accra Evenings"));
        // The album's info dialog lists its songs; the second one, Osu Castle, is the one played.
        playSecondSongOfDialog();
        assertEquals("Osu Castle", played(Screens.startNext(3000)).getTitle());
        assertEquals("Accra Evenings", MusicService.getInstance().getCurrentAlbum().getTitle());
        // A long click plays the album straight away from its first song.
        row(all, R.id.list, "Sunshine Dub").performLongClick();
        assertEquals("Sunshine", played(Screens.startNext(3000)).getTitle());
    }

    @Test
    public void searchShowsEachSectionAndTheExpandedList() throws Exception {
        // A one-letter query matches something in every section, so each header and several names
        // are expected.
        Activity results = search(home(false), "a");
        List<String> shown = Screens.visibleTexts(results);
        assertTrue(shown.toString(), shown.containsAll(List.of("Playlists", "Profiles", "Tracks", "Albums", "Fresh Picks", "Ada Sunday", "Lagos Nights")));
        RecyclerView tracks = results.findViewById(R.id.track_list);
        // The tracks section is cut to five rows, and all_tracks_button must be visible to open
        // the rest.
        assertEquals(5, tracks.getChildCount());
        View allTracks = results.findViewById(R.id.all_tracks_button);
        assertEquals(View.VISIBLE, allTracks.getVisibility());

        tap(allTracks);
        Activity expanded = Screens.startNext(3000);
        RecyclerView list = expanded.findViewById(R.id.list);
        // The expanded list must hold more than the five shown before, or the preview would have
        // shown them all.
        assertTrue(list.getAdapter().getItemCount() > 5);
        // Position 5 is the sixth row, the first one the preview did not show; its holder exists
        // only after the scroll has been laid out.
        list.scrollToPosition(5);
        Screens.waitFor(() -> list.findViewHolderForAdapterPosition(5) != null, 1000);
        View sixth = list.findViewHolderForAdapterPosition(5).itemView;
        String title = ((TextView) sixth.findViewById(R.id.title)).getText().toString();
        tap(sixth);
        Activity player = Screens.startNext(3000);
        // The player learns through "From" which list it was opened from; the expanded list sends
        // "SearchResultList".
        assertEquals("SearchResultList", player.getIntent().getStringExtra("From"));
        assertEquals(title, played(player).getTitle());
    }

    @Test
    public void songMenuFollowsSharesAddsToPlaylistAndOpensTheArtist() throws Exception {
        DashboardActivity dashboard = home(false);
        // A playlist is made directly on the backend (resource.php operation 15) and its
        // generated_id kept, so the add below can be checked there.
        String playlistId = Session.post("resource.php", 15, "email", email, "playlist_name", "Road Trip")
                .getJSONObject("new_playlist").getString("generated_id");
        // Without an app that takes ACTION_SEND the share actions would have nowhere to go.
        shareTarget();
        tap(row(dashboard, R.id.genre_list, "Afrobeats"));
        Activity genre = loaded(Screens.startNext(3000));

        // Each menu() call opens the row's overflow menu fresh, so the row is looked up again
        // every time.
        menu(row(genre, R.id.list, "Danfo Ride"), R.id.action_follow);
        assertEquals("Ada Sunday", lastBroadcast(PREFIX + "FOLLOW_ARTIST").getStringExtra("Artist"));
        assertNotNull(FollowModel.getFollow("Ada Sunday"));
        // Once the artist is followed, the same menu item now offers to unfollow.
        assertEquals("Unfollow artist", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_follow).getTitle().toString());

        menu(row(genre, R.id.list, "Danfo Ride"), R.id.action_share);
        // Sharing both starts an ACTION_SEND activity and broadcasts SHARE with What "song" and
        // the song's id, 2 for Danfo Ride.
        assertEquals(Intent.ACTION_SEND, shadowOf(genre).getNextStartedActivity().getAction());
        Intent share = lastBroadcast(PREFIX + "SHARE");
        assertEquals("song", share.getStringExtra("What"));
        assertEquals(2L, share.getLongExtra("Id", 0));

        menu(row(genre, R.id.list, "Danfo Ride"), R.id.action_add_playlist);
        // The add-to-playlist dialog fills its list from the backend, so the test waits up to 5 s
        // for a first row.
        Screens.waitFor(() -> pickList(genre) != null && pickList(genre).getChildCount() > 0, 5000);
        tap(pickList(genre).getChildAt(0));
        // The toast names the playlist, so it proves the first row was "Road Trip".
        assertTrue(Screens.waitFor(() -> "Added to Road Trip".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Song 2 must now be in that playlist as the backend holds it.
        assertTrue(songIds(playlistId).contains(2L));

        menu(row(genre, R.id.list, "Danfo Ride"), R.id.action_artist_profile);
        // The artist screen is only asked for here; the request is read back rather than started.
        Intent profile = shadowOf(genre).getNextStartedActivity();
        assertEquals(ArtistProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Ada Sunday", profile.getStringExtra("artist"));
    }

    @Test
    public void albumMenuLikesFollowsSharesAndAddsTheAlbumToAPlaylist() throws Exception {
        DashboardActivity dashboard = home(false);
        String playlistId = Session.post("resource.php", 15, "email", email, "playlist_name", "Albums Mix")
                .getJSONObject("new_playlist").getString("generated_id");
        shareTarget();
        // The album list is opened directly instead of through the home row.
        Activity all = loaded(Screens.start(new Intent(dashboard, AllAlbumsActivity.class)));
        View album = row(all, R.id.list, "Morning Praise");

        menu(album, R.id.action_like);
        // Liking an album broadcasts LIKE with What "album" and AlbumId 503, and LikeModel keeps
        // it under the id as text, "503".
        Intent like = lastBroadcast(PREFIX + "LIKE");
        assertEquals("album", like.getStringExtra("What"));
        assertEquals(503L, like.getLongExtra("AlbumId", 0));
        assertNotNull(LikeModel.getLike("503"));
        // The backend's likes list is polled for up to 10 s because the like reaches it later than
        // the screen.
        assertTrue(Screens.waitFor(() -> serverState().optJSONArray("likes").toString().contains("503"), 10000));

        menu(album, R.id.action_follow);
        assertEquals("Grace Choir", lastBroadcast(PREFIX + "FOLLOW_ARTIST").getStringExtra("Artist"));

        menu(album, R.id.action_share);
        // The album share starts ACTION_SEND and broadcasts SHARE carrying the album's id, 503.
        assertEquals(Intent.ACTION_SEND, shadowOf(all).getNextStartedActivity().getAction());
        assertEquals(503L, lastBroadcast(PREFIX + "SHARE").getLongExtra("Id", 0));

        menu(album, R.id.action_add_playlist);
        Screens.waitFor(() -> pickList(all) != null && pickList(all).getChildCount() > 0, 5000);
        tap(pickList(all).getChildAt(0));
        assertTrue(Screens.waitFor(() -> "Added to Albums Mix".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Adding an album adds each of its songs, here ids 8, 9 and 10.
        assertTrue(songIds(playlistId).containsAll(List.of(8L, 9L, 10L)));

        menu(album, R.id.action_artist_profile);
        // The menu's artist item asks for the profile of the album's artist.
        assertEquals("Grace Choir", shadowOf(all).getNextStartedActivity().getStringExtra("artist"));
    }

    /**
     * Free plan with its skips used up: songs are refused with the upgrade prompt; an album plays only when it has 3+
     * songs and is not the one playing.
     */
    @Test
    public void freePlanWithSkipsUsedUpPlaysNoSongButANewAlbum() throws Exception {
        // home(true) stores the skip counter as used up, with its renewal an hour away.
        DashboardActivity dashboard = home(true);
        tap(row(dashboard, R.id.genre_list, "Afrobeats"));
        Activity genre = loaded(Screens.startNext(3000));
        tap(row(genre, R.id.list, "Danfo Ride"));
        // The prompt is kept before assertSkipPrompt runs, because that method resets the shadow
        // and the latest alert dialog would be gone afterwards.
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertSkipPrompt(genre);
        // The prompt's positive button leads to the upgrade screen.
        tap(prompt.getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(SubscriptionUpgradeActivity.class.getName(),
                shadowOf(genre).getNextStartedActivity().getComponent().getClassName());
        // A long click on a song is refused in the same way.
        row(genre, R.id.list, "Owambe").performLongClick();
        assertSkipPrompt(genre);

        Activity all = loaded(Screens.start(new Intent(dashboard, AllAlbumsActivity.class)));
        // City Lines is not playing yet, so its dialog may still start a song.
        tap(row(all, R.id.list, "City Lines"));
        playSecondSongOfDialog();
        assertEquals("Night Bus", played(Screens.startNext(3000)).getTitle());
        // The same album is now the one playing, so opening it again is refused.
        tap(row(all, R.id.list, "City Lines"));
        assertSkipPrompt(all);
        // Late Set is refused as well, this time through a long click.
        row(all, R.id.list, "Late Set").performLongClick();
        assertSkipPrompt(all);
    }

    /** The skip-limit prompt is up and nothing was started; clears it for the next check. */
    private static void assertSkipPrompt(Activity activity) {
        // Fetched afresh: after a reset this is null unless a new prompt was shown.
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        // The message must be the skip_time_up string, not just any alert.
        assertEquals(activity.getString(R.string.skip_time_up), shadowOf(prompt).getMessage().toString());
        // Nothing may have been started, so the refusal really blocked playback.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Clearing the shadow lets the next call tell a new prompt from this one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void searchWithoutResultsAndScreensWithoutTheirExtra() throws Exception {
        DashboardActivity dashboard = home(false);
        Activity results = search(dashboard, "zzqqxx");
        // With no match at all the screen shows the no_search_results text in issue_text.
        assertEquals(results.getString(R.string.no_search_results), text(results, R.id.issue_text));
        // The results container is hidden so that no empty sections show.
        assertEquals(View.GONE, results.findViewById(R.id.result_container).getVisibility());

        // Each screen started without the extra it needs finishes at once instead of showing.
        assertTrue(Screens.start(new Intent(dashboard, UserProfileActivity.class)).isFinishing());
        assertTrue(Screens.start(new Intent(dashboard, GenreActivity.class)).isFinishing());
        assertTrue(Screens.start(new Intent(dashboard, AllGenreActivity.class)).isFinishing());
        assertTrue(Screens.start(new Intent(dashboard, ArtistProfileActivity.class)).isFinishing());
        // Of these, only the artist screen's toast is checked: invalid_artist.
        assertEquals(dashboard.getString(R.string.invalid_artist), ShadowToast.getTextOfLatestToast());

        // with no stored user (the local data cleared) the screen shuts down, not crashed while it is made
        Util.shutdown(dashboard);
        // The artist name is given this time, so the finish can only come from the missing stored
        // user.
        assertTrue(Screens.start(new Intent(dashboard, ArtistProfileActivity.class).putExtra("artist", "Ada")).isFinishing());
        assertEquals(dashboard.getString(R.string.user_profile_error), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------------------------------------

    /**
     * A new user signed in, the app started from its launcher activity with MusicService up, on the dashboard's home
     * tab. With skipsUsedUp the service starts with the free plan's skips used up, as it stores them after five skips.
     */
    private DashboardActivity home(boolean skipsUsedUp) throws Exception {
        // Each test gets its own new account, and its email is kept in the field for the backend
        // helpers.
        email = Session.newSignedInUser("browse");
        if (skipsUsedUp) {
            // Five skips are stored with their renewal 3,600,000 ms (one hour) ahead, so the
            // counter cannot reset while the test runs.
            SettingsModel.setSetting("skip_times", "5");
            SettingsModel.setSetting("skip_renew_at", String.valueOf(System.currentTimeMillis() + 3600_000L));
        }
        Application app = RuntimeEnvironment.getApplication();
        // The service is started before the first activity so that activities binding to it find
        // it running.
        Screens.musicService();
        // The package manager's launch intent for the app is the same intent the home screen would
        // use.
        Activity screen = Screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity next;
        while ((next = Screens.startNext(3000)) != null) screen = next;
        DashboardActivity dashboard = (DashboardActivity) screen;
        // The home tab is picked explicitly, since the genre strip and the search box used by the
        // tests are on it.
        dashboard.findViewById(R.id.bottom_nav_home).performClick();
        // The strip's Afrobeats entry shows that the home lists have loaded.
        Screens.waitFor(() -> row(dashboard, R.id.genre_list, "Afrobeats") != null, 10000);
        // Broadcasts sent during start-up are dropped so that lastBroadcast only sees those the
        // test causes.
        shadowOf(app).clearBroadcastIntents();
        return dashboard;
    }

    /** Types the query in the home search box and returns the results screen once it has loaded. */
    private static Activity search(DashboardActivity dashboard, String query) {
        EditText box = dashboard.findViewById(R.id.search);
        box.setText(query);
        // The editor action is what a keyboard's search key delivers to the box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return loaded(Screens.startNext(3000));
    }

    private static Activity loaded(Activity activity) {
        // Waits at most 10 s; the activity is returned either way, so a screen that never loads
        // fails on the test's own asserts.
        Screens.waitFor(() -> activity.findViewById(R.id.loading_screen).getVisibility() != View.VISIBLE, 10000);
        return activity;
    }

    /** Starts the player the list asked for and returns the first song MusicService announces. */
    private static SongData played(Activity player) {
        assertNotNull(player);
        // A one-slot array lets the lambda hand the found intent out.
        Intent[] latest = new Intent[1];
        // The player may announce the song some time after it starts, so the broadcast list is
        // polled for up to 10 s.
        Screens.waitFor(() -> (latest[0] = lastBroadcast(MusicService.ACTION_LATEST)) != null, 10000);
        assertNotNull(latest[0]);
        // Clearing the broadcasts keeps the next played() call from reading this song again.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return (SongData) latest[0].getSerializableExtra("Current Song");
    }

    /** In the info dialog of an album or playlist, a second tap on the same song plays it. */
    private static void playSecondSongOfDialog() {
        // Child 1 is the second song row shown in the dialog's list.
        RecyclerView songs = ShadowDialog.getLatestDialog().findViewById(R.id.playlist_list);
        tap(songs.getChildAt(1));
        tap(songs.getChildAt(1));
    }

    /** Taps the middle of the view as a finger would: the touch goes to whatever view is on top there. */
    private static void tap(View view) {
        assertNotNull(view);
        // Scrolls the view on screen first; a touch at a point off screen would land on some other
        // view.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // A condition that is never true makes waitFor take its whole 20 ms, letting the scroll
        // settle.
        Screens.waitFor(() -> false, 20);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates: a view at (0, 200) that is 400 by 100
        // gives (200, 250).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a click and not a long press; sent to
        // the root, the touch is routed like a real one.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 100 ms for the click's effects, such as a new screen or dialog, to be posted.
        Screens.waitFor(() -> false, 100);
    }

    /** Opens the row's overflow menu and picks the item. */
    private static void menu(View row, int itemId) {
        tap(row.findViewById(R.id.overflow));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Hidden items must fail here rather than fire through performIdentifierAction, which does
        // not check visibility.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        popup.getMenu().performIdentifierAction(itemId, 0);
        // Gives the chosen action 100 ms to run its effects.
        Screens.waitFor(() -> false, 100);
    }

    /** The row of the list that shows the text (scrolled into view when it is further down), or null. */
    private static View row(Activity activity, int listId, String text) {
        RecyclerView list = activity.findViewById(listId);
        // Rows are searched among the children now shown; when none matches, the list is scrolled
        // to the next position and searched again.
        for (int position = 0; ; position++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                if (texts.contains(text)) return list.getChildAt(i);
            }
            // Stops only after scrolling past the last item, or at once when the list has no
            // adapter. For a 20-item list whose match is item 10, positions 0 to 10 are tried
            // before the row is attached.
            if (list.getAdapter() == null || position >= list.getAdapter().getItemCount()) return null;
            list.scrollToPosition(position);
            Screens.waitFor(() -> false, 20);
        }
    }

    private static void collect(View view, List<String> texts) {
        // Every TextView counts, so buttons and edit boxes add their text as well.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        // Descends depth first through groups, so texts nested deep in a row are also found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searches from the newest intent backwards, so the most recent broadcast of the action
        // wins; null if none was sent since the last clear.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    /** The playlist list of the "add to playlist" dialog the menu opened. */
    private static RecyclerView pickList(Activity activity) {
        androidx.fragment.app.Fragment dialog = ((androidx.appcompat.app.AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("AddToPlaylist");
        // Null until the fragment tagged "AddToPlaylist" exists and has its view, which is why
        // callers poll it.
        return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.list);
    }

    /** An app that takes shared text, so that the share actions have a target. */
    private static void shareTarget() {
        // The target's activity is only registered with the package manager; nothing in it ever
        // runs.
        ComponentName target = new ComponentName("share.example", "share.example.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // CATEGORY_DEFAULT is needed for an implicit ACTION_SEND intent to resolve to the
        // activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    /** The user's account as the backend holds it (the sign-in reply: likes, follows, ...). */
    private JSONObject serverState() {
        try {
            // user.php operation 2 with the salted hash of the session password is a sign-in;
            // exceptions are rethrown unchecked so that waitFor lambdas can call this.
            return Session.post("user.php", 2, "email", email, "password", Util.saltHashPassword(Session.PASSWORD));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The song ids of one of the user's own playlists on the backend. */
    private List<Long> songIds(String playlistId) throws Exception {
        // user.php operation 9 lists the user's playlists along with their songs.
        JSONArray playlists = Session.post("user.php", 9, "email", email, "country", "NG", "network_country", "NG")
                .getJSONArray("playlists");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.getJSONObject(i);
            // Only the playlist with the given generated_id counts; if none matches, the list
            // comes back empty.
            if (!playlistId.equals(playlist.optString("generated_id"))) continue;
            JSONArray songs = playlist.getJSONArray("songs");
            for (int j = 0; j < songs.length(); j++) ids.add(songs.getJSONObject(j).getLong("id"));
        }
        return ids;
    }
}
