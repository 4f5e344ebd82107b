/*
 * Carries one user's data from the JSON replies to the rest of the app. Gson fills the fields by
 * their serialized names through the no-argument constructor, so a missing key leaves null, 0 or
 * false. The same object can then cross Android components as a Parcelable or be passed as a
 * Serializable. The Parcel constructor and writeToParcel must list the fields in one shared order.
 * UserModel.toUser rebuilds a User through the email constructor and the setters, and UserModel
 * reads it back through the getters; the follower and following counts and the playlists have no
 * setters and never take that path.
 */
package app.elvidex.com.meplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A user as the server sends it: the signed-in user ("user" of the sign-in and profile replies),
 * playlist creators, followers, friends, suggested users and the users of a home layer. The
 * "subscription" objects of the payment replies are read into this class too, for their
 * subscription fields only.
 */
public class User implements Serializable, Parcelable {

    /**
     * Has no setter, so it is set only by Gson, the Parcel constructor or the constructor that
     * takes an email.
     */
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    @SerializedName("user_name")
    private String userName;
    /**
     * UserModel finds stored rows by this value (getUserByGenId and the layer lookup), so a null
     * here never matches an existing row and a new row is inserted each time.
     */
    @Expose
    @SerializedName("generated_id")
    private String genid;
    @Expose
    @SerializedName("profile_image")
    private String profileImage;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("date_of_birth")
    private String dob;
    @Expose
    @SerializedName("address")
    private String address;
    @Expose
    @SerializedName("post_code")
    private String postCode;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("country_name")
    private String country;
    @Expose
    @SerializedName("country_code")
    private String countryCode;
    @Expose
    @SerializedName("iso")
    private String iso;
    @Expose
    @SerializedName("currency")
    private String currency;
    @Expose
    @SerializedName("uuid")
    private String uuid;
    @Expose
    @SerializedName("stream_quality")
    private String streamQuality;
    @Expose
    @SerializedName("subscription_plan")
    private String subscriptionPlan;
    @Expose
    @SerializedName("subscription_type")
    private String subscriptionType;
    /**
     * UserModel stores this as text with String.valueOf and reads it back through parseAmount, so
     * 4.99 is stored as "4.99" and comes back as 4.99, while a key absent from the reply stays 0.0
     * and is stored as "0.0".
     */
    @Expose
    @SerializedName("subscription_amount")
    private double subscriptionAmount;
    /**
     * Epoch times. The payment replies name them subscription_start_date/subscription_end_date,
     * the password-reset reply subscription_startdate/subscription_enddate; both are read.
     */
    @Expose
    @SerializedName(value = "subscription_start_date", alternate = {"subscription_startdate"})
    private long subscriptionStart;
    /**
     * Like the start time, stays 0 when neither name is present in the reply.
     */
    @Expose
    @SerializedName(value = "subscription_end_date", alternate = {"subscription_enddate"})
    private long subscriptionEnd;
    @Expose
    @SerializedName("done_trial")
    private boolean doneTrial;
    /**
     * UserModel does not store this and it has no setter, so a User rebuilt by UserModel.toUser
     * always has 0 here.
     */
    @Expose
    @SerializedName("follower_count")
    private int followerCount;
    @Expose
    @SerializedName("following_count")
    private int followingCount;
    /**
     * UserModel does not store this either, so a User from UserModel.toUser has null here.
     */
    @Expose
    @SerializedName("playlists")
    private Playlist[] playlists;
    /**
     * Kept as int flags as received; only the value 1 counts as true.
     */
    @Expose
    @SerializedName("is_facebook_linked")
    private int isFacebookLinked;
    /**
     * UserModel keeps both facebook flags as booleans, but only for the signed-in row
     * (setMainUser), and toUser writes back 1 or 0. A received value such as 2 therefore comes
     * back as 0, and every other stored row gives 0.
     */
    @Expose
    @SerializedName("is_facebook_private")
    private int isFacebookPrivate;

    public User() {
    }

