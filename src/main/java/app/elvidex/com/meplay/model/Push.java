/*
 * Holds one push message as six strings. Gson fills them from the JSON keys in @SerializedName,
 * and @Expose marks them for a Gson set to require it. The Parcel constructor reads the fields in
 * the order writeToParcel writes them, and CREATOR rebuilds a Push from a Parcel, so a new field
 * must be added to both in the same place.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A push message of a "push" feed entry. It travels inside Feed, both as Serializable and in a
 * Parcel.
 */
public class Push implements Serializable, Parcelable {

    /**
     * The server key is push_id; the Java name and getter use id.
     */
    @Expose
    @SerializedName("push_id")
    private String id;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("banner_url")
    private String bannerUrl;
    /**
     * Address to open on a click; Gson leaves it null when the key is absent.
     */
    @Expose
    @SerializedName("click_destination_url")
    private String clickDestUrl;
    /**
     * Epoch milliseconds, kept as the text received.
     */
    @Expose
    @SerializedName("date_created")
    private String dateCreated;

    /**
     * No-argument constructor for Gson; every field starts null.
     */
    public Push() {
    }

    /**
     * Arguments follow the field order; dateCreated is stored as given, without conversion.
     */
    public Push(String id, String title, String message, String bannerUrl, String clickDestUrl, String dateCreated) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.bannerUrl = bannerUrl;
        this.clickDestUrl = clickDestUrl;
        this.dateCreated = dateCreated;
    }

    /**
     * Reads must follow the order of writeToParcel; swapping two reads would swap those fields,
     * for example title and message.
     */
    protected Push(Parcel in) {
        id = in.readString();
        title = in.readString();
        message = in.readString();
        bannerUrl = in.readString();
        clickDestUrl = in.readString();
        dateCreated = in.readString();
    }

    /**
     * Used by Parcel and by Parcelable array lists to rebuild Push objects.
     */
    public static final Creator<Push> CREATOR = new Creator<Push>() {
        @Override
        public Push createFromParcel(Parcel in) {
            return new Push(in);
        }

        @Override
        public Push[] newArray(int size) {
            return new Push[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getClickDestUrl() {
        return clickDestUrl;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    @Override
    public int describeContents() {
        // 0: the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of these strings may be null; writeString and readString carry null through.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(bannerUrl);
        dest.writeString(clickDestUrl);
        dest.writeString(dateCreated);
    }

    @Override
    public String toString() {
        // Prints every field, message text included.
        return "Push{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", bannerUrl='" + bannerUrl + '\'' +
                ", clickDestUrl='" + clickDestUrl + '\'' +
                ", dateCreated='" + dateCreated + '\'' +
                '}';
    }
}
