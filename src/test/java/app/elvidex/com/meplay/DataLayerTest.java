package app.elvidex.com.meplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.LayerModel;
import app.elvidex.com.meplay.model.db.PlaylistModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;

import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

/** The local tables (ActiveAndroid models) as the app's screens use them: home cache, signed-in user and wallet. */
@RunWith(AppTestRunner.class)
public class DataLayerTest {

    /** A playlist as the server sends it: its creator and songs nested. */
    private static final String PLAYLIST = "{\"generated_id\":\"MPP77\",\"title\":\"Road Trip\",\"song_count\":2,"
            + "\"like_count\":4,\"stream_count\":1200,\"creator\":{\"email\":\"dj@example.com\",\"user_name\":\"DjKay\","
            + "\"generated_id\":\"MPU2000\"},\"songs\":[{\"id\":101,\"resource_title\":\"Open Road\",\"duration\":\"03:10\"},"
            + "{\"id\":102,\"resource_title\":\"Night Drive\",\"duration\":\"02:55\"}]}";

    @BeforeClass
    public static void backend() throws Exception {
        LocalBackend.ensureStarted();
    }

    private static Playlist playlist() {
        return new Gson().fromJson(PLAYLIST, Playlist.class);
    }

    /**
     * The home screen's cache (HomeFragment): layers are saved with their playlists, creators and songs, read back on
     * the next start, updated by a like, and removed with everything linked to them before the next load is saved.
     */
    @Test
    public void homeLayersAreCachedRestoredUpdatedAndReplaced() {
        User me = new User("me@test.example");
        me.setGenid("MPU1");
        UserModel.saveMainUser(me, true, true, false);

        LayerModel layer = LayerModel.saveLayer(new LayerModel("Editors' Picks", "playlist", "1", "3"));
        PlaylistModel.playlistsToPlaylistModels(new Playlist[]{playlist()}, "layer", layer);
        User fan = new User("fan@example.com");
        fan.setGenid("MPU2002");
        fan.setUserName("Fan");
        LayerModel people = LayerModel.saveLayer(new LayerModel("People", "user", "1", "5"));
        UserModel.saveUserModel(fan, people);
        PlaylistModel.incPlaylistLikeCount("MPP77");

        List<LayerModel> layers = LayerModel.getLayers();
        assertEquals(2, layers.size());
        Playlist[] restored = PlaylistModel.playlistModelsToPlaylists(LayerModel.getLayer("3").getPlaylists());
        assertEquals(1, restored.length);
        assertEquals("Road Trip", restored[0].getTitle());
        assertEquals(5, restored[0].getLikeCount());
        assertEquals("DjKay", restored[0].getCreator().getUserName());
        assertArrayEquals(new String[]{"Open Road", "Night Drive"},
                Arrays.stream(restored[0].getSongs()).map(s -> s.getTitle()).toArray());
        assertEquals("Fan", UserModel.userModelsToUsers(LayerModel.getLayer("5").getUsers())[0].getUserName());

        LayerModel.deleteLayers();
        assertTrue(LayerModel.getLayers().isEmpty());
        assertTrue(PlaylistModel.getLayerPlaylists(layer.getId()).isEmpty());
        assertTrue(UserModel.getLayerUsers(people.getId()).isEmpty());
        assertNotNull(UserModel.getUserByGenId("MPU2000"));
        assertEquals("me@test.example", UserModel.getUser(1L).getEmail());
    }

    /**
     * A session refused by the server (DashboardActivity / HomeFragment "Error Logout") deletes only the signed-in
     * user's row 1, while creators stay; the next sign-in must find the user and the wallet in row 1 again.
     */
    @Test
    public void signInAfterAnErrorLogoutFindsUserAndWalletInRowOne() throws Exception {
        String email = Session.newSignedInUser("rows");
        PlaylistModel.playlistsToPlaylistModels(new Playlist[]{playlist()}, "tab", null);
        UserModel creator = UserModel.getUserByGenId("MPU2000");

        UserModel.delete(UserModel.class, 1L);
        Session.signIn(email);

        UserModel user = UserModel.getUser(1L);
        assertNotNull(user);
        assertEquals(email, user.getEmail());
        assertTrue(user.isLoggedIn());
        assertEquals(1, WalletModel.getWallets().size());
        assertEquals("NGN", WalletModel.toWallet(WalletModel.getWallet(1L)).getCurrency());
        assertEquals(creator.getId(), UserModel.getUserByGenId("MPU2000").getId());
        assertEquals("DjKay", PlaylistModel.getNoneLayerPlaylist("tab-MPP77").getCreator().getUserName());
    }
}
