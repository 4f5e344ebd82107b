/*
 * Records liked content in the Likes table, one row per liked_content_id with its type and title.
 * getLike finds a row by content id. saveLike and saveLikes insert when no row matches and
 * otherwise pass to updateLike, which overwrites the stored row's type and title. clear deletes
 * each row in turn.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name="Likes")
public class LikeModel extends Model {
    @Column(name="liked_content_id")
    private String contentId;

    @Column(name="liked_content_type")
    private String contentType;

    @Column(name="liked_content_title")
    private String contentTitle;

    /**
     * No-argument constructor ActiveAndroid uses when it materialises rows from the table.
     */
    public LikeModel(){
        super();
    }

    public LikeModel(String contentId, String contentType, String contentTitle){
        super();
        this.contentId = contentId;
        this.contentType = contentType;
        this.contentTitle = contentTitle;
    }

    public static List<LikeModel> getLikes() {
        return new Select().from(LikeModel.class).execute();
    }

    /**
     * Returns the first row whose liked_content_id equals id, or null when the content has no like
     * row.
     */
    public static LikeModel getLike(String id) {
        return new Select().from(LikeModel.class).where("liked_content_id = ?", id).executeSingle();
    }

    /**
     * Needs a stored row for this content id. The id is the match key, so only type and title
     * change, and a null in the input replaces the stored value.
     */
    public static void updateLike(LikeModel likeModel){
        LikeModel likeModel1 = LikeModel.getLike(likeModel.getContentId());
        likeModel1.contentId = likeModel.getContentId();
        likeModel1.contentType = likeModel.getContentType();
        likeModel1.contentTitle = likeModel.getContentTitle();
        likeModel1.save();
    }

    /**
     * Returns true on the update path without checking. After an insert it queries the id again
     * and returns false only if no row is found.
     */
    public static boolean saveLike(LikeModel likeModel){
        LikeModel likeModel1 = LikeModel.getLike(likeModel.getContentId());

        if (likeModel1 == null) {
            new LikeModel(likeModel.getContentId(), likeModel.getContentType(), likeModel.getContentTitle()).save();
            likeModel1 = LikeModel.getLike(likeModel.getContentId());

            if (likeModel1 == null){
                return false;
            }else{
                return true;
            }

        }else{
            LikeModel.updateLike(likeModel);
        }

        return true;
    }

    /**
     * Upserts each element in order. Two entries with id "42" leave one row carrying the second
     * entry's type and title.
     */
    public static void saveLikes(List<LikeModel> likeModelList){
        for(LikeModel likeModel:likeModelList){
            LikeModel likeModel1 = LikeModel.getLike(likeModel.getContentId());

            if (likeModel1 == null) {
                new LikeModel(likeModel.getContentId(), likeModel.getContentType(), likeModel.getContentTitle()).save();
            }else{
                LikeModel.updateLike(likeModel);
            }
        }
    }

    /**
     * Loads every like and deletes them one by one. An empty table makes this a no-op.
     */
    public static void clear(){
        List<LikeModel> likeModelList = LikeModel.getLikes();

        for (LikeModel likeModel:likeModelList){
            likeModel.delete();
        }
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }
}
