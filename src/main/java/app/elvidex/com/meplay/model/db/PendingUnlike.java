/*
 * Keeps a local table of content records (id, type and title), with one row per content id. The
 * save methods first look a row up through getPendingUnLike, which matches on unliked_content_id.
 * They then insert a new row or rewrite the stored one, so a repeated id updates in place instead
 * of adding a second row. clear empties the table row by row.
 */
package app.elvidex.com.meplay.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.util.List;

public class PendingUnlike extends Model {

    @Column(name = "unliked_content_id")
    private String contentId;
    @Column(name = "unliked_content_type")
    private String contentType;
    @Column(name = "unliked_content_title")
    private String contentTitle;

    public PendingUnlike() {super();}

    public PendingUnlike(String contentId, String contentType, String contentTitle){
        this.contentId = contentId;
        this.contentType = contentType;
        this.contentTitle = contentTitle;
    }

    public static List<PendingUnlike> getPendingUnLikes() {
        return new Select().from(PendingUnlike.class).execute();
    }


    /**
     * Returns the first row whose content id equals the argument, or null when none matches.
     */
    public static PendingUnlike getPendingUnLike(final String contentId) {
        return new Select().from(PendingUnlike.class).where("unliked_content_id = ?", contentId).executeSingle();
    }

    /**
     * Expects a stored row with the same content id to exist, as savePendingUnLike and
     * savePendingUnLikes check first. The argument's fields are copied onto that row and the row
     * is saved; the argument itself is never persisted.
     */
    public static void updatePendingUnLike(PendingUnlike pending) {
        PendingUnlike stored = PendingUnlike.getPendingUnLike(pending.getContentId());
        stored.setContentId(pending.getContentId());
        stored.setContentType(pending.getContentType());
        stored.setContentTitle(pending.getContentTitle());
        stored.save();
    }

    /**
     * On insert a fresh copy is saved rather than the argument, and the result comes from reading
     * the row back by content id. On update the result is always true.
     */
    public static boolean savePendingUnLike(PendingUnlike pending) {
        PendingUnlike stored = PendingUnlike.getPendingUnLike(pending.getContentId());
        if (stored == null) {
            (new PendingUnlike(pending.getContentId(),
                            pending.getContentType(),
                            pending.getContentTitle())
            ).save();

            return PendingUnlike.getPendingUnLike(pending.getContentId()) != null;
        } else {
            PendingUnlike.updatePendingUnLike(pending);
            return true;
        }
    }

    /**
     * Applies the savePendingUnLike rule to each item, with no result. A content id repeated in
     * the list is inserted once and then updated, so it ends as one row holding its last values.
     */
    public static void savePendingUnLikes(List<PendingUnlike> pendingList) {
        for (PendingUnlike pending: pendingList) {
            PendingUnlike stored = PendingUnlike.getPendingUnLike(pending.getContentId());
            if (stored == null) {
                (new PendingUnlike(pending.getContentId(),
                                pending.getContentType(),
                                    pending.getContentTitle())
                ).save();
            } else {
                PendingUnlike.updatePendingUnLike(pending);
            }
        }
    }

    /**
     * Loads every row and deletes each one separately through Model.delete.
     */
    public static void clear(){
        for (PendingUnlike pending : PendingUnlike.getPendingUnLikes()) {
            pending.delete();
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
