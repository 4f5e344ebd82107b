/*
 * Stores downloaded tracks as rows of the ActiveAndroid "Downloads" table and converts them to and
 * from SongData. Each write path first looks for a row by the remote_id text column. It then
 * inserts a new row or overwrites the one it found, so saving the same id again updates that row
 * and adds no second one. trackToDownload and tracksToDownloads build the local audio and artwork
 * file paths through Util from the track's file names. downloadToTrack and downloadsToTracks
 * rebuild SongData from stored rows, parsing remote_id back into a long. clear empties the table
 * row by row.
 */
package app.elvidex.com.meplay.model.db;

import android.content.Context;

import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.util.Util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Table(name = "Downloads")
public class DownloadModel extends Model {

    /**
     * ActiveAndroid needs a no-argument constructor to create instances when it loads rows from a
     * query.
     */
    public DownloadModel() {
    }

    /**
     * Builds a row in memory only; nothing reaches the table and no Id is assigned until save() is
     * called on it.
     */
    public DownloadModel(String audioPath,
                         String genre,
                         String artworkPath,
                         String duration,
                         String artistName,
                         String resourceTitle,
                         String parentalWarning,
                         String label,
                         String releaseDate,
                         String listNo,
                         String upc,
                         String remoteId,
                         String albumName,
                         int likeCount,
                         int streamCount) {
        this.audioPath = audioPath;
        this.genre = genre;
        this.artworkPath = artworkPath;
        this.duration = duration;
        this.artistName = artistName;
        this.resourceTitle = resourceTitle;
        this.parentalWarning = parentalWarning;
        this.label = label;
        this.releaseDate = releaseDate;
        this.listNo = listNo;
        this.upc = upc;
        this.remoteId = remoteId;
        this.albumName = albumName;
        this.likeCount = likeCount;
        this.streamCount = streamCount;
    }

    /**
     * Absolute path of the local audio file, built in trackToDownload and tracksToDownloads from
     * the track id and the song file's extension.
     */
    @Column(name = "audio_path")
    private String audioPath;

    @Column(name = "genre")
    private String genre;

    @Column(name = "artwork_path")
    private String artworkPath;

    /**
     * Kept as text and copied from the track unchanged, with no parsing or unit conversion.
     */
    @Column(name = "duration")
    private String duration;

    @Column(name = "artist_name")
    private String artistName;

    @Column(name = "resource_title")
    private String resourceTitle;

    @Column(name = "parental_warning_type")
    private String parentalWarning;

    @Column(name = "label")
    private String label;

    @Column(name = "release_date")
    private String releaseDate;

    /**
     * List position as text: "0" for single saves through trackToDownload, and a running count of
     * newly inserted tracks in tracksToDownloads.
     */
    @Column(name = "list_no")
    private String listNo;

    @Column(name = "upc")
    private String upc;

    /**
     * Text form of the track id and the lookup key for every save path. downloadToTrack and
     * downloadsToTracks parse it with Long.parseLong, so a non-numeric value makes them throw
     * NumberFormatException.
     */
    @Column(name = "remote_id")
    private String remoteId;

    @Column(name = "album_name")
    private String albumName;

    @Column(name = "like_count")
    private int likeCount;

    @Column(name = "stream_count")
    private int streamCount;

    /**
     * All rows with no ordering clause, so the order is whatever the database returns.
     */
    public static List<DownloadModel> getDownloads() {
        return new Select()
                .from(DownloadModel.class)
                .execute();
    }

    /**
     * executeSingle yields one matching row, or null when none matches. Every save path in this
     * class treats that null as "not stored yet".
     */
    public static DownloadModel getDownload(String remoteId) {
        return new Select()
                .from(DownloadModel.class)
                .where("remote_id = ?", remoteId)
                .executeSingle();
    }

    /**
     * "Id" is the primary key that ActiveAndroid adds itself, separate from remote_id.
     */
    public static DownloadModel getDownloadById(long id) {
        return new Select()
                .from(DownloadModel.class)
                .where("Id = ?", id)
                .executeSingle();
    }

