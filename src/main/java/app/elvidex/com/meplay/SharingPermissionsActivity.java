/*
 * Links and unlinks the user's Facebook account with the server, and sets whether the linked
 * Facebook data is private, through two switches. Each tap goes to onClick, which checks
 * connectivity and the stored email. Turning linking on runs startFacebookLogin, then
 * attemptToGetUserData, retrieveFBUserData, requestOverridePermission and finally
 * LinkFacebookTask. Turning linking off, or changing privacy, runs UnlinkFacebookTask or
 * FacebookPrivacyTask, after a confirmation dialog except when privacy is turned off. Each task
 * posts a form with OkHttp off the UI thread and passes the parsed JSON to a matching
 * handle...Response method. That method moves the switches and local models to their new state
 * only when response_code is 200.
 */
package app.elvidex.com.meplay;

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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.elvidex.com.meplay.dialog.DialogManager;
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

import butterknife.OnClick;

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
 * Registers itself as the click listener of both switches, so every switch tap arrives at
 * onClick(View) and is told apart by view id.
 */
public class SharingPermissionsActivity extends BottomSheetableActivity implements View.OnClickListener {

    /**
     * Created in onClick each time the Facebook switch is turned on; onActivityResult forwards the
     * login screen's result to it so the callback registered in startFacebookLogin fires.
     */
    private CallbackManager callbackManager;
    /**
     * Started by startFacebookLogin and stopped by stopTrackers, which runs before new trackers
     * replace these and again in onDestroy; both tracker callbacks are empty.
     */
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    // Access to model properties
    private UserModel user = UserModel.getUser(1);

    private SwitchCompat facebookSwitch, privacySwitch;

    private ProgressBar progressBar, progressBar1;

    /**
     * Written by the override dialog in requestOverridePermission before the link task starts, and
     * read by handleLinkingResponse to decide whether the settings screen takes the Facebook name,
     * picture, gender and location.
     */
    private boolean replacePermitted;