    /**
     * Sets only the email. Lists also use it for marker rows ("View All", "banner-ad"), which are
     * told apart by this field.
     */
    public User(String email) {
        this.email = email;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected User(Parcel in) {
        // Each read takes the next value in the parcel, so a field added, removed or moved on one
        // side only shifts every later read onto the wrong value.
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        userName = in.readString();
        genid = in.readString();
        profileImage = in.readString();
        gender = in.readString();
        dob = in.readString();
        address = in.readString();
        postCode = in.readString();
        city = in.readString();
        country = in.readString();
        countryCode = in.readString();
        iso = in.readString();
        currency = in.readString();
        uuid = in.readString();
        streamQuality = in.readString();
        subscriptionPlan = in.readString();
        subscriptionType = in.readString();
        subscriptionAmount = in.readDouble();
        subscriptionStart = in.readLong();
        subscriptionEnd = in.readLong();
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        doneTrial = in.readByte() != 0;
        followerCount = in.readInt();
        followingCount = in.readInt();
        // Returns null when writeToParcel wrote a null array, so getPlaylists keeps its null
        // meaning across a parcel.
        playlists = in.createTypedArray(Playlist.CREATOR);
        isFacebookLinked = in.readInt();
        isFacebookPrivate = in.readInt();
    }

    /**
     * Android finds this factory by the exact field name CREATOR when unparcelling, and
     * Playlist.CREATOR is used the same way for the playlists array.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            // Returns an array of the requested length with every slot null.
            return new User[size];
        }
    };

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGenid() {
        return genid;
    }

    public void setGenid(String genid) {
        this.genid = genid;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getStreamQuality() {
        return streamQuality;
    }

    public void setStreamQuality(String streamQuality) {
        this.streamQuality = streamQuality;
    }

    public String getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public void setSubscriptionPlan(String subscriptionPlan) {
        this.subscriptionPlan = subscriptionPlan;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public double getSubscriptionAmount() {
        return subscriptionAmount;
    }

    public void setSubscriptionAmount(double subscriptionAmount) {
        this.subscriptionAmount = subscriptionAmount;
    }

    public long getSubscriptionStart() {
        return subscriptionStart;
    }

    public void setSubscriptionStart(long subscriptionStart) {
        this.subscriptionStart = subscriptionStart;
    }

    public long getSubscriptionEnd() {
        return subscriptionEnd;
    }

    public void setSubscriptionEnd(long subscriptionEnd) {
        this.subscriptionEnd = subscriptionEnd;
    }

    public boolean isDoneTrial() {
        return doneTrial;
    }

    public void setDoneTrial(boolean doneTrial) {
        this.doneTrial = doneTrial;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    /**
     * Null when the reply carried no playlists.
     */
    public Playlist[] getPlaylists() {
        return playlists;
    }

    /**
     * True only when the stored flag is exactly 1.
     */
    public boolean isFacebookLinked() {
        // A missing key leaves 0, and any other value such as 2 or -1 also gives false.
        return isFacebookLinked == 1;
    }

    /**
     * Stores the raw int; UserModel.toUser passes only 1 or 0.
     */
    public void setIsFacebookLinked(int isFacebookLinked) {
        this.isFacebookLinked = isFacebookLinked;
    }

    public boolean isFacebookPrivate() {
        return isFacebookPrivate == 1;
    }

    public void setIsFacebookPrivate(int isFacebookPrivate) {
        this.isFacebookPrivate = isFacebookPrivate;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors, and none of the written fields is one.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go first, then the double, the two longs, the trial byte, the two ints, the
        // playlists and the two facebook ints; the Parcel constructor expects exactly this
        // sequence.
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(userName);
        dest.writeString(genid);
        dest.writeString(profileImage);
        dest.writeString(gender);
        dest.writeString(dob);
        dest.writeString(address);
        dest.writeString(postCode);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(countryCode);
        dest.writeString(iso);
        dest.writeString(currency);
        dest.writeString(uuid);
        dest.writeString(streamQuality);
        dest.writeString(subscriptionPlan);
        dest.writeString(subscriptionType);
        dest.writeDouble(subscriptionAmount);
        dest.writeLong(subscriptionStart);
        dest.writeLong(subscriptionEnd);
        // The flag goes out as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (doneTrial ? 1 : 0));
        dest.writeInt(followerCount);
        dest.writeInt(followingCount);
        // flags are passed on to each Playlist's writeToParcel; a null array is written as a
        // length marker that createTypedArray reads back as null.
        dest.writeTypedArray(playlists, flags);
        dest.writeInt(isFacebookLinked);
        dest.writeInt(isFacebookPrivate);
    }

    @Override
    public String toString() {
        // Lists every field, with the raw facebook ints rather than the booleans from the getters;
        // Arrays.toString prints "null" for a missing playlists array and otherwise each
        // Playlist's own toString.
        return "User{" +
                "email='" + email + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", userName='" + userName + '\'' +
                ", genid='" + genid + '\'' +
                ", profileImage='" + profileImage + '\'' +
                ", gender='" + gender + '\'' +
                ", dob='" + dob + '\'' +
                ", address='" + address + '\'' +
                ", postCode='" + postCode + '\'' +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", iso='" + iso + '\'' +
                ", currency='" + currency + '\'' +
                ", uuid='" + uuid + '\'' +
                ", streamQuality='" + streamQuality + '\'' +
                ", subscriptionPlan='" + subscriptionPlan + '\'' +
                ", subscriptionType='" + subscriptionType + '\'' +
                ", subscriptionAmount=" + subscriptionAmount +
                ", subscriptionStart=" + subscriptionStart +
                ", subscriptionEnd=" + subscriptionEnd +
                ", doneTrial=" + doneTrial +
                ", followerCount=" + followerCount +
                ", followingCount=" + followingCount +
                ", playlists=" + Arrays.toString(playlists) +
                ", isFacebookLinked=" + isFacebookLinked +
                ", isFacebookPrivate=" + isFacebookPrivate +
                '}';
    }
}
