/*
 * Persists songs in the Songs table through ActiveAndroid and converts between these rows and
 * SongData objects. Most save helpers find a row by remote_id and either insert a fresh copy or
 * overwrite the stored fields. songsToSongModels instead stores one row per parent and skips a
 * song already linked to that layer, album or playlist, so one remote id can appear in several
 * rows. Album and artist details go through AlbumModel and ArtistModel helpers, and a new
 * SongModel is written only once save() is called on it.
 */
package app.elvidex.com.meplay.model.db;

import app.elvidex.com.meplay.model.SongData;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
@Table(name = "Songs")
public class SongModel extends Model {

    // Every save path here writes the same path from getSongFile into both file columns, and
    // getSongFile reads the 192 column first, falling back to 320.
    @Column(name = "audio_file_path_320")
    private String songFile320;

    @Column(name = "audio_file_path_192")
    private String songFile192;

    @Column(name = "genre")
    private String genre;

    @Column(name = "artwork_file_path")
    private String coverImage;

    @Column(name = "duration")
    private String duration;

    @Column(name = "artist_name")
    private String artist;

    @Column(name = "resource_title")
    private String title;

    @Column(name = "parental_warning_type")
    private String parentalWarning;

    @Column(name = "label")
    private String recordLabel;

    @Column(name = "release_date")
    private String releaseDate;

    // songsToSongModels fills this with the song's index in its input array; rows built from a
    // single SongData otherwise get 0.
    @Column(name = "list_no")
    private int listNo;

    @Column(name = "upc")
    private String upc;

    // The id used to match SongData against stored rows; no unique constraint is declared, so
    // lookups by it return whichever matching row the query gives first.
    @Column(name = "remote_id")
    private long remoteId;

    @Column(name = "album_name")
    private String albumName = "";

    @Column(name = "like_count")
    private int likeCount = 0;

    @Column(name = "stream_count")
    private int streamCount = 0;

    // album_source holds the song's own album details; the album_fk column below is a separate
    // link to the album row the song is listed under.
    @Column(name = "album_source")
    private AlbumModel album;

    @Column(name = "artist_profile")
    private ArtistModel artistProfile;

    // Each of the three parent links is declared with ON DELETE CASCADE; songsToSongModels sets
    // exactly one of them per row, the remote-id helpers copy them from the source model, and
    // saveSongModelFromSong leaves all three null.
    @Column(name = "layer_fk", onDelete = Column.ForeignKeyAction.CASCADE)
    private LayerModel layerFk;

    @Column(name = "album_fk", onDelete = Column.ForeignKeyAction.CASCADE)
    private AlbumModel albumFk;

    @Column(name = "playlist_fk", onDelete = Column.ForeignKeyAction.CASCADE)
    private PlaylistModel playlistFk;

    public SongModel() {
        super();
    }

    // Only fills fields; the row exists in the database once save() is called, which also gives it
    // its local Id.
    public SongModel(String songFile320, String songFile192, String genre, String coverImage, String duration, String artist, String title, String parentalWarning, String recordLabel, String releaseDate, int listNo, String upc, long remoteId,
                     String albumName, int likeCount, int streamCount, AlbumModel album, ArtistModel artistProfile, LayerModel layerFk, AlbumModel albumFk, PlaylistModel playlistFk) {
        super();
        this.songFile320 = songFile320;
        this.songFile192 = songFile192;
        this.genre = genre;
        this.coverImage = coverImage;
        this.duration = duration;
        this.artist = artist;
        this.title = title;
        this.parentalWarning = parentalWarning;
        this.recordLabel = recordLabel;
        this.releaseDate = releaseDate;
        this.listNo = listNo;
        this.upc = upc;
        this.remoteId = remoteId;
        this.albumName = albumName;
        this.likeCount = likeCount;
        this.streamCount = streamCount;
        this.album = album;
        this.artistProfile = artistProfile;
        this.layerFk = layerFk;
        this.albumFk = albumFk;
        this.playlistFk = playlistFk;
    }

    public static List<SongModel> getAllSongs() {
        return new Select().from(SongModel.class).execute();
    }

    // Returns null when no row has this remote id; the save helpers rely on that null to choose
    // between inserting and updating.
    public static SongModel getSongByRemoteId(long remoteId) {
        return new Select().from(SongModel.class).where("remote_id = ?", remoteId).executeSingle();
    }

    // layerId is the LayerModel's local row Id, not a remote id; this pair is what
    // songsToSongModels checks before adding a song under a layer, and the album and playlist
    // variants below work the same way.
    public static SongModel getSongByLayerFk(long layerId, long remoteId) {
        return new Select().from(SongModel.class).where("layer_fk = ?", layerId).and("remote_id = ?", remoteId).executeSingle();
    }

