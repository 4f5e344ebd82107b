/*
 * Queues unfollow records in the PendingUnFollows table with the same follow_id and what columns
 * as the follow tables. getUnfollow finds a queued row by follow_id. saveUnfollow and
 * saveUnfollows insert when the id is absent and otherwise call updateUnfollow to overwrite what.
 * clear empties the table row by row.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name="PendingUnFollows")
public class PendingUnfollow extends Model{
    @Column(name="follow_id")
    private String followId;

    @Column(name="what")
    private String what;


    /**
     * No-argument constructor required by ActiveAndroid to build rows loaded from the table.
     */
    public PendingUnfollow(){
        super();
    }

    public PendingUnfollow(String followId, String what){
        super();
        this.followId = followId;
        this.what = what;

    }

    public static List<PendingUnfollow> getPendingUnfollows() {
        return new Select().from(PendingUnfollow.class).execute();
    }

    public static PendingUnfollow getUnfollow(String followId) {
        // Returns the first queued row with this follow_id, or null when none is queued.
        return new Select().from(PendingUnfollow.class).where("follow_id = ?", followId).executeSingle();
    }

    /**
     * Precondition: the row must already exist.
     */
    public static void updateUnfollow(PendingUnfollow pending){
        PendingUnfollow stored = PendingUnfollow.getUnfollow(pending.getFollowId());
        stored.followId = pending.getFollowId();
        stored.what = pending.getWhat();
        stored.save();
    }

    /**
     * Returns true on the update path without checking. After an insert it re-reads the id and
     * returns false if no row is found.
     */
    public static boolean saveUnfollow(PendingUnfollow pending){
        PendingUnfollow stored = PendingUnfollow.getUnfollow(pending.getFollowId());

        if (stored == null) {
            new PendingUnfollow(pending.getFollowId(), pending.getWhat()).save();
            stored = PendingUnfollow.getUnfollow(pending.getFollowId());

            if (stored == null){
                return false;
            }else{
                return true;
            }

        }else{
            PendingUnfollow.updateUnfollow(pending);
        }

        return true;
    }

    /**
     * Upserts each element in order. Two entries with the same follow_id end as one row with the
     * later what.
     */
    public static void saveUnfollows(List<PendingUnfollow> pendingList){
        for(PendingUnfollow pending:pendingList){
            PendingUnfollow stored = PendingUnfollow.getUnfollow(pending.getFollowId());

            if (stored == null) {
                new PendingUnfollow(pending.getFollowId(), pending.getWhat()).save();
            }else{
                PendingUnfollow.updateUnfollow(pending);
            }
        }
    }

    /**
     * Deletes every queued unfollow one at a time. On an empty table it does nothing.
     */
    public static void clear(){
        List<PendingUnfollow> pendingList = PendingUnfollow.getPendingUnfollows();

        for (PendingUnfollow pending:pendingList){
            pending.delete();
        }
    }

    public String getFollowId() {
        return followId;
    }

    public void setFollowId(String followId) {
        this.followId = followId;
    }

    public String getWhat() {
        return what;
    }

    public void setWhat(String what) {
        this.what = what;
    }
}
