package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Same follow_id/what layout as PendingFollow, in a separate table whose name is spelled
 * "PendingUnFollows".
 */
@Table(name="PendingUnFollows")
public class PendingUnfollow extends Model{
    @Column(name="follow_id")
    private String followId;

    @Column(name="what")
    private String what;


    /**
     * ActiveAndroid needs this no-argument constructor to build instances from query results.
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
        return new Select().from(PendingUnfollow.class).where("follow_id = ?", followId).executeSingle();
    }

    /**
     * The parameter shadows the class name; static calls written through it still resolve to the
     * class methods. Precondition: the row must already exist.
     */
    public static void updateUnfollow(PendingUnfollow PendingUnfollow){
        PendingUnfollow PendingUnfollow1 = PendingUnfollow.getUnfollow(PendingUnfollow.getFollowId());
        PendingUnfollow1.followId = PendingUnfollow.getFollowId();
        PendingUnfollow1.what = PendingUnfollow.getWhat();
        PendingUnfollow1.save();
    }

    /**
     * Inserts or overwrites by follow id. Returns false only when the inserted row cannot be read
     * back.
     */
    public static boolean saveUnfollow(PendingUnfollow PendingUnfollow){
        PendingUnfollow PendingUnfollow1 = PendingUnfollow.getUnfollow(PendingUnfollow.getFollowId());

        if (PendingUnfollow1 == null) {
            new PendingUnfollow(PendingUnfollow.getFollowId(), PendingUnfollow.getWhat()).save();
            PendingUnfollow1 = PendingUnfollow.getUnfollow(PendingUnfollow.getFollowId());

            if (PendingUnfollow1 == null){
                return false;
            }else{
                return true;
            }

        }else{
            PendingUnfollow.updateUnfollow(PendingUnfollow);
        }

        return true;
    }

    /**
     * Insert-or-update for each item with no read-back and no result; an empty list writes
     * nothing.
     */
    public static void saveUnfollows(List<PendingUnfollow> PendingUnfollowList){
        for(PendingUnfollow PendingUnfollow:PendingUnfollowList){
            PendingUnfollow PendingUnfollow1 = PendingUnfollow.getUnfollow(PendingUnfollow.getFollowId());

            if (PendingUnfollow1 == null) {
                new PendingUnfollow(PendingUnfollow.getFollowId(), PendingUnfollow.getWhat()).save();
            }else{
                PendingUnfollow.updateUnfollow(PendingUnfollow);
            }
        }
    }

    public static void clear(){
        List<PendingUnfollow> PendingUnfollowList = PendingUnfollow.getPendingUnfollows();

        for (PendingUnfollow PendingUnfollow:PendingUnfollowList){
            PendingUnfollow.delete();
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