    public static SongModel getSongByAlbumFk(long albumId, long remoteId) {
        return new Select().from(SongModel.class).where("album_fk = ?", albumId).and("remote_id = ?", remoteId).executeSingle();
    }

    public static SongModel getSongByPlaylistFk(long playlistId, long remoteId) {
        return new Select().from(SongModel.class).where("playlist_fk = ?", playlistId).and("remote_id = ?", remoteId).executeSingle();
    }

    // Refreshes the stored row for a SongData and does nothing when the song is null or has no row
    // yet. listNo is reset to 0, while the stream count and parent links keep their stored values.
    // Album and artist go through their own update helpers, whose returned models become the new
    // links.
    public static void updateSongModelFromSong(SongData song) {
        if (song != null) {
            SongModel songModel = getSongByRemoteId(song.getId());
            if (songModel != null) {
                songModel.setSongFile320(song.getSongFile());
                songModel.setSongFile192(song.getSongFile());
                songModel.setGenre(song.getGenre());
                songModel.setCoverImage(song.getCoverImage());
                songModel.setDuration(song.getDuration());
                songModel.setArtist(song.getArtist());
                songModel.setTitle(song.getTitle());
                songModel.setParentalWarning(song.getParentalWarning());
                songModel.setRecordLabel(song.getRecordLabel());
                songModel.setReleaseDate(song.getReleaseDate());
                songModel.setListNo(0);
                songModel.setUpc(song.getUpc());
                songModel.setRemoteId(song.getId());
                songModel.setAlbumName(song.getAlbumName());
                songModel.setLikeCount(song.getLikeCount());
                songModel.setAlbum(AlbumModel.updateAlbumModelFromAlbum(song.getAlbum()));
                songModel.setArtistProfile(ArtistModel.updateArtistModelFromArtist(song.getArtistProfile()));
                songModel.save();
            }
        }
    }

    // Copies fields from another SongModel onto the stored row with the same remote id; song must
    // be non-null, and nothing is written when no row matches. Stream count and the three parent
    // links are not copied, and the album and artist models are linked as given rather than saved.
    public static void updateSongByRemoteId(SongModel song) {
        SongModel songModel = getSongByRemoteId(song.getRemoteId());
        if (songModel != null) {
            songModel.setSongFile320(song.getSongFile());
            songModel.setSongFile192(song.getSongFile());
            songModel.setGenre(song.getGenre());
            songModel.setCoverImage(song.getCoverImage());
            songModel.setDuration(song.getDuration());
            songModel.setArtist(song.getArtist());
            songModel.setTitle(song.getTitle());
            songModel.setParentalWarning(song.getParentalWarning());
            songModel.setRecordLabel(song.getRecordLabel());
            songModel.setReleaseDate(song.getReleaseDate());
            songModel.setListNo(song.getListNo());
            songModel.setUpc(song.getUpc());
            songModel.setRemoteId(song.getRemoteId());
            songModel.setAlbumName(song.getAlbumName());
            songModel.setLikeCount(song.getLikeCount());
            songModel.setAlbum(song.getAlbum());
            songModel.setArtistProfile(song.getArtistProfile());
            songModel.save();
        }
    }

    // Upsert by remote id: returns false for null input, true after an update, and after an insert
    // whether a re-query now finds the row. The argument itself is never saved; a new copy is, so
    // the argument's own Id is not changed.
    public static boolean saveSongByRemoteId(SongModel song) {
        if (song != null) {
            if (getSongByRemoteId(song.getRemoteId()) == null) {
                SongModel songModel = new SongModel(song.getSongFile(), song.getSongFile(), song.getGenre(), song.getCoverImage(), song.getDuration(), song.getArtist(), song.getTitle(), song.getParentalWarning(), song.getRecordLabel(), song.getReleaseDate(), song.getListNo(), song.getUpc(), song.getRemoteId(),
                        song.getAlbumName(), song.getLikeCount(), song.getStreamCount(), song.getAlbum(), song.getArtistProfile(), song.getLayerFk(), song.getAlbumFk(), song.getPlaylistFk());
                songModel.save();
                return getSongByRemoteId(song.getRemoteId()) != null;
            } else {
                updateSongByRemoteId(song);
                return true;
            }
        }
        return false;
    }