    /**
     * Sent by handleUnlinkingResponse after the local data has been wiped.
     */
    public static final String EXT_ACTION_SHUTDOWN = "app.elvidex.com.meplay.SHUTDOWN";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_sharing_permission);

        facebookSwitch = findViewById (R.id.facebook_switch);
        facebookSwitch.setOnClickListener (this);

        privacySwitch = findViewById(R.id.facebook_privacy_switch);
        privacySwitch.setOnClickListener(this);

        progressBar = findViewById (R.id.progress_bar);
        progressBar1 = findViewById(R.id.progress_bar_1);

        // Both default to false, so with no user both switches start unchecked and the privacy
        // switch is disabled.
        boolean linked = false;
        boolean isPrivate = false;

        if (user != null) {

            linked = user.isFacebookLinked();
            isPrivate = user.isFacebookPrivate();

        }
        else {

            // finish() does not return at once, so the switch setup below still runs, using the
            // false defaults.
            Toast.makeText (this, getString (R.string.user_profile_error), Toast.LENGTH_LONG).show ();
            Log.e (TAG, "null user observed");

            Util.shutdown (this);

            finish ();

            DashboardActivity dashboardActivity = DashboardActivity.getInstance ();
            dashboardActivity.finish ();
        }

        // Set the switches to match what the user has set on his/her account
        facebookSwitch.setChecked (linked);

        // Privacy only applies to a linked account; handleLinkingResponse enables this switch
        // again after a successful link.
        if (!linked)
            privacySwitch.setEnabled(false);

        privacySwitch.setChecked (isPrivate);
    }

    @OnClick(R.id.back_button)
    public void onClick() {
        super.onBackPressed ();
    }

    @Override
    protected void onDestroy() {
        // Trackers are stopped before the activity is torn down so they stop receiving token and
        // profile changes.
        stopTrackers ();
        super.onDestroy ();
    }

    private void stopTrackers() {
        if (accessTokenTracker != null)
            accessTokenTracker.stopTracking ();
        if (profileTracker != null)
            profileTracker.stopTracking ();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the FacebookCallback registered in startFacebookLogin never
        // learns the login outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * By the time this runs, the tapped switch has already flipped, so each branch flips it back
     * and only a successful server reply sets the new state. Example: turning linking on gives
     * isChecked true, which is reset to false, login starts, and handleLinkingResponse sets it
     * true on code 200. The email check comes before the view id check, so an empty email shuts
     * down the app whichever switch was tapped.
     */
    @Override
    public void onClick(View view) {

        // Offline taps only show a toast and toggle the tapped switch back to its state before the
        // tap.
        if (connectionAvailable ()) {

            final String email = user.getEmail ();

            // Without an email there is no usable account, so shut down
            if (email.isEmpty ()) {

                Util.shutdown (this);
                finish ();

                DashboardActivity dashboardActivity = DashboardActivity.getInstance ();
                dashboardActivity.finish ();
            }

            else if(view.getId () == R.id.facebook_switch) {

                // Checked here means the user just turned linking on; unchecked means they turned
                // it off and must confirm the unlink.
                if (facebookSwitch.isChecked ()) {

                    // Reverted until the link succeeds; the login callbacks also set it false on
                    // cancel, error or declined permissions.
                    facebookSwitch.setChecked(false);

                    // A fresh CallbackManager is made before startFacebookLogin, because that
                    // method registers its login callback on this field.
                    FacebookSdk.sdkInitialize (this);
                    callbackManager = CallbackManager.Factory.create ();

                    startFacebookLogin ();

                }
                else {

//--- Show a message box indicating the consequence of his action and whether he is sure about what he is doing or not

                    facebookSwitch.setChecked (true);
                    // The dialog's header, body and negative button are looked up after create()
                    // and filled in before show().
                    Button negative;
                    TextView head, body;

                    // Positive starts the unlink with the captured email; negative only dismisses.
                    // Because the dialog is cancelable, dismissing it any other way also leaves
                    // the switch checked and nothing sent.
                    DialogPlus dialog = DialogPlus.newDialog(this)
                            .setContentHolder (new ViewHolder (R.layout.fragment_error_warn_dialog))
                            .setGravity(Gravity.CENTER)
                            .setCancelable(true)
                            .setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(DialogPlus dialog, View view) {
                                    if (view.getId() == R.id.dialog_positive) {

                                        // THREAD_POOL_EXECUTOR lets this task run alongside other
                                        // AsyncTasks instead of queuing on the default serial
                                        // executor; the single string becomes args[0], the request
                                        // URL.
                                        new UnlinkFacebookTask (email).executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR,
                                                new String[] {"https://service.example/app_service/user.php?process_id=19"});

                                        dialog.dismiss();

                                    }else if (view.getId() == R.id.dialog_negative)
                                        dialog.dismiss();
                                }
                            })
                            .create();

                    // The negative button is made visible so the dialog offers both a confirm and
                    // a cancel choice.
                    negative = (Button) dialog.findViewById (R.id.dialog_negative);
                    head = (TextView) dialog.findViewById (R.id.dialog_header);
                    body = (TextView) dialog.findViewById (R.id.dialog_body);

                    head.setText(getString (R.string.facebook_account));
                    body.setText(getString (R.string.facebook_acct_unlinking));
                    negative.setVisibility(View.VISIBLE);

                    dialog.show();
                }
            }

            else if (privacySwitch.isChecked()) {

                // Reached for the privacy switch. Checked means the user is turning privacy on:
                // the switch is reverted and the request is sent with private_data true only after
                // the dialog is confirmed.
                privacySwitch.setChecked(false);
                Button negative;
                TextView head, body;

                DialogPlus dialog = DialogPlus.newDialog(this)
                        .setContentHolder(new ViewHolder(R.layout.fragment_error_warn_dialog))
                        .setGravity(Gravity.CENTER)
                        .setCancelable(true)
                        .setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(DialogPlus dialog, View view) {
                                if (view.getId() == R.id.dialog_positive) {

                                    // true is the new privacy value; handleFacebookPrivacyResponse
                                    // flips the switch to match it on success.
                                    new FacebookPrivacyTask(email, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            new String[] {"https://service.example/app_service/user.php?process_id=34"});

                                    dialog.dismiss();

                                }else if (view.getId() == R.id.dialog_negative)
                                    dialog.dismiss();
                            }
                        })
                        .create();

                negative = (Button) dialog.findViewById (R.id.dialog_negative);
                head = (TextView) dialog.findViewById (R.id.dialog_header);
                body = (TextView) dialog.findViewById (R.id.dialog_body);

                head.setText(getString (R.string.facebook_privacy));
                body.setText(getString(R.string.facebook_data_privacy));
                negative.setVisibility(View.VISIBLE);

                dialog.show();

                Log.e(TAG, "DialogPlus is supposed to be showing here");

            } else {

                // Turning privacy off needs no confirmation: the switch goes back to checked and
                // the request with false starts at once. On success the response handler toggles
                // it to unchecked.
                privacySwitch.setChecked (true);

                new FacebookPrivacyTask(email, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[] {"https://service.example/app_service/user.php?process_id=34"});
            }
        }
        else {
            // Shown for either switch when DataConnection reports no connection.
            Toast.makeText(this, getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();

            if(view.getId () == R.id.facebook_switch) {
                facebookSwitch.toggle();
            }else{
                privacySwitch.toggle();
            }
        }
    }

    /**
     * With an unexpired current token and a cached profile, the login screen is skipped and the
     * data fetch starts at once. With a valid token but no cached profile, nothing further happens
     * and the switch stays off. Otherwise the login screen is launched for six read permissions
     * and the callback below handles the result. Trackers are restarted in every case.
     */
    private void startFacebookLogin() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken ();

        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (isLoggedIn) {

            Profile profile = Profile.getCurrentProfile ();

            if (profile != null) {
                attemptToGetUserData(profile, accessToken);
            }

        } else {

            // The login is hosted by this screen, whose onActivityResult hands the result to the
            // callbackManager that onClick creates just before calling here.
            LoginManager.getInstance().logInWithReadPermissions (this,
                    Arrays.asList ("public_profile", "email",
                            "user_friends", "user_gender",
                            "user_location", "user_age_range"));

            // Registering after launching the login is enough, because the result only arrives
            // later through onActivityResult and callbackManager.
            LoginManager.getInstance().registerCallback (callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    AccessToken accessToken = loginResult.getAccessToken ();
                    Profile profile = Profile.getCurrentProfile();

                    // Any declined permission aborts the link. If all permissions are granted but
                    // no profile is cached yet, a profile fetch is started and the login is
                    // launched again.
                    if (accessToken.getDeclinedPermissions ().isEmpty ()) {

                        // The fetch is asynchronous and does not assign the local profile, so the
                        // null check below still sees null and relaunches the login.
                        if (profile == null)
                            Profile.fetchProfileForCurrentAccessToken ();

                        if (profile != null)
                            attemptToGetUserData (profile, accessToken);

                        else
                            LoginManager.getInstance ().logInWithReadPermissions (SharingPermissionsActivity.this,
                                    Arrays.asList ("public_profile", "email",
                                            "user_friends", "user_gender",
                                            "user_location", "user_age_range"));
                    }
                    else {

                        Toast.makeText (SharingPermissionsActivity.this, getString (R.string.facebook_login_perms_denied), Toast.LENGTH_LONG).show ();
                        // The switch is already unchecked from onClick; it is set again here so it
                        // is sure to show the unlinked state, and the session is logged out so the
                        // next attempt asks for permissions again.
                        facebookSwitch.setChecked (false);
                        LoginManager.getInstance ().logOut ();
                    }
                }

                @Override
                public void onCancel() {
                    Toast.makeText(SharingPermissionsActivity.this, getString(R.string.facebook_login_cancelled), Toast.LENGTH_LONG).show();
                    facebookSwitch.setChecked (false);
                }

                @Override
                public void onError(FacebookException error) {

                    Toast.makeText (SharingPermissionsActivity.this, getString (R.string.facebook_login_error), Toast.LENGTH_LONG).show ();
                    facebookSwitch.setChecked (false);

                    // Log the intricacies of the error for troubleshooting purposes
                    Log.i ("AuthSelectionActivity", "Error $$$$$$$$$$$" + error.getMessage ());
                }
            });
        }

        // Stopping first keeps repeated taps from leaving several trackers running.
        stopTrackers ();

        accessTokenTracker = new AccessTokenTracker () {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

            }
        };

        profileTracker = new ProfileTracker () {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

            }
        };

        accessTokenTracker.startTracking ();
        profileTracker.startTracking ();
    }

    /**
     * Logs the profile and token details, then continues to the Graph request only when the
     * profile has an id.
     */
    private void attemptToGetUserData(Profile profile, AccessToken currentAccessToken) {

        Log.e("Facebook ID", profile.getId ());

        if (profile.getId () != null) {

            String id = profile.getId ();

            Log.e (TAG, "Link:" + profile.getLinkUri ());
            Log.e (TAG, "UserID:" + profile.getId ());
            Log.e (TAG, "AccessToken Object:" + currentAccessToken.toString () + "Other stuff: "
                    + currentAccessToken.getUserId () + " " + currentAccessToken.getApplicationId ()
                    + " " + currentAccessToken.getSource () + " " + currentAccessToken.getExpires ());

            retrieveFBUserData(currentAccessToken, profile);
        }
    }

    // Make a graph request for all the details that will be needed for the linking process from Facebook
    private void retrieveFBUserData(final AccessToken currentAccessToken, final Profile profile) {

        // Request all the other relevant data from the Facebook library
        // Make one all-in call
        GraphRequest request = GraphRequest.newMeRequest (currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {

            // Names and the Facebook id come from the Profile, not from the Graph JSON; the
            // requested email field is never read, because the email comes from the local user.
            @Override
            public void onCompleted(JSONObject object, GraphResponse graphResponse) {
                try {

                    String lastName, firstName, fid = profile.getId ();
                    String gender = "", location = "", ageRange = "";

                    firstName = profile.getFirstName ();
                    lastName = profile.getLastName();

                    List<String> friendsList = new ArrayList<> ();

                    // The Graph JSON from graphResponse is preferred, and the callback's object
                    // parameter is used only when that is missing. Both branches parse the same
                    // fields the same way; if both are null, every field stays empty and linking
                    // still goes ahead.
                    if ( graphResponse != null && graphResponse.getJSONObject() != null ) {

                        gender = graphResponse.getJSONObject().optString ("gender");

                        JSONObject locationObject = graphResponse.getJSONObject().optJSONObject("location");

                        // A location object becomes "name/id", for example
                        // {"name":"City","id":"42"} gives "City/42". A plain string value is used
                        // as it is, and a missing field leaves "".
                        if (locationObject != null)
                            location = locationObject.optString("name") + "/" + locationObject.optString ("id");

                        else
                            if (!graphResponse.getJSONObject().optString("location").isEmpty())
                                location = graphResponse.getJSONObject().optString("location");

                        JSONObject ageRangeObject = graphResponse.getJSONObject ().optJSONObject ("age_range");

                        if (ageRangeObject != null) {

                            // {"min":18,"max":20} gives "18-20" and {"min":21} gives "21"; a
                            // missing min with max 20 gives "-20", because optString returns ""
                            // for absent keys.
                            ageRange = ageRangeObject.optString ("min");
                            String max = ageRangeObject.optString ("max");

                            if (!max.isEmpty ())
                                ageRange += "-" + max;
                        }
                        else
                            if (!graphResponse.getJSONObject().optString ("age_range").isEmpty())
                                ageRange = graphResponse.getJSONObject ().optString ("age_range");

                        // Collects each friend's id from friends.data; the list is later sent as
                        // text such as "[1,2]".
                        JSONObject friendsObject = graphResponse.getJSONObject ().optJSONObject ("friends");
                        JSONArray friendsData = friendsObject.optJSONArray ("data");

                        for (int i = 0; i < friendsData.length (); i++)
                            friendsList.add (friendsData.optJSONObject (i).getString ("id"));

                        Log.e (TAG, "Permissions :" + Arrays.toString (currentAccessToken.getPermissions ().toArray ()));
                        Log.e (TAG, "Facebook " + " gender: " + gender + " location: " + location + " age_range: " + ageRange);

                    } else if (object != null) {

                        gender = object.optString ("gender");

                        JSONObject locationObject = object.optJSONObject("location");

                        if (locationObject != null)
                            location = locationObject.optString("name") + "/" + locationObject.optString ("id");

                        else
                            if (!object.optString("location").isEmpty())
                                location = object.optString("location");

                        JSONObject ageRangeObject = object.optJSONObject ("age_range");

                        if (ageRangeObject != null) {

                            ageRange = ageRangeObject.optString ("min");
                            String max = ageRangeObject.optString ("max");

                            if (!max.isEmpty ())
                                ageRange += "-" + max;
                        }
                        else
                            if (!object.optString ("age_range").isEmpty())
                                ageRange = object.optString ("age_range");

                        JSONObject friendsObject = object.optJSONObject ("friends");
                        JSONArray friendsData = friendsObject.optJSONArray ("data");

                        for (int j = 0; j < friendsData.length (); j++)
                            friendsList.add (friendsData.optJSONObject (j).getString ("id"));

                        Log.e (TAG, "Permissions :" + Arrays.toString (currentAccessToken.getPermissions ().toArray ()));
                        Log.e (TAG, "Facebook " + " gender: " + gender + " location: " + location + " age_range: " + ageRange);
                    }

                    // Attempt linking now
                    // First obtain the email from the local user's default account
                    final String email = user.getEmail ();

                    // With no local email there is nothing to link to, so the landing screen is
                    // opened instead and the Facebook session stays logged in.
                    if (email.isEmpty ()) {
                        startActivity(new Intent (SharingPermissionsActivity.this,
                                LandingActivity.class));
                    }
                    else {

                        // Obtain the profile picture for linking
                        String pic = profile.getProfilePictureUri (200, 200).toString ();

                        // Arrays.toString gives "[a, b]" and removing the spaces sends "[a,b]"; an
                        // empty list becomes "[]". The logout just after this runs as soon as the
                        // dialog is created, before the user answers, since all needed values are
                        // already captured.
                        requestOverridePermission (email, firstName, lastName, pic, fid, Arrays.toString(friendsList.toArray ())
                                .replace(" ",""), gender, location, ageRange);

                        // Log out of Facebook
                        LoginManager.getInstance ().logOut ();
                    }
                }
                catch (Exception e) {
                    // Any failure while parsing or preparing is only printed; the switch stays off
                    // and the user sees no message.
                    e.printStackTrace ();
                }
            }
        });

        Bundle parameters = new Bundle();
        // One request asks for every field the parser above reads.
        parameters.putString ("fields", "id, first_name, last_name, email, gender, location, age_range, friends, picture");
        request.setParameters (parameters);
        request.executeAsync ();
    }

    /**
     * Yes sets replacePermitted, downloads the picture, saves it as a JPEG, uploads it and links
     * with the uploaded file's URL and override true. No clears replacePermitted and links at once
     * with the Facebook picture URI and override false. The dialog text, labels and title are
     * passed to createDialog.
     */
    private void requestOverridePermission(final String email, final String firstName, final String lastName, final String pImage, final String fid, final String friends,
                                           final String gender, final String location, final String age_range) {

        // Ask whether the existing details should be overridden by the Facebook data

        new DialogManager(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes, clear the data replacing the old set
                        replacePermitted = true;

                        // With an empty picture URI, the yes choice starts no link task at all.
                        if (!pImage.isEmpty()) {

                            SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap> () {
                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    // If the picture cannot be downloaded, the link still goes
                                    // ahead with override true, sending the Facebook picture URI
                                    // itself.
                                    new LinkFacebookTask (email, firstName, lastName, pImage, fid, friends, gender, location, age_range, true).executeOnExecutor
                                            (AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"https://service.example/app_service/user.php?process_id=18"});
                                }
                                @Override
                                public void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                                    // Save this file to the internal storage and copy its destination
                                    File cacheFile;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        cacheFile = new File (DashboardActivity.getInstance ().getNoBackupFilesDir (), email + "_profile_pic.jpg");
                                    else
                                        cacheFile = new File (DashboardActivity.getInstance ().getFilesDir (), email + "_profile_pic.jpg");

                                    try {
                                        BufferedOutputStream bos = new BufferedOutputStream (new FileOutputStream (cacheFile));
                                        // The bitmap is saved at JPEG quality 100. On an
                                        // IOException the trace is printed and the upload below is
                                        // still attempted with whatever is at that path.
                                        resource.compress (Bitmap.CompressFormat.JPEG, 100, bos);
                                        bos.close ();
                                    } catch (IOException e) {
                                        e.printStackTrace ();
                                    }

                                    // Upload the selected image to s3 for storage and update the account for this file at the specified destination
                                    String fileUrl = Util.uploadProfileImageToS3 (SharingPermissionsActivity.this, cacheFile.getPath ());

                                    // The uploaded file's URL replaces the Facebook picture URI as
                                    // profile_image.
                                    new LinkFacebookTask (email, firstName, lastName, fileUrl, fid, friends, gender, location, age_range, true).executeOnExecutor
                                            (AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"https://service.example/app_service/user.php?process_id=18"});
                                }
                            };

                            // Glide loads the image asynchronously and then calls the target
                            // above, which starts the link task.
                            Glide.with (SharingPermissionsActivity.this)
                                    .asBitmap ()
                                    .load (Uri.parse (pImage))
                                    .into (target);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No, keep the existing details
                        replacePermitted = false;

                        new LinkFacebookTask (email, firstName, lastName, pImage, fid, friends, gender, location, age_range, false).executeOnExecutor
                                (AsyncTask.THREAD_POOL_EXECUTOR, new String[] {"https://service.example/app_service/user.php?process_id=18"});
                        break;
                }

                // Dismissed whichever button was pressed; any other value of which only dismisses.
                dialog.dismiss ();
            }
        }).createDialog(getString (R.string.facebook_override_permission), getString (R.string.no), getString (R.string.yes),
                getString (R.string.facebook));
    }

    /**
     * A new DataConnection is built on each call, so every tap checks connectivity again.
     */
    private boolean connectionAvailable() {

        DataConnection connection = new DataConnection(this);

        return connection.isConnected();
    }

    /**
     * Code 200 checks the Facebook switch, enables the privacy switch and records the link. Code
     * 403 shows the server's message and shuts the app down. Any other code, or a null response,
     * only shows a network error.
     */
    private void handleLinkingResponse(JSONObject response, String firstName, String lastName, String profileImage, String gender,
                                       String location, String age, String fid) {

        // The task returns null for a non-2xx status, an I/O error or a body that is not JSON; a
        // missing response_code reads as 0, so neither counts as success.
        if (response != null && 200 == response.optInt ("response_code")) {

            // The user was successfully linked, so update the switch
            // Now enable the switch for the private data
            facebookSwitch.setChecked (true);
            privacySwitch.setEnabled (true);

            // replacePermitted was set by the override dialog before the link task started. The
            // local user is always marked as linked. Only when the user agreed to replace their
            // details is the settings screen refreshed with the Facebook name, picture, gender and
            // location.
            UserModel.updateFBLinked (true);
            if (replacePermitted) {
                // Update the Settings fragment
                SettingsFragment.getInstance ().updateWithFacebookData (firstName, lastName, profileImage, gender, location);
            }

            SettingsFragment.getInstance ().updateWithFacebookData (true);
        }
        else {

            // On link, 403 ends the session: after Util.shutdown this screen and the dashboard are
            // both finished.
            if (response != null && 403
                    == response.optInt ("response_code", 0)) {

                Toast.makeText (this, response.optString ("response_message"), Toast.LENGTH_LONG).show ();

                Util.shutdown (this);
                finish ();

                DashboardActivity dashboardActivity = DashboardActivity.getInstance ();
                dashboardActivity.finish ();

            }
            else
                Toast.makeText (this, getString (R.string.network_error_message), Toast.LENGTH_LONG).show ();

            Log.e (TAG, "failed to link Facebook");
        }
    }

    /**
     * Code 200 unchecks the switch, then a background thread wipes every listed local table, marks
     * three screens to load again, broadcasts EXT_ACTION_SHUTDOWN and finishes this screen and the
     * dashboard. Any other code only shows a toast, and unlike linking, a 403 here does not shut
     * down.
     */
    private void handleUnlinkingResponse(JSONObject response) {

        try {
            if (response != null && 200 == response.optInt ("response_code")) {

                facebookSwitch.setChecked (false);

                // The table clears run on a plain thread, away from the UI thread; any exception
                // from them is only printed, which stops the steps after it.
                new Thread (new Runnable () {
                    @Override
                    public void run() {

                        try {
                            // Flush all the data from the database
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

                            // These flags are set back to true so those screens go through their
                            // first-time loading after the wipe.
                            SharedPref.set(SharingPermissionsActivity.this, "Home_Load_FirstTime", true);
                            SharedPref.set(SharingPermissionsActivity.this, "TabPlaylist_Load_FirstTime", true);
                            SharedPref.set(SharingPermissionsActivity.this, "MyPlaylist_Load_FirstTime", true);

                            // Sent only after all tables are cleared and the flags reset.
                            sendBroadcast(new Intent (EXT_ACTION_SHUTDOWN));

                            finish ();

                            DashboardActivity dashboardActivity = DashboardActivity.getInstance ();
                            if(dashboardActivity != null)
                                dashboardActivity.finish ();

                        }catch(Exception ae){
                            ae.printStackTrace ();
                        }
                    }
                }).start();
            }
            else {

                if (response != null && 403
                        == response.optInt ("response_code", 0)) {

                    Toast.makeText (this, response.optString ("response_message"), Toast.LENGTH_LONG).show ();
                } else
                    Toast.makeText (this, getString (R.string.network_error_message), Toast.LENGTH_LONG).show ();

                Log.e (TAG, "failed to unlink Facebook");
            }
        }catch(Exception ae){
            ae.printStackTrace ();
        }
    }

    /**
     * onClick reverted the privacy switch, so on code 200 toggle() moves it to the requested
     * value, which is then saved. Example: turning privacy on leaves the switch unchecked until
     * confirmation; success toggles it to checked and saves true. Failures show the server message
     * for 403, or a network error.
     */
    private void handleFacebookPrivacyResponse(JSONObject response) {

        try {
            if (response != null && 200 == response.optInt ("response_code")) {

                privacySwitch.toggle();
                UserModel.updateFBPrivate(privacySwitch.isChecked());

                Toast.makeText(this, getString(R.string.privacy_changed_successfully), Toast.LENGTH_LONG).show();

            } else {

                if (response != null && 403
                        == response.optInt ("response_code", 0)) {

                    Toast.makeText (this, response.optString ("response_message"), Toast.LENGTH_LONG).show ();
                } else
                    Toast.makeText (this, getString (R.string.network_error_message), Toast.LENGTH_LONG).show ();

                Log.e(TAG, "failed to unlink Facebook");
            }

        }catch(NullPointerException | IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * Holds the values captured from the Facebook data and the override choice, posts them as a
     * form to args[0], and hands the parsed reply to handleLinkingResponse on the UI thread. The
     * Facebook switch is swapped for a progress bar while the request runs.
     */
    private class LinkFacebookTask extends AsyncTask<String, Void, JSONObject> {

        private String email, firstName, lastName, pImage, gender, location, ageRange, fid, fBFriends;
        private boolean override;

        /**
         * Kept as a field but only used inside doInBackground.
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
        protected JSONObject doInBackground(String... args) {

            OkHttpClient okHttpClient = new OkHttpClient ();

            // override is sent as the text "true" or "false"; spaces are removed from the friends
            // list again, though requestOverridePermission has already removed them.
            FormBody formBody = new FormBody.Builder()
                    .add ("api_client_code", "MPL3")
                    .add ("email", email)
                    .add ("first_name", firstName)
                    .add ("last_name", lastName)
                    .add ("profile_image", pImage)
                    .add ("facebook_id", fid)
                    .add ("gender", gender)
                    .add ("location", location)
                    .add ("age_range", ageRange)
                    .add ("facebook_friends", fBFriends.replaceAll(" ",""))
                    .add ("override", override ? "true" : "false")
                    .build ();

            // The Authorization header comes from Util.getAuthorization on every request.
            String credential = Util.getAuthorization();

            Request request = new Request.Builder()
                    .url (args[0])
                    .addHeader ("Authorization", credential)
                    .post (formBody)
                    .build ();

            try {
                response = okHttpClient.newCall (request).execute ();

                // The response is closed before throwing so its connection is released; the catch
                // below turns the failure into a null result.
                if (!response.isSuccessful ()) {
                    response.close ();
                    throw new IOException ("Unexpected code " + response);
                }

                // The whole body is read as a string and parsed into one JSON object; a body that
                // is not a JSON object also ends in the catch and returns null.
                JSONObject jsonResponse = new JSONObject (response.body ().string ());
                response.close ();

                return jsonResponse;

            } catch (Exception ae) {
                ae.printStackTrace ();
                Log.e (TAG, ae.getMessage ());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute ();

            // Hiding the switch during the request keeps it from being tapped again until
            // onPostExecute shows it again.
            facebookSwitch.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute (response);

            progressBar.setVisibility(View.GONE);
            facebookSwitch.setVisibility(View.VISIBLE);

            // Handle the results from here
            handleLinkingResponse (response, firstName, lastName, pImage, gender, location, ageRange, fid);
        }
    }

    /**
     * Posts only the client code and email to args[0]. It swaps the Facebook switch for the same
     * progress bar as linking, and passes the reply to handleUnlinkingResponse.
     */
    private class UnlinkFacebookTask extends AsyncTask<String, Void, JSONObject> {

        private String email;

        private Response response;

        public UnlinkFacebookTask(String email) {
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            OkHttpClient okHttpClient = new OkHttpClient ();

            FormBody formBody = new FormBody.Builder()
                    .add ("api_client_code", "MPL3")
                    .add ("email", email)
                    .build ();

            String credential = Util.getAuthorization();

            Request request = new Request.Builder()
                    .url (args[0])
                    .addHeader ("Authorization", credential)
                    .post (formBody)
                    .build ();

            try {
                response = okHttpClient.newCall (request).execute ();

                if (!response.isSuccessful ()) {
                    response.close ();
                    throw new IOException ("Unexpected code " + response);
                }

                JSONObject jsonResponse = new JSONObject (response.body ().string ());
                response.close ();

                return jsonResponse;

            } catch (Exception ae) {
                ae.printStackTrace ();
                Log.e (TAG, ae.getMessage());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute ();

            // Shares progressBar with LinkFacebookTask, as both act on the Facebook switch.
            facebookSwitch.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute (response);

            progressBar.setVisibility(View.GONE);
            facebookSwitch.setVisibility(View.VISIBLE);

            // Handle the response from here
            handleUnlinkingResponse(response);
        }
    }

    /**
     * Posts the requested privacy value and passes the reply to handleFacebookPrivacyResponse. It
     * uses privacySwitch and progressBar1, so it can run while a Facebook link task shows the
     * other progress bar.
     */
    private class FacebookPrivacyTask extends AsyncTask<String, Void, JSONObject>{

        private String email;
        private boolean privateData;

        private Response response;

        public FacebookPrivacyTask(String email, boolean privateData) {
            this.email = email;
            this.privateData = privateData;
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            OkHttpClient okHttpClient = new OkHttpClient ();

            // String.valueOf sends private_data as "true" or "false".
            FormBody formBody = new FormBody.Builder()
                    .add ("api_client_code", "MPL3")
                    .add ("email", email)
                    .add ("private_data", String.valueOf (privateData))
                    .build ();

            String credential = Util.getAuthorization();

            Request request = new Request.Builder()
                    .url (args[0])
                    .addHeader ("Authorization", credential)
                    .post (formBody)
                    .build ();

            try {
                response = okHttpClient.newCall (request).execute ();

                if (!response.isSuccessful ()) {
                    response.close ();
                    throw new IOException ("Unexpected code " + response);
                }

                JSONObject jsonResponse = new JSONObject (response.body ().string ());
                response.close ();

                return jsonResponse;

            } catch (Exception ae) {
                ae.printStackTrace ();
                Log.e (TAG, ae.getMessage ());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute ();

            // The privacy switch is hidden while the request runs so it cannot be tapped again
            // mid-request.
            privacySwitch.setVisibility(View.GONE);
            progressBar1.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute (response);

            // A NullPointerException or IllegalArgumentException while restoring the views is
            // printed, and the reply is still handled below.
            try {
                progressBar1.setVisibility(View.GONE);
                privacySwitch.setVisibility(View.VISIBLE);

            }catch(NullPointerException | IllegalArgumentException e){
                e.printStackTrace();
            }

            // Handle the response from here
            handleFacebookPrivacyResponse(response);
        }
    }
}
