package app.elvidex.com.meplay.model.db;

import app.elvidex.com.meplay.model.User;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Users stored on the device. The row with Id 1 is the signed-in user: it also holds the session
 * flags (logged in, remember me, new user) and the account settings, and every static update below
 * acts on it. The other rows are people met in content: playlist creators, followers and friends of
 * feeds (one row per generated_id, with no layer), and the users of home layers (layer_fk set).
 */
@Table(name = "Users")
public class UserModel extends Model {

    @Column(name = "email")
    private String email;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "user_name")
    private String userName;

    @Column(name = "generated_id")
    private String genid;

    @Column(name = "profile_image")
    private String profileImage;

    @Column(name = "gender")
    private String gender;

    @Column(name = "date_of_birth")
    private String dob;

    @Column(name = "address")
    private String address;

    @Column(name = "post_code")
    private String postCode;

    @Column(name = "city")
    private String city;

    @Column(name = "country_name")
    private String country;

    @Column(name = "country_code")
    private String countryCode;

    @Column(name = "iso")
    private String iso;

    @Column(name = "currency")
    private String currency;

    @Column(name = "uuid")
    private String uuid;

    @Column(name = "stream_quality")
    private String streamQuality;

    @Column(name = "subscription_plan")
    private String subscriptionPlan;

    @Column(name = "subscription_type")
    private String subscriptionType;

    // Kept as text; callers parse it with Double.parseDouble or show it as it is.
    @Column(name = "subscription_amount")
    private String subscriptionAmount;

    @Column(name = "subscription_start_date")
    private long subscriptionStart;

    @Column(name = "subscription_end_date")
    private long subscriptionEnd;

    @Column(name = "done_trial")
    private boolean doneTrial;

    @Column(name = "facebook_linked")
    private boolean facebookLinked;

    @Column(name = "facebook_private")
    private boolean facebookPrivate;

    @Column(name = "logged_in")
    private boolean loggedIn;

    @Column(name = "remember_me")
    private boolean rememberMe;

    @Column(name = "new_user")
    private boolean newUser;

    /**
     * Declared ON DELETE CASCADE like the other layer links: deleting a layer removes its users.
     * Null for the signed-in user and for creators, followers and friends.
     */
    @Column(name = "layer_fk", onDelete = Column.ForeignKeyAction.CASCADE)
    private LayerModel layerFk;

    public UserModel() {
        super();
    }

    /**
     * Returns null when no row has this Id. Called with 1 for the signed-in user.
     */
    public static UserModel getUser(long id) {
        return new Select().from(UserModel.class).where("Id = ?", id).executeSingle();
    }

    /**
     * The stored creator, follower or friend with this generated_id. Layer users and the signed-in
     * user (row 1) are not matched: playlists and feeds must not point at row 1, or deleting it
     * (logout on error) would be refused and updating a creator would overwrite the account.
     * Returns null for a null id or when there is no such row.
     */
    public static UserModel getUserByGenId(String genId) {
        if (genId == null) {
            return null;
        }
        return new Select().from(UserModel.class)
                .where("generated_id = ?", genId)
                .and("layer_fk IS NULL")
                .and("Id != ?", 1L)
                .executeSingle();
    }

    public static List<UserModel> getLayerUsers(long layerId) {
        return new Select().from(UserModel.class).where("layer_fk = ?", layerId).execute();
    }

    /**
     * Writes the signed-in user into row 1: updates row 1 when it exists, otherwise inserts it
     * (an emptied table gives the new row Id 1).
     */
    public static void saveMainUser(User user, boolean loggedIn, boolean rememberMe, boolean newUser) {
        UserModel userModel = getUser(1L);
        if (userModel == null) {
            userModel = new UserModel();
        }
        userModel.setMainUser(user, loggedIn, rememberMe, newUser);
        userModel.save();
    }

    /**
     * Refreshes row 1 with a user read from the server. Does nothing when row 1 does not exist.
     */
    public static void updateMainUser(User user, boolean loggedIn, boolean rememberMe, boolean newUser) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.setMainUser(user, loggedIn, rememberMe, newUser);
            userModel.save();
        }
    }

    /**
     * Finds the creator, follower or friend by generated_id (see getUserByGenId) or inserts it.
     * An existing row is returned unchanged. A null user returns null.
     */
    public static UserModel saveUserModel(User user) {
        if (user == null) {
            return null;
        }
        UserModel userModel = getUserByGenId(user.getGenid());
        if (userModel == null) {
            userModel = new UserModel();
            userModel.setFromUser(user);
            userModel.save();
        }
        return userModel;
    }

    /**
     * Stores a user of the given (saved) layer, once per generated_id and layer.
     */
    public static UserModel saveUserModel(User user, LayerModel layerModel) {
        if (user == null) {
            return null;
        }
        UserModel userModel = user.getGenid() == null ? null : new Select().from(UserModel.class)
                .where("layer_fk = ?", layerModel.getId())
                .and("generated_id = ?", user.getGenid())
                .executeSingle();
        if (userModel == null) {
            userModel = new UserModel();
            userModel.setFromUser(user);
            userModel.layerFk = layerModel;
            userModel.save();
        }
        return userModel;
    }

    /**
     * Refreshes the stored creator, follower or friend with this generated_id, or inserts it when
     * there is none. A null user returns null.
     */
    public static UserModel updateUserByGenId(User user) {
        if (user == null) {
            return null;
        }
        UserModel userModel = getUserByGenId(user.getGenid());
        if (userModel == null) {
            return saveUserModel(user);
        }
        userModel.setFromUser(user);
        userModel.save();
        return userModel;
    }

    /**
     * A null model gives a null user. Follower and following counts and playlists are not stored.
     */
    public static User toUser(UserModel userModel) {
        if (userModel == null) {
            return null;
        }
        User user = new User(userModel.email);
        user.setFirstName(userModel.firstName);
        user.setLastName(userModel.lastName);
        user.setUserName(userModel.userName);
        user.setGenid(userModel.genid);
        user.setProfileImage(userModel.profileImage);
        user.setGender(userModel.gender);
        user.setDob(userModel.dob);
        user.setAddress(userModel.address);
        user.setPostCode(userModel.postCode);
        user.setCity(userModel.city);
        user.setCountry(userModel.country);
        user.setCountryCode(userModel.countryCode);
        user.setIso(userModel.iso);
        user.setCurrency(userModel.currency);
        user.setUuid(userModel.uuid);
        user.setStreamQuality(userModel.streamQuality);
        user.setSubscriptionPlan(userModel.subscriptionPlan);
        user.setSubscriptionType(userModel.subscriptionType);
        user.setSubscriptionAmount(parseAmount(userModel.subscriptionAmount));
        user.setSubscriptionStart(userModel.subscriptionStart);
        user.setSubscriptionEnd(userModel.subscriptionEnd);
        user.setDoneTrial(userModel.doneTrial);
        user.setIsFacebookLinked(userModel.facebookLinked ? 1 : 0);
        user.setIsFacebookPrivate(userModel.facebookPrivate ? 1 : 0);
        return user;
    }

    /**
     * Same order as the input. A null array returns null.
     */
    public static User[] userModelsToUsers(UserModel[] userModels) {
        if (userModels == null) {
            return null;
        }
        User[] users = new User[userModels.length];
        for (int i = 0; i < userModels.length; i++) {
            users[i] = toUser(userModels[i]);
        }
        return users;
    }

    /**
     * Removes this user from the stored home layers (the user was unfollowed from a layer). The
     * signed-in user and the stored creators, followers and friends stay.
     */
    public static void deleteUser(User user) {
        if (user == null || user.getGenid() == null) {
            return;
        }
        List<UserModel> userModels = new Select().from(UserModel.class)
                .where("layer_fk IS NOT NULL")
                .and("generated_id = ?", user.getGenid())
                .execute();
        for (UserModel userModel : userModels) {
            userModel.delete();
        }
    }

    /**
     * Removes every user row one at a time, row 1 included.
     */
    public static void clear() {
        List<UserModel> userModels = new Select().from(UserModel.class).execute();
        for (UserModel userModel : userModels) {
            userModel.delete();
        }
    }

    // Updates of the signed-in user. Each one does nothing when row 1 does not exist.

    public static void updateEmail(String email) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.email = email;
            userModel.save();
        }
    }

    public static void updateFullName(String firstName, String lastName) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.firstName = firstName;
            userModel.lastName = lastName;
            userModel.save();
        }
    }

    public static void updatePersonalDetails(String firstName, String lastName, String userName, String dob, String gender, String address, String postCode, String city) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.firstName = firstName;
            userModel.lastName = lastName;
            userModel.userName = userName;
            userModel.dob = dob;
            userModel.gender = gender;
            userModel.address = address;
            userModel.postCode = postCode;
            userModel.city = city;
            userModel.save();
        }
    }

    public static void updateFacebookData(String firstName, String lastName, String profileImage, String gender, String address) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.firstName = firstName;
            userModel.lastName = lastName;
            userModel.profileImage = profileImage;
            userModel.gender = gender;
            userModel.address = address;
            userModel.save();
        }
    }

    public static void updateFBLinked(boolean facebookLinked) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.facebookLinked = facebookLinked;
            userModel.save();
        }
    }

    public static void updateFBPrivate(boolean facebookPrivate) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.facebookPrivate = facebookPrivate;
            userModel.save();
        }
    }

    public static void updateLoggedInStatus(boolean loggedIn) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.loggedIn = loggedIn;
            userModel.save();
        }
    }

    public static void updateNewUser(boolean newUser) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.newUser = newUser;
            userModel.save();
        }
    }

    /**
     * quality is "192" or "320".
     */
    public static void updateStreamQuality(String quality) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.streamQuality = quality;
            userModel.save();
        }
    }

    /**
     * start and end are epoch times, as the server sends them.
     */
    public static void updateSubscription(String plan, String type, String amount, long start, long end, boolean doneTrial) {
        UserModel userModel = getUser(1L);
        if (userModel != null) {
            userModel.subscriptionPlan = plan;
            userModel.subscriptionType = type;
            userModel.subscriptionAmount = amount;
            userModel.subscriptionStart = start;
            userModel.subscriptionEnd = end;
            userModel.doneTrial = doneTrial;
            userModel.save();
        }
    }

    private void setMainUser(User user, boolean loggedIn, boolean rememberMe, boolean newUser) {
        setFromUser(user);
        this.facebookLinked = user.isFacebookLinked();
        this.facebookPrivate = user.isFacebookPrivate();
        this.loggedIn = loggedIn;
        this.rememberMe = rememberMe;
        this.newUser = newUser;
    }

    private void setFromUser(User user) {
        this.email = user.getEmail();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.userName = user.getUserName();
        this.genid = user.getGenid();
        this.profileImage = user.getProfileImage();
        this.gender = user.getGender();
        this.dob = user.getDob();
        this.address = user.getAddress();
        this.postCode = user.getPostCode();
        this.city = user.getCity();
        this.country = user.getCountry();
        this.countryCode = user.getCountryCode();
        this.iso = user.getIso();
        this.currency = user.getCurrency();
        this.uuid = user.getUuid();
        this.streamQuality = user.getStreamQuality();
        this.subscriptionPlan = user.getSubscriptionPlan();
        this.subscriptionType = user.getSubscriptionType();
        this.subscriptionAmount = String.valueOf(user.getSubscriptionAmount());
        this.subscriptionStart = user.getSubscriptionStart();
        this.subscriptionEnd = user.getSubscriptionEnd();
        this.doneTrial = user.isDoneTrial();
    }

    // An amount that is missing or not a number reads as 0.
    private static double parseAmount(String amount) {
        try {
            return amount == null ? 0 : Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getEmail() {
        return email;
    }

    /**
     * Changes this object only; the row keeps its email until save() or updateEmail.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserName() {
        return userName;
    }

    public String getGenid() {
        return genid;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getIso() {
        return iso;
    }

    public String getCurrency() {
        return currency;
    }

    public String getUuid() {
        return uuid;
    }

    public String getStreamQuality() {
        return streamQuality;
    }

    public String getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public String getSubscriptionAmount() {
        return subscriptionAmount;
    }

    public boolean isDoneTrial() {
        return doneTrial;
    }

    public boolean isFacebookLinked() {
        return facebookLinked;
    }

    public boolean isFacebookPrivate() {
        return facebookPrivate;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public boolean isNewUser() {
        return newUser;
    }
}
