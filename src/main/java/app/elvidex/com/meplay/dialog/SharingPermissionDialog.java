/*
 * Shows a dialog with two switches that let the locally stored user (the UserModel row with id 1)
 * link or unlink a Facebook account and mark Facebook data private, and sends each change to the
 * server. showDialog must run first: it stores the context, inflates the views and sets both
 * switches from the stored user, and every later switch tap arrives in onClick. onClick checks
 * connectivity and the user's email before choosing a path. Linking goes through Facebook login or
 * a still-valid token, a Graph "me" request, an override prompt and then LinkFacebookTask.
 * Unlinking and privacy changes each run their own AsyncTask, after a confirmation where one is
 * shown. Every task hides its switch behind a progress bar while it runs, then passes the parsed
 * JSON reply to a handle...Response method, where response_code 200 means success and 403 a
 * refusal.
 */
package app.elvidex.com.meplay.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.LandingActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.dialog.dialogplus.ViewHolder;
import app.elvidex.com.meplay.fragment.SettingsFragment;
import app.elvidex.com.meplay.model.db.AlbumModel;
import app.elvidex.com.meplay.model.db.ArtistModel;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.FeedModel;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.GenreModel;
import app.elvidex.com.meplay.model.db.LayerModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.PendingFollow;
import app.elvidex.com.meplay.model.db.PendingLike;
import app.elvidex.com.meplay.model.db.PendingRemoval;
import app.elvidex.com.meplay.model.db.PendingStream;
import app.elvidex.com.meplay.model.db.PendingUnfollow;
import app.elvidex.com.meplay.model.db.PendingUnlike;
import app.elvidex.com.meplay.model.db.PlaylistModel;
import app.elvidex.com.meplay.model.db.SettingsModel;
import app.elvidex.com.meplay.model.db.SongModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.SharedPref;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for both switches. One instance carries the dialog, the context and
 * the pending flags through each asynchronous step, so it has to outlive the dialog's network
 * calls.
 */
public class SharingPermissionDialog implements View.OnClickListener {

    public static final String TAG = SharingPermissionDialog.class.getSimpleName();
    /**
     * Set by showDialog. It is cast to Activity in several places, so it must be an Activity for
     * the shutdown and finish paths to work.
     */
    private Context context;
    private ProgressBar progressBar, progressBar1;
    private boolean firstTime = true;
    private SwitchCompat facebookSwitch, privacySwitch;
    /**
     * Read once, when the object is built. showDialog handles a null result by shutting the app
     * down, and onClick relies on it being non-null after that.
     */
    private UserModel user = UserModel.getUser(1L);
    private ImageView close;
    /**
     * Set by the override prompt's buttons. handleLinkingResponse writes the Facebook name and
     * picture into the local user and settings screen only when this is true.
     */
    private boolean replacePermitted;
    /**
     * Copied from the finished FacebookPrivacyTask just before handleFacebookPrivacyResponse reads
     * it. A 200 reply sets the switch to this value.
     */
    private boolean privacyRequested;
    /**
     * The main dialog. The login callbacks check isShowing before giving feedback, and its holder
     * view is hidden while the unlink confirmation is up.
     */
    private DialogPlus mDialog;
    /**
     * Recreated in onClick before every link attempt. startFacebookLogin registers the login
     * callback with whatever instance is here at that moment.
     */
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    /**
     * Broadcast after a successful unlink has cleared local data.
     */
    public static final String EXT_ACTION_SHUTDOWN = "app.elvidex.com.meplay.SHUTDOWN";

