package app.elvidex.com.meplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.db.LayerModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.PlaylistModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.util.SharedPref;
import app.elvidex.com.meplay.util.Util;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app-wide helpers (Util, StringUtil) as the screens that rely on them use them, against the stand-in backend. */
@RunWith(AppTestRunner.class)
public class UtilitiesTest {

    @BeforeClass
    public static void backend() throws Exception {
        LocalBackend.ensureStarted();
    }

    /**
     * A 403 reply (the server no longer knows the account) ends the session through Util.shutdown: every local
     * table is emptied (creators included, which playlists still point at), the first-load flags are set again,
     * the SHUTDOWN broadcast goes out and the landing screen opens in a fresh task.
     */
    @Test
    public void refusedSessionIsShutDownToTheLandingScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session.newSignedInUser("refused");
        LayerModel layer = LayerModel.saveLayer(new LayerModel("Editors' Picks", "playlist", "1", "3"));
        Playlist playlist = new Gson().fromJson("{\"generated_id\":\"MPP77\",\"title\":\"Road Trip\",\"creator\":"
                + "{\"user_name\":\"DjKay\",\"generated_id\":\"MPU2000\"},\"songs\":[{\"id\":101}]}", Playlist.class);
        PlaylistModel.playlistsToPlaylistModels(new Playlist[]{playlist}, "layer", layer);
        SharedPref.set(app, "Home_Load_FirstTime", false);
        UserModel.updateEmail(Session.newEmail("unknown"));

        Activity history = Screens.start(new Intent(app, WalletHistoryActivity.class));
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);

        assertEquals(LandingActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next[0].getFlags());
        assertTrue(history.isFinishing());
        assertEquals("Your session is not valid. Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "app.elvidex.com.meplay.SHUTDOWN".equals(i.getAction())));
        assertNull(UserModel.getUser(1L));
        assertNull(UserModel.getUserByGenId("MPU2000"));
        assertTrue(PlaylistModel.getPlaylists().isEmpty());
        assertTrue(LayerModel.getLayers().isEmpty());
        assertTrue(WalletModel.getWallets().isEmpty());
        assertTrue(SharedPref.get(app, "Home_Load_FirstTime", false));
    }

    /**
     * Counts and times are shown in words: a search result's 1200 streams read "1.2K" (Util.formatNumber), and a
     * wallet history entry's time (epoch milliseconds from the server) reads as a date and time
     * (Util.getWordedDateTime), not as digits.
     */
    @Test
    public void screensShowCountsAndTimesInWords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = Session.newSignedInUser("words");

        Activity search = Screens.start(new Intent(app, SearchResultsActivity.class).putExtra("Query", "Morning Light"));
        Screens.waitFor(() -> Screens.visibleTexts(search).contains("1.2K"), 10000);
        assertTrue(Screens.visibleTexts(search).toString(), Screens.visibleTexts(search).contains("1.2K"));

        JSONObject coupon = Session.post("payment.php", 18, "email", email, "code", "WELCOME500");
        assertEquals(200, coupon.getInt("response_code"));
        JSONArray entries = Session.post("payment.php", 17, "email", email).getJSONArray("wallet_history");
        String worded = new SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.getDefault())
                .format(new Date(entries.getJSONObject(0).getLong("created")));

        Activity history = Screens.start(new Intent(app, WalletHistoryActivity.class));
        Screens.waitFor(() -> Screens.visibleTexts(history).contains(worded), 10000);
        assertTrue(Screens.visibleTexts(history).toString(), Screens.visibleTexts(history).contains(worded));
    }
}
