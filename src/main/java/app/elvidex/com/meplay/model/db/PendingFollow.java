/*
 * Queues follow records in the PendingFollows table, whose columns match the Follows table:
 * follow_id plus what. getFollow finds a queued row by follow_id. saveFollow and saveFollows
 * insert when the id is absent and otherwise rewrite the row through updateFollow. clear deletes
 * every queued row.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name="PendingFollows")
public class PendingFollow extends Model {
    @Column(name="follow_id")
    private String followId;

    @Column(name="what")
    private String what;


    /**
     * No-argument constructor required by ActiveAndroid to build loaded rows.
     */
    public PendingFollow(){
        super();
    }

    public PendingFollow(String followId, String what){
        super();
        this.followId = followId;
        this.what = what;
    }

    public static List<PendingFollow> getFollows() {
        return new Select().from(PendingFollow.class).execute();
    }

    public static PendingFollow getFollow(String followId) {
        // Returns the first queued row with this follow_id, or null.
        return new Select().from(PendingFollow.class).where("follow_id = ?", followId).executeSingle();
    }

    /**
     * Requires a queued row for this follow_id. Only what effectively changes, since the id is the
     * lookup key.
     */
    public static void updateFollow(PendingFollow pending){
        PendingFollow stored = PendingFollow.getFollow(pending.getFollowId());
        stored.followId = pending.getFollowId();
        stored.what = pending.getWhat();
        stored.save();
    }

    /**
     * Returns true when the id was already queued. After an insert it re-reads the id and returns
     * false only if the row cannot be found.
     */
    public static boolean saveFollow(PendingFollow pending){
        PendingFollow stored = PendingFollow.getFollow(pending.getFollowId());

        if (stored == null) {
            new PendingFollow(pending.getFollowId(), pending.getWhat()).save();
            stored = PendingFollow.getFollow(pending.getFollowId());

            if (stored == null){
                return false;
            }else{
                return true;
            }

        }else{
            PendingFollow.updateFollow(pending);
        }

        return true;
    }

    /**
     * Each element is inserted or updated on its own. Repeated ids in the list collapse into one
     * row holding the last what.
     */
    public static void saveFollows(List<PendingFollow> pendingList){
        for(PendingFollow pending:pendingList){
            PendingFollow stored = PendingFollow.getFollow(pending.getFollowId());

            if (stored == null) {
                new PendingFollow(pending.getFollowId(), pending.getWhat()).save();
            }else{
                PendingFollow.updateFollow(pending);
            }
        }
    }

    /**
     * Removes every queued follow row by row.
     */
    public static void clear(){
        List<PendingFollow> pendingList = PendingFollow.getFollows();

        for (PendingFollow pending:pendingList){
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
