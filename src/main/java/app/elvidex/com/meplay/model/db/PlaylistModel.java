/*
 * Maps playlists to an ActiveAndroid table, converts them to and from the app's Playlist objects,
 * and imports each new playlist's songs through SongModel. The stored generated_id takes two
 * forms: the raw playlist id for rows linked to a layer through layer_fk, and source, a dash and
 * the id, such as "tab-42", for rows with no layer. getPlaylists, getPlaylist,
 * getNoneLayerPlaylists and getNoneLayerPlaylist trim that id in memory only, so an instance they
 * return holds "42" while its row still holds "tab-42". The update methods put the full id back
 * before saving. Each insert path first looks the id up, so it adds no second row with the same id
 * within a layer or among layerless rows.
 */
package app.elvidex.com.meplay.model.db;

import app.elvidex.com.meplay.model.Playlist;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance is one row of Playlists. Its inherited Id is the value that SongModel rows carry
 * in playlist_fk.
 */
@Table(name = "Playlists")
public class PlaylistModel extends Model {

    /**
     * Holds the raw playlist id for layer rows, or prefix, dash and id for the rest. The trimming
     * readers replace it in memory with the second dash-separated part.
     */
    @Column(name = "generated_id")
    private String genId;
    @Column(name = "title")
    private String title;
    @Column(name = "song_count")
    private int songCount;
    @Column(name = "creator")
    private UserModel creator;
    @Column(name = "like_count")
    private int likeCount;
    @Column(name = "stream_count")
    private int streamCount;
    @Column(name = "share_count")
    private int shareCount;
    @Column(name = "artwork_path")
    private String artWork;
    /**
     * Holds 1 or 0, converted from Playlist.isAdminCreated() wherever a model is built from a
     * Playlist.
     */
    @Column(name = "admin_created")
    private int isAdminCreated;
    @Column(name = "list_no")
    private int listNo;
    @Column(name = "creation_date")
    private String creationDate;
    @Column(name = "notification_date")
    private String notificationDate;
    /**
     * Null for tab and own playlists. The cascade removes a layer's playlists when that layer row
     * is deleted.
     */
    @Column(name = "layer_fk", onDelete = Column.ForeignKeyAction.CASCADE)
    private LayerModel layerFk;

    public PlaylistModel() {super();}

    public PlaylistModel(final String genId,
                         final String title,
                         final int songCount,
                         final UserModel creator,
                         final int likeCount,
                         final int streamCount,
                         final int shareCount,
                         final String artWork,
                         final int isAdminCreated,
                         final int listNo,
                         final String creationDate,
                         final String notificationDate,
                         final LayerModel layerFk) {
        this.genId = genId;
        this.title = title;
        this.songCount = songCount;
        this.creator = creator;
        this.likeCount = likeCount;
        this.streamCount = streamCount;
        this.shareCount = shareCount;
        this.artWork = artWork;
        this.isAdminCreated = isAdminCreated;
        this.listNo = listNo;
        this.creationDate = creationDate;
        this.notificationDate = notificationDate;
        this.layerFk = layerFk;
    }

    /**
     * Loads every row and trims each in-memory genId. "tab-42" splits into ["tab","42"] and
     * becomes "42"; "42" has no dash and stays "42"; "a-b-c" becomes "b". Only the objects change
     * and nothing is saved.
     */
    public static List<PlaylistModel> getPlaylists() {
        List<PlaylistModel> playlistModels =  new Select().from(PlaylistModel.class).execute();
        for(PlaylistModel playlistModel : playlistModels){
            String[] genId = playlistModel.getGenId().split("-");
            if (genId != null && genId.length > 0) {
                if (genId.length == 1) {
                    playlistModel.genId = genId[0];
                } else {
                    playlistModel.genId = genId[1];
                }
            }
        }

        return playlistModels;
    }


