/*
 * Shows the signed-in user's profile on a settings screen and lets the user open account screens,
 * switch streaming quality and redeem coupon codes. When the view is created, the fragment shows a
 * locally cached profile image from the stored user row with id 1. If a connection exists, it also
 * starts a background profile fetch. A successful fetch is written back to the local user store,
 * the music service and the wallet store, and then the views are refreshed. Quality changes and
 * coupon codes each go through their own AsyncTask, which posts a form over OkHttp with an
 * Authorization header and passes the parsed JSON, or null on any failure, to a handler on the
 * main thread. Each handler branches on response_code: 200 applies the result, 403 calls
 * Util.shutdown, 201 is a non-success that shows no network error, and anything else shows a
 * network error toast.
 */
package app.elvidex.com.meplay.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.elvidex.com.meplay.AboutAppActivity;
import app.elvidex.com.meplay.HelpActivity;
import app.elvidex.com.meplay.ManageSubscriptionActivity;
import app.elvidex.com.meplay.MyAccountActivity;
import app.elvidex.com.meplay.NotificationActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SharingPermissionsActivity;
import app.elvidex.com.meplay.StreamingNetworkActivity;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.WalletActivity;
import app.elvidex.com.meplay.dialog.AudioQualityDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.dialog.dialogplus.ViewHolder;
import app.elvidex.com.meplay.dialogfragment.SettingPreferencesDialog;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.Wallet;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.ContextUtils;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the two quality radio buttons, which onCreateView wires
 * by hand, and the ButterKnife-bound views listed on onClick all end up in the same switch.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "SettingsFragment";
    /**
     * The stored user row with id 1. It is read in the constructor and replaced only after a
     * successful profile response, and it supplies the email for every request sent from this
     * screen.
     */
    private UserModel currentUser;

    @BindView(R.id.user_name)
    TextView userName;

    @BindView(R.id.my_account)
    TextView myAccount;

    @BindView(R.id.image)
    ImageView image;

    @BindView(R.id.playlist_count)
    TextView playlistCount;

    @BindView(R.id.following_count)
    TextView followingCount;

    @BindView(R.id.follower_count)
    TextView followerCount;

    @BindView(R.id.manage_subscription)
    TextView manageSubscription;

    @BindView(R.id.notifications)
    TextView notifications;

    @BindView(R.id.streaming_network)
    TextView streamingNetwork;

    @BindView(R.id.sharing_permissions)
    TextView sharingPermissions;

    @BindView(R.id.help)
    TextView help;

    @BindView(R.id.country)
    TextView countryTv;

    /**
     * The newest task of each kind is kept so that onDestroyView can cancel it. refresh also
     * checks loadProfileTask so that it does not start a second fetch while one is running.
     */
    ActivateCouponTask couponTask;

    ChangeQualityTask changeQualityTask;

    LoadUserProfileTask loadProfileTask;

    RadioButton quality192Button;

    RadioButton quality320Button;

    /**
     * Server-side view of the profile. It is set by the my_account click or by a 200 profile
     * response and is null before either runs, so updateWithFacebookData needs one of them to have
     * happened first.
     */
    User user;

    /**
     * Copy of the stored user, converted with UserModel.toUser when the view is created.
     */
    private User backupUser;

    /**
     * Holds the instance whose view was created most recently. getInstance returns null until some
     * instance has run onCreateView.
     */
    private static SettingsFragment sFragment;

    /**
     * Reads the stored user when the fragment is constructed, so the fragment keeps that snapshot
     * until a profile response replaces it.
     */
    public SettingsFragment() {
        currentUser = UserModel.getUser(1L);
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public static SettingsFragment getInstance() {
        return sFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The binding handle is stored in the unbinder field inherited from BaseFragment.
        unbinder = ButterKnife.bind(this, view);

        // The cached image is shown first, so the screen has a picture before the network fetch
        // returns or when no connection exists.
        loadLocalProfileImage();

        Log.e(TAG, "Test - " + currentUser.toString());

        // The profile is fetched only when a connection is available. Otherwise a toast is shown
        // and the screen keeps only the local data.
        if (connectionAvailable()) {
            String email = currentUser.getEmail();

            // Without an email the request cannot name the user, so instead of sending it the code
            // calls Util.shutdown and finishes the hosting activity.
            if(TextUtils.isEmpty(email)) {
                Log.e(TAG, "empty email in " + TAG);
                Util.shutdown(getContext());
                getActivity().finish();
            } else {
                loadProfileTask = new LoadUserProfileTask(email);
                // THREAD_POOL_EXECUTOR lets this task run alongside the other AsyncTasks instead
                // of queueing behind them on AsyncTask's default serial executor.
                loadProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "https://api.service.example/app_service/user.php?process_id=5");
            }

        } else {
            Toast.makeText(getContext(), getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
        }

        currentUser.getEmail();

        backupUser = UserModel.toUser(currentUser);

        quality192Button = view.findViewById(R.id.quality_192);
        quality192Button.setOnClickListener(this);
        quality320Button = view.findViewById(R.id.quality_320);
        quality320Button.setOnClickListener(this);

        // Any stored value other than "192", including "320", checks the 320 button.
        // getStreamQuality must not return null here.
        if (currentUser.getStreamQuality().equals("192")) {
            quality192Button.setChecked(true);
            quality320Button.setChecked(false);
        } else {
            quality320Button.setChecked(true);
            quality192Button.setChecked(false);
        }

        // The instance is published only after its views exist, so callers reaching it through
        // getInstance find bound views.
        sFragment = this;

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Repeats the fetch done in onCreateView, but skips it while a fetch is RUNNING; a PENDING or
     * FINISHED task lets a new one start. Exceptions are only logged. For example, getString on a
     * fragment that is not attached throws IllegalStateException.
     */
    public void refresh() {
        try {
            if (connectionAvailable()) {
                String email = currentUser.getEmail();
                if (TextUtils.isEmpty(email)) {
                    Log.e(TAG, "empty email in " + TAG);
                    Util.shutdown(getContext());
                    getActivity().finish();
                } else if (loadProfileTask == null || loadProfileTask.getStatus() != AsyncTask.Status.RUNNING) {
                    loadProfileTask = new LoadUserProfileTask(email);
                    loadProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://api.service.example/app_service/user.php?process_id=5");
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
            }
        } catch (IllegalStateException | IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a local copy of the profile image through Util.getLocalSavedProfileImage, keyed by
     * the stored image link. getProfileImage must not be null. When the stored link is empty, two
     * links built from the email are tried, first the .jpg one and then the .png one, and the
     * first that resolves is shown. If none resolves, the image view is left unchanged.
     */
    public void loadLocalProfileImage() {
        if(!currentUser.getProfileImage().isEmpty()) {
            Uri uri = Util.getLocalSavedProfileImage(getContext(), currentUser.getProfileImage());
            if(uri != null) {
                loadUntoGlide(uri);
            }
        } else {
            Uri uri = Util.getLocalSavedProfileImage(getContext(), "https://s3.amazonaws.com/example-bucket/profilepics/" + currentUser.getEmail() + "_profile_pic.jpg");
            if(uri != null) {
                loadUntoGlide(uri);
            } else {
                uri = Util.getLocalSavedProfileImage(getContext(), "https://s3.amazonaws.com/example-bucket/profilepics/" + currentUser.getEmail() + "_profile_pic.png");
                if(uri != null) {
                    loadUntoGlide(uri);
                }
            }
        }
    }

    /**
     * Decodes the file at half width and half height, which is a quarter of the pixels, re-encodes
     * it in the format that matches the file extension, and gives the bytes to Glide. Disk caching
     * is turned off, so a changed file is read again on the next call. For example,
     * ".../a_profile_pic.png" yields the extension "PNG", so the PNG format is used; an
     * unrecognised extension such as "gif" keeps the default JPEG.
     */
    private void loadUntoGlide(Uri uri) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        int quality = 100;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        try {
            // decodeFile returns null for a missing or unreadable file. The bitmap.compress call
            // below then throws the NullPointerException that the outer catch absorbs.
            bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
            // Takes the text after the last dot and uppercases it. A path with no dot gives
            // lastIndexOf of -1, so substring(0) returns the whole path and no case matches.
            String extension = uri.getPath().substring(uri.getPath().lastIndexOf(".") + 1).toUpperCase();
            switch (extension) {
                case "JPG":
                case "JPEG":
                    format = Bitmap.CompressFormat.JPEG;
                    break;
                case "PNG":
                    format = Bitmap.CompressFormat.PNG;
                    break;
                case "WEBP":
                    format = Bitmap.CompressFormat.WEBP;
                    break;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The quality is 100 / 2 = 50. PNG is lossless and ignores this value.
            bitmap.compress(format, quality / options.inSampleSize, stream);
            byte[] byteArray = stream.toByteArray();

            // The bitmap can be recycled here because only the byte array is passed on to Glide.
            bitmap.recycle();
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Glide.with(getContext())
                    .load(byteArray)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(image);
        } catch (NullPointerException e) {
            // missing or undecodable file: the image stays as it is
        }
    }

    @OnClick({R.id.notifications, R.id.promotions, R.id.manage_subscription, R.id.quality_192, R.id.quality_320,
            R.id.my_account, R.id.streaming_network, R.id.sharing_permissions, R.id.about, R.id.preferences,
            R.id.wallet, R.id.offline_mode_label, R.id.edit_profile, R.id.help, R.id.audio_quality})
    @Override
    public void onClick(View v) {
        // Each case opens a screen or dialog, or changes the quality. Ids with no case, such as
        // offline_mode_label's siblings that are not listed, do nothing.
        switch(v.getId()) {
            case R.id.my_account:
                Intent intent = new Intent(getActivity(), MyAccountActivity.class);
                // When the stored user has an empty user name, row 1 is read again from the store
                // instead of reusing currentUser, so the next screen gets the stored copy. The
                // Serializable cast requires User to implement Serializable.
                if(currentUser != null) {
                    if (currentUser.getUserName().isEmpty()) {
                        user = UserModel.toUser(UserModel.getUser(1L));
                    } else {
                        user = UserModel.toUser(currentUser);
                    }
                    Log.e(TAG, user.toString());
                    intent.putExtra("user", (Serializable) user);
                }
                startActivity(intent);
            break;
            case R.id.preferences:
                new SettingPreferencesDialog().show(getFragmentManager(), "PreferenceDialog");
            break;
            case R.id.wallet:
                startActivity(new Intent(getActivity(), WalletActivity.class));
                break;
            case R.id.streaming_network:
                startActivity(new Intent(getActivity(), StreamingNetworkActivity.class));
            break;
            case R.id.edit_profile:
                new EditProfile().show(getFragmentManager(), "EditProfile");
            break;
            case R.id.sharing_permissions:
                startActivity(new Intent(getActivity(), SharingPermissionsActivity.class));
            break;
            case R.id.help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
            break;
            case R.id.promotions:
                //launch dialog to input promotion code here
                launchCouponInput();
            break;
            case R.id.about:
                startActivity(new Intent(getActivity(), AboutAppActivity.class));
            break;
            case R.id.audio_quality:
                new AudioQualityDialog().showDialog(getContext());
            break;
            // The buttons always switch to 192. The local store, the music service and the server
            // are updated only when the stored quality is not already "192", so tapping the option
            // that is already active changes only the buttons.
            case R.id.quality_192:
                quality320Button.setChecked(false);
                quality192Button.setChecked(true);
                if(!currentUser.getStreamQuality().equals("192")) {
                    UserModel.updateStreamQuality("192");
                    MusicService.getInstance().updateStreamQuality("192");
                    // Each change replaces the changeQualityTask field, so onDestroyView cancels
                    // only the newest quality request.
                    changeQualityTask = new ChangeQualityTask(currentUser.getEmail(), "192");
                    changeQualityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://api.service.example/app_service/user.php?process_id=36");
                    Toast.makeText(getContext(), R.string.audio_quality_changed, Toast.LENGTH_LONG).show();
                }
            break;
            case R.id.quality_320:
                // On the "free" plan, 320 is refused. The 320 button is unchecked again, the 192
                // button is left as it was, and a dialog is shown whose positive button opens
                // SubscriptionUpgradeActivity. getSubscriptionPlan must not return null.
                if(!currentUser.getSubscriptionPlan().equals("free")) {
                    quality192Button.setChecked(false);
                    quality320Button.setChecked(true);
                    if(!currentUser.getStreamQuality().equals("320")) {
                        UserModel.updateStreamQuality("320");
                        MusicService.getInstance().updateStreamQuality("320");
                        changeQualityTask = new ChangeQualityTask(currentUser.getEmail(), "320");
                        changeQualityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "https://api.service.example/app_service/user.php?process_id=36");
                        Toast.makeText(getContext(), R.string.audio_quality_changed, Toast.LENGTH_LONG).show();
                    }
                    break;
                } else {
                    quality320Button.setChecked(false);
                    new DialogManager(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                   startActivity(new Intent(getContext(), SubscriptionUpgradeActivity.class));
                                    break;
                            }
                            // Every button of the upgrade dialog dismisses it. Only
                            // BUTTON_POSITIVE also starts the upgrade screen.
                            dialogInterface.dismiss();
                        }
                    }).createDialog(getString(R.string.pay_to_change_quality), getString(R.string.ok),
                            getString(R.string.upgrade),
                            getString(R.string.account));
                }
            break;
            case R.id.manage_subscription:
                //switch to manage subscription settings
                startActivity(new Intent(getActivity(), ManageSubscriptionActivity.class));
            break;
            case R.id.notifications:
                startActivity(new Intent(getActivity(), NotificationActivity.class));
            break;
            case R.id.offline_mode_label:
                startActivity(new Intent(getActivity(), SubscriptionUpgradeActivity.class));
            break;

        }
    }

    /**
     * Builds a coupon dialog that cannot be cancelled. Its OK button sends the entered code and
     * its close button dismisses the dialog. The OK button's enabled state follows the text field,
     * and handleCouponResponse later dismisses the dialog when the request ends.
     */
    private void launchCouponInput() {
        final DialogPlus dialogPlus = DialogPlus.newDialog(getContext())
                .setContentHolder(new ViewHolder(R.layout.fragment_coupon_code_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(false)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View v) {
                        if(v.getId() == R.id.dialog_ok) {
                            if(connectionAvailable()) {
                                // The close button is disabled and the loading overlay is shown,
                                // so while the request runs the dialog is dismissed only by
                                // handleCouponResponse.
                                ImageView closeBtn = (ImageView) dialog.findViewById(R.id.dialog_close);
                                closeBtn.setEnabled(false);
                                EditText dialogCode = (EditText) dialog.findViewById(R.id.dialog_code);
                                RelativeLayout loadingBar = (RelativeLayout) dialog.findViewById(R.id.loading_screen);
                                // The task is started before the overlay is shown. Both steps run
                                // on the main thread, and onPostExecute is posted to that same
                                // thread, so the response cannot be handled between them.
                                activateCoupon(dialogCode.getText().toString(), dialog);
                                loadingBar.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(getContext(), R.string.connection_not_available, Toast.LENGTH_LONG).show();
                                // Without a connection, the dialog is closed rather than left open
                                // with a code that cannot be sent.
                                dialog.dismiss();
                            }
                        } else if(v.getId() == R.id.dialog_close) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();

        // These views are looked up after create(), when the content layout already exists. The
        // TextWatcher below captures them.
        EditText dialogCode = (EditText) dialogPlus.findViewById(R.id.dialog_code);
        Button okButton = (Button) dialogPlus.findViewById(R.id.dialog_ok);
        // All three callbacks read the field's current text and apply the same rule: non-empty
        // text enables the OK button at full opacity, and empty text disables it at half opacity.
        // Until the first edit, the button keeps the state set in the layout.
        dialogCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!dialogCode.getText().toString().isEmpty()) {
                    okButton.setEnabled(true);
                    okButton.setAlpha(1f);
                } else {
                    okButton.setEnabled(false);
                    okButton.setAlpha(0.5f);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!dialogCode.getText().toString().isEmpty()) {
                    okButton.setEnabled(true);
                    okButton.setAlpha(1f);
                } else {
                    okButton.setEnabled(false);
                    okButton.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!dialogCode.getText().toString().isEmpty()) {
                    okButton.setEnabled(true);
                    okButton.setAlpha(1f);
                } else {
                    okButton.setEnabled(false);
                    okButton.setAlpha(0.5f);
                }
            }
        });
        dialogPlus.show();
    }

    private void activateCoupon(String code, DialogPlus dialog) {
        // The email is taken from the stored user, so a code can be sent before the profile loads.
        couponTask = new ActivateCouponTask(currentUser.getEmail(), code, dialog,
                ContextUtils.getDeviceInfo(getContext(), getActivity()), ContextUtils.appType());

        couponTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "https://api.service.example/app_service/payment.php?process_id=18");
    }

    /**
     * A new DataConnection is created on each call, so the answer reflects the connection state at
     * the moment of the call.
     */
    private boolean connectionAvailable() {
        DataConnection dataConnection = new DataConnection(getContext());
        return dataConnection.isConnected();
    }

    /**
     * Writes the given fields to the in-memory user and to the local store, reloads the image
     * through Util.downloadProfileImage into Glide with full disk caching, and sets the name line.
     * user must be non-null. The name is shown only when both parts are non-empty; for example, a
     * first name with an empty last name shows the email instead.
     */
    public void updateWithFacebookData(String firstName, String lastName, String profileImageLink,
                                       String gender, String address) {
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setProfileImage(profileImageLink);
        user.setGender(gender);
        user.setAddress(address);

        UserModel.updateFacebookData(firstName, lastName, profileImageLink, gender, address);

        if(!TextUtils.isEmpty(user.getProfileImage())) {
            Glide.with(getContext())
                    .load(new Util().downloadProfileImage(getContext(), user.getProfileImage()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(image);
        }
        if(firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty()) {
            userName.setText(getString(R.string._space_, firstName, lastName));
        } else {
            userName.setText(user.getEmail());
        }
    }

    public void updateWithFacebookData(boolean status) {
        // Stored as an int flag: true becomes 1 and false becomes 0.
        user.setIsFacebookLinked(status ? 1 : 0);
    }

    /**
     * A task cancelled before it finishes gets onCancelled instead of onPostExecute, so none of
     * the response handlers run against views that have been destroyed. The profile and coupon
     * tasks are also interrupted.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(loadProfileTask != null) {
            loadProfileTask.cancel(true);
        }

        if(couponTask != null) {
            couponTask.cancel(true);
        }

        // The quality request is left to finish, so the server still gets the change.
        if(changeQualityTask != null) {
            // Even with false, the handler is skipped if the request is still running when this is
            // called.
            changeQualityTask.cancel(false);
        }
    }

    /**
     * Posts the stored email and passes the parsed reply to handleUserProfileResponse on the main
     * thread.
     */
    private class LoadUserProfileTask extends AsyncTask<String, Void, JSONObject> {
        private okhttp3.Response response;
        private String email;

        public LoadUserProfileTask(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            JSONObject json = null;

            // A timeout of 0 means no timeout in OkHttp, so a stalled connection waits until the
            // call returns or the task is cancelled.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody fb = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .build();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(fb)
                    .build();

            try {
                response = httpClient.newCall(request).execute();

                // A non-2xx status closes the response and is turned into an exception. That
                // exception, like any I/O or JSON parse error, ends up as a null result.
                if(!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }

                // The body is read in full as a string before the response is closed.
                json = new JSONObject(response.body().string());
                response.close();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));

                json = null;
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);

            handleUserProfileResponse(json);

        }
    }

    /**
     * Compares response_code as a string through optString, so both a numeric 200 and the string
     * "200" match. For null or 403, the user sees a message: 403 shows the server's message, calls
     * Util.shutdown and finishes the activity. A 201 is only logged, and any other code or null
     * shows the network error toast.
     */
    private void handleUserProfileResponse(JSONObject json) {
        if(json == null || !"200".equals(json.optString("response_code"))) {
            try {
                if(json != null && "403".equals(json.optString("response_code"))) {
                    Toast.makeText(getContext(), json.optString("response_message"),
                            Toast.LENGTH_LONG).show();
                    Util.shutdown(getContext());
                    getActivity().finish();
                } else if(!(json != null && "201".equals(json.optString("response_code")))) {
                    Toast.makeText(getContext(), getString(R.string.network_error_message),
                            Toast.LENGTH_LONG).show();
                }
                Log.e(TAG, "failed to get profile data");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Log.e(TAG, json.toString());
                // A reply without a "user" object makes optJSONObject return null. The resulting
                // NullPointerException is caught below, and nothing is updated.
                JSONObject objJson = json.optJSONObject("user");
                this.user = new Gson().fromJson(objJson.toString(), User.class);

                // The remember-me and new-user flags are read from the stored row so that
                // updateMainUser keeps them. currentUser is then read again, so later requests use
                // the updated row.
                UserModel mainUser = UserModel.getUser(1L);
                UserModel.updateMainUser(user, true,
                        mainUser.isRememberMe(), mainUser.isNewUser());

                currentUser = UserModel.getUser(1L);

                // The subscription amount is turned into a string by concatenating it with "".
                MusicService.getInstance().updateSubStatus(user.getSubscriptionPlan(),
                        user.getSubscriptionType(), user.getSubscriptionAmount() + "",
                        user.getSubscriptionStart(), user.getSubscriptionEnd());

                // The wallet object is optional; when it is absent, the wallet store is left
                // untouched.
                JSONObject walletJson = json.optJSONObject("wallet");

                if(walletJson != null) {
                    Wallet wallet = new Gson().fromJson(walletJson.toString(), Wallet.class);
                    if (wallet != null) {
                        WalletModel.updateWallet(wallet);
                    }
                }

                // The views are updated last, after the stores and the music service hold the new
                // data.
                updateProfile(user);
                Log.d(TAG, "Data in JSON: " + json.toString());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the views only when all of these bound views are non-null, so a reply that arrives
     * without a bound view changes no text. The profile image is downloaded only for a non-empty
     * link.
     */
    private void updateProfile(User user) {
        if(image != null && userName != null && followingCount != null && followerCount != null
                && playlistCount != null && countryTv != null) {
            if(!TextUtils.isEmpty(user.getProfileImage())) {
                new Util().downloadProfileImage(getContext(), user.getProfileImage(), image);
            }

            Log.e(TAG, "User profile image path: " + user.getProfileImage());

            if (user.getUserName() != null && !user.getUserName().isEmpty()) {
                userName.setText(user.getUserName());
            } else {
                userName.setText(user.getEmail());
            }
            followerCount.setText(Util.formatNumber(user.getFollowerCount()));
            followingCount.setText(Util.formatNumber(user.getFollowingCount()));
            // The playlist count is the length of the playlist array, so getPlaylists must not
            // return null.
            playlistCount.setText(String.valueOf(user.getPlaylists().length));
            // Uses the same rule as onCreateView: any value other than "192" checks the 320
            // button.
            if (user.getStreamQuality().equals("192")) {
                quality192Button.setChecked(true);
                quality320Button.setChecked(false);
            } else {
                quality320Button.setChecked(true);
                quality192Button.setChecked(false);
            }
            countryTv.setText(user.getCountry());
        }
    }

    /**
     * Posts the email together with the chosen quality, "192" or "320", and passes the reply to
     * handleChangeQualityResponse.
     */
    public class ChangeQualityTask extends AsyncTask<String, Void, JSONObject> {
        private okhttp3.Response response;
        private String email;
        private String quality;

        public ChangeQualityTask(String email, String quality) {
            this.email = email;
            this.quality = quality;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            JSONObject json = null;

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody fb = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("quality", quality)
                    .build();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(fb)
                    .build();

            try {
                response = httpClient.newCall(request).execute();

                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }

                json = new JSONObject(response.body().string());
                response.close();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));

                json = null;
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);

            handleChangeQualityResponse(json);

        }
    }

    /**
     * On 200 nothing more happens, because the store, the music service and the buttons were
     * already changed when the option was tapped. response_code is read with optInt, so
     * {"response_code":"201"} parses to 201 and is only logged. A 403 shows the server message,
     * calls Util.shutdown and finishes the activity, while null or any other code shows the
     * network error toast.
     */
    private void handleChangeQualityResponse(JSONObject json) {
        if(json == null || 200 != json.optInt("response_code")) {
            if(json != null && 403 == json.optInt("response_code")) {
                Toast.makeText(getContext(), json.optString("response_message"),
                        Toast.LENGTH_LONG).show();
                Util.shutdown(getContext());
                getActivity().finish();
            } else if(json == null || 201 != json.optInt("response_code")) {
                Toast.makeText(getContext(), getString(R.string.network_error_message),
                        Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "failed to update audio quality");
        }
    }

    /**
     * Posts the email, country name, country code and currency. The country text on screen changes
     * only after the server answers with 200.
     */
    private class UpdateCountryTask extends AsyncTask<String, Void, JSONObject> {
        private okhttp3.Response response;
        private String email;
        private String country;
        private String code;
        private String currency;

        public UpdateCountryTask(String email, String country, String code, String currency) {
            this.email = email;
            this.country = country;
            // The code is cut to at most two characters; for example, "ABC" becomes "AB". code
            // must not be null.
            this.code = (code.length() > 2) ? code.substring(0, 2) : code;
            this.currency = currency;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            JSONObject json = null;

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody fb = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("country_name", country)
                    .add("country_code", code)
                    .add("currency", currency)
                    .build();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(fb)
                    .build();

            try {
                response = httpClient.newCall(request).execute();

                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }

                json = new JSONObject(response.body().string());
                response.close();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));

                json = null;
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);

            handleUpdateCountryResponse(json, country);

        }
    }

    /**
     * Sets the country text only on 200. The failure branches follow the same 403, 201 and other
     * rules as handleChangeQualityResponse.
     */
    private void handleUpdateCountryResponse(JSONObject json, String country) {
        if(json != null && 200 == json.optInt("response_code")) {
            countryTv.setText(country);
        } else {
            if(json != null && 403 == json.optInt("response_code")) {
                Toast.makeText(getContext(), json.optString("response_message"),
                        Toast.LENGTH_LONG).show();
                Util.shutdown(getContext());
                getActivity().finish();
            } else if(json == null || 201 != json.optInt("response_code")) {
                Toast.makeText(getContext(), getString(R.string.network_error_message),
                        Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "failed to update country data");
        }
    }

    /**
     * Carries the coupon dialog so that the handler can dismiss it once the reply arrives.
     */
    private class ActivateCouponTask extends AsyncTask<String, Void, JSONObject> {
        private okhttp3.Response response;
        private String email;
        private String code;
        private DialogPlus dialog;
        private String deviceInfo;
        private String appType;

        public ActivateCouponTask(String email, String code, DialogPlus dialog, String deviceInfo, String appType) {
            this.email = email;
            this.code = code;
            this.dialog = dialog;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            JSONObject json = null;

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            Log.e(TAG, "Code: " + code);

            FormBody fb = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("code", code)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .build();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(fb)
                    .build();

            try {
                response = httpClient.newCall(request).execute();


                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }

                json = new JSONObject(response.body().string());
                response.close();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));

                json = null;
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);

            handleCouponResponse(json, dialog);

        }
    }

    private void handleCouponResponse(JSONObject json, DialogPlus dialog) {
        // The dialog is dismissed first in every branch, including a null reply, so the loading
        // overlay never outlives the request.
        dialog.dismiss();
        // A 200 reply is expected to carry both a "wallet" and a "subscription" object, since
        // optJSONObject returns null for a missing key and toString is called on the result
        // directly. The subscription is parsed as a User so that its subscription getters can be
        // reused.
        if(json != null && 200 == (json.optInt("response_code", 0))) {
            String response = json.optString("response_message");
            Wallet wallet = new Gson()
                    .fromJson(json.optJSONObject("wallet")
                            .toString(), Wallet.class);
            WalletModel.saveWallet(wallet);
            User subscription = (new Gson()
                    .fromJson(json.optJSONObject("subscription")
                            .toString(), User.class));
            UserModel.updateSubscription(subscription.getSubscriptionPlan(),
                    subscription.getSubscriptionType(),
                    String.valueOf(subscription.getSubscriptionAmount()),
                    subscription.getSubscriptionStart(),
                    subscription.getSubscriptionEnd(),
                    subscription.isDoneTrial()
            );
            // Runs after the new subscription is stored, so the check starts from the updated
            // plan.
            MusicService.getInstance().startSubExpirationCheck("daily");
            try {
                new DialogManager(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).createDialog(response, R.string.ok, getString(R.string.coupon));
            } catch (WindowManager.BadTokenException e) {
                // the window is gone, so the dialog is skipped
            }
        } else if(json != null && 403 == (json.optInt("response_code", 0))) {
            // Unlike the other handlers, a 403 here shows a fixed message, logs the server's
            // message and calls Util.shutdown without finishing the activity.
            Toast.makeText(getContext(), getString(R.string.user_profile_error),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, json.optString("response_message"));
            Util.shutdown(getContext());
        } else if(json != null && 201 == (json.optInt("response_code", 0))) {
            // A 201 shows the server's message in the same dialog as a success, but it changes
            // neither the wallet nor the subscription.
            String response = json.optString("response_message");
            try {
                new DialogManager(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).createDialog(response, R.string.ok, getString(R.string.coupon));
            } catch (WindowManager.BadTokenException e) {
                // the window is gone, so the dialog is skipped
            }
        } else {
            // A null reply and any code other than 200, 201 or 403 end up here.
            Toast.makeText(getContext(), R.string.network_error_message, Toast.LENGTH_LONG).show();
        }
    }
}
