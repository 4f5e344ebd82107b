/*
 * Queues stream records in the PendingStreams table, keyed by song_id and carrying playlist_id,
 * album_id and sub_plan. getStream finds a row by song id. saveStream inserts when none matches
 * and otherwise calls updateStream, which rewrites the stored row. clear deletes every queued row.
 * Because lookups use song_id alone, a song holds at most one queued row through these methods,
 * and a later save replaces its playlist, album and plan.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name="PendingStreams")
public class PendingStream extends Model {
    @Column(name="song_id")
    private String songId;

    @Column(name="playlist_id")
    private String playlistId;

    @Column(name="album_id")
    private String albumId;

    @Column(name="sub_plan")
    private String subPlan;

    /**
     * No-argument constructor ActiveAndroid uses to build rows from the table.
     */
    public PendingStream(){
        super();
    }

    public PendingStream(String songId, String playlistId, String albumId, String subPlan){
        super();
        this.songId = songId;
        this.playlistId = playlistId;
        this.albumId = albumId;
        this.subPlan = subPlan;
    }

    public static List<PendingStream> getStreams() {
        return new Select().from(PendingStream.class).execute();
    }

    /**
     * Returns the first queued row for this song id, or null.
     */
    public static PendingStream getStream(String songId) {
        return new Select().from(PendingStream.class).where("song_id = ?", songId).executeSingle();
    }

    /**
     * Requires a stored row for this song id. All three non-key columns are overwritten, so a null
     * playlistId in the input clears the stored one.
     */
    public static void updateStream(PendingStream pending){
        PendingStream stored = PendingStream.getStream(pending.getSongId());

        stored.songId = pending.getSongId();
        stored.albumId = pending.getAlbumId();
        stored.playlistId = pending.getPlaylistId();
        stored.subPlan = pending.getSubPlan();
        stored.save();
    }

    /**
     * Returns true when the song was already queued. After an insert it queries the song id again
     * and returns false only if no row comes back.
     */
    public static boolean saveStream(PendingStream pending){
        PendingStream stored = PendingStream.getStream(pending.getSongId());

        if (stored == null) {
            new PendingStream(pending.getSongId(), pending.getPlaylistId(), pending.getAlbumId(), pending.getSubPlan()).save();
            stored = PendingStream.getStream(pending.getSongId());

            if (stored == null){
                return false;
            }else{
                return true;
            }

        }else{
            PendingStream.updateStream(pending);
        }

        return true;
    }

    /**
     * Loads every queued stream and deletes each in turn.
     */
    public static void clear(){
        List<PendingStream> pendingStreamList = PendingStream.getStreams();

        for (PendingStream pending:pendingStreamList){
            pending.delete();
        }
    }

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getSubPlan() {
        return subPlan;
    }

    public void setSubPlan(String subPlan) {
        this.subPlan = subPlan;
    }
}
