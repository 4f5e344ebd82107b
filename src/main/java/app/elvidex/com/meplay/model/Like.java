package app.elvidex.com.meplay.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One item the user has liked, from the "likes" array of the sign-in reply. Its fields go into
 * LikeModel, whose columns carry the same names.
 */
public class Like {

    @Expose
    @SerializedName("liked_content_id")
    private String contentId;
    @Expose
    @SerializedName("liked_content_type")
    private String contentType;
    @Expose
    @SerializedName("liked_content_title")
    private String contentTitle;

    public Like() {
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentTitle() {
        return contentTitle;
    }
}
