/*
 * Runs the landing screen, which offers email sign-in, sign-up, and Facebook and Google sign-in. A
 * social sign-in first gathers the profile: email, names and picture, plus gender, location, age
 * range and friends for Facebook. It may save the picture as a JPEG and upload it through Util,
 * and then FetchPasswordTask posts everything to the server. The reply's password_type picks the
 * next step: 'existing' goes straight to SignupTask, while 'new' first asks for a country and then
 * for a name and username in a dialog. SignupTask's reply is stored through the model classes and
 * opens DashboardActivity, failures appear as dialogs from the shared dialogManager, and the
 * loading_screen overlay shows while either task runs.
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
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.elvidex.com.meplay.countrypicker.Country;
import app.elvidex.com.meplay.countrypicker.CountryPicker;
import app.elvidex.com.meplay.countrypicker.OnCountryPickerListener;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.model.Follow;
import app.elvidex.com.meplay.model.Like;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.Wallet;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.DeviceName;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four sign-in buttons and as the dialog listener handed to
 * DialogManager. The static sActivity lets other screens reach the most recently created instance.
 */
public class LandingActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final String TAG = "LandingActivity";
    /**
     * Request code for the Google sign-in intent. onActivityResult sends this code to
     * handleSignInResult and every other code to the Facebook CallbackManager.
     */
    private static final int RC_SIGN_IN = 0;
    private static final int FACEBOOK_SIGNIN = 64206;
    private GoogleSignInClient mGoogleSignInClient;
    private RelativeLayout mRelativeLayout;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    public String avatar = "";
    /**
     * Built in onCreate, and the dialog messages in this class go through it, so none of those
     * paths may run before onCreate has finished.
     */
    private DialogManager dialogManager = null;
    /**
     * Field initialisers run before onCreate, so this already holds the activity when
     * DialogManager.getInstance receives it. The matching onClick(DialogInterface, int) below does
     * nothing.
     */
    private DialogInterface.OnClickListener dialogListener = this;
    /**
     * Assigned at the end of onCreate and never cleared here. getInstance therefore returns null
     * until the first onCreate, and afterwards the last instance that was created.
     */
    private static LandingActivity sActivity;

    public static LandingActivity getInstance() {
        return sActivity;
    }

    /**
     * Finishes the current instance and reports whether it is now finishing. It throws a
     * NullPointerException if called before any onCreate, because sActivity is still null then.
     */
    public static boolean finishActivity() {
        LandingActivity.getInstance().finish();
        return LandingActivity.getInstance().isFinishing();
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing this activity, so the
        // landing screen stays alive under the launcher.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        ImageView landingImageView = findViewById(R.id.loginImageView);
        // Glide loads the animated background drawable into the image view through a drawable
        // target.
        Glide.with(this).load(R.drawable.landing_background_animated_1).into(new DrawableImageViewTarget(landingImageView));
        // The loading overlay. Both AsyncTasks make it visible in onPreExecute and hide it again
        // in onPostExecute.
        mRelativeLayout = findViewById(R.id.loading_screen);
        TextView signupButton = findViewById(R.id.signupButton);
        TextView signinButton = findViewById(R.id.signinButton);
        ImageButton imageButtonFacebook = findViewById(R.id.facebooksigninButton);
        ImageButton imageButtonGoogle = findViewById(R.id.googlesigninButton);

        TextView textView = findViewById(R.id.agree_terms_of_use);
        // Without this movement method, the links inside the terms-of-use text would not react to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        signupButton.setOnClickListener(this);
        signinButton.setOnClickListener(this);
        imageButtonFacebook.setOnClickListener(this);
        imageButtonGoogle.setOnClickListener(this);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        // The client asks for email and profile scope, which startGoogleSignIn and
        // handleSignInResult then read from the account.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        // The SDK must be initialised and the CallbackManager created here, before
        // startFacebookLogin registers its callback on it and onActivityResult forwards results to
        // it.
        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(getApplication());
        callbackManager = CallbackManager.Factory.create();
        // One shared DialogManager for this activity; the error dialogs of both login flows and
        // both tasks go through it.
        dialogManager = DialogManager.getInstance(this, dialogListener);


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DeviceName.with(LandingActivity.this).request(new DeviceName.Callback() {
                    @Override
                    public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                        String manufacturer = info.manufacturer;
                        String name = info.marketName;
                        String model = info.model;
                    }
                });
            }
        };


        // Published last, so getInstance only returns an activity whose views and clients are
        // already set up.
        sActivity = this;
    }

    /**
     * With an unexpired current token and a cached Profile, the login dialog is skipped and
     * attemptToGetUserData runs at once. With a token but no cached Profile, nothing further
     * happens apart from starting the trackers. Without a usable token, the Facebook login opens
     * with read permissions and a result callback is registered; the result comes back through
     * onActivityResult and callbackManager.
     */
    private void startFacebookLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();


        if (isLoggedIn) {
            Profile profile = Profile.getCurrentProfile();

            if (profile != null) {

                attemptToGetUserData(profile, accessToken);
            }
        } else {
            // The login is launched before the callback is registered. The result only arrives
            // later through onActivityResult, so the callback is in place by then.
            LoginManager.getInstance().logInWithReadPermissions(LandingActivity.this, Arrays.asList("public_profile", "email", "user_gender", "user_location", "user_age_range"));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // in this method, you can extract information from the login result
                    AccessToken accessToken = loginResult.getAccessToken();
                    Profile profile = Profile.getCurrentProfile();
                    // Any declined permission ends the flow. A dialog explains it, and the logout
                    // below clears the token so the next tap opens a fresh login.
                    Set<String> perms = accessToken.getDeclinedPermissions();
                    if (!perms.isEmpty()) {
                        // The isFinishing check keeps a dialog from being attached to an activity
                        // that is closing; any exception while building the dialog is only
                        // printed.
                        if (!isFinishing()) {
                            try {
                                dialogManager.createDialog(getString(R.string.facebook_login_perms_denied), R.string.ok, getString(R.string.facebook_login));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        LoginManager.getInstance().logOut();
                        return;
                    }

                    if (profile == null) {
                        // fetchProfileForCurrentAccessToken loads in the background, so
                        // Profile.getCurrentProfile just below can still return null right after
                        // this call.
                        Profile.fetchProfileForCurrentAccessToken();
                    }

                    // A profile present now goes on to the Graph request. Otherwise the login is
                    // launched again, and that second attempt also asks for user_friends.
                    Profile profile1 = Profile.getCurrentProfile();

                    if (profile1 != null) {
                        attemptToGetUserData(profile1, accessToken);
                    } else {

                        LoginManager.getInstance().logInWithReadPermissions(LandingActivity.this, Arrays.asList("public_profile", "email", "user_friends", "user_gender", "user_location", "user_age_range"));

                    }
                }

                @Override
                public void onCancel() {
                    // A cancelled login only shows the cancelled dialog; nothing is logged out or
                    // retried.
                    if (!isFinishing()) {
                        try {
                            dialogManager.createDialog(getString(R.string.facebook_login_cancelled), R.string.ok, getString(R.string.facebook_login));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(FacebookException exception) {

                    // The error dialog uses the same isFinishing guard, and the exception message
                    // is also logged.
                    if (!LandingActivity.this.isFinishing()) {
                        try {
                            dialogManager.createDialog(getString(R.string.facebook_login_error), R.string.ok, getString(R.string.facebook_login));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i("AuthSelectionActivity", "Error $$$$$$$$$$$" + exception.getMessage());
                }
            });
        }


        // Both trackers are created and started on every call, whichever branch ran. Their
        // callbacks are empty, and onStop stops only the most recent pair.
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

    // method to attempt to get the user information

    private void attemptToGetUserData(Profile profile, AccessToken accessToken) {
        // Logs the profile and token details, then passes both to retrieveFBUserData when the
        // profile has an id. The first log call reads getId before the null check below.
        Log.e("Facebook ID", profile.getId());

        if (profile.getId() != null) {

            String id = profile.getId();

            Log.e(TAG, "Link:" + profile.getLinkUri());
            Log.e(TAG, "UserID:" + profile.getId());
            Log.e(TAG, "AccessToken Object:" + accessToken.toString() + "Other stuff: " + accessToken.getUserId() + " " + accessToken.getApplicationId() + " " + accessToken.getSource() + " " + accessToken.getExpires());

            // The Graph request made here supplies the email and the extra fields that the Profile
            // lacks.
            retrieveFBUserData(accessToken, profile);

        }
    }

    /**
     * Posts the social profile after trying to attach a picture. An empty path posts at once with
     * an empty profile_image. Otherwise Glide loads the picture as a Bitmap, and the target either
     * uploads it and posts the uploaded path, or posts with an empty image when loading, saving or
     * URL parsing fails. Each branch ends by starting one FetchPasswordTask on the thread pool.
     */
    private void fetchThirdPartyPassword(final String email, final String firstName, final String lastName, final String identity, String pImagePath, final String fid, final List<String> fBFriends, final String gender, final String location, final String ageRange, final String gid) {
        if (!pImagePath.isEmpty()) {
            SimpleTarget<Bitmap> simpleTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    // If the image cannot be loaded, the profile is still posted, with an empty
                    // profile_image.
                    new FetchPasswordTask(email, firstName, lastName, identity, "", fid, fBFriends, gender, location, ageRange, gid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=4");
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    File f;
                    if (Build.VERSION.SDK_INT >= 21) {
                        f = new File(getNoBackupFilesDir(), email + "_profile_pic" + ".jpg");
                    } else {
                        f = new File(getFilesDir(), email + "_profile_pic" + ".jpg");
                    }

                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(f);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        // Quality 100 is the highest JPEG quality setting.
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        // flush the buffered data to the file before it is uploaded
                        bos.close();
                    } catch (IOException e) {
                        // A failed write still posts the profile, without an image. The return
                        // stops the upload below from running on an incomplete file.
                        e.printStackTrace();
                        new FetchPasswordTask(email, firstName, lastName, identity, "", fid, fBFriends, gender, location, ageRange, gid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=4");
                        return;
                    }


                    // The path returned by Util.uploadProfileImageToS3 becomes the profile_image
                    // value sent to the server.
                    String filePathUrl = Util.uploadProfileImageToS3(LandingActivity.this, f.getPath());
                    new FetchPasswordTask(email, firstName, lastName, identity, filePathUrl, fid, fBFriends, gender, location, ageRange, gid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=4");
                }
            };

            // Facebook callers pass an empty gid, so their picture string is parsed as a Uri.
            // Google callers have a gid, so theirs is parsed as a java.net.URL, and a malformed
            // URL posts at once without an image.
            if (gid.isEmpty()) {
                Glide.with(this).asBitmap().load(Uri.parse(pImagePath)).into(simpleTarget);
            } else {
                try {
                    Glide.with(this).asBitmap().load(new URL(pImagePath)).into(simpleTarget);
                } catch (MalformedURLException e) {
                    new FetchPasswordTask(email, firstName, lastName, identity, "", fid, fBFriends, gender, location, ageRange, gid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=4");
                }
            }

        } else {
            new FetchPasswordTask(email, firstName, lastName, identity, "", fid, fBFriends, gender, location, ageRange, gid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=4");
        }
    }

    protected CountryPicker getCountryPicker(OnCountryPickerListener listener) {
        // Builds a new picker on every call; the listener receives the Country the user picks.
        return new CountryPicker.Builder().with(this).listener(listener).build();
    }

    private void signGoogleUserOut() {
        // Clears the cached Google account, so getLastSignedInAccount in startGoogleSignIn returns
        // null afterwards and the account chooser opens again.
        mGoogleSignInClient.signOut();
    }

    private void revokeGoogleLoginAccess() {
        // Revokes the app's Google grant and logs whether the task succeeded.
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this,
                task1 -> Log.e(TAG, "Google Sign out Success :" + task1.isSuccessful()));
    }

    /**
     * Uses a cached Google account when there is one. Otherwise it launches the sign-in intent,
     * whose result comes back through onActivityResult under RC_SIGN_IN.
     */
    protected void startGoogleSignIn() {
        // Check for existing Google Sign In account, if the user is already signed in
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (account != null) {
            String email = account.getEmail();
            // firstName holds the family name and lastName the given name. The call below passes
            // them in swapped order, so the posted first_name is the given name and last_name is
            // the family name.
            String firstName = account.getFamilyName() != null ? account.getFamilyName() : "";
            String lastName = account.getGivenName() != null ? account.getGivenName() : "";
            String identity = "google";
            String pImagePath = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";
            String gId = account.getId() != null ? account.getId() : "";
            // Google gives no Facebook id, friends, gender, location or age range, so those go as
            // empty strings and a null list. The non-empty gId later makes fetchThirdPartyPassword
            // load the picture as a URL.
            fetchThirdPartyPassword(email, lastName, firstName, identity, pImagePath, "", null, "", "", "", gId);
            return;
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The sign-in screen runs as a separate activity; its result is handled in
        // handleSignInResult.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code used to launch the sign in intent.
        super.onActivityResult(requestCode, resultCode, intent);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            // Per the existing comment, the task is already complete here, so handleSignInResult
            // can read its result synchronously.
            handleSignInResult(task);
        } else {
            // Every other request code goes to the Facebook CallbackManager, which is how the
            // FacebookCallback registered in startFacebookLogin gets its result.
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }

    }


    /**
     * Turns the completed Google task into a server post, or into a toast when it fails.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as an ApiException, and its status code is shown
            // in the toast.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);


            if (account != null) {
                String email = account.getEmail();
                String firstName = account.getFamilyName() != null ? account.getFamilyName() : "";
                String lastName = account.getGivenName() != null ? account.getGivenName() : "";
                String identity = "google";
                String pImagePath = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";

                // Names are swapped as in startGoogleSignIn, but last_name is sent empty when the
                // given and family names match. For example, given 'Ana' and family 'Ana' post
                // first_name 'Ana' and last_name ''.
                fetchThirdPartyPassword(email, lastName, lastName.equals(firstName) ? "" : firstName, identity, pImagePath, "", null, "", "", "", account.getId() != null ? account.getId() : "");
                // Signing out right after the post starts leaves no cached account, so the next
                // startGoogleSignIn opens the chooser instead of taking its reuse branch.
                signGoogleUserOut();
                return;
            }
            // A null account becomes an IllegalArgumentException, so the catch below shows the
            // null-account toast.
            throw new IllegalArgumentException("");


        } catch (ApiException e) {
            Toast.makeText(this, "Google Sign in failed. Code " + e.getStatusCode(), Toast.LENGTH_SHORT).show();
            return;
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, "Google Sign in failed. Null Account ", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The trackers only exist after startFacebookLogin has run once, so each is null-checked
        // before it is stopped.
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
    }

    /**
     * Starts an asynchronous Graph request for the user's friends and returns the list at once.
     * The callback adds each friend id to that same list when the response arrives.
     */
    private List<String> retrieveFriends(AccessToken accessToken, String userId) {
        final ArrayList<String> friends = new ArrayList<>();

        GraphRequest request = GraphRequest.newGraphPathRequest(accessToken,
                "/" + userId + "/friends",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        try {
                            // Any JSONException while reading the data array is logged, and the
                            // ids read before it stay in the list.
                            JSONArray jsonArray = response.getJSONObject().optJSONArray("data");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                friends.add(jsonArray.optJSONObject(i).getString("id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, String.valueOf(e.getMessage()));
                        }
                    }
                });
        request.executeAsync();
        return friends;
    }

    /**
     * Asks the Graph me endpoint for the fields listed below, then turns the answer into plain
     * strings in the callback. When an email is found, it calls fetchThirdPartyPassword with the
     * 200x200 profile picture. Names come from the cached Profile, not from the response, and the
     * Facebook session is logged out once the try block reaches its end.
     */
    private void retrieveFBUserData(final AccessToken accessToken, final Profile profile) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        try {
                            String email;
                            final String firstName = profile.getFirstName();
                            final String lastName = profile.getLastName();
                            String gender = "";
                            String location = "";
                            String ageRange = "";
                            List<String> fbFriends = new ArrayList<>();
                            // The GraphResponse JSON is read first. The separate object argument
                            // is used only when the response or its JSON is null.
                            if (response != null && response.getJSONObject() != null) {
                                Log.e(TAG, "Facebook Graph Response not null");
                                Log.e(TAG, "Facebook Graph Response: " + response.toString());
                                email = response.getJSONObject().optString("email");
                                if (email.isEmpty()) {
                                    // An empty email is replaced by the value that runBackupMethod
                                    // returns.
                                    email = runBackupMethod(accessToken);
                                }
                                gender = response.getJSONObject().optString("gender");
                                JSONObject locationObj = response.getJSONObject().optJSONObject("location");
                                if (locationObj != null) {
                                    // A location object becomes 'name/id'; for example, name
                                    // 'City' and id '42' give 'City/42'. A plain string location
                                    // is used as it is.
                                    location = locationObj.optString("name") + "/" + locationObj.optString("id");
                                } else if (!response.getJSONObject().optString("location").isEmpty())
                                    location = response.getJSONObject().optString("location");

                                JSONObject ageObj = response.getJSONObject().optJSONObject("age_range");
                                if (ageObj != null) {
                                    // An age_range object becomes 'min-max', or just min when max
                                    // is missing. For example, min 21 and max 24 give '21-24', and
                                    // min 21 alone gives '21'.
                                    ageRange = ageObj.optString("min");
                                    String max_age = ageObj.optString("max");
                                    if (!max_age.isEmpty())
                                        ageRange = ageRange + "-" + max_age;
                                } else if (!response.getJSONObject().optString("age_range").isEmpty())
                                    ageRange = response.getJSONObject().optString("age_range");

                                // Friends are read only when the response has a friends object.
                                // The fields parameter below does not ask for friends, so without
                                // one the list stays empty.
                                JSONObject friendObject = response.getJSONObject().optJSONObject("friends");
                                if (friendObject != null) {
                                    JSONArray jsonArray = friendObject.optJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        fbFriends.add(jsonArray.optJSONObject(i).getString("id"));
                                    }
                                }
                                Log.e(TAG, "Permissions :" + Arrays.toString(accessToken.getPermissions().toArray()));
                                Log.e(TAG, "Facebook email: " + email + " gender: " + gender + " location: " + location + " age_range: " + ageRange);
                            } else if (object != null) {
                                Log.e(TAG, "Facebook Graph Response is null");
                                Log.e(TAG, "Facebook Object Response: " + object.toString());
                                email = object.optString("email");
                                if (email.isEmpty()) {
                                    email = runBackupMethod(accessToken);
                                }
                                gender = object.optString("gender");
                                JSONObject locationObj = object.optJSONObject("location");
                                if (locationObj != null) {
                                    location = locationObj.optString("name") + "/" + locationObj.optString("id");
                                } else if (!object.optString("location").isEmpty())
                                    location = object.optString("location");
                                JSONObject ageObj = object.optJSONObject("age_range");
                                if (ageObj != null) {
                                    ageRange = ageObj.optString("min");
                                    String max_age = ageObj.optString("max");
                                    if (!max_age.isEmpty())
                                        ageRange = ageRange + "-" + max_age;
                                } else if (!object.optString("age_range").isEmpty())
                                    ageRange = object.optString("age_range");
                                JSONObject friendObject = object.optJSONObject("friends");
                                JSONArray jsonArray = friendObject.optJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    fbFriends.add(jsonArray.optJSONObject(i).getString("id"));
                                }
                                Log.e(TAG, "Permissions :" + Arrays.toString(accessToken.getPermissions().toArray()));
                                Log.e(TAG, "Facebook email: " + email + " gender: " + gender + " location: " + location + " age_range: " + ageRange);
                            } else {
                                // With neither source present, every field is empty, so the email
                                // check below shows the retrieval-failed dialog.
                                Log.e(TAG, "Facebook Response is null");
                                gender = "";
                                location = "";
                                ageRange = "";
                                email = "";
                            }
                            // Without an email the server is never contacted, and the user only
                            // sees the email retrieval failure dialog.
                            if (email.isEmpty()) {
                                if (!isFinishing()) {
                                    try {
                                        dialogManager.createDialog(getString(R.string.email_retrieval_failed), R.string.ok, getString(R.string.facebook_login));
                                    } catch (Exception e) {

                                    }
                                }
                            } else {
                                String identity = "facebook";
                                // The picture URI is requested at 200 by 200, and the Facebook id
                                // travels as fid with an empty gid.
                                String pImagePath = profile.getProfilePictureUri(200, 200).toString();
                                String fid = profile.getId();
                                fetchThirdPartyPassword(email, firstName, lastName, identity, pImagePath, fid, fbFriends, gender, location, ageRange, "");
                            }
                            // Logging out of Facebook here means each later tap goes through the
                            // full login again.
                            LoginManager.getInstance().logOut();
                        } catch (Exception e) {
                            // Any exception in the parsing above, such as a JSONException from
                            // getString, ends in the generic Facebook error dialog.
                            e.printStackTrace();
                            if (!isFinishing()) {
                                try {
                                    dialogManager.createDialog(getString(R.string.facebook_login_error), R.string.ok, getString(R.string.facebook_login));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // The Graph API returns only the fields named in this parameter.
        parameters.putString("fields", "id, first_name, last_name, email, gender, location, age_range, picture");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Starts an asynchronous Graph request on the user's own node and returns whatever the holder
     * contains at the moment of return. The callback writes the email into the holder when the
     * response arrives.
     */
    private String runBackupMethod(AccessToken accountToken) {

        Log.e(TAG, "runBackupMethod -- id: " + accountToken.getUserId());
        // A one-element array lets the lambda store the result, because a local captured by a
        // lambda must be effectively final.
        final String[] email = {""};
        GraphRequest request = GraphRequest.newGraphPathRequest(
                accountToken,
                "/" + accountToken.getUserId(),
                response -> {
                    email[0] = response.getJSONObject().optString("email");
                });
        request.executeAsync();
        return email[0];
    }

    @Override
    public void onClick(View v) {
        // Email sign-in and sign-up open their own screens. The two social buttons first check
        // connectivity and show a no-connection dialog when it is missing.
        switch (v.getId()) {
            case R.id.signinButton:
                startActivity(new Intent(this, SigninActivity.class));
                break;
            case R.id.signupButton:
                startActivity(new Intent(this, SignupActivity.class));
                break;
            case R.id.facebooksigninButton:
                // Checking connectivity first keeps the Facebook flow from starting offline.
                if (connectionAvailable()) {
                    startFacebookLogin();
                } else {
                    if (!isFinishing()) {
                        try {
                            dialogManager.createDialog(getString(R.string.connection_not_available), R.string.ok, getString(R.string.network));
                        } catch (Exception e) {

                        }
                    }
                }
                break;
            case R.id.googlesigninButton:
                // The Google flow is guarded by the same check.
                if (connectionAvailable()) {
                    startGoogleSignIn();
                } else {
                    if (!isFinishing()) {
                        try {
                            dialogManager.createDialog(getString(R.string.connection_not_available), R.string.ok, getString(R.string.network));
                        } catch (Exception e) {

                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean connectionAvailable() {
        // Uses a new DataConnection for each check, so the answer reflects the state at the moment
        // of the tap.
        return new DataConnection(this).isConnected();
    }

    /**
     * Posts the social profile as a form to the URL given as the first execute argument and
     * returns the parsed JSON reply. It returns null on any network, HTTP or parse failure, and
     * onPostExecute passes the result to handleFetchPasswordResponse on the main thread.
     */
    private class FetchPasswordTask extends AsyncTask<String, Void, JSONObject> {

        private String email;
        private String firstName;
        private String lastName;
        private String identity;
        private String pImage;
        private String fid;
        private List<String> fBFriends;
        private String location;
        private String ageRange;
        private String gender;
        private Response response;
        private String gid;

        public FetchPasswordTask(String email, String firstName, String lastName, String identity, String pImage, String fid, List<String> fBFriends, String gender, String location, String ageRange, String gid) {
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.identity = identity;
            this.pImage = pImage;
            this.fid = fid;
            this.fBFriends = fBFriends;
            this.gid = gid;
            this.gender = gender;
            this.location = location;
            this.ageRange = ageRange;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            OkHttpClient client = new OkHttpClient();
            // facebook_friends is the list's toString; for example, ids 1 and 2 give '[1, 2]'. It
            // is an empty string when the list is null, as for Google.
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("identity", identity)
                    .add("profile_image", pImage)
                    .add("gender", gender)
                    .add("location", location)
                    .add("age_range", ageRange)
                    .add("facebook_id", fid)
                    .add("facebook_friends", fBFriends != null ? Arrays.toString(fBFriends.toArray()) : "")
                    .add("google_id", gid)
                    .build();
            // The Authorization header comes from Util.getAuthorization on every request.
            Request request = new Request.Builder()
                    .url(args[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                // A non-2xx reply closes the response and throws, so the catch returns null and
                // the handler shows the network/server error.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                // The body must be a JSON object; otherwise the JSONException also ends in a null
                // result.
                JSONObject jsonObject = new JSONObject(response.body().string());
                response.close();
                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show progress bar while retrieving
            mRelativeLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // hide progress bar after retrieval
            mRelativeLayout.setVisibility(View.GONE);
            // The overlay is hidden before the handler runs, so a dialog or the next task starts
            // on a cleared screen.
            LandingActivity.this.handleFetchPasswordResponse(jsonObject);

        }
    }

    /**
     * Checks the reply in order. Null means a network or server failure. A response_code other
     * than '200' shows the server's response_message. A 200 reply goes by password_type:
     * 'existing' signs up at once with the server's country data, 'new' first asks for a country,
     * and anything else shows the invalid-response dialog.
     */
    private void handleFetchPasswordResponse(final JSONObject jsonObject) {
        if (jsonObject != null) {
            // optString turns a numeric 200 into "200" too, so either JSON type passes this check.
            if (jsonObject.optString("response_code").equals("200")) {
                final String email = jsonObject.optString("email", "");
                final String password = jsonObject.optString("generated_password", "");
                final String firstName = jsonObject.optString("first_name", "");
                final String lastName = jsonObject.optString("last_name", "");
                String iso = jsonObject.optString("iso", "");
                String countryName = jsonObject.optString("country_name", "");
                String currency = jsonObject.optString("currency");
                final String identity = jsonObject.optString("identity", "");
                final String finalPImagePath = jsonObject.optString("profile_image", "");
                final String fid = jsonObject.optString("facebook_id", "");
                final String fBFriends = jsonObject.optString("facebook_friends", "");
                String gender = jsonObject.optString("gender", "");
                String location = jsonObject.optString("location", "");
                String ageRange = jsonObject.optString("age_range", "");
                final String gid = jsonObject.optString("google_id", "");
                String passwordType = jsonObject.optString("password_type", "");

                if ("existing".equalsIgnoreCase(passwordType)) {
                    // An existing account skips the dialogs and is sent with social true, an empty
                    // username and an empty follows list.
                    this.doSignUp(email, password, firstName, lastName, countryName, iso, currency, identity, finalPImagePath, fid, fBFriends, gender, location, ageRange, gid, true, "", new ArrayList<>());
                } else if ("new".equalsIgnoreCase(passwordType)) {
                    try {
                        // A new account picks a country first, and the chosen Country is passed on
                        // to launchEditDialog. An InflateException while showing the picker only
                        // shows a toast.
                        getCountryPicker(country -> {
                            // launch a dialog for displaying the fbFriends too
                            LandingActivity.this.launchEditDialog(email, password, firstName, lastName, country, identity, finalPImagePath, fid, fBFriends, gender, location, ageRange, gid);

                        }).showDialog(this);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.country_picker_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isFinishing()) {
                        try {
                            // An unknown password_type stops the flow here with the
                            // invalid-response dialog.
                            dialogManager.createDialog(getString(R.string.invalid_server_response), R.string.ok, getString(R.string.error));
                        } catch (Exception e) {

                        }
                    }
                    Log.d(TAG, jsonObject.toString());
                }
            } else {
                if (!isFinishing()) {
                    try {
                        // For non-200 replies, the server's own response_message is shown as it
                        // is.
                        dialogManager.createDialog(jsonObject.optString("response_message"), R.string.ok, getString(R.string.error));
                    } catch (Exception e) {

                    }
                }
                Log.d(TAG, jsonObject.toString());
            }
        } else {
            if (!isFinishing()) {
                try {
                    dialogManager.createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.error));
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Shows the profile dialog prefilled with 'first last' and the friends string. On OK it checks
     * the username, splits the full name, and signs up with the chosen country's name, code and
     * currency plus the follows held in CustomDialog.follows.
     */
    private void launchEditDialog(final String email, final String password, final String firstName, final String lastName, final Country country, final String identity, final String pImagePath, final String fid, final String fBFriends, final String gender, final String location, final String ageRange, final String gid) {
        CustomDialog.editProfileDialog(this, firstName + " " + lastName, fBFriends, new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {


                // Only the OK view starts the sign-up; other clicks are ignored here.
                if (view.getId() == R.id.dialog_ok) {
                    EditText full_name = (EditText) dialog.findViewById(R.id.dialog_full_name);
                    EditText user_name = (EditText) dialog.findViewById(R.id.dialog_user_name);
                    // A rejected username sets an error on the field and returns, so the dialog
                    // stays open for correction.
                    if (!isUsernameValid(user_name.getText().toString())) {
                        user_name.setError(getString(R.string.username_no_space));
                        return;
                    }
                    // CustomDialog.follows is static and read at the moment OK is pressed, so it
                    // holds whatever that dialog recorded.
                    List<String> follows = CustomDialog.follows;
                    // Splitting with limit 2 breaks only at the first space; for example, 'A B C'
                    // gives first 'A' and last 'B C'. A single word gives an empty last name.
                    String[] nameSplit = full_name.getText().toString().split(" ", 2);
                    String firstName = nameSplit[0];
                    String lastName = nameSplit.length > 1 ? nameSplit[1] : "";
                    LandingActivity.this.doSignUp(email, password, firstName, lastName, country.getName(), country.getCode(), country.getCurrency(), identity, pImagePath, fid, fBFriends, gender, location, ageRange, gid, true, user_name.getText().toString(), follows);

                    dialog.dismiss();
                }
            }
        }, false);
    }

    /**
     * An empty username passes, and any space fails. For example, 'dj mix' is rejected and 'djmix'
     * is accepted.
     */
    private boolean isUsernameValid(String username) {
        if (username.isEmpty()) return true;
        if (username.contains(" "))
            return false;
        else return true;
    }


    protected void doSignUp(String email, String password, String firstName, String lastName, String country, String iso, String currency, String identity, String pImage, String fid, String fBFriends, String gender, String location, String ageRange, String gid, boolean social, String userName, List<String> follows) {
        // Runs SignupTask on the thread pool against the sign-up endpoint, so it does not wait
        // behind other serial AsyncTasks.
        new SignupTask(email, password, firstName, lastName, country, iso, currency, identity, pImage, fid, fBFriends, gender, location, ageRange, gid, social, userName, follows).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=1");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Posts the full sign-up form to the URL given as the first execute argument, along with a
     * device serial and a new UUID. It returns the parsed JSON or null on failure, and
     * onPostExecute passes the result to handleSignUpResponse.
     */
    private class SignupTask extends AsyncTask<String, Void, JSONObject> {

        private String email;
        private String password;
        private String firstName;
        private String lastName;
        private String country;
        private String iso;
        private String currency;
        private String identity;
        private String pImage;
        private String fid;
        private Response response;
        private String fBFriends;
        private String gid;
        private boolean social;
        private String gender;
        private String location;
        private String ageRange;
        private String userName;
        private List<String> follows;

        public SignupTask(String email, String password, String firstName, String lastName, String country, String iso, String currency, String identity, String pImage, String fid, String fBFriends, String gender, String location, String ageRange, String gid, boolean social, String userName, List<String> follows) {
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.country = country;
            this.identity = identity;
            this.pImage = pImage;
            this.fid = fid;
            this.fBFriends = fBFriends;
            this.gid = gid;
            this.social = social;
            this.gender = gender;
            this.location = location;
            this.ageRange = ageRange;
            this.iso = iso;
            this.currency = currency;
            this.userName = userName;
            this.follows = follows;
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            OkHttpClient client = new OkHttpClient();
            // The password is not sent as it is; the value from Util.saltHashPassword goes in
            // generated_password.
            String securePassword = Util.saltHashPassword(password);
            String serial = "";

            // Below Android O, Build.SERIAL is read directly. From O on, Build.getSerial needs a
            // permission, and a SecurityException leaves the serial empty.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                serial = Build.SERIAL;
            } else {
                try {
                    serial = Build.getSerial();
                } catch (SecurityException e) {
                    serial = "";
                }
            }

            // 'UNKNOWN', 'unknown', null or empty fall back to ANDROID_ID. If that is also null or
            // empty, Util.generateUniqueDeviceID supplies the value.
            if (serial == null || serial.equals("UNKNOWN") || serial.equals("unknown") || serial.isEmpty()) {
                serial = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (serial == null || serial.isEmpty()) {
                    serial = String.valueOf(Util.generateUniqueDeviceID());
                }
            }
            // Spaces are stripped from facebook_friends and follows, so '[1, 2]' becomes '[1,2]'.
            // Both values are dereferenced here, so neither may be null. The uuid is new on each
            // request.
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("generated_password", securePassword)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("country_name", country)
                    .add("iso", iso)
                    .add("currency", currency)
                    .add("identity_type", identity)
                    .add("profile_image", pImage)
                    .add("facebook_id", fid)
                    .add("gender", gender)
                    .add("location", location)
                    .add("age_range", ageRange)
                    .add("facebook_friends", fBFriends.replaceAll(" ", ""))
                    .add("google_id", gid)
                    .add("social", social ? "true" : "false")
                    .add("device_serial", serial)
                    .add("uuid", UUID.randomUUID().toString())
                    .add("user_name", userName)
                    .add("follows", Arrays.toString(follows.toArray()).replaceAll(" ", ""))
                    .build();
            Request request = new Request.Builder()
                    .url(args[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                // As in FetchPasswordTask, a non-2xx reply closes the response and becomes a null
                // result through the catch.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                JSONObject jsonObject = new JSONObject(response.body().string());
                response.close();
                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show progress dialog while retrieving
            mRelativeLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // hide progress dialog after retrieval
            mRelativeLayout.setVisibility(View.GONE);
            // The activity's own dialogManager is passed, and the handler shows its errors through
            // it.
            LandingActivity.this.handleSignUpResponse(jsonObject, dialogManager);
        }
    }

    /**
     * A 200 reply stores the user, wallet, likes, follows and downloads, then opens
     * DashboardActivity and finishes this screen. Other codes show the server message, and a null
     * reply shows the network/server error.
     */
    protected void handleSignUpResponse(JSONObject jsonObject, DialogManager dialogManager) {
        if (jsonObject != null) {
            if (jsonObject.optString("response_code").equals("200")) {
                // Only a response_type of 'signup', in any case, counts as a new sign-up; the flag
                // is passed to UserModel.saveMainUser.
                boolean isSignup = "signup".equalsIgnoreCase(jsonObject.optString("response_type", ""));
                Log.e(TAG, jsonObject.toString());
                JSONObject userObj = jsonObject.optJSONObject("user");
                // A 200 reply must include a user object, because userObj is dereferenced here
                // without a check.
                User user = new Gson().fromJson(userObj.toString(), User.class);
                UserModel.saveMainUser(user, true, true, isSignup);

                // The wallet is optional, and without one nothing is saved for it.
                JSONObject walletObj = jsonObject.optJSONObject("wallet");
                if (walletObj != null) {
                    Wallet wallet = new Gson().fromJson(walletObj.toString(), Wallet.class);
                    WalletModel.saveWallet(wallet);
                }

                JSONArray likesArray = jsonObject.optJSONArray("likes");
                if (likesArray != null) {
                    // Each Like becomes a LikeModel holding content id, type and title, and they
                    // are all saved together in one saveLikes call.
                    Like[] likes = new Gson().fromJson(likesArray.toString(), Like[].class);
                    List<LikeModel> likeModels = new ArrayList<>();
                    for (Like like : likes) {
                        likeModels.add(new LikeModel(like.getContentId(), like.getContentType(), like.getContentTitle()));
                    }

                    LikeModel.saveLikes(likeModels);
                }

                JSONArray followArray = jsonObject.optJSONArray("follows");
                if (followArray != null) {
                    // Each Follow becomes a FollowModel holding its follow id and its getWhat
                    // value, and they are all saved in one call.
                    Follow[] follows = new Gson().fromJson(followArray.toString(), Follow[].class);
                    List<FollowModel> followModels = new ArrayList<>();
                    for (Follow follow : follows) {
                        followModels.add(new FollowModel(follow.getFollowId(), follow.getWhat()));
                    }
                    FollowModel.saveFollows(followModels);
                }

                JSONArray downloadArray = jsonObject.optJSONArray("downloads");
                if (downloadArray != null) {
                    // Downloaded tracks go to DownloadModel as SongData, together with this
                    // activity as context.
                    SongData[] tracks = new Gson().fromJson(downloadArray.toString(), SongData[].class);
                    DownloadModel.tracksToDownloads(Arrays.asList(tracks), this);
                }
                // on_trial equal to 1 means a trial. A missing key gives 0 and therefore false.
                boolean onTrial = jsonObject.optInt("on_trial") == 1;
                // The dashboard gets the New_Login and On_Trial extras, and finish removes this
                // screen, so back from the dashboard does not return here.
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.putExtra("New_Login", true);
                intent.putExtra("On_Trial", onTrial);
                startActivity(intent);
                finish();
            } else {
                if (!isFinishing()) {
                    // A non-200 sign-up reply shows the server's response_message, once the
                    // isFinishing check passes.
                    dialogManager.createDialog(jsonObject.optString("response_message"), R.string.ok, getString(R.string.signup_1));
                }
            }
        } else {
            if (!isFinishing()) {
                // A null result, from a network, HTTP or parse failure, shows the generic
                // network/server error.
                dialogManager.createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.error));
            }
        }
    }
}