    /**
     * Must be called before any switch tap, because onClick and every task use the context, views
     * and dialog stored here.
     */
    public void showDialog(Context context) {
        this.context = context;


        // This listener only dismisses the dialog on the close button. Its facebook_switch branch
        // does nothing, because both switches get this object as their own click listener below.
        mDialog = DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_sharing_permissions))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.facebook_switch) {

                        } else if (view.getId() == R.id.action_mode_close_button) {
                            dialog.dismiss();

                        }

                    }
                })
                .create();


        close = (ImageView) mDialog.findViewById(R.id.action_mode_close_button);

        facebookSwitch = (SwitchCompat) mDialog.findViewById(R.id.facebook_switch);
        facebookSwitch.setOnClickListener(this);

        privacySwitch = (SwitchCompat) mDialog.findViewById(R.id.facebook_privacy_switch);
        privacySwitch.setOnClickListener(this);

        progressBar = (ProgressBar) mDialog.findViewById(R.id.progress_bar);
        progressBar1 = (ProgressBar) mDialog.findViewById(R.id.progress_bar_1);

        // With a null user the dialog is dismissed, a toast is shown, the app is shut down and the
        // host activity is finished. The early return means the dialog is never shown.
        boolean fbLinked = false;
        boolean isPrivate = false;
        if (user != null) {
            fbLinked = user.isFacebookLinked();
            isPrivate = user.isFacebookPrivate();
        } else {
            mDialog.dismiss();
            Toast.makeText(context, context.getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(context);
            ((Activity) context).finish();
            return;
        }

        // setChecked does not fire the click listener, so loading the stored state here sends
        // nothing to the server.
        facebookSwitch.setChecked(fbLinked);
        privacySwitch.setChecked(isPrivate);
        mDialog.show();

    }


    /**
     * A SwitchCompat has already flipped when its click listener runs, so isChecked reports the
     * state the user asked for, not the state before the tap.
     */
    @Override
    public void onClick(final View view) {
        if (connectionAvailable()) {
            // With no email, no request can identify the account, so the dialog is dismissed, the
            // app shut down and the host finished instead.
            final String email = user.getEmail();
            if (email.isEmpty()) {
                mDialog.dismiss();
                Util.shutdown(context);
                ((Activity) context).finish();
            } else {
                if (view.getId() == R.id.facebook_switch) {
                    // Checked after the tap means the user wants to link. The switch is turned
                    // back off at once and only turns on when handleLinkingResponse toggles it
                    // after a 200. For example: off, tap, true, set to false, login, server 200,
                    // toggle, true.
                    if (facebookSwitch.isChecked()) {
                        facebookSwitch.setChecked(false);
                        // The SDK is initialised and a new CallbackManager is made for each
                        // attempt, before startFacebookLogin registers its callback with it.
                        FacebookSdk.sdkInitialize(context);
                        AppEventsLogger.activateApp(context);
                        callbackManager = CallbackManager.Factory.create();
                        startFacebookLogin();
                    } else {
                        // Unlink confirmation. It cannot be cancelled, so the user has to pick a
                        // button, and each button shows the main dialog again.
                        DialogPlus dialog = DialogPlus.newDialog(context)
                                .setContentHolder(new ViewHolder(R.layout.fragment_error_warn_dialog))
                                .setGravity(Gravity.CENTER)
                                .setCancelable(false)
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(DialogPlus dialog, View v) {
                                        if (v.getId() == R.id.dialog_positive) {
                                            // Only the positive button sends the unlink request.
                                            // The switch is left off, as the tap set it, until
                                            // handleUnlinkingResponse runs.
                                            new UnlinkFacebookTask(email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=19");
                                            dialog.dismiss();
                                            mDialog.getHolderView().setVisibility(View.VISIBLE);
                                        } else if (v.getId() == R.id.dialog_negative) {
                                            dialog.dismiss();
                                            // The tap had already unchecked the switch, so
                                            // declining puts it back on.
                                            facebookSwitch.setChecked(true);
                                            mDialog.getHolderView().setVisibility(View.VISIBLE);
                                        }

                                    }
                                })
                                .create();

                        Button negative = (Button) dialog.findViewById(R.id.dialog_negative);
                        TextView header = (TextView) dialog.findViewById(R.id.dialog_header);
                        TextView body = (TextView) dialog.findViewById(R.id.dialog_body);


                        header.setText(context.getString(R.string.facebook_account));
                        body.setText(context.getString(R.string.facebook_acct_unlinking));
                        negative.setVisibility(View.VISIBLE);

                        dialog.show();
                        // The main dialog's content is hidden so that only the confirmation is
                        // visible until a button is pressed.
                        mDialog.getHolderView().setVisibility(View.GONE);
                    }
                } else {
                    // Checked after the tap means a confirmation is shown first, and only its
                    // positive button sends private_data=true. The other direction sends
                    // private_data=false at once, with no prompt.
                    if (privacySwitch.isChecked()) {
                        privacySwitch.setSelected(false);
                        final DialogPlus dialog = DialogPlus.newDialog(context)
                                .setContentHolder(new ViewHolder(R.layout.fragment_error_warn_dialog))
                                .setGravity(Gravity.BOTTOM)
                                .setCancelable(true)
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(DialogPlus dialog, View v) {
                                        if (v.getId() == R.id.dialog_positive) {
                                            new FacebookPrivacyTask(email, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=34");
                                            dialog.dismiss();
                                        } else if (v.getId() == R.id.dialog_negative) {
                                            dialog.dismiss();
                                            // Declining undoes the tap, which had turned the
                                            // switch on.
                                            privacySwitch.setChecked(false);
                                        }
                                    }
                                })
                                .create();

                        Button negative = (Button) dialog.findViewById(R.id.dialog_negative);
                        TextView header = (TextView) dialog.findViewById(R.id.dialog_header);
                        TextView body = (TextView) dialog.findViewById(R.id.dialog_body);

                        header.setText(context.getString(R.string.facebook_privacy));
                        body.setText(context.getString(R.string.facebook_data_privacy));
                        negative.setVisibility(View.VISIBLE);

                        dialog.show();
                        Log.e(TAG, "DialogPlus is supposed to be showing here");
                    } else {
                        new FacebookPrivacyTask(email, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=34");
                    }
                }
            }

        } else {
            // The tap has already flipped the switch, so negating it restores the state from
            // before the tap. For example, a linked account tapped while offline goes from on to
            // off and back to on.
            Toast.makeText(context, context.getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
            if (view.getId() == R.id.facebook_switch) {
                facebookSwitch.setChecked(!facebookSwitch.isChecked());
            } else {
                privacySwitch.setChecked(!privacySwitch.isChecked());
            }
        }

    }


    /**
     * A non-null, unexpired current token skips login and goes straight to the data request with
     * the cached profile. If no profile is cached, that path stops with no further action.
     * Otherwise login is started and its outcome arrives through the callback registered with
     * callbackManager.
     */
    private void startFacebookLogin() {
        boolean isLoggedIn = AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
        AccessToken access = null;
        Profile profile;

        if (isLoggedIn) {
            // AccessToken is valid and not expired. No need to login again
            access = AccessToken.getCurrentAccessToken();
            profile = Profile.getCurrentProfile();
            if (profile != null) {
                attemptToGetUserData(profile, access);
            }
        } else {
            // Log in
            LoginManager.getInstance().logInWithReadPermissions(DashboardActivity.getInstance(), Arrays.asList(
                    "public_profile",
                    "email",
                    "user_friends",
                    "user_gender",
                    "user_location",
                    "user_age_range"));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken access = loginResult.getAccessToken();
                    Profile profile = Profile.getCurrentProfile();

                    // Linking goes on only when no requested permission was declined. If any was
                    // declined, the user is told, the switch is set off and the session is logged
                    // out, so the next attempt runs login again instead of reusing this token.
                    if (access.getDeclinedPermissions().isEmpty()) {

                        // The profile fetch finishes asynchronously, so the local profile is still
                        // null right after it. In that case login is started again rather than
                        // continuing without a profile.
                        if (profile == null) {
                            Profile.fetchProfileForCurrentAccessToken();
                        }
                        if (profile != null) {
                            attemptToGetUserData(profile, access);
                        } else {
                            LoginManager.getInstance().logInWithReadPermissions(DashboardActivity.getInstance(), Arrays.asList(
                                    "public_profile",
                                    "email",
                                    "user_friends",
                                    "user_gender",
                                    "user_location",
                                    "user_age_range"));
                        }

                    } else {
                        // Feedback is given only while the main dialog is still on screen. The
                        // log-out below happens in either case.
                        if (mDialog.isShowing()) {
                            Toast.makeText(context, context.getString(R.string.facebook_login_perms_denied), Toast.LENGTH_LONG).show();
                            facebookSwitch.setChecked(false);
                        }
                        LoginManager.getInstance().
                                logOut();
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling login leaves nothing linked, so the switch is set back off.
                    if (mDialog.isShowing()) {
                        Toast.makeText(context, context.getString(R.string.facebook_login_cancelled), Toast.LENGTH_LONG).show();
                        facebookSwitch.setChecked(false);
                    }

                }

                @Override
                public void onError(FacebookException exception) {
                    if (mDialog.isShowing()) {
                        Toast.makeText(context, context.getString(R.string.facebook_login_error), Toast.LENGTH_LONG).show();
                        facebookSwitch.setChecked(false);
                    }
                    Log.i("AuthSelectionActivity", "Error $$$$$$$$$$$" + exception.getMessage());
                }

            });
        }

        // Both trackers are created anew on every call and started with empty callbacks, so they
        // do not react to token or profile changes.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

            }

        };

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };

        accessTokenTracker.startTracking();
        profileTracker.startTracking();

    }

    /**
     * Goes on to the Graph request only when the profile has an id.
     */
    private void attemptToGetUserData(Profile profile, AccessToken access) {
        Log.e("Facebook ID", profile.getId());
        if (profile.getId() != null) {

            Log.e(TAG, "Link:" + profile.getLinkUri());
            Log.e(TAG, "UserID:" + profile.getId());
            Log.e(TAG, "AccessToken received");
            Log.e(TAG, "AccessToken Object:" + access.toString() + "Other stuff: " + access.getUserId() + " " + access.getApplicationId() + " " + access.getSource() + " " + access.getExpires());

            retrieveFBUserData(access, profile);

        }
    }

    /**
     * Asks the Graph API for the signed-in user and builds the linking fields from the reply. The
     * name parts and id come from the Profile, not from the reply.
     */
    private void retrieveFBUserData(final AccessToken access, final Profile profile) {
        GraphRequest request = GraphRequest.newMeRequest(access, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // Gender, location and age range default to empty strings, so fields missing
                    // from the reply are sent as empty values.
                    String fid, fName, lName, pImage, email, gender = "", location = "", age_range = "";
                    String fBFriends = "";
                    List<String> friendsList = new ArrayList<>();
                    fid = profile.getId();
                    fName = profile.getFirstName();
                    lName = profile.getLastName();


                    // Reads the response's own JSON object when there is one and otherwise falls
                    // back to the callback's object. Both branches parse the same way.
                    if (response != null && response.getJSONObject() != null) {

                        gender = response.getJSONObject().optString("gender");

                        JSONObject whereAbouts = response.getJSONObject().optJSONObject("location");
                        if (whereAbouts != null) {
                            // A location object becomes "name/id". For example, name "City" and id
                            // "42" give "City/42". A plain string location is used unchanged.
                            location = whereAbouts.optString("name") + "/" + whereAbouts.optString("id");
                        } else if (!response.getJSONObject().optString("location").isEmpty()) {
                            location = response.getJSONObject().optString("location");
                        }
                        JSONObject ageRange = response.getJSONObject().optJSONObject("age_range");
                        if (ageRange != null) {
                            // Uses the min value and appends "-max" only when max is present. For
                            // example, {min:21} gives "21", and {min:18, max:20} gives "18-20".
                            age_range = ageRange.optString("min");
                            String ageMax = ageRange.optString("max");
                            if (!ageMax.isEmpty())
                                age_range = age_range + "-" + ageMax;
                        } else if (!response.getJSONObject().optString("age_range").isEmpty()) {
                            age_range = response.getJSONObject().optString("age_range");
                        }
                        // Only each friend's id is kept. Any exception raised while reading these
                        // fields goes to the catch at the end, and then no override prompt is
                        // shown.
                        JSONObject perchance = response.getJSONObject().optJSONObject("friends");
                        JSONArray friends = perchance.optJSONArray("data");
                        for (int j = 0; j < friends.length(); j++) {
                            friendsList.add(friends.optJSONObject(j).getString("id"));
                        }

                        Log.e(TAG, "Permissions :" + Arrays.toString(access.getPermissions().toArray()));
                        Log.e(TAG, "Facebook  gender: " + gender + " location: " + location + " age_range: " + age_range);
                    } else if (object != null) {
                        gender = object.optString("gender");
                        JSONObject whereAbouts = object.optJSONObject("location");
                        if (whereAbouts != null) {
                            location = whereAbouts.optString("name") + "/" + whereAbouts.optString("id");
                        } else if (!object.optString("location").isEmpty()) {
                            location = object.optString("location");
                        }
                        JSONObject ageRange = object.optJSONObject("age_range");
                        if (ageRange != null) {
                            age_range = ageRange.optString("min");
                            String ageMax = ageRange.optString("max");
                            if (!ageMax.isEmpty())
                                age_range = age_range + "-" + ageMax;
                        } else if (!object.optString("age_range").isEmpty()) {
                            age_range = object.optString("age_range");
                        }

                        JSONObject perchance = object.optJSONObject("friends");
                        JSONArray friends = perchance.optJSONArray("data");
                        for (int j = 0; j < friends.length(); j++) {
                            friendsList.add(friends.optJSONObject(j).getString("id"));
                        }

                        Log.e(TAG, "Permissions :" + Arrays.toString(access.getPermissions().toArray()));
                        Log.e(TAG, "Facebook  gender: " + gender + " location: " + location + " age_range: " + age_range);
                    }

		            /*
                     * Save the facebook details to server
					 */
                    email = user.getEmail();
                    // With no email, the dialog is dismissed and LandingActivity is opened instead
                    // of saving anything.
                    if (email.isEmpty()) {
                        mDialog.dismiss();
                        context.startActivity(new Intent(context, LandingActivity.class));
                    } else {
                        // Asks for a 200 by 200 picture URI. The friend ids become bracketed and
                        // comma-joined with no spaces, so ["11","22"] turns into "[11,22]".
                        pImage = profile.getProfilePictureUri(200, 200).toString();
                        fBFriends = Arrays.toString(friendsList.toArray()).replace(" ", "");
                        requestOverridePermission(email, fName, lName, pImage, fid, fBFriends, gender, location, age_range);
                        // The Facebook session is logged out once the prompt is raised, so the
                        // next link attempt goes through login again.
                        LoginManager.getInstance().
                                logOut();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Bundle parameters = new Bundle();
        // These fields decide what the reply can contain. Friends and location come back only when
        // the matching permissions were granted at login.
        parameters.putString("fields", "id, first_name, last_name, email, gender, location, age_range, friends, picture");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Asks whether the Facebook details may replace the existing profile. Whichever button is
     * pressed decides replacePermitted and the override flag sent with the link request.
     */
    private void requestOverridePermission(final String email, final String firstName, final String lastName, final String pImage, final String fid, final String friends, final String gender, final String location, final String ageRange) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // On the positive path the picture is loaded as a bitmap first. The link
                        // request is then sent from the load callback, not from here.
                        replacePermitted = true;
                        if (!pImage.isEmpty()) {
                            SimpleTarget<Bitmap> targetPic = new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    // If the picture fails to load, the link is still sent, with
                                    // the original Facebook picture URI.
                                    new LinkFacebookTask(email, firstName, lastName, pImage, fid, friends, gender, location, ageRange, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=18");
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    File imageFile;
                                    // From API 21 the file goes in the no-backup directory,
                                    // otherwise in the files directory. The name is derived from
                                    // the email, so each account overwrites only its own file.
                                    if (Build.VERSION.SDK_INT >= 21) {
                                        imageFile = new File(DashboardActivity.getInstance().getNoBackupFilesDir(), email + "_profile_pic.jpg");
                                    } else {
                                        imageFile = new File(DashboardActivity.getInstance().getFilesDir(), email + "_profile_pic.jpg");
                                    }
                                    BufferedOutputStream out;
                                    try {
                                        out = new BufferedOutputStream(new FileOutputStream(imageFile));
                                        // Written as JPEG at quality 100. An IOException is only
                                        // printed, and the upload below still runs with the same
                                        // path.
                                        resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        out.close();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                    // Whatever string Util.uploadProfileImageToS3 returns for the
                                    // saved file is sent as profile_image in place of the Facebook
                                    // URI.
                                    String s3Url = Util.uploadProfileImageToS3(context, imageFile.getPath()); // Upload profile Pic to AWS S3
                                    new LinkFacebookTask(email, firstName, lastName, s3Url, fid, friends, gender, location, ageRange, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=18");
                                }
                            };
                            Glide.with(context)
                                    .asBitmap()
                                    .load(Uri.parse(pImage))
                                    .into(targetPic);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining sends the link with override false and the Facebook picture
                        // URI, and handleLinkingResponse then leaves the local profile fields
                        // untouched.
                        replacePermitted = false;
                        new LinkFacebookTask(email, firstName, lastName, pImage, fid, friends, gender, location, ageRange, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=18");
                        break;
                }
                // Dismissed after either button, once the request or image load has been started.
                dialogInterface.dismiss();
            }
        };

        DialogManager dManager = new DialogManager(context, listener);
        dManager.createDialog(context.getString(R.string.facebook_override_permission), context.getString(R.string.no), context.getString(R.string.yes), context.getString(R.string.facebook));
    }


    /**
     * Posts the Facebook details to the URL given in execute. The override flag is sent as the
     * text "true" or "false".
     */
    private class LinkFacebookTask extends AsyncTask<String, Void, JSONObject> {
        private String email, firstName, lastName, pImage, fid, fBFriends, gender, location, ageRange;
        private boolean override;
        /**
         * Kept as a field so the catch block can close a response that was opened before the
         * failure.
         */
        private Response response;

        public LinkFacebookTask(String email, String firstName, String lastName, String pImage, String fid, String fBFriends, String gender, String location, String ageRange, boolean override) {
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.pImage = pImage;
            this.fid = fid;
            this.fBFriends = fBFriends;
            this.gender = gender;
            this.location = location;
            this.ageRange = ageRange;
            this.override = override;

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "API_CLIENT_CODE_PLACEHOLDER")
                    .add("email", email)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("profile_image", pImage)
                    .add("facebook_id", fid)
                    .add("gender", gender)
                    .add("location", location)
                    .add("age_range", ageRange)
                    .add("facebook_friends", fBFriends.replaceAll(" ", ""))
                    .add("override", override ? "true" : "false")
                    .build();
            // The URL comes from the first execute argument, and the Authorization header value
            // comes from Util.getAuthorization.
            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();
            // A non-2xx status, a network error or a body that is not a JSON object all end in the
            // catch and return null. The handler treats null as a network error.
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                JSONObject jsonObject = new JSONObject(response.body().string());
                response.close();

                return jsonObject;

            } catch (Exception e) {
                e.printStackTrace();
                if (response != null) response.close();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The switch is hidden behind the progress bar while the request runs, so it cannot be
            // tapped again, and onPostExecute shows it again before the reply is handled.
            facebookSwitch.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            progressBar.setVisibility(View.GONE);
            facebookSwitch.setVisibility(View.VISIBLE);

            // The profile fields go along so the handler can update the local user when the
            // override was accepted.
            handleLinkingResponse(jsonObject, firstName, lastName, pImage, gender, location, ageRange, fid);
        }
    }

    /**
     * Sends only the email to the unlink endpoint. It shares the request, error and progress
     * handling of LinkFacebookTask.
     */
    private class UnlinkFacebookTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private Response response;

        public UnlinkFacebookTask(String email) {
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "API_CLIENT_CODE_PLACEHOLDER")
                    .add("email", email)
                    .build();
            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                JSONObject jsonObject = new JSONObject(response.body().string());
                response.close();

                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
                if (response != null) response.close();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            facebookSwitch.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            progressBar.setVisibility(View.GONE);
            facebookSwitch.setVisibility(View.VISIBLE);

            handleUnlinkingResponse(jsonObject);
        }
    }

    /**
     * Sends the chosen privacy value as the text "true" or "false". It uses the second progress
     * bar, so it leaves the Facebook switch alone.
     */
    private class FacebookPrivacyTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private boolean privateData;
        private Response response;

        public FacebookPrivacyTask(String email, boolean isPrivate) {
            this.email = email;
            this.privateData = isPrivate;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "API_CLIENT_CODE_PLACEHOLDER")
                    .add("email", email)
                    .add("private_data", String.valueOf(privateData))
                    .build();
            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                JSONObject jsonObject = new JSONObject(response.body().string());
                response.close();

                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
                if (response != null) response.close();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            privacySwitch.setVisibility(View.GONE);
            progressBar1.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            try {
                progressBar1.setVisibility(View.GONE);
                privacySwitch.setVisibility(View.VISIBLE);
            } catch (NullPointerException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // This has to be set before the handler runs, because the handler sets the switch from
            // privacyRequested on a 200.
            privacyRequested = privateData;
            handleFacebookPrivacyResponse(jsonObject);
        }
    }


    /**
     * A new DataConnection is made for every check, so each tap sees the current network state.
     */
    private boolean connectionAvailable() {
        DataConnection connection = new DataConnection(context);
        return connection.isConnected();
    }

    private void handleLinkingResponse(JSONObject jsonObject, String firstName, String lastName, String pImage, String gender, String location, String ageRange, String fid) {
        // onClick left the switch off, so toggling turns it on. The local link flag and the
        // profile fields change only when the override was accepted, while the settings screen is
        // told the account is linked either way.
        if (jsonObject != null && 200 == jsonObject.optInt("response_code")) {
            facebookSwitch.toggle();
            if (replacePermitted) {
                UserModel.updateFBLinked(true);
                SettingsFragment.getInstance().updateWithFacebookData(firstName, lastName, pImage, gender, location);
            }
            SettingsFragment.getInstance().updateWithFacebookData(true);
        } else if (jsonObject != null && 403 == jsonObject.optInt("response_code", 0)) {
            Toast.makeText(context, jsonObject.optString("response_message"), Toast.LENGTH_LONG).show();
            Util.shutdown(context);
            ((Activity) context).finish();
            Log.e(TAG, "failed to link Facebook");
        } else {
            Toast.makeText(context, context.getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            Log.e(TAG, "failed to link Facebook");
        }
    }

    private void handleUnlinkingResponse(JSONObject jsonObject) {
        // On success the switch is set off. A background thread then clears every listed table and
        // sets the three first-load flags to true, so those screens load from scratch, before
        // broadcasting shutdown and finishing the host.
        if (jsonObject != null && 200 == jsonObject.optInt("response_code")) {
            facebookSwitch.setChecked(false);

            // clear all local data and shut the app down after unlinking
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    FeedModel.clear();
                    SongModel.clear();
                    PlaylistModel.clear();
                    UserModel.clear();
                    AlbumModel.clear();
                    LayerModel.clear();
                    DownloadModel.clear();
                    ArtistModel.clear();
                    FollowModel.clear();
                    GenreModel.clear();
                    LikeModel.clear();
                    PendingFollow.clear();
                    PendingLike.clear();
                    PendingRemoval.clear();
                    PendingStream.clear();
                    PendingUnfollow.clear();
                    PendingUnlike.clear();
                    SettingsModel.clear();
                    WalletModel.clear();

                    SharedPref.set(context, "Home_Load_FirstTime", true);
                    SharedPref.set(context, "TabPlaylist_Load_FirstTime", true);
                    SharedPref.set(context, "MyPlaylist_Load_FirstTime", true);

                    context.sendBroadcast(new Intent(EXT_ACTION_SHUTDOWN));
                    ((Activity) context).finish();
                }
            });
            thread.start();
        } else if (jsonObject != null && 403 == jsonObject.optInt("response_code", 0)) {
            Toast.makeText(context, jsonObject.optString("response_message"), Toast.LENGTH_LONG).show();
            Log.e(TAG, "failed to unlink Facebook");
        } else {
            Toast.makeText(context, context.getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            Log.e(TAG, "failed to unlink Facebook");
        }
    }

    /**
     * Applies the server's reply to a privacy change. Any failure turns the switch off; a 200 sets
     * it to the value that was sent.
     */
    private void handleFacebookPrivacyResponse(JSONObject jsonObject) {
        try {
            if (jsonObject != null && 200 == jsonObject.optInt("response_code")) {
                privacySwitch.setChecked(privacyRequested);
            } else if (jsonObject != null && 403 == jsonObject.optInt("response_code", 0)) {
                Toast.makeText(context, jsonObject.optString("response_message"), Toast.LENGTH_LONG).show();
                privacySwitch.setChecked(false);
                Log.e(TAG, "failed to unlink Facebook");
            } else {
                Toast.makeText(context, context.getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
                privacySwitch.setChecked(false);
                Log.e(TAG, "failed to unlink Facebook");
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


}