    // Makes the same insert-or-update choice as saveSongByRemoteId but from SongData, which must
    // be non-null since its id is read first. Album and artist are saved through their helpers
    // before the song so the new row can reference them, and no parent link is set. Both branches
    // return the row re-read by remote id.
    public static SongModel saveSongModelFromSong(SongData song) {
        if (getSongByRemoteId(song.getId()) == null) {
            SongModel songModel = new SongModel(song.getSongFile(), song.getSongFile(), song.getGenre(), song.getCoverImage(), song.getDuration(), song.getArtist(), song.getTitle(), song.getParentalWarning(), song.getRecordLabel(), song.getReleaseDate(), 0, song.getUpc(), song.getId(), song.getAlbumName(), song.getLikeCount(),
                    song.getStreamCount(), AlbumModel.saveAlbumModelFromAlbum(song.getAlbum()), ArtistModel.saveArtistModelFromArtist(song.getArtistProfile()), null, null, null);
            songModel.save();
            return getSongByRemoteId(song.getId());
        } else {
            updateSongModelFromSong(song);
            return getSongByRemoteId(song.getId());
        }
    }

    // Applies the saveSongByRemoteId logic to each element without reporting results; the list and
    // its elements must be non-null. A remote id repeated within the list is inserted once and
    // then sent through the update branch.
    public static void saveSongsByRemoteId(List<SongModel> songs) {
        for (SongModel song : songs) {
            if (getSongByRemoteId(song.getRemoteId()) == null) {
                SongModel songModel = new SongModel(song.getSongFile(), song.getSongFile(), song.getGenre(), song.getCoverImage(), song.getDuration(), song.getArtist(), song.getTitle(), song.getParentalWarning(), song.getRecordLabel(), song.getReleaseDate(), song.getListNo(), song.getUpc(), song.getRemoteId(),
                        song.getAlbumName(), song.getLikeCount(), song.getStreamCount(), song.getAlbum(), song.getArtistProfile(), song.getLayerFk(), song.getAlbumFk(), song.getPlaylistFk());
                songModel.save();
            } else {
                updateSongByRemoteId(song);
            }
        }
    }

    // Builds rows for a SongData array under one parent: selector "layer" needs a LayerModel,
    // "album" an AlbumModel, and any other value is treated as a playlist, so parent must match or
    // the cast throws ClassCastException; a null selector throws on the switch. The result has one
    // slot per input song at the same index, and a song already linked to that parent is not saved
    // and its slot stays null. Returns null when songs is null.
    public static SongModel[] songsToSongModels(SongData[] songs, String selector, Object parent) {
        if (songs != null) {
            int songCnt = 0;
            SongModel[] songModels = new SongModel[songs.length];
            for (SongData song : songs) {
                SongModel songModel;
                switch (selector) {
                    case "layer":
                        // A model is built for every song even when the check below skips it;
                        // album and artist links stay null here.
                        songModel = new SongModel(song.getSongFile(), song.getSongFile(), song.getGenre(), song.getCoverImage(), song.getDuration(), song.getArtist(), song.getTitle(), song.getParentalWarning(), song.getRecordLabel(), song.getReleaseDate(), songCnt, song.getUpc(),
                                song.getId(), song.getAlbumName(), song.getLikeCount(), song.getStreamCount(), null, null, (LayerModel) parent, null, null);
                        // parent must already be saved: getId() gives its local Id, and a null Id
                        // would throw when unboxed to long.
                        if (getSongByLayerFk(((LayerModel) parent).getId(), song.getId()) == null) {
                            songModel.save();
                            songModels[songCnt] = songModel;
                        }
                        break;
                    case "album":
                        songModel = new SongModel(song.getSongFile(), song.getSongFile(), song.getGenre(), song.getCoverImage(), song.getDuration(), song.getArtist(), song.getTitle(), song.getParentalWarning(), song.getRecordLabel(), song.getReleaseDate(), songCnt, song.getUpc(),
                                song.getId(), song.getAlbumName(), song.getLikeCount(), song.getStreamCount(), null, null, null, (AlbumModel) parent, null);
                        if (getSongByAlbumFk(((AlbumModel) parent).getId(), song.getId()) == null) {
                            songModel.save();
                            songModels[songCnt] = songModel;
                        }
                        break;
                    default:
                        songModel = new SongModel(song.getSongFile(), song.getSongFile(), song.getGenre(), song.getCoverImage(), song.getDuration(), song.getArtist(), song.getTitle(), song.getParentalWarning(), song.getRecordLabel(), song.getReleaseDate(), songCnt, song.getUpc(),
                                song.getId(), song.getAlbumName(), song.getLikeCount(), song.getStreamCount(), null, null, null, null, (PlaylistModel) parent);
                        if (getSongByPlaylistFk(((PlaylistModel) parent).getId(), song.getId()) == null) {
                            songModel.save();
                            songModels[songCnt] = songModel;
                        }
                        break;
                }
                // Counting every song, saved or skipped, keeps slots and listNo equal to input
                // positions: for three songs where the second is already under the parent, the
                // result is [row, null, row] with listNo 0 and 2.
                songCnt++;
            }
            return songModels;
        }
        return null;
    }

