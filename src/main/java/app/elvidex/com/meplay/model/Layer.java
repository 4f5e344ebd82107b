/*
 * Holds one titled section of content, with its kind in contentType and its items in one of five
 * typed arrays. Gson fills it from JSON, and Android passes it between components as a Parcelable.
 * The count and position are kept as text. Parceling writes the four strings and then each array
 * with writeTypedArray, and the Parcel constructor reads them back in that same order through each
 * element class's CREATOR.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Layer implements Serializable, Parcelable {

    /**
     * String constants naming content kinds; nothing in this class compares contentType with them
     * or chooses an array by them.
     */
    public static final String SINGLE = "single";
    public static final String ARTIST = "artist";
    public static final String ALBUM = "album";
    public static final String USER = "user";
    public static final String PLAYLIST = "playlist";

    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("content_type")
    private String contentType;
    /**
     * Stored as a string, so any numeric use needs parsing by the caller; the same holds for
     * position.
     */
    @Expose
    @SerializedName("content_count")
    private String contentCount;
    @Expose
    @SerializedName("position")
    private String position;
    @Expose
    @SerializedName("contents")
    private SongData[] songs;
    @Expose
    @SerializedName("contents")
    private Playlist[] playlists;
    @Expose
    @SerializedName("contents")
    private Album[] albums;
    @Expose
    @SerializedName("contents")
    private User[] users;
    @Expose
    @SerializedName("contents")
    private Artist[] artists;

    /**
     * Gson uses this no-arg constructor when one exists; every field starts null.
     */
    public Layer() {
    }

    public Layer(String title, String contentType, String contentCount, String position, SongData[] songs, Playlist[] playlists, Album[] albums, User[] users, Artist[] artists) {
        this.title = title;
        this.contentType = contentType;
        this.contentCount = contentCount;
        this.position = position;
        this.songs = songs;
        this.playlists = playlists;
        this.albums = albums;
        this.users = users;
        this.artists = artists;
    }

    /**
     * Reads must follow the order of writeToParcel; the arrays come back through the CREATORs of
     * SongData, Playlist, Album, User and Artist, and any array written as null comes back null.
     */
    protected Layer(Parcel in) {
        title = in.readString();
        contentType = in.readString();
        contentCount = in.readString();
        position = in.readString();
        songs = in.createTypedArray(SongData.CREATOR);
        playlists = in.createTypedArray(Playlist.CREATOR);
        albums = in.createTypedArray(Album.CREATOR);
        users = in.createTypedArray(User.CREATOR);
        artists = in.createTypedArray(Artist.CREATOR);
    }

    public static final Creator<Layer> CREATOR = new Creator<Layer>() {
        @Override
        public Layer createFromParcel(Parcel in) {
            return new Layer(in);
        }

        @Override
        public Layer[] newArray(int size) {
            return new Layer[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentCount() {
        return contentCount;
    }

    public void setContentCount(String contentCount) {
        this.contentCount = contentCount;
    }

    public SongData[] getSongs() {
        return songs;
    }

    public void setSongs(SongData[] songs) {
        this.songs = songs;
    }

    public Playlist[] getPlaylists() {
        return playlists;
    }

    public void setPlaylists(Playlist[] playlists) {
        this.playlists = playlists;
    }

    public Album[] getAlbums() {
        return albums;
    }

    public void setAlbums(Album[] albums) {
        this.albums = albums;
    }

    public User[] getUsers() {
        return users;
    }

    public void setUsers(User[] users) {
        this.users = users;
    }

    public Artist[] getArtists() {
        return artists;
    }

    public void setArtists(Artist[] artists) {
        this.artists = artists;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public int describeContents() {
        // Zero: no file descriptors in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(contentType);
        dest.writeString(contentCount);
        dest.writeString(position);
        // Each array goes out as a length, or a null marker, followed by its elements in their own
        // parcel format, so the field order of the nested Album and Artist classes also has to
        // stay consistent.
        dest.writeTypedArray(songs, flags);
        dest.writeTypedArray(playlists, flags);
        dest.writeTypedArray(albums, flags);
        dest.writeTypedArray(users, flags);
        dest.writeTypedArray(artists, flags);
    }
}