    /**
     * Matches the full stored id, so callers pass "tab-42" rather than "42". The returned instance
     * carries the trimmed id, and saving it unchanged would write "42" into the row.
     */
    public static PlaylistModel getPlaylist(final String genId) {
        PlaylistModel playlistModel = new Select().from(PlaylistModel.class).where("generated_id = ?", genId).executeSingle();
        if (playlistModel != null) {
            String[] genId2 = playlistModel.getGenId().split("-");
            if (genId2 != null && genId2.length > 0) {
                if (genId2.length == 1) {
                    playlistModel.genId = genId2[0];
                } else {
                    playlistModel.genId = genId2[1];
                }
            }
        }
        return playlistModel;
    }


    /**
     * Finds a playlist within one layer by its raw id and returns it untrimmed. The same raw id
     * can exist once per layer.
     */
    public static PlaylistModel getPlaylistByFk(final long layerId, final String genId) {
        return new Select().
                from(PlaylistModel.class).
                where("layer_fk = ?", layerId).
                and("generated_id = ?", genId).
                executeSingle();
    }

    /**
     * Trims ids the same way getPlaylists does, but only for rows whose layer_fk is null.
     */
    public static List<PlaylistModel> getNoneLayerPlaylists() {
        List<PlaylistModel> playlistModels = new Select().from(PlaylistModel.class).where("layer_fk IS NULL").execute();
        for(PlaylistModel playlistModel : playlistModels){
            String[] genId = playlistModel.getGenId().split("-");
            if (genId != null && genId.length > 0) {
                if (genId.length == 1) {
                    playlistModel.genId = genId[0];
                } else {
                    playlistModel.genId = genId[1];
                }
            }
        }

        return playlistModels;
    }

    /**
     * Returns layerless rows in ascending Id order with their full stored ids, keeping those whose
     * id contains source anywhere. Source "tab" keeps "tab-42", and also any other id with "tab"
     * inside it.
     */
    public static List<PlaylistModel> getNoneLayerPlaylistsBySource(final String source) {
        List<PlaylistModel> playlistModels = new Select().from(PlaylistModel.class).where("layer_fk IS NULL").orderBy("Id ASC").execute();
        List<PlaylistModel> filteredList = new ArrayList<PlaylistModel>();

        for(PlaylistModel playlistModel : playlistModels){
            String currSource = playlistModel.getGenId();
            if (currSource.contains(source)) {
                filteredList.add(playlistModel);
            }
        }

        return filteredList;
    }

    /**
     * Lookup keyed by the full prefixed id among layerless rows only. A match comes back with its
     * id trimmed.
     */
    public static PlaylistModel getNoneLayerPlaylist(final String genId) {
        PlaylistModel playlistModel = new Select().
                from(PlaylistModel.class).
                where("layer_fk IS NULL").
                and("generated_id = ?", genId).
                executeSingle();
        if (playlistModel != null) {
            String[] genId2 = playlistModel.getGenId().split("-");
            if (genId2 != null && genId2.length > 0) {
                if (genId2.length == 1) {
                    playlistModel.genId = genId2[0];
                } else {
                    playlistModel.genId = genId2[1];
                }
            }
        }
        return playlistModel;
    }


    /**
     * Finds the row by the argument's genId, which must be the full stored form. The loaded copy
     * comes back trimmed, so setGenId writes the argument's id back before the save. Stream count
     * and layer link keep their stored values. Nothing happens when no row matches.
     */
    public static void updatePlaylist(PlaylistModel playlistModel) {
        PlaylistModel playlistTemp = PlaylistModel.getPlaylist(playlistModel.getGenId());
        if (playlistTemp != null) {
            playlistTemp.setGenId(playlistModel.getGenId());
            playlistTemp.setTitle(playlistModel.getTitle());
            playlistTemp.setSongCount(playlistModel.getSongCount());
            playlistTemp.setCreator(playlistModel.getCreator());
            playlistTemp.setLikeCount(playlistModel.getLikeCount());
            playlistTemp.setShareCount(playlistModel.getShareCount());
            playlistTemp.setArtWork(playlistModel.getArtWork());
            playlistTemp.setIsAdminCreated(playlistModel.getIsAdminCreated());
            playlistTemp.setListNo(playlistModel.getListNo());
            playlistTemp.setCreationDate(playlistModel.getCreationDate());
            playlistTemp.setNotificationDate(playlistModel.getNotificationDate());
            playlistTemp.save();
        }
    }

