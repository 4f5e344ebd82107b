/*
 * Holds the remote ids of removed songs in the RemovedSongs table, one column per row.
 * getRemovedSong finds a row by remote_id. saveRemovedSong and saveRemovedSongs add the id when it
 * is absent and otherwise pass it to updateRemovedSong. clear deletes every row.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name="RemovedSongs")
public class PendingRemoval extends Model {
    @Column(name="remote_id")
    private String remoteId;


    /**
     * No-argument constructor needed by ActiveAndroid to build loaded rows.
     */
    public PendingRemoval(){
        super();
    }

    public PendingRemoval(String remoteId){
        super();
        this.remoteId = remoteId;

    }

    public static List<PendingRemoval> getRemovedSongs() {
        return new Select().from(PendingRemoval.class).execute();
    }

    public static PendingRemoval getRemovedSong(String remoteId) {
        // Returns the first row with this remote_id, or null if none is stored.
        return new Select().from(PendingRemoval.class).where("remote_id = ?", remoteId).executeSingle();
    }

    /**
     * The only column is the key it matched on, so this rewrites the same value.
     */
    public static void updateRemovedSong(PendingRemoval pending){
        PendingRemoval stored = PendingRemoval.getRemovedSong(pending.getRemoteId());
        stored.remoteId = pending.getRemoteId();
        stored.save();
    }

    /**
     * Acts as insert-if-absent: an id already present returns true with no change. A new id is
     * inserted and read back, and false means the read found nothing.
     */
    public static boolean saveRemovedSong(PendingRemoval pending){
        PendingRemoval stored = PendingRemoval.getRemovedSong(pending.getRemoteId());

        if (stored == null) {
            new PendingRemoval(pending.getRemoteId()).save();
            stored = PendingRemoval.getRemovedSong(pending.getRemoteId());

            if (stored == null){
                return false;
            }else{
                return true;
            }

        }else{
            PendingRemoval.updateRemovedSong(pending);
        }

        return true;
    }

    /**
     * After this runs, each distinct remote id in the list has a row. Repeats in the list add no
     * extra rows, because the second lookup finds the first insert.
     */
    public static void saveRemovedSongs(List<PendingRemoval> pendingRemovalList){
        for(PendingRemoval pending:pendingRemovalList){
            PendingRemoval stored = PendingRemoval.getRemovedSong(pending.getRemoteId());

            if (stored == null) {
                new PendingRemoval(pending.getRemoteId()).save();
            }else{
                PendingRemoval.updateRemovedSong(pending);
            }
        }
    }

    /**
     * Deletes all stored removals one at a time.
     */
    public static void clear(){
        List<PendingRemoval> pendingRemovalList = PendingRemoval.getRemovedSongs();

        for (PendingRemoval pending:pendingRemovalList){
            pending.delete();
        }
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }
}
