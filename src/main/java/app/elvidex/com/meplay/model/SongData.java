/*
 * Describes one track, or an ad entry in a track list, as mapped from JSON by Gson and passed
 * between Android components as a Parcel. Two audio paths are kept, and getSongFile picks one of
 * them so callers get a single playable path. The isAd flag carries no Gson annotations, so it is
 * set only through constructors or setAd and travels in Parcels, but a Gson instance that requires
 * @Expose neither reads nor writes it. writeToParcel and the Parcel constructor share one field
 * order, and the nested Album and Artist values parcel themselves.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SongData implements Serializable, Parcelable {

    @Expose
    @SerializedName("audio_file_path_320")
    private String songFile320;
    @Expose
    @SerializedName("audio_file_path_192")
    private String songFile192;
    @Expose
    @SerializedName("genre")
    private String genre;
    @Expose
    @SerializedName("artwork_file_path")
    private String coverImage;
    /**
     * Kept as the text the JSON sends; nothing here parses it into a number.
     */
    @Expose
    @SerializedName("duration")
    private String duration;
    @Expose
    @SerializedName("artist_name")
    private String artist;
    @Expose
    @SerializedName("resource_title")
    private String title;
    @Expose
    @SerializedName("parental_warning_type")
    private String parentalWarning;
    @Expose
    @SerializedName("label")
    private String recordLabel;
    @Expose
    @SerializedName("release_date")
    private String releaseDate;
    @Expose
    @SerializedName("list_no")
    private int listNo;
    @Expose
    @SerializedName("upc")
    private String upc;
    @Expose
    @SerializedName("id")
    private long id;
    /**
     * The initial value holds only for objects made by the no-argument constructor; the ad and
     * title-only constructors set it to null, so readers must handle null as well.
     */
    @Expose
    @SerializedName("album_name")
    private String albumName = "";
    @Expose
    @SerializedName("like_count")
    private int likeCount = 0;
    @Expose
    @SerializedName("stream_count")
    private int streamCount = 0;

    @Expose
    @SerializedName("album_source")
    private Album album;
    @Expose
    @SerializedName("artist_profile")
    private Artist artistProfile;

    /**
     * Has no JSON key; it is set by the constructors or setAd and preserved only through the
     * Parcel.
     */
    private boolean isAd = false;

    /**
     * Repeats the field initializers, so an object from here has albumName "" and zero counters,
     * with every other reference field null until Gson or setters fill it.
     */
    public SongData(){
        likeCount = 0;
        streamCount = 0;
        isAd = false;
    }

    /**
     * Sets every field in one call; isAd is the only argument with no JSON counterpart.
     */
    public SongData(String songFile320, String songFile192, String genre, String coverImage, String duration, String artist, String title, String parentalWarning, String recordLabel, String releaseDate, int listNo, long id, String upc, boolean isAd, String albumName, int likeCount, int streamCount, Album album, Artist artistProfile) {
        this.songFile320 = songFile320;
        this.songFile192 = songFile192;
        this.genre = genre;
        this.coverImage = coverImage;
        this.duration = duration;
        this.artist = artist;
        this.title = title;
        this.parentalWarning = parentalWarning;
        this.recordLabel = recordLabel;
        this.releaseDate = releaseDate;
        this.listNo = listNo;
        this.id = id;
        this.upc = upc;
        this.isAd = isAd;
        this.albumName = albumName;
        this.likeCount = likeCount;
        this.streamCount = streamCount;
        this.album = album;
        this.artistProfile = artistProfile;
    }

    /**
     * Builds an entry that carries only a cover image and the ad flag. Text fields, counters and
     * album are cleared, and artistProfile stays null because it is not assigned.
     */
    public SongData(String coverImage, boolean isAd){
        songFile320 = null;
        songFile192 = null;
        genre = null;
        this.coverImage = coverImage;
        duration = null;
        artist = null;
        title = null;
        parentalWarning = null;
        recordLabel = null;
        releaseDate = null;
        listNo = 0;
        id = 0;
        upc = null;
        this.isAd = isAd;
        albumName = null;
        likeCount = 0;
        streamCount = 0;
        album = null;
    }

    /**
     * Builds a title-only placeholder that is not an ad and has no audio paths, so getSongFile
     * returns null for it.
     */
    public SongData(String title){
        songFile320 = null;
        songFile192 = null;
        genre = null;
        coverImage = null;
        duration = null;
        artist = null;
        this.title = title;
        parentalWarning = null;
        recordLabel = null;
        releaseDate = null;
        listNo = 0;
        id = 0;
        upc = null;
        isAd = false;
        albumName = null;
        likeCount = 0;
        streamCount = 0;
        album = null;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Prefers the 192 path and falls back to the 320 path only when 192 is null. For example, 192
     * = "a.mp3" and 320 = "b.mp3" gives "a.mp3", while 192 = null gives "b.mp3"; when neither is
     * set the result is null.
     */
    public String getSongFile() {
        return songFile192 == null ? songFile320 : songFile192;
    }

    /**
     * The 320 kbps path, for paid plans streaming at 320.
     */
    public String getSongFile320() {
        return songFile320;
    }

    /**
     * Sets both paths together, so passing null for one clears it and can change which path
     * getSongFile returns.
     */
    public void setSongFile(String songFile320, String songFile192) {
        this.songFile320 = songFile320;
        this.songFile192 = songFile192;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getParentalWarning() {
        return parentalWarning;
    }

    public void setParentalWarning(String parentalWarning) {
        this.parentalWarning = parentalWarning;
    }

    public String getRecordLabel() {
        return recordLabel;
    }

    public void setRecordLabel(String recordLabel) {
        this.recordLabel = recordLabel;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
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

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public Artist getArtistProfile() {
        return artistProfile;
    }

    public void setArtistProfile(Artist artistProfile) {
        this.artistProfile = artistProfile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(songFile320);
        dest.writeString(songFile192);
        dest.writeString(genre);
        dest.writeString(coverImage);
        dest.writeString(duration);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(parentalWarning);
        dest.writeString(recordLabel);
        dest.writeString(releaseDate);
        dest.writeInt(listNo);
        dest.writeString(upc);
        dest.writeLong(id);
        dest.writeString(albumName);
        dest.writeInt(likeCount);
        dest.writeInt(streamCount);
        dest.writeParcelable(album, flags);
        dest.writeByte((byte) (isAd ? 1 : 0));
        dest.writeParcelable(artistProfile, flags);
    }

    /**
     * Mirrors writeToParcel field for field; reading in any other order would put values into the
     * wrong fields.
     */
    protected SongData(Parcel in) {
        songFile320 = in.readString();
        songFile192 = in.readString();
        genre = in.readString();
        coverImage = in.readString();
        duration = in.readString();
        artist = in.readString();
        title = in.readString();
        parentalWarning = in.readString();
        recordLabel = in.readString();
        releaseDate = in.readString();
        listNo = in.readInt();
        upc = in.readString();
        id = in.readLong();
        albumName = in.readString();
        likeCount = in.readInt();
        streamCount = in.readInt();
        // Album's class loader lets readParcelable find Album's CREATOR; a null album is read back
        // as null.
        album = in.readParcelable(Album.class.getClassLoader());
        // Any non-zero byte is taken as true, matching the 1 or 0 written by writeToParcel.
        isAd = in.readByte() != 0;
        artistProfile = in.readParcelable(Artist.class.getClassLoader());
    }

    /**
     * Playlist's createTypedArray also goes through this to rebuild its songs array.
     */
    public static final Creator<SongData> CREATOR = new Creator<SongData>() {
        @Override
        public SongData createFromParcel(Parcel in) {
            return new SongData(in);
        }

        @Override
        public SongData[] newArray(int size) {
            return new SongData[size];
        }
    };

    @Override
    public String toString() {
        // Prints both audio paths and the nested album and artist through their own toString.
        return "SongData{" +
                "songFile320='" + songFile320 + '\'' +
                ", songFile192='" + songFile192 + '\'' +
                ", genre='" + genre + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", duration='" + duration + '\'' +
                ", artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", parentalWarning='" + parentalWarning + '\'' +
                ", recordLabel='" + recordLabel + '\'' +
                ", releaseDate='" + releaseDate + '\'' +
                ", listNo=" + listNo +
                ", upc='" + upc + '\'' +
                ", id=" + id +
                ", albumName='" + albumName + '\'' +
                ", likeCount=" + likeCount +
                ", streamCount=" + streamCount +
                ", album=" + album +
                ", artistProfile=" + artistProfile +
                ", isAd=" + isAd +
                '}';
    }
}