    /**
     * Upsert keyed by the full genId. A new row is built from the argument's values rather than
     * saving the argument, and success is judged by reading the row back. The update path reports
     * true without checking.
     */
    public static boolean savePlaylist(PlaylistModel playlist) {
        PlaylistModel temp = PlaylistModel.getPlaylist(playlist.getGenId());
        if (temp == null) {
            (new PlaylistModel(playlist.getGenId(),
                            playlist.getTitle(),
                            playlist.getSongCount(),
                            playlist.getCreator(),
                            playlist.getLikeCount(),
                            playlist.getStreamCount(),
                            playlist.getShareCount(),
                            playlist.getArtWork(),
                            playlist.getIsAdminCreated(),
                            playlist.getListNo(),
                            playlist.getCreationDate(),
                            playlist.getNotificationDate(),
                            playlist.getLayerFk())
            ).save();

            return PlaylistModel.getPlaylist(playlist.getGenId()) != null;
        } else {
            PlaylistModel.updatePlaylist(playlist);
            return true;
        }
    }

    /**
     * Applies the savePlaylist rule to each item. A genId repeated in the list is inserted once
     * and then updated, so its stream count and layer come from the first occurrence and its other
     * fields from the last.
     */
    public static void savePlaylists(List<PlaylistModel> playlists) {
        for (PlaylistModel playlist: playlists) {
            PlaylistModel temp = PlaylistModel.getPlaylist(playlist.getGenId());
            if (temp == null) {
                (new PlaylistModel(playlist.getGenId(),
                                playlist.getTitle(),
                                playlist.getSongCount(),
                                playlist.getCreator(),
                                playlist.getLikeCount(),
                                playlist.getStreamCount(),
                                playlist.getShareCount(),
                                playlist.getArtWork(),
                                playlist.getIsAdminCreated(),
                                playlist.getListNo(),
                                playlist.getCreationDate(),
                                playlist.getNotificationDate(),
                                playlist.getLayerFk())
                ).save();
            } else {
                PlaylistModel.updatePlaylist(playlist);
            }
        }
    }


