/*
 * Stores screen layers in the Layers table, each found by its position string and carrying a
 * title, content type and content count. Songs, albums, playlists, users and artists point at a
 * layer through a layer_fk column holding the layer row's Id. The instance getters load those
 * children into arrays ordered by ascending Id. saveLayer upserts by position and returns the
 * stored row. deleteLayers removes each layer together with its linked rows, while clear deletes
 * only the layer rows.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Layers")
public class LayerModel extends Model {
    @Column(name = "title")
    private String title;

    @Column(name = "content_type")
    private String contentType;

    /**
     * Count and position are strings, so lookups by position compare text: "1" and "01" are
     * separate layers.
     */
    @Column(name = "content_count")
    private String contentCount;

    @Column(name = "position")
    private String position;

    /**
     * No-argument constructor ActiveAndroid needs to build rows loaded from the table.
     */
    public LayerModel() {
        super();
    }

    public LayerModel(String title, String contentType, String contentCount, String position) {
        super();
        this.title = title;
        this.contentType = contentType;
        this.contentCount = contentCount;
        this.position = position;
    }

    public static List<LayerModel> getLayers() {
        return new Select().from(LayerModel.class).execute();
    }

    /**
     * Returns the first layer whose position equals the given string, or null.
     */
    public static LayerModel getLayer(String position) {
        return new Select().from(LayerModel.class).where("position = ?", position).executeSingle();
    }

    /**
     * Requires an existing row at this position. Position is the match key, so copying it back
     * leaves it unchanged. Null inputs overwrite the stored title, type or count.
     */
    public static void updateLayer(LayerModel layerModel) {
        LayerModel layerModel1 = LayerModel.getLayer(layerModel.getPosition());
        layerModel1.title = layerModel.getTitle();
        layerModel1.contentType = layerModel.getContentType();
        layerModel1.contentCount = layerModel.getContentCount();
        layerModel1.position = layerModel.getPosition();
        layerModel1.save();
    }

    /**
     * Unlike the boolean savers in the other tables, this returns the row re-read from the
     * database after the insert or update, so the caller gets an instance with its Id set. It
     * returns null only when the freshly inserted row cannot be read back.
     */
    public static LayerModel saveLayer(LayerModel layerModel) {
        LayerModel layerModel1 = LayerModel.getLayer(layerModel.getPosition());
        if (layerModel1 == null) {
            new LayerModel(layerModel.getTitle(), layerModel.getContentType(), layerModel.getContentCount(), layerModel.getPosition()).save();
            layerModel1 = LayerModel.getLayer(layerModel.getPosition());

            if (layerModel1 == null) {
                return null;
            } else {
                return layerModel1;
            }
        } else {
            updateLayer(layerModel);
            layerModel1 = LayerModel.getLayer(layerModel.getPosition());
        }

        return layerModel1;
    }

    /**
     * For each layer, deletes its directly linked songs, then each album's and each playlist's
     * songs followed by that album or playlist, then the layer row, then its users and artists.
     */
    public static void deleteLayers() {
        List<LayerModel> lms = LayerModel.getLayers();

        for (LayerModel layerModel : lms) {
            // An exception anywhere in one layer's cleanup is printed and the loop moves on to the
            // next layer. Rows already deleted for that layer stay deleted.
            try {
                //clear Songs
                new Delete().from(SongModel.class).where("layer_fk = ?", layerModel.getId()).execute();

                //clear albums
                List<AlbumModel> albumModels = AlbumModel.getLayerAlbums(layerModel.getId());
                for (AlbumModel albumModel : albumModels) {
                    //clear all albums songs
                    List<SongModel> sms = new Select().from(SongModel.class).where("album_fk = ?", albumModel.getId()).execute();

                    for (SongModel songModel : sms) {
                        songModel.delete();
                    }

                    albumModel.delete();
                }

                //clear playlists
                List<PlaylistModel> playlistModels = PlaylistModel.getLayerPlaylists(layerModel.getId());
                for (PlaylistModel playlistModel : playlistModels) {
                    //clear all playlists songs
                    List<SongModel> sms = new Select().from(SongModel.class).where("playlist_fk = ?", playlistModel.getId()).execute();

                    for (SongModel songModel : sms) {
                        songModel.delete();
                    }
                    playlistModel.delete();
                }

                layerModel.delete();

                //clear people
                List<UserModel> userModels = UserModel.getLayerUsers(layerModel.getId());
                for (UserModel userModel : userModels) {
                    userModel.delete();
                }

                //clear artists
                List<ArtistModel> artistModels = ArtistModel.getLayerArtists(layerModel.getId());
                for (ArtistModel artistModel : artistModels) {
                    artistModel.delete();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Unlike deleteLayers, this leaves the songs, albums, playlists, users and artists that
     * reference the layers in their tables.
     */
    public static void clear() {
        List<LayerModel> layerModelList = LayerModel.getLayers();

        for (LayerModel layerModel : layerModelList) {
            layerModel.delete();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentCount() {
        return contentCount;
    }

    public void setContentCount(String contentCount) {
        this.contentCount = contentCount;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Copies the Id-ordered query result into an array of the same size. A layer with no linked
     * songs yields an empty array.
     */
    public SongModel[] getSongs() {
        List<SongModel> songModels = new Select().from(SongModel.class).where("layer_fk = ?", this.getId()).orderBy("Id ASC").execute();
        SongModel[] sm = new SongModel[songModels.size()];
        int i = 0;

        for (SongModel songModel : songModels) {
            sm[i] = songModel;
            i++;
        }

        return sm;
    }

    /**
     * Uses the same copy pattern as getSongs, over playlists whose layer_fk equals this layer's
     * Id.
     */
    public PlaylistModel[] getPlaylists() {
        List<PlaylistModel> playlistModels = new Select().from(PlaylistModel.class).where("layer_fk = ?", this.getId()).orderBy("Id ASC").execute();
        PlaylistModel[] pm = new PlaylistModel[playlistModels.size()];
        int i = 0;

        for (PlaylistModel playlistModel : playlistModels) {
            pm[i] = playlistModel;
            i++;
        }

        return pm;
    }

    /**
     * Uses the same copy pattern as getSongs, over albums linked to this layer.
     */
    public AlbumModel[] getAlbums() {
        List<AlbumModel> albumModels = new Select().from(AlbumModel.class).where("layer_fk = ?", this.getId()).orderBy("Id ASC").execute();
        AlbumModel[] am = new AlbumModel[albumModels.size()];
        int i = 0;

        for (AlbumModel albumModel : albumModels) {
            am[i] = albumModel;
            i++;
        }

        return am;
    }

    /**
     * Uses the same copy pattern as getSongs, over users linked to this layer.
     */
    public UserModel[] getUsers() {
        List<UserModel> userModels = new Select().from(UserModel.class).where("layer_fk = ?", this.getId()).orderBy("Id ASC").execute();
        UserModel[] um = new UserModel[userModels.size()];
        int i = 0;

        for (UserModel userModel : userModels) {
            um[i] = userModel;
            i++;
        }

        return um;
    }

    /**
     * Uses the same copy pattern as getSongs, over artists linked to this layer.
     */
    public ArtistModel[] getArtists() {
        List<ArtistModel> artistModels = new Select().from(ArtistModel.class).where("layer_fk = ?", this.getId()).orderBy("Id ASC").execute();
        ArtistModel[] am = new ArtistModel[artistModels.size()];
        int i = 0;

        for (ArtistModel artistModel : artistModels) {
            am[i] = artistModel;
            i++;
        }

        return am;
    }
}
