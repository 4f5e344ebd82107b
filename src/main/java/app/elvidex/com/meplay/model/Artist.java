/*
 * Holds one artist, with nested songs and albums, as a data object that Gson fills from JSON keys
 * and that Android passes between components as a Parcelable. The follow state arrives as an int
 * and is exposed as a boolean through isFollowing() and setIsFollowing(). Parceling writes fifteen
 * fields in a fixed order and rebuilds the nested arrays through SongData.CREATOR and
 * Album.CREATOR. Album's own read and write order must therefore also stay in step for an Artist
 * to round-trip.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class Artist implements Serializable, Parcelable {

    @Expose
    @SerializedName("artist_name")
    private String artistName;
    @Expose
    @SerializedName("artist_bio")
    private String artistBio;
    @Expose
    @SerializedName("artist_image")
    private String artistImage;
    @Expose
    @SerializedName("follower_count")
    private int followerCount;
    @Expose
    @SerializedName("like_count")
    private int likeCount;
    @Expose
    @SerializedName("songs")
    private SongData[] songs;
    @Expose
    @SerializedName("albums")
    private Album[] albums;
    /**
     * Kept as the raw JSON int rather than a boolean; only the value 1 counts as following (see
     * isFollowing()).
     */
    @Expose
    @SerializedName("is_following")
    private int isFollowing;
    @Expose
    @SerializedName("country")
    private String country;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("album_count")
    private int albumCount;
    @Expose
    @SerializedName("song_count")
    private int songCount;
    /**
     * The JSON key generated_id is stored under the shorter Java name genId.
     */
    @Expose
    @SerializedName("generated_id")
    private String genId;
    @Expose
    @SerializedName("alt_image")
    private String altImage;
    /**
     * Gson uses this no-arg constructor when creating instances; all fields start null or zero
     * until JSON values are set.
     */
    public Artist() {
    }

    public Artist(String artistName, String artistBio, String artistImage, int followerCount, int likeCount, SongData[] songs, Album[] albums, int isFollowing, String country, String city, String gender, int albumCount, int songCount, String genId,String altImage) {
        this.artistName = artistName;
        this.artistBio = artistBio;
        this.artistImage = artistImage;
        this.followerCount = followerCount;
        this.likeCount = likeCount;
        this.songs = songs;
        this.albums = albums;
        this.isFollowing = isFollowing;
        this.country = country;
        this.city = city;
        this.gender = gender;
        this.albumCount = albumCount;
        this.songCount = songCount;
        this.genId = genId;
        this.altImage = altImage;
    }

    /**
     * Only the name is set, through the setter; songs, albums and all other references stay null
     * and the counts stay zero.
     */
    public Artist(String artistName) {
        this.setArtistName(artistName);
    }

    /**
     * Mirror of writeToParcel: the fifteen reads must match its writes in type and order, because
     * a Parcel has no field names and a single mismatch misreads every value after it.
     */
    protected Artist(Parcel in) {
        artistName = in.readString();
        artistBio = in.readString();
        artistImage = in.readString();
        followerCount = in.readInt();
        likeCount = in.readInt();
        // The nested arrays are rebuilt element by element through the element classes' CREATORs;
        // an array written as null by writeTypedArray is read back as null.
        songs = in.createTypedArray(SongData.CREATOR);
        albums = in.createTypedArray(Album.CREATOR);
        isFollowing = in.readInt();
        country = in.readString();
        city = in.readString();
        gender = in.readString();
        albumCount = in.readInt();
        songCount = in.readInt();
        genId = in.readString();
        altImage = in.readString();
    }

    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getArtistBio() {
        return artistBio;
    }

    public void setArtistBio(String artistBio) {
        this.artistBio = artistBio;
    }

    public String getArtistImage() {
        return artistImage;
    }

    public void setArtistImage(String artistImage) {
        this.artistImage = artistImage;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public SongData[] getSongs() {
        return songs;
    }

    public void setSongs(SongData[] songs) {
        this.songs = songs;
    }

    public Album[] getAlbums() {
        return albums;
    }

    public void setAlbums(Album[] albums) {
        this.albums = albums;
    }

    /**
     * Maps the stored int to a boolean by testing for exactly 1: a JSON value of 1 gives true,
     * while 0, 2 or -1 all give false.
     */
    public boolean isFollowing() {
        return isFollowing == 1 ? true : false;
    }

    /**
     * Stores true as 1 and false as 0, the same encoding that isFollowing() tests and
     * writeToParcel writes.
     */
    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing ? 1 : 0;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public int getSongCount() {
        return songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    public String getGenId() {
        return genId;
    }

    public void setGenId(String genId) {
        this.genId = genId;
    }

    public String getAltImage() {
        return altImage;
    }

    public void setAltImage(String altImage) {
        this.altImage = altImage;
    }

    @Override
    public int describeContents() {
        // Zero: no file descriptors are carried in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(artistName);
        dest.writeString(artistBio);
        dest.writeString(artistImage);
        dest.writeInt(followerCount);
        dest.writeInt(likeCount);
        // Each array is written as its length, or a null marker, followed by each element's own
        // writeToParcel, so the Album fields nested here follow Album's order.
        dest.writeTypedArray(songs, flags);
        dest.writeTypedArray(albums, flags);
        dest.writeInt(isFollowing);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(gender);
        dest.writeInt(albumCount);
        dest.writeInt(songCount);
        dest.writeString(genId);
        dest.writeString(altImage);
    }

    @Override
    public String toString() {
        // Prints isFollowing as the stored int, not the boolean, and expands both arrays with
        // Arrays.toString, which calls Album.toString and so also prints each album's songs.
        return "Artist{" +
                "artistName='" + artistName + '\'' +
                ", artistBio='" + artistBio + '\'' +
                ", artistImage='" + artistImage + '\'' +
                ", followerCount=" + followerCount +
                ", likeCount=" + likeCount +
                ", songs=" + Arrays.toString(songs) +
                ", albums=" + Arrays.toString(albums) +
                ", isFollowing=" + isFollowing +
                ", country='" + country + '\'' +
                ", city='" + city + '\'' +
                ", gender='" + gender + '\'' +
                ", albumCount=" + albumCount +
                ", songCount=" + songCount +
                ", genId='" + genId + '\'' +
                ", altImage='" + altImage + '\'' +
                '}';
    }
}