    /**
     * Builds one model per input playlist, in order, and stores only those not yet present. Source
     * "layer" keeps the raw id and links layerModel, which must then be non-null. Source "tab" or
     * "own" prefixes the id and sets no layer. Any other source leaves that slot null while index
     * still advances. For a playlist already stored, nothing is saved or updated, and its slot
     * holds the new unsaved instance.
     */
    public static PlaylistModel[] playlistsToPlaylistModels(Playlist[] playlists, String source, LayerModel layerModel) {
        PlaylistModel[] playlistModels = null;
        if (playlists != null) {
            playlistModels = new PlaylistModel[playlists.length];
            int index = 0;
            for(Playlist p : playlists) {
                // source.equals is called on the argument, so source must be non-null.
                if (source.equals("layer")) {
                    playlistModels[index] = new PlaylistModel(
                            p.getPlaylistId(),
                            p.getTitle(),
                            p.getSongCount(),
                            UserModel.saveUserModel(p.getCreator()),
                            p.getLikeCount(),
                            p.getStreamCount(),
                            p.getShareCount(),
                            p.getArtWork(),
                            p.isAdminCreated() ? 1 : 0,
                            p.getListNo(),
                            p.getCreationDate(),
                            p.getNotificationDate(),
                            layerModel
                    );

                    // Songs are imported only on first insert. They are attached to the row read
                    // back after the save, so they reference its database Id.
                    if (PlaylistModel.getPlaylistByFk(layerModel.getId(), p.getPlaylistId()) == null) {
                        playlistModels[index].save();
                        PlaylistModel savedPlaylist = PlaylistModel.getPlaylistByFk(layerModel.getId(), p.getPlaylistId());
                        SongModel.songsToSongModels(p.getSongs(), "playlist", savedPlaylist);
                    }
                } else if (source.equals("tab")) {
                    // For playlist id "42" this gives "tab-42", the form that getNoneLayerPlaylist
                    // matches.
                    String genId = "tab-" + p.getPlaylistId();
                    playlistModels[index] = new PlaylistModel(
                            genId,
                            p.getTitle(),
                            p.getSongCount(),
                            UserModel.saveUserModel(p.getCreator()),
                            p.getLikeCount(),
                            p.getStreamCount(),
                            p.getShareCount(),
                            p.getArtWork(),
                            p.isAdminCreated() ? 1 : 0,
                            p.getListNo(),
                            p.getCreationDate(),
                            p.getNotificationDate(),
                            null
                    );

                    if (PlaylistModel.getNoneLayerPlaylist(genId) == null) {
                        playlistModels[index].save();
                        PlaylistModel savedPlaylist = PlaylistModel.getNoneLayerPlaylist(genId);
                        SongModel.songsToSongModels(p.getSongs(), "playlist", savedPlaylist);
                    }
                } else if (source.equals("own")) {
                    // For playlist id "42" this gives "own-42", which keeps own playlists apart
                    // from tab copies of the same playlist.
                    String genId = "own-" + p.getPlaylistId();
                    playlistModels[index] = new PlaylistModel(
                            genId,
                            p.getTitle(),
                            p.getSongCount(),
                            UserModel.saveUserModel(p.getCreator()),
                            p.getLikeCount(),
                            p.getStreamCount(),
                            p.getShareCount(),
                            p.getArtWork(),
                            p.isAdminCreated() ? 1 : 0,
                            p.getListNo(),
                            p.getCreationDate(),
                            p.getNotificationDate(),
                            null
                    );

                    if (PlaylistModel.getNoneLayerPlaylist(genId) == null) {
                        playlistModels[index].save();
                        PlaylistModel savedPlaylist = PlaylistModel.getNoneLayerPlaylist(genId);
                        SongModel.songsToSongModels(p.getSongs(), "playlist", savedPlaylist);
                    }
                }

                ++index;
            }
        }

        return playlistModels;
    }

    /**
     * Converts in array order; a null array returns null. Songs come from getSongs, so each model
     * needs a saved Id. genId is passed as the instance holds it, trimmed or full depending on how
     * it was loaded.
     */
    public static Playlist[] playlistModelsToPlaylists(PlaylistModel[] playlistModels) {
        Playlist[] playlists = null;

        if (playlistModels != null) {

            playlists = new Playlist[playlistModels.length];

            int index = 0;
            for(PlaylistModel playlistModel : playlistModels) {

                playlists[index] = new Playlist(
                        playlistModel.getSongCount(),
                        UserModel.toUser(playlistModel.getCreator()),
                        SongModel.songModelsToSongs(playlistModel.getSongs()),
                        playlistModel.getLikeCount(),
                        playlistModel.getStreamCount(),
                        playlistModel.getShareCount(),
                        playlistModel.getArtWork(),
                        playlistModel.getIsAdminCreated(),
                        playlistModel.getListNo(),
                        playlistModel.getGenId(),
                        playlistModel.getTitle(),
                        playlistModel.getCreationDate(),
                        playlistModel.getNotificationDate()
                );

                ++index;
            }
        }

        return playlists;
    }


