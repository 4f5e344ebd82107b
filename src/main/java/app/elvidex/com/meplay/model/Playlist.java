/*
 * Holds one playlist as it moves between the server's JSON and Android components. Gson maps each
 * field by its @SerializedName key rather than its Java name, so "generated_id" fills id and
 * "artwork_path" fills artWork. The same state is flattened into a Parcel by writeToParcel and
 * rebuilt by the Parcel constructor through CREATOR, so both must handle the fields in exactly the
 * same sequence. Songs and creator are nested objects that parcel themselves, which means SongData
 * and User must stay Parcelable for a playlist to cross a Parcel.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class Playlist implements Serializable, Parcelable {

    /**
     * Count as sent by the server; it is stored on its own, and nothing here keeps it equal to the
     * length of songs.
     */
    @Expose
    @SerializedName("song_count")
    private int songCount;
    @Expose
    @SerializedName("creator")
    private User creator;
    /**
     * Stored exactly as passed to the constructor or setter, with no copy, so changing that array
     * later changes this playlist too; it is null for a title-only playlist.
     */
    @Expose
    @SerializedName("songs")
    private SongData[] songs;
    @Expose
    @SerializedName("like_count")
    private int likeCount;
    @Expose
    @SerializedName("stream_count")
    private int streamCount;
    @Expose
    @SerializedName("share_count")
    private int shareCount;
    @Expose
    @SerializedName("artwork_path")
    private String artWork;
    /**
     * Kept as an int to match the JSON field; isAdminCreated() and setAdminCreated() expose it as
     * a boolean.
     */
    @Expose
    @SerializedName("admin_created")
    private int isAdminCreated;
    @Expose
    @SerializedName("list_no")
    private int listNo;
    @Expose
    @SerializedName("generated_id")
    private String id;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("creation_date")
    private String creationDate;
    @Expose
    @SerializedName("notification_date")
    private String notificationDate;

    public Playlist(){}

    /**
     * Builds a local playlist that has only a title, with no id, creator or songs yet; every other
     * field is zero or null.
     */
    public Playlist(String title){
        songCount = 0;
        creator = null;
        songs = null;
        likeCount = 0;
        shareCount = 0;
        artWork = null;
        isAdminCreated = 0;
        listNo = 0;
        id = null;
        this.title = title;
        creationDate = null;
        notificationDate = null;
    }

    public Playlist(int songCount, User creator, SongData[] songs, int likeCount, int streamCount, int shareCount,
                    String artWork, int isAdminCreated, int listNo, String id, String title, String creationDate, String notificationDate) {
        this.songCount = songCount;
        this.creator = creator;
        this.songs = songs;
        this.likeCount = likeCount;
        this.streamCount = streamCount;
        this.shareCount = shareCount;
        this.artWork = artWork;
        this.isAdminCreated = isAdminCreated;
        this.listNo = listNo;
        this.id = id;
        this.title = title;
        this.creationDate = creationDate;
        this.notificationDate = notificationDate;
    }

    /**
     * Reads in the order writeToParcel wrote: id, title, songCount, creator, songs, the three
     * counters, artWork, isAdminCreated, listNo and the two dates. A Parcel carries no field
     * names, so one moved read shifts every later value.
     */
    protected Playlist(Parcel in) {
        id = in.readString();
        title = in.readString();
        songCount = in.readInt();
        // The User class loader lets readParcelable find User's CREATOR; a null creator written by
        // writeParcelable is read back as null.
        creator = in.readParcelable(User.class.getClassLoader());
        // Pairs with writeTypedArray; a null songs array is written as length -1 and read back as
        // null, not as an empty array.
        songs = in.createTypedArray(SongData.CREATOR);
        likeCount = in.readInt();
        streamCount = in.readInt();
        shareCount = in.readInt();
        artWork = in.readString();
        isAdminCreated = in.readInt();
        listNo = in.readInt();
        creationDate = in.readString();
        notificationDate = in.readString();

    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public SongData[] getSongs() {
        return songs;
    }

    public void setSongs(SongData[] songs) {
        this.songs = songs;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getStreamCount() {
        return streamCount;
    }

    public void setStreamCount(int streamCount) {
        this.streamCount = streamCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public String getArtWork() {
        return artWork;
    }

    public void setArtWork(String artWork) {
        this.artWork = artWork;
    }

    /**
     * Only the value 1 counts as true; 0, or any other number such as 2 arriving from the JSON,
     * reads as false.
     */
    public boolean isAdminCreated() {
        return isAdminCreated == 1;
    }

    public void setAdminCreated(boolean adminCreated) {
        // Stores 1 or 0 so the flag round-trips as an int through both the JSON and the Parcel.
        isAdminCreated = adminCreated ? 1:0;
    }

    public int getListNo() {
        return listNo;
    }

    public void setListNo(int listNo) {
        this.listNo = listNo;
    }

    public String getPlaylistId() {
        return id;
    }

    public void setPlaylistId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public void setNotificationDate(String notificationDate) {
        this.notificationDate = notificationDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeInt(songCount);
        dest.writeParcelable(creator, flags);
        dest.writeTypedArray(songs, flags);
        dest.writeInt(likeCount);
        dest.writeInt(streamCount);
        dest.writeInt(shareCount);
        dest.writeString(artWork);
        dest.writeInt(isAdminCreated);
        dest.writeInt(listNo);
        dest.writeString(creationDate);
        dest.writeString(notificationDate);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    @Override
    public String toString() {
        // Arrays.toString includes each song's own toString, or prints "null" when there is no
        // array, so the text grows with the playlist.
        return "Playlist{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", songCount=" + songCount +
                ", creator=" + creator +
                ", songs=" + Arrays.toString(songs) +
                ", likeCount=" + likeCount +
                ", streamCount=" + streamCount +
                ", shareCount=" + shareCount +
                ", artWork='" + artWork + '\'' +
                ", isAdminCreated=" + isAdminCreated +
                ", listNo=" + listNo +
                ", creationDate='" + creationDate + '\'' +
                ", notificationDate='" + notificationDate + '\'' +
                '}';
    }
}
