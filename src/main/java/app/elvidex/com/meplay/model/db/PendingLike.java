/*
 * Queues likes in the PendingLikes table with the same three columns as the Likes table: content
 * id, type and title. getPendingLike looks up a queued row by liked_content_id. saveLike and
 * saveLikes insert when no row matches and otherwise go through updatePendingLike, which
 * overwrites the stored type and title and saves the loaded row. clear deletes the whole queue one
 * row at a time.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name="PendingLikes")
public class PendingLike extends Model {
    @Column(name="liked_content_id")
    private String contentId;

    @Column(name="liked_content_type")
    private String contentType;

    @Column(name="liked_content_title")
    private String contentTitle;

    /**
     * No-argument constructor ActiveAndroid calls when it builds rows read from the table.
     */
    public PendingLike(){ super();}

    public PendingLike(String contentId, String contentType, String contentTitle){
        super();
        this.contentId = contentId;
        this.contentType = contentType;
        this.contentTitle = contentTitle;
    }

    public static List<PendingLike> getPendingLikes() {
        return new Select().from(PendingLike.class).execute();
    }

    public static PendingLike getPendingLike(String id) {
        // Returns the first queued row for this content id, or null if nothing is queued for it.
        return new Select().from(PendingLike.class).where("liked_content_id = ?", id).executeSingle();
    }

    /**
     * Needs an existing queued row for this id. Writing onto the loaded instance keeps its Id so
     * save updates it. Null type or title in the input replaces the stored value.
     */
    public static void updatePendingLike(PendingLike pendingLike){
        PendingLike pendingLike1 = PendingLike.getPendingLike(pendingLike.getContentId());
        pendingLike1.contentId = pendingLike.getContentId();
        pendingLike1.contentType = pendingLike.getContentType();
        pendingLike1.contentTitle = pendingLike.getContentTitle();
        pendingLike1.save();
    }

    /**
     * On the update path the result is always true. After an insert, false means the re-query by
     * content id found no row.
     */
    public static boolean saveLike(PendingLike pendingLike){
        PendingLike pendingLike1 = PendingLike.getPendingLike(pendingLike.getContentId());

        if (pendingLike1 == null) {
            new PendingLike(pendingLike.getContentId(), pendingLike.getContentType(), pendingLike.getContentTitle()).save();
            pendingLike1 = PendingLike.getPendingLike(pendingLike.getContentId());

            if (pendingLike1 == null){
                return false;
            }else{
                return true;
            }

        }else{
            PendingLike.updatePendingLike(pendingLike);
        }

        return true;
    }

    /**
     * Upserts element by element without checking the results. If the same id appears twice, the
     * second entry's type and title win.
     */
    public static void saveLikes(List<PendingLike> pendingLikeList){
        for(PendingLike pendingLike:pendingLikeList){
            PendingLike pendingLike1 = PendingLike.getPendingLike(pendingLike.getContentId());

            if (pendingLike1 == null) {
                new PendingLike(pendingLike.getContentId(), pendingLike.getContentType(), pendingLike.getContentTitle()).save();
            }else{
                PendingLike.updatePendingLike(pendingLike);
            }
        }
    }

    /**
     * Loads all queued likes and deletes each. With no rows it does nothing.
     */
    public static void clear(){
        List<PendingLike> pendingLikeList = PendingLike.getPendingLikes();

        for (PendingLike pendingLike:pendingLikeList){
            pendingLike.delete();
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