    /**
     * The key is source, a dash and the playlist id: "own" and "7" give "own-7". An existing
     * layerless row is returned as is, with no field updated. Otherwise a new row is saved, read
     * back, and given the playlist's songs if it has any. Either way the result carries the
     * trimmed id "7". A null playlist returns null.
     */
    public static PlaylistModel savePlaylistModelFromPlaylist(Playlist playlist, String source) {
        if (playlist != null) {
            PlaylistModel playlistModel = getNoneLayerPlaylist(source + "-" + playlist.getPlaylistId());
            if (playlistModel == null) {
                (new PlaylistModel(
                        source + "-" + playlist.getPlaylistId(),
                        playlist.getTitle(),
                        playlist.getSongCount(),
                        UserModel.saveUserModel(playlist.getCreator()),
                        playlist.getLikeCount(),
                        playlist.getStreamCount(),
                        playlist.getShareCount(),
                        playlist.getArtWork(),
                        playlist.isAdminCreated() ? 1 : 0,
                        playlist.getListNo(),
                        playlist.getCreationDate(),
                        playlist.getNotificationDate(),
                        null
                )).save();


                PlaylistModel temp = getNoneLayerPlaylist(source + "-" + playlist.getPlaylistId());

                if (playlist.getSongs() != null && playlist.getSongs().length > 0) {
                    SongModel.songsToSongModels(playlist.getSongs(), "playlist", temp);
                }

                return temp;
            } else {
                return playlistModel;
            }
        }

        return null;
    }



    /**
     * Updates the layerless row keyed the same way as savePlaylistModelFromPlaylist, or saves a
     * new one through that method when no row exists. On the update path, songs and stream count
     * are left untouched. A null playlist returns null.
     */
    public static PlaylistModel updatePlaylistModelFromPlaylist(Playlist playlist, String source) {
        PlaylistModel pm = null;
        if (playlist != null) {
            PlaylistModel playlistModel = getNoneLayerPlaylist(source + "-" + playlist.getPlaylistId());
            if (playlistModel != null) {
                // The loaded row holds the trimmed id, so the full source-id form is set again.
                // Without this, the save would overwrite the stored id with the bare one, and
                // later lookups by the full id would miss.
                playlistModel.setGenId(source + "-" + playlist.getPlaylistId());
                playlistModel.setTitle(playlist.getTitle());
                playlistModel.setSongCount(playlist.getSongCount());
                playlistModel.setCreator(UserModel.updateUserByGenId(playlist.getCreator()));
                playlistModel.setLikeCount(playlist.getLikeCount());
                playlistModel.setShareCount(playlist.getShareCount());
                playlistModel.setArtWork(playlist.getArtWork());
                playlistModel.setIsAdminCreated(playlist.isAdminCreated() ? 1 : 0);
                playlistModel.setListNo(playlist.getListNo());
                playlistModel.setCreationDate(playlist.getCreationDate());
                playlistModel.setNotificationDate(playlist.getNotificationDate());
                playlistModel.save();

                return playlistModel;

            } else {
                return savePlaylistModelFromPlaylist(playlist, source);
            }
        }

        return pm;
    }

    /**
     * Requires a non-null model that has a creator. The creator is fetched again by its genid
     * before conversion, and the songs are read through getSongs.
     */
    public static Playlist playlistModelToPlaylist(PlaylistModel playlistModel) {
        Playlist playlist = null;
        playlist = new Playlist(
                        playlistModel.getSongCount(),
                        UserModel.toUser(UserModel.getUserByGenId(playlistModel.getCreator().getGenid())),
                        SongModel.songModelsToSongs(playlistModel.getSongs()),
                        playlistModel.getLikeCount(),
                        playlistModel.getStreamCount(),
                        playlistModel.getShareCount(),
                        playlistModel.getArtWork(),
                        playlistModel.getIsAdminCreated(),
                        playlistModel.getListNo(),
                        playlistModel.getGenId(),
                        playlistModel.getTitle(),
                        playlistModel.getCreationDate(),
                        playlistModel.getNotificationDate()
        );

        return playlist;
    }