    /**
     * Copies every column value from the argument onto the stored row with the same remote id and
     * saves that row; the argument object itself is never saved. A row with that remote id must
     * already exist, because the lookup result is used without a null check; saveDownload and
     * saveDownloads call this only after finding one.
     */
    public static void updateDownload(DownloadModel downloadModel) {
        DownloadModel model = DownloadModel.getDownload(downloadModel.getRemoteId());
        model.audioPath = downloadModel.getAudioPath();
        model.genre = downloadModel.getGenre();
        model.artworkPath = downloadModel.getArtworkPath();
        model.duration = downloadModel.getDuration();
        model.artistName = downloadModel.getArtistName();
        model.resourceTitle = downloadModel.getResourceTitle();
        model.parentalWarning = downloadModel.getParentalWarning();
        model.label = downloadModel.getLabel();
        model.releaseDate = downloadModel.getReleaseDate();
        model.listNo = downloadModel.getListNo();
        model.upc = downloadModel.getUpc();
        // Writes back the same remote id that the lookup used, so the row keeps its key.
        model.remoteId = downloadModel.getRemoteId();
        model.albumName = downloadModel.getAlbumName();
        model.likeCount = downloadModel.getLikeCount();
        model.streamCount = downloadModel.getStreamCount();
        model.save();
    }

    /**
     * Inserts or updates the row for the argument's remote id. It returns false only when a
     * freshly inserted row cannot be read back by that id; the update branch always returns true.
     */
    public static boolean saveDownload(DownloadModel downloadModel) {
        DownloadModel model = DownloadModel.getDownload(downloadModel.getRemoteId());
        boolean saved = true;

        if (model == null) {
            // Saves a new copy built from the argument's values rather than the argument itself,
            // so the caller's object stays unsaved.
            new DownloadModel(downloadModel.getAudioPath(),
                    downloadModel.getGenre(),
                    downloadModel.getArtworkPath(),
                    downloadModel.getDuration(),
                    downloadModel.getArtistName(),
                    downloadModel.getResourceTitle(),
                    downloadModel.getParentalWarning(),
                    downloadModel.getLabel(),
                    downloadModel.getReleaseDate(),
                    downloadModel.getListNo(),
                    downloadModel.getUpc(),
                    downloadModel.getRemoteId(),
                    downloadModel.getAlbumName(),
                    downloadModel.getLikeCount(),
                    downloadModel.getStreamCount()).save();
            // Reading the row back by remote id is the only check that the insert took effect.
            DownloadModel retrievedModel = DownloadModel.getDownload(downloadModel.getRemoteId());
            if (retrievedModel == null) {
                saved = false;
            }
        } else {
            updateDownload(downloadModel);
            saved = true;
        }

        return saved;
    }

    /**
     * Same insert-or-update as saveDownload for each element, with no result reported. If two
     * elements share a remote id, the first is inserted and the second updates it, because the
     * second lookup already sees the first insert.
     */
    public static void saveDownloads(List<DownloadModel> audioPaths) {
        for (DownloadModel downloadModel : audioPaths) {
            DownloadModel model = DownloadModel.getDownload(downloadModel.getRemoteId());

            if (model == null) {
                new DownloadModel(downloadModel.getAudioPath(),
                        downloadModel.getGenre(),
                        downloadModel.getArtworkPath(),
                        downloadModel.getDuration(),
                        downloadModel.getArtistName(),
                        downloadModel.getResourceTitle(),
                        downloadModel.getParentalWarning(),
                        downloadModel.getLabel(),
                        downloadModel.getReleaseDate(),
                        downloadModel.getListNo(),
                        downloadModel.getUpc(),
                        downloadModel.getRemoteId(),
                        downloadModel.getAlbumName(),
                        downloadModel.getLikeCount(),
                        downloadModel.getStreamCount()).save();
            } else {
                updateDownload(downloadModel);
            }
        }
    }

