/*
 * Signs a user in with email and password and, on success, stores the returned account data
 * locally before opening the dashboard. A tap on the sign-in button is checked on the main thread
 * (connection, then email, then password) and then handed to SigninTask, which posts the form off
 * the main thread; its result comes back through onPostExecute into handleSignInResponse.
 * mRememberMe carries the checkbox state from doSignIn to that handler. The "Is_Remembered" and
 * "Remembered_Email" preferences are written by onCheckedChanged and read in onCreate to prefill
 * the email field.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.elvidex.com.meplay.dialog.DialogManager;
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
import app.elvidex.com.meplay.util.SharedPref;
import app.elvidex.com.meplay.util.Util;

import com.google.gson.Gson;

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
 * Acts as its own click listener for the views and as the checked-change listener for the
 * remember-me box.
 */
public class SigninActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = SigninActivity.class.getSimpleName();

    private Button signinButton;
    private TextView signupButton;
    private TextView forgetPassword;
    private CheckBox rememberMe;
    private EditText email;
    private EditText password;
    private RelativeLayout mRelativeLayout;

    /**
     * Set from the checkbox in doSignIn and read later in handleSignInResponse, which runs after
     * the background request returns.
     */
    private boolean mRememberMe=true;

    /**
     * The forgot-password view is handled outside the switch. It opens its screen without
     * finishing this one, so the user can come back; the sign-up link finishes this activity
     * instead.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.forgetpassword) {
            switch (id) {

                case R.id.signinButton:
                    // Checks run in a fixed order and stop at the first failure, so only one
                    // dialog is shown. The email is only checked for being non-empty here; its
                    // format is not checked.
                    if (connectionAvailable()) {
                        if (!email.getText().toString().isEmpty()) {
                            if (!password.getText().toString().isEmpty()) {
                                doSignIn(
                                        email.getText().toString(),
                                        password.getText().toString(),
                                        rememberMe.isChecked()
                                );
                            } else {
                                showDialog(getString(R.string.password_cannot_empty),getString(R.string.password_validation), R.string.ok);
                            }

                        } else {
                            showDialog(getString(R.string.valid_email), "Email Validation!",R.string.ok);
                        }
                    }else{
                        showDialog(getString(R.string.connection_not_available), getString(R.string.network),R.string.ok);

                    }
                    break;
                case R.id.signupButton:
                    Intent intent = new Intent(SigninActivity.this, SignupActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            Intent intent = new Intent(SigninActivity.this, ForgotPasswordActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Each call builds a new DialogManager whose button only dismisses the dialog.
     */
    private void showDialog(String message,String title, int ok) {
        DialogManager manager = new DialogManager(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        manager.createDialog(message,ok,title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // If inflating the layout throws, finish() is requested; the lookups below still run in
        // that case.
        try {
            setContentView(R.layout.activity_signin);
        } catch (Exception e) {
            finish();
        }
        signinButton = findViewById(R.id.signinButton);
        signupButton = findViewById(R.id.signupButton);
        forgetPassword = findViewById(R.id.forgetpassword);
        email = (EditText) findViewById(R.id.signupemail);

        // The stored email is only put back when the remember flag is set; otherwise the field
        // stays as the layout leaves it.
        if(isUserRemembered()) email.setText(SharedPref.get(this,"Remembered_Email",""));

        password = (EditText) findViewById(R.id.password);
        rememberMe= findViewById(R.id.remembercheck);
        // The saved state is applied before the listener is attached below, so restoring it does
        // not call onCheckedChanged and rewrite the preferences.
        rememberMe.setChecked(isUserRemembered());


        mRelativeLayout =  findViewById(R.id.loading_screen);

        signupButton.setOnClickListener(this);
        signinButton.setOnClickListener(this);
        forgetPassword.setOnClickListener(this);
        rememberMe.setOnCheckedChangeListener(this);

    }

    private boolean isUserRemembered() {
        return SharedPref.get(this,"Is_Remembered",false);
    }

    /**
     * The URL goes in as params[0] of the task. The identity type is always "default" on this
     * screen.
     */
    protected void doSignIn(String email, String password, boolean rememberMe) {
        this.mRememberMe=rememberMe;
        new SigninTask(email,password,"default",rememberMe)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.example/app_service/user.php?process_id=2");
    }


    private boolean connectionAvailable() {

        return new DataConnection(this).isConnected();
    }

    /**
     * Saves the email text as it stands at the moment the box is checked; text typed after that is
     * not saved here. Unchecking clears both keys, with an empty email.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            SharedPref.set(this,"Is_Remembered",true);
            SharedPref.set(this,"Remembered_Email",email.getText().toString());
        }
        else{
            SharedPref.set(this,"Is_Remembered",false);
            SharedPref.set(this,"Remembered_Email","");
        }
    }

    /**
     * A null argument means the request failed (network, non-2xx status or unparsable body) and
     * shows a generic server error. The code is compared as the string "200", so a missing code
     * counts as failure and its response_message is shown.
     */
    protected void  handleSignInResponse(JSONObject responseJson){
        if(responseJson!=null){
            if(responseJson.optString("response_code").equals("200")){

                Log.d(TAG,"Sign-in succeeded");

                JSONObject userMap= responseJson.optJSONObject("user");


                User user = new Gson().fromJson(userMap.toString(), User.class);
                UserModel.saveMainUser(user,true,mRememberMe,false);

                // The wallet, likes, follows and downloads sections are each optional; a missing
                // one is skipped and the others are still saved.
                JSONObject walletJson = responseJson.optJSONObject("wallet");

                if(walletJson!=null){
                    Wallet wallet = new Gson().fromJson(walletJson.toString(), Wallet.class);
                    WalletModel.saveWallet(wallet);
                }

                JSONArray likesArr = responseJson.optJSONArray("likes");
                if(likesArr!=null){
                    Like[] likes = new Gson().fromJson(likesArr.toString(), Like[].class);
                    List<LikeModel> likeModels=new ArrayList<>();

                    for(Like like : likes){
                        likeModels.add(new LikeModel(like.getContentId(),like.getContentType(),like.getContentTitle()));
                    }

                    LikeModel.saveLikes(likeModels);

                }

                JSONArray followsArr = responseJson.optJSONArray("follows");
                if(followsArr!=null){
                    Follow[] follows = new Gson().fromJson(followsArr.toString(), Follow[].class);

                    List<FollowModel> followModels=new ArrayList<>();

                    for (Follow follow : follows) {
                        followModels.add(new FollowModel(follow.getFollowId(),follow.getWhat()));
                    }

                    FollowModel.saveFollows(followModels);

                }

                JSONArray downloadsArr = responseJson.optJSONArray("downloads");
                if(downloadsArr!=null){

                    SongData[] songData = new Gson().fromJson(downloadsArr.toString(), SongData[].class);

                    DownloadModel.tracksToDownloads(Arrays.asList(songData),this);

                }

                // A missing "on_trial" reads as 0, so onTrial is false unless the server sends
                // exactly 1.
                boolean onTrial = responseJson.optInt("on_trial") == 1;

                Intent dashboardIntent=new Intent(SigninActivity.this,DashboardActivity.class);
                dashboardIntent.putExtra("New_Login",true);
                dashboardIntent.putExtra("On_Trial",onTrial);
                startActivity(dashboardIntent);

                // The landing screen is finished as well as this one, so Back from the dashboard
                // does not return to the login flow.
                if(LandingActivity.getInstance()!=null){
                    LandingActivity.getInstance().finish();
                }
                finish();

            }else {
                showDialog(responseJson.optString("response_message"),getString(R.string.signin_1),R.string.ok);
            }

        }else{
            showDialog(getString(R.string.network_server_error), getString(R.string.error),R.string.ok);
        }
    }

    /**
     * Required by DialogInterface.OnClickListener; does nothing, since dialogs here use their own
     * dismiss listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Runs one sign-in POST per instance; the request URL is passed to execute and read as
     * params[0].
     */
    private class SigninTask extends AsyncTask<String, Void, JSONObject> {

        private String email,password,identity;
        private boolean rememberMe;
        private Response response;


        public SigninTask(String email, String password, String identity,boolean rememberMe) {
            this.email = email;
            this.password = password;
            this.identity = identity;
            this.rememberMe = rememberMe;

        }

        @Override
        protected JSONObject doInBackground(String... params) {

            OkHttpClient okHttpClient = new OkHttpClient();

            // The form sends the value returned by Util.saltHashPassword, not the typed password.
            String hashPassword = Util.saltHashPassword(this.password);

            FormBody requestBody = new  FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email",this.email)
                    .add("password",hashPassword)
                    .add("identity_type",this.identity)
                    .add("remember_me",(this.rememberMe?"true":"false"))
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization",Util.getAuthorization())
                    .post(requestBody)
                    .build();
            // Any exception, including the IOException thrown for a non-2xx status, is caught and
            // null is returned, which handleSignInResponse reports as a server error.
            try{
                this.response= okHttpClient.newCall(request).execute();
                if (!this.response.isSuccessful()) throw new IOException("Unexpected code " + this.response);
                JSONObject responseJSON=new JSONObject(this.response.body().string());
                this.response.close();

                return responseJSON;

            }catch(Exception ex){
                ex.printStackTrace();
            }finally{
                if (this.response != null) this.response.close();
            }
            return null;
        }

        /**
         * While the task runs, the loading overlay is visible and all three buttons are disabled,
         * so a second tap cannot start another request.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRelativeLayout.setVisibility(View.VISIBLE);
            signupButton.setEnabled(false);
            signinButton.setEnabled(false);
            forgetPassword.setEnabled(false);
        }

        /**
         * Runs on the main thread: it hides the overlay and re-enables the buttons before handling
         * the result, so they come back even on failure.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            mRelativeLayout.setVisibility(View.GONE);
            signupButton.setEnabled(true);
            signinButton.setEnabled(true);
            forgetPassword.setEnabled(true);
            handleSignInResponse(result);
        }

    }

}