    /**
     * Matches full stored ids by substring across all rows, layer rows included. For each match it
     * first deletes the songs whose playlist_fk equals the playlist's Id, then the playlist row.
     */
    public static void deletePlaylistsBySource(final String source) {
        List<PlaylistModel> playlistModels = new Select().from(PlaylistModel.class).execute();
        for (PlaylistModel playlistModel : playlistModels) {
            String currSource = playlistModel.getGenId();
            if (currSource.contains(source)) {
                List<SongModel> songModels = new Select().from(SongModel.class).where("playlist_fk = ?", playlistModel.getId()).execute();
                for (SongModel songModel : songModels) {
                    songModel.delete();
                }
                playlistModel.delete();
            }
        }
    }

    /**
     * Returns the rows of one layer, found by layer Id, with untrimmed ids and no ordering clause.
     */
    public static List<PlaylistModel> getLayerPlaylists(final long layerId) {
        return new Select().from(PlaylistModel.class).where("layer_fk = ?", layerId).execute();
    }


    /**
     * Matching runs on the stored ids, so "42" finds "tab-42", which keeps its prefix when saved.
     * The match is by substring, so "4" hits both "42" and "4".
     */
    public static void incPlaylistLikeCount(final String source) {
        List<PlaylistModel> playlistModels = new Select().from(PlaylistModel.class).execute();

        for (PlaylistModel playlistModel : playlistModels) {
            String genId = playlistModel.getGenId();
            if (genId.contains(source)) {
                playlistModel.setLikeCount(playlistModel.getLikeCount() + 1);
                playlistModel.save();
            }
        }
    }

    /**
     * Uses the same substring match as incPlaylistLikeCount. Each matching row's count drops by
     * one with no lower bound, so 0 becomes -1.
     */
    public static void decPlaylistLikeCount(final String source) {
        List<PlaylistModel> playlistModels = new Select().from(PlaylistModel.class).execute();

        for (PlaylistModel playlistModel : playlistModels) {
            String genId = playlistModel.getGenId();
            if (genId.contains(source)) {
                playlistModel.setLikeCount(playlistModel.getLikeCount() - 1);
                playlistModel.save();
            }
        }
    }


    /**
     * Loads every playlist row and deletes each one separately through Model.delete.
     */
    public static void clear(){
        List<PlaylistModel> playlistModels = new Select().from(PlaylistModel.class).execute();
        for (PlaylistModel playlistModel : playlistModels) {
            playlistModel.delete();
        }
    }

    public String getGenId() {
        return genId;
    }

    public void setGenId(String genId) {
        this.genId = genId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public UserModel getCreator() {
        return creator;
    }

    public void setCreator(UserModel creator) {
        this.creator = creator;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getStreamCount() {
        return streamCount;
    }

    public void setStreamCount(int streamCount) {
        this.streamCount = streamCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public String getArtWork() {
        return artWork;
    }

    public void setArtWork(String artWork) {
        this.artWork = artWork;
    }

    public int getIsAdminCreated() {
        return isAdminCreated;
    }

    public void setIsAdminCreated(int isAdminCreated) {
        this.isAdminCreated = isAdminCreated;
    }

    public int getListNo() {
        return listNo;
    }

    public void setListNo(int listNo) {
        this.listNo = listNo;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public void setNotificationDate(String notificationDate) {
        this.notificationDate = notificationDate;
    }

    public LayerModel getLayerFk() {
        return layerFk;
    }

    public void setLayerFk(LayerModel layerFk) {
        this.layerFk = layerFk;
    }

    /**
     * Reads the songs whose playlist_fk equals this row's Id, lowest Id first, and copies them
     * into an array. The result is an empty array when none match.
     */
    public SongModel[] getSongs() {
        List<SongModel> songModels = new Select().from(SongModel.class).
                where("playlist_fk = ?", this.getId()).
                orderBy("Id ASC").
                execute();

        SongModel[] songArray = new SongModel[songModels.size()];

        int index = 0;
        for(SongModel songModel : songModels) {
            songArray[index++] = songModel;
        }

        return songArray;
    }

}
