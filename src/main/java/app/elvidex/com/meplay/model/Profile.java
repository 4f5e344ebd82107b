package app.elvidex.com.meplay.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "profiles" array of a search reply: a user when type is "user", otherwise an
 * artist. Only the object that matches the type is filled.
 */
public class Profile {

    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("user")
    private User user;
    @Expose
    @SerializedName("artist")
    private Artist artist;

    public Profile() {
    }

    public String getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public Artist getArtist() {
        return artist;
    }
}