    // Turns rows back into SongData one to one; the array and every element must be non-null, so
    // the null slots songsToSongModels can leave must not be passed in. Each result gets its array
    // index where songModelToSong passes 0, never the stored listNo, and no album or artist.
    public static SongData[] songModelsToSongs(SongModel[] songModels) {
        int songCnt = 0;
        SongData[] songsData = new SongData[songModels.length];
        for (SongModel sm : songModels) {
            // SongData's constructor takes the remote id before the upc, the reverse of this
            // class's constructor order.
            songsData[songCnt] = new SongData(sm.getSongFile(), sm.getSongFile(), sm.getGenre(), sm.getCoverImage(), sm.getDuration(), sm.getArtist(), sm.getTitle(), sm.getParentalWarning(), sm.getRecordLabel(), sm.getReleaseDate(), songCnt, sm.getRemoteId(), sm.getUpc(),
                    false, sm.getAlbumName(), sm.getLikeCount(), sm.getStreamCount(), null, null);
            songCnt++;
        }
        return songsData;
    }

    // Single-row form of the conversion above; album and artist are converted only when the row
    // has them, otherwise passed as null.
    public static SongData songModelToSong(SongModel songModel) {
        return new SongData(songModel.getSongFile(), songModel.getSongFile(), songModel.getGenre(), songModel.getCoverImage(), songModel.getDuration(), songModel.getArtist(), songModel.getTitle(), songModel.getParentalWarning(), songModel.getRecordLabel(), songModel.getReleaseDate(), 0,
                songModel.getRemoteId(), songModel.getUpc(), false, songModel.getAlbumName(), songModel.getLikeCount(), songModel.getStreamCount(), songModel.getAlbum() == null ? null : AlbumModel.albumModelToAlbum(songModel.getAlbum()), songModel.getArtistProfile() == null ? null : ArtistModel.artistModelToArtist(songModel.getArtistProfile()));
    }

    // Filters on album_fk, the link set when songs are stored under an album, not on album_source.
    // It takes the album row's local id, as getSongByAlbumFk does.
    public static List<SongModel> getSongsByAlbum(long albumId) {
        return new Select().from(SongModel.class).where("album_fk = ?", albumId).execute();
    }

    // Loads every song row and deletes each through its own delete call.
    public static void clear() {
        List<SongModel> songs = SongModel.getAllSongs();
        for (SongModel song : songs) {
            song.delete();
        }
    }

    // Prefers the 192 path: with songFile192 null and songFile320 "a.mp3" it returns "a.mp3"; if
    // both are null it returns null.
    public String getSongFile() {
        return (songFile192 == null) ? songFile320 : songFile192;
    }

    public void setSongFile320(String songFile320) {
        this.songFile320 = songFile320;
    }

    public void setSongFile192(String songFile192) {
        this.songFile192 = songFile192;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getParentalWarning() {
        return parentalWarning;
    }

    public void setParentalWarning(String parentalWarning) {
        this.parentalWarning = parentalWarning;
    }

    public String getRecordLabel() {
        return recordLabel;
    }

    public void setRecordLabel(String recordLabel) {
        this.recordLabel = recordLabel;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public int getListNo() {
        return listNo;
    }

    public void setListNo(int listNo) {
        this.listNo = listNo;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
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

    public AlbumModel getAlbum() {
        return album;
    }

    public void setAlbum(AlbumModel album) {
        this.album = album;
    }

    public ArtistModel getArtistProfile() {
        return artistProfile;
    }

    public void setArtistProfile(ArtistModel artistProfile) {
        this.artistProfile = artistProfile;
    }

    public LayerModel getLayerFk() {
        return layerFk;
    }

    public void setLayerFk(LayerModel layerFk) {
        this.layerFk = layerFk;
    }

    public AlbumModel getAlbumFk() {
        return albumFk;
    }

    public void setAlbumFk(AlbumModel albumFk) {
        this.albumFk = albumFk;
    }

    public PlaylistModel getPlaylistFk() {
        return playlistFk;
    }

    public void setPlaylistFk(PlaylistModel playlistFk) {
        this.playlistFk = playlistFk;
    }
}