    /**
     * Inserts or refreshes the download row for a track, keyed by String.valueOf(track.getId()).
     * Returns false only when a new row cannot be read back afterwards.
     */
    public static boolean trackToDownload(SongData track, Context context) {
        DownloadModel model = DownloadModel.getDownload(String.valueOf(track.getId()));
        boolean saved = true;

        if (model == null) {
            // Audio file name is the track id followed by the song file's extension: id 42 with
            // song file "media/a/b.mp3" gives "42.mp3". The song file must contain a '.', or
            // substring(-1) throws.
            File trackFile = Util.getSavedTrackFile(context, track.getId() + track.getSongFile()
                    .substring(track.getSongFile().lastIndexOf('.')));
            // Cover file name is the last path segment of the cover image, rebuilt from its base
            // name and extension: "img/covers/front.jpg" gives "front" + ".jpg" = "front.jpg". The
            // cover path needs a '.' after its last '/'.
            String trackCoverFileName = track.getCoverImage().substring(track.getCoverImage()
                    .lastIndexOf('/') + 1, track.getCoverImage().lastIndexOf('.')) + track.getCoverImage().
                    substring(track.getCoverImage().lastIndexOf('.'));
            File trackCoverFile = Util.getSavedTrackCoverImage(context, trackCoverFileName);

            // New rows take the derived file paths and a fixed list number of "0".
            new DownloadModel(trackFile.getAbsolutePath(),
                    track.getGenre(),
                    trackCoverFile.getAbsolutePath(),
                    track.getDuration(),
                    track.getArtist(),
                    track.getTitle(),
                    track.getParentalWarning(),
                    track.getRecordLabel(),
                    track.getReleaseDate(),
                    "0",
                    track.getUpc(),
                    String.valueOf(track.getId()),
                    track.getAlbumName(),
                    track.getLikeCount(),
                    track.getStreamCount()
            ).save();

            DownloadModel retrievedModel = DownloadModel.getDownload(String.valueOf(track.getId()));
            if (retrievedModel == null) {
                saved = false;
            }
        } else {
            // Fetches the same row again and refreshes only the metadata. audio_path,
            // artwork_path, list_no and remote_id keep their stored values.
            DownloadModel downloadModel = DownloadModel.getDownload(String.valueOf(track.getId()));
            downloadModel.genre = track.getGenre();
            downloadModel.duration = track.getDuration();
            downloadModel.artistName = track.getArtist();
            downloadModel.resourceTitle = track.getTitle();
            downloadModel.parentalWarning = track.getParentalWarning();
            downloadModel.label = track.getRecordLabel();
            downloadModel.releaseDate = track.getReleaseDate();
            downloadModel.upc = track.getUpc();
            downloadModel.albumName = track.getAlbumName();
            downloadModel.likeCount = track.getLikeCount();
            downloadModel.streamCount = track.getStreamCount();
            downloadModel.save();

            saved = true;
        }

        return saved;
    }

    /**
     * Batch form of trackToDownload, with no result reported. List numbers come from a counter
     * that advances only on inserts.
     */
    public static void tracksToDownloads(List<SongData> tracks, Context context) {
        int index = 0;
        for (SongData track : tracks) {
            DownloadModel model = DownloadModel.getDownload(String.valueOf(track.getId()));

            if (model == null) {
                File trackFile = Util.getSavedTrackFile(context, track.getId() + track.getSongFile().substring(track.getSongFile()
                        .lastIndexOf('.')));
                String trackCoverFileName = track.getCoverImage().substring(track.getCoverImage()
                        .lastIndexOf('/') + 1, track.getCoverImage().lastIndexOf('.')) + track.getCoverImage().
                        substring(track.getCoverImage().lastIndexOf('.'));
                File trackCoverFile = Util.getSavedTrackCoverImage(context, trackCoverFileName);

                // index++ runs only in this insert branch. For tracks [A new, B stored, C new], A
                // gets "0", C gets "1", and B keeps its old list number.
                new DownloadModel(trackFile.getAbsolutePath(),
                        track.getGenre(),
                        trackCoverFile.getAbsolutePath(),
                        track.getDuration(),
                        track.getArtist(),
                        track.getTitle(),
                        track.getParentalWarning(),
                        track.getRecordLabel(),
                        track.getReleaseDate(),
                        String.valueOf(index++),
                        track.getUpc(),
                        String.valueOf(track.getId()),
                        track.getAlbumName(),
                        track.getLikeCount(),
                        track.getStreamCount()
                ).save();
            } else {
                DownloadModel downloadModel = DownloadModel.getDownload(String.valueOf(track.getId()));
                downloadModel.genre = track.getGenre();
                downloadModel.duration = track.getDuration();
                downloadModel.artistName = track.getArtist();
                downloadModel.resourceTitle = track.getTitle();
                downloadModel.parentalWarning = track.getParentalWarning();
                downloadModel.label = track.getRecordLabel();
                downloadModel.releaseDate = track.getReleaseDate();
                downloadModel.upc = track.getUpc();
                downloadModel.albumName = track.getAlbumName();
                downloadModel.likeCount = track.getLikeCount();
                downloadModel.streamCount = track.getStreamCount();
                downloadModel.save();
            }
        }
    }

