/*
 * Stores follow records in the Follows table through ActiveAndroid, with one row per follow_id and
 * a what column beside it. The static methods form an upsert layer. getFollow finds a row by
 * follow_id. saveFollow and saveFollows insert a row when none matches and otherwise hand off to
 * updateFollow, which rewrites the stored row in place. clear deletes every row one at a time.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name="Follows")
public class FollowModel extends Model {
    @Column(name="follow_id")
    private String followId;

    @Column(name="what")
    private String what;


    /**
     * ActiveAndroid builds rows read back from the table through this no-argument constructor,
     * which is why it only calls super().
     */
    public FollowModel(){
        super();
    }

    public FollowModel(String followId, String what){
        super();
        this.followId = followId;
        this.what = what;
    }

    public static List<FollowModel> getFollows() {
        return new Select().from(FollowModel.class).execute();
    }

    /**
     * executeSingle yields the first matching row or null, so callers test for null to tell a new
     * key from one already stored.
     */
    public static FollowModel getFollow(String followId) {
        return new Select().from(FollowModel.class).where("follow_id = ?", followId).executeSingle();
    }

    /**
     * Needs a stored row with the same follow_id. The values are written onto that loaded
     * instance, which keeps its Id, so save updates it instead of inserting a second row.
     */
    public static void updateFollow(FollowModel followModel){
        FollowModel followModel1 = FollowModel.getFollow(followModel.getFollowId());
        followModel1.followId = followModel.getFollowId();
        followModel1.what = followModel.getWhat();
        followModel1.save();
    }

    /**
     * The update branch returns true without checking anything. After an insert, the key is
     * queried again and false means no row came back.
     */
    public static boolean saveFollow(FollowModel followModel){
        FollowModel followModel1 = FollowModel.getFollow(followModel.getFollowId());

        if (followModel1 == null) {
            new FollowModel(followModel.getFollowId(), followModel.getWhat()).save();
            followModel1 = FollowModel.getFollow(followModel.getFollowId());

            if (followModel1 == null){
                return false;
            }else{
                return true;
            }

        }else{
            FollowModel.updateFollow(followModel);
        }

        return true;
    }

    /**
     * Upserts each element in list order. If the list holds key "7" twice, the first inserts and
     * the second finds that row and updates it, leaving one row with the later what.
     */
    public static void saveFollows(List<FollowModel> followModelList){
        for(FollowModel followModel:followModelList){
            FollowModel followModel1 = FollowModel.getFollow(followModel.getFollowId());

            if (followModel1 == null) {
                new FollowModel(followModel.getFollowId(), followModel.getWhat()).save();
            }else{
                FollowModel.updateFollow(followModel);
            }
        }
    }

    public static void clear(){
        List<FollowModel> followModelList = FollowModel.getFollows();

        for (FollowModel followModel:followModelList){
            followModel.delete();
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
