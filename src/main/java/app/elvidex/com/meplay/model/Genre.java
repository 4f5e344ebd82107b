package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A music genre as the server sends it, with the colours its button is drawn in. Passed as a
 * Serializable extra ("genre") and in Parcelable array lists ("List").
 */
public class Genre implements Serializable, Parcelable {

    /**
     * Colours of a genre built from its name only. They must stay parseable by Color.parseColor.
     */
    private static final String DEFAULT_TEXT_COLOUR = "#FFFFFF";
    private static final String DEFAULT_BACKGROUND_COLOUR = "#424242";

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("text_colour")
    private String textColor;
    @Expose
    @SerializedName("background_colour")
    private String backgroundColor;

    public Genre() {
    }

    /**
     * Name and title both get the given text; the colours get the defaults above.
     */
    public Genre(String name) {
        this.name = name;
        this.title = name;
        this.textColor = DEFAULT_TEXT_COLOUR;
        this.backgroundColor = DEFAULT_BACKGROUND_COLOUR;
    }

    protected Genre(Parcel in) {
        name = in.readString();
        title = in.readString();
        textColor = in.readString();
        backgroundColor = in.readString();
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(textColor);
        dest.writeString(backgroundColor);
    }

    @Override
    public String toString() {
        return "Genre{" +
                "name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", textColor='" + textColor + '\'' +
                ", backgroundColor='" + backgroundColor + '\'' +
                '}';
    }
}