    /**
     * Rebuilds a SongData from the row with this remote id, or returns null when there is none.
     * The stored audio path fills both of the first two arguments. The fixed 0, false and two
     * nulls stand for SongData fields this table does not store.
     */
    public static SongData downloadToTrack(String remoteId) {
        DownloadModel downloadModel = DownloadModel.getDownload(remoteId);
        SongData track;

        if (downloadModel != null) {
            track = new SongData(downloadModel.getAudioPath(),
                    downloadModel.getAudioPath(),
                    downloadModel.getGenre(),
                    downloadModel.getArtworkPath(),
                    downloadModel.getDuration(),
                    downloadModel.getArtistName(),
                    downloadModel.getResourceTitle(),
                    downloadModel.getParentalWarning(),
                    downloadModel.getLabel(),
                    downloadModel.getReleaseDate(),
                    0,
                    Long.parseLong(downloadModel.getRemoteId()),
                    downloadModel.getUpc(),
                    false,
                    downloadModel.getAlbumName(),
                    downloadModel.getLikeCount(),
                    downloadModel.getStreamCount(),
                    null,
                    null);
        } else {
            track = null;
        }

        return track;
    }

    /**
     * Returns one SongData per stored row, in query order, and never returns null. A single row
     * with a non-numeric remote_id makes Long.parseLong throw and aborts the whole conversion.
     */
    public static List<SongData> downloadsToTracks() {
        List<DownloadModel> downloadModels = DownloadModel.getDownloads();
        List<SongData> tracks = new ArrayList<SongData>();

        if (downloadModels == null || downloadModels.isEmpty()) {
            // Replaces the list with another empty one, so an empty table gives the same result as
            // the initial value.
            tracks = new ArrayList<SongData>();
        } else {
            for (DownloadModel downloadModel : downloadModels) {
                tracks.add(new SongData(downloadModel.getAudioPath(),
                        downloadModel.getAudioPath(),
                        downloadModel.getGenre(),
                        downloadModel.getArtworkPath(),
                        downloadModel.getDuration(),
                        downloadModel.getArtistName(),
                        downloadModel.getResourceTitle(),
                        downloadModel.getParentalWarning(),
                        downloadModel.getLabel(),
                        downloadModel.getReleaseDate(),
                        0,
                        Long.parseLong(downloadModel.getRemoteId()),
                        downloadModel.getUpc(),
                        false,
                        downloadModel.getAlbumName(),
                        downloadModel.getLikeCount(),
                        downloadModel.getStreamCount(),
                        null,
                        null));
            }
        }

        return tracks;
    }

    /**
     * Issues one delete() per row rather than a single bulk statement. Only rows are removed; this
     * code leaves the files at audio_path and artwork_path on disk.
     */
    public static void clear() {
        List<DownloadModel> downloadModels = DownloadModel.getDownloads();

        for (DownloadModel downloadModel : downloadModels) {
            downloadModel.delete();
        }
    }

    public String getAudioPath() {
        return audioPath;
    }

    /**
     * Setters change only the in-memory object; call save() to write the change to the table.
     */
    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getArtworkPath() {
        return artworkPath;
    }

    public void setArtworkPath(String artworkPath) {
        this.artworkPath = artworkPath;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getResourceTitle() {
        return resourceTitle;
    }

    public void setResourceTitle(String resourceTitle) {
        this.resourceTitle = resourceTitle;
    }

    public String getParentalWarning() {
        return parentalWarning;
    }

    public void setParentalWarning(String parentalWarning) {
        this.parentalWarning = parentalWarning;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getListNo() {
        return listNo;
    }

    public void setListNo(String listNo) {
        this.listNo = listNo;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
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

}
