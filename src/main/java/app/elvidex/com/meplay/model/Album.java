/*
 * Holds one album as a data object that Gson fills from JSON using the @SerializedName keys and
 * that Android can pass between components as a Parcelable. The Parcel constructor and
 * writeToParcel form a pair: they write and read each field in the same fixed order, and the songs
 * array passes through SongData.CREATOR. The public CREATOR is what Parcel uses to rebuild albums,
 * including when another model nests an Album array.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class Album implements Serializable,Parcelable {

    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("song_count")
    private int songCount;
    @Expose
    @SerializedName("artist_name")
    private String artistName;
    @Expose
    @SerializedName("artist_image")
    private String artistImage;
    @Expose
    @SerializedName("songs")
    private SongData[] songs;
    @Expose
    @SerializedName("list_no")
    private int listNo;
    @Expose
    @SerializedName("upc")
    private String upc;
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("like_count")
    private int likeCount;
    @Expose
    @SerializedName("stream_count")
    private int streamCount;

    /**
     * Gson uses a no-arg constructor when one exists, so every reference starts null and every
     * number zero until JSON values are set.
     */
    public Album() {
    }

    public Album(String title, int songCount, String artistName, String artistImage, SongData[] songs, int listNo, String upc, long id, int likeCount, int streamCount) {
        this.title = title;
        this.songCount = songCount;
        this.artistName = artistName;
        this.artistImage = artistImage;
        this.songs = songs;
        this.listNo = listNo;
        this.upc = upc;
        this.id = id;
        this.likeCount = likeCount;
        this.streamCount = streamCount;
    }

    /**
     * Builds an album known only by its title; every other field ends up null or zero, so
     * getSongs() returns null rather than an empty array.
     */
    public Album(String title) {
        this.title = title;
        this.songCount = 0;
        this.artistName = null;
        this.artistImage = null;
        this.songs = null;
        this.listNo = 0;
        this.upc = null;
        this.id = id;
        this.likeCount = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read and corrupts the object.
     */
    protected Album(Parcel in) {
        title = in.readString();
        songCount = in.readInt();
        artistName = in.readString();
        artistImage = in.readString();
        // createTypedArray reads the length that writeTypedArray wrote, so a null songs array
        // comes back as null and an empty one as a zero-length array.
        songs = in.createTypedArray(SongData.CREATOR);
        listNo = in.readInt();
        upc = in.readString();
        id = in.readLong();
        likeCount = in.readInt();
        streamCount = in.readInt();
    }

    /**
     * Parcel, and other models through createTypedArray(Album.CREATOR), call this to rebuild
     * albums and to allocate Album arrays of the requested size.
     */
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getArtistImage() {
        return artistImage;
    }

    public void setArtistImage(String artistImage) {
        this.artistImage = artistImage;
    }

    public SongData[] getSongs() {
        return songs;
    }

    public void setSongs(SongData[] songs) {
        this.songs = songs;
    }

    public int getListNo() {
        return listNo;
    }

    public void setListNo(int listNo) {
        this.listNo = listNo;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(songCount);
        dest.writeString(artistName);
        dest.writeString(artistImage);
        // Writes the array length, or a null marker, followed by each SongData through its own
        // writeToParcel; the Parcel constructor reverses this with SongData.CREATOR.
        dest.writeTypedArray(songs, flags);
        dest.writeInt(listNo);
        dest.writeString(upc);
        dest.writeLong(id);
        dest.writeInt(likeCount);
        dest.writeInt(streamCount);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the songs one by one through SongData.toString, and prints null
        // when the array itself is null.
        return "Album{" +
                "title='" + title + '\'' +
                ", songCount=" + songCount +
                ", artistName='" + artistName + '\'' +
                ", artistImage='" + artistImage + '\'' +
                ", songs=" + Arrays.toString(songs) +
                ", listNo=" + listNo +
                ", upc='" + upc + '\'' +
                ", id=" + id +
                ", likeCount=" + likeCount +
                ", streamCount=" + streamCount +
                '}';
    }
}
