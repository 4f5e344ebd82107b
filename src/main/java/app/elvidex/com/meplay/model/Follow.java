package app.elvidex.com.meplay.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One artist or user the user follows, from the "follows" array of the sign-in reply. Its fields
 * go into FollowModel, whose columns carry the same names.
 */
public class Follow {

    @Expose
    @SerializedName("follow_id")
    private String followId;
    @Expose
    @SerializedName("what")
    private String what;

    public Follow() {
    }

    public String getFollowId() {
        return followId;
    }

    public String getWhat() {
        return what;
    }
}
