/*
 * Holds one feed entry: a type string plus one slot for each kind of payload it can carry (friend,
 * new song, album, playlist, artist, follower, push messages). Gson fills it from JSON, and
 * Android passes it between components as a Parcelable. Payload slots that the JSON omits stay
 * null. Parceling writes the type, then each single payload with its class name via
 * writeParcelable, then the push array, and the Parcel constructor reads them back in that same
 * order.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class Feed implements Serializable, Parcelable {

    /**
     * String constants for the entry kinds; this class stores type as given and never checks it
     * against them or against which payload slot is filled.
     */
    public static final String LISTENING_TO = "listening to";
    public static final String FACEBOOK_FRIEND_NOTI = "friend";
    public static final String AD = "ad";
    public static final String NEW_ARTIST = "artist";
    public static final String NEW_SINGLE = "single";
    public static final String NEW_ALBUM = "album";
    public static final String NEW_PLAYLIST = "playlist";
    public static final String NEW_FOLLOWER = "follower";
    public static final String NEW_PUSH = "push";

    @Expose
    @SerializedName("type")
    private String type;
    /**
     * The friend and newFollower slots both hold a User but come from different JSON keys,
     * facebook_friend and new_follower.
     */
    @Expose
    @SerializedName("facebook_friend")
    private User friend;
    @Expose
    @SerializedName("new_song")
    private SongData newSong;
    @Expose
    @SerializedName("new_album")
    private Album newAlbum;
    @Expose
    @SerializedName("new_playlist")
    private Playlist newPlaylist;
    @Expose
    @SerializedName("new_artist")
    private Artist newArtist;
    @Expose
    @SerializedName("new_follower")
    private User newFollower;
    @Expose
    @SerializedName("new_push")
    private Push[] newPush;

    /**
     * Gson uses this no-arg constructor when creating instances, so every slot starts null.
     */
    public Feed() {
    }

    public Feed(String type, User friend, SongData newSong, Album newAlbum, Playlist newPlaylist, Artist newArtist, User newFollower, Push[] newPush) {
        this.type = type;
        this.friend = friend;
        this.newSong = newSong;
        this.newAlbum = newAlbum;
        this.newPlaylist = newPlaylist;
        this.newArtist = newArtist;
        this.newFollower = newFollower;
        this.newPush = newPush;
    }

    /**
     * Each readParcelable reads the class name that writeParcelable wrote and loads that class
     * through the given class loader; a slot written as null reads back as null. The order must
     * match writeToParcel exactly.
     */
    protected Feed(Parcel in) {
        type = in.readString();
        friend = in.readParcelable(User.class.getClassLoader());
        newSong = in.readParcelable(SongData.class.getClassLoader());
        newAlbum = in.readParcelable(Album.class.getClassLoader());
        newPlaylist = in.readParcelable(Playlist.class.getClassLoader());
        newArtist = in.readParcelable(Artist.class.getClassLoader());
        newFollower = in.readParcelable(User.class.getClassLoader());
        // Push entries are written as a typed array without class names, so they are rebuilt
        // directly through Push.CREATOR.
        newPush = in.createTypedArray(Push.CREATOR);
    }

    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public User getFriend() {
        return friend;
    }

    public void setFriend(User friend) {
        this.friend = friend;
    }

    public SongData getNewSong() {
        return newSong;
    }

    public void setNewSong(SongData newSong) {
        this.newSong = newSong;
    }

    public Album getNewAlbum() {
        return newAlbum;
    }

    public void setNewAlbum(Album newAlbum) {
        this.newAlbum = newAlbum;
    }

    public Playlist getNewPlaylist() {
        return newPlaylist;
    }

    public void setNewPlaylist(Playlist newPlaylist) {
        this.newPlaylist = newPlaylist;
    }

    public Artist getNewArtist() {
        return newArtist;
    }

    public void setNewArtist(Artist newArtist) {
        this.newArtist = newArtist;
    }

    public User getNewFollower() {
        return newFollower;
    }

    public void setNewFollower(User newFollower) {
        this.newFollower = newFollower;
    }

    public Push[] getNewPush() {
        return newPush;
    }

    public void setNewPush(Push[] newPush) {
        this.newPush = newPush;
    }

    @Override
    public String toString() {
        return "Feed{" +
                "type='" + type + '\'' +
                ", friend=" + friend +
                ", newSong=" + newSong +
                ", newAlbum=" + newAlbum +
                ", newPlaylist=" + newPlaylist +
                ", newArtist=" + newArtist +
                ", newFollower=" + newFollower +
                ", newPush=" + Arrays.toString(newPush) +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        // writeParcelable records the object's class name before its data, which lets the
        // constructor restore the right type and lets null slots round-trip.
        dest.writeParcelable(friend, flags);
        dest.writeParcelable(newSong, flags);
        dest.writeParcelable(newAlbum, flags);
        dest.writeParcelable(newPlaylist, flags);
        dest.writeParcelable(newArtist, flags);
        dest.writeParcelable(newFollower, flags);
        dest.writeTypedArray(newPush, flags);
    }
}
