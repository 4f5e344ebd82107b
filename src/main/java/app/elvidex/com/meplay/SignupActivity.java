/*
 * Registers a new account, then asks the user to pick accounts to follow before opening the
 * dashboard. A tap on sign-up is checked on the main thread and passed through doSignUp to
 * SignupTask, whose result reaches handleSignUpResponse. On success that handler saves the user
 * and opens the edit dialog; the dialog's OK button starts FollowUsersTask, and
 * handleFollowResponse then dismisses the dialog and moves to the dashboard whether the follow
 * call worked or not. selectedCountry is first filled from the SIM and can be replaced through the
 * country picker.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.StringUtil;
import app.elvidex.com.meplay.util.Util;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Handles clicks for the sign-in link, the sign-up button and the country selector.
 */
public class SignupActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final String TAG = SignupActivity.class.getSimpleName();

    private TextView signinButton;
    private EditText email;
    private EditText password;
    private EditText confirmpassword;
    private EditText username;
    private RelativeLayout mRelativeLayout;

    private Button signupButton;

    /**
     * Can be null when the SIM gives no country and nothing has been picked yet; sign-up refuses
     * to proceed in that case.
     */
    private Country selectedCountry;

    private TextView countrySelectView;

    /**
     * Starts true and nothing in this class changes it, so new users are always saved with
     * remember-me on.
     */
    private boolean mRememberMe=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);
        email = (EditText) findViewById(R.id.signupemail);
        username =  findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        confirmpassword = findViewById(R.id.confirmpassword);
        mRelativeLayout= findViewById(R.id.loading_screen);

        signupButton = findViewById(R.id.signupButton);
        signinButton = findViewById(R.id.signinButton);
        signinButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);

        countrySelectView = findViewById(R.id.country_select);


        // Builds a picker only to read the SIM country. If that returns null, the selector keeps
        // its layout text until the user picks one.
        selectedCountry = new CountryPicker.Builder().with(this).build().getCountryFromSIM();

        if(selectedCountry !=null) {
            countrySelectView.setText(selectedCountry.getName());
        }

        countrySelectView.setOnClickListener(this);


    }

    /**
     * Only the positive button dismisses; other buttons leave the dialog open.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signinButton:
                Intent intent = new Intent(SignupActivity.this, SigninActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.country_select:
                // The picker callback replaces both the stored country and its label, so a later
                // sign-up uses the chosen country.
                getCountryPicker(new OnCountryPickerListener() {
                    @Override
                    public void onSelectCountry(Country country) {
                        selectedCountry =country;
                        countrySelectView.setText(country.getName());
                    }
                }).showDialog(SignupActivity.this);
                break;
            case R.id.signupButton:
                // When there is no connection nothing is shown; the tap is ignored.
                if (connectionAvailable()) {


                    // Checks run in order and stop at the first failure: email present, email
                    // format, username, password present, confirmation present, confirmation equal
                    // to password, country known.
                    if (!email.getText().toString().isEmpty()) {
                        if(StringUtil.isValidEmail(email.getText().toString())) {
                            if(isUsernameValid(username.getText().toString())) {
                                if (!password.getText().toString().isEmpty()) {
                                    if(!confirmpassword.getText().toString().isEmpty()){
                                        if(confirmpassword.getText().toString().equals(password.getText().toString()))
                                        {
                                            if(selectedCountry!=null){
                                                doSignUp(email.getText().toString(), password.getText().toString(),
                                                        selectedCountry.getName(), selectedCountry.getCode(), selectedCountry.getCurrency(),username.getText().toString());
                                            }
                                            else{

                                                // With no country the screen is closed after the
                                                // toast, not left open for another try.
                                                Toast.makeText(SignupActivity.this,getString(R.string.country_picker_error), Toast.LENGTH_LONG).show();
                                                finish();
                                            }

                                        }
                                        else {
                                            showDialog(getString(R.string.confirm_password_mismatch), "Password Mismatch!", R.string.ok);
                                        }
                                    }else {
                                        showDialog(getString(R.string.empty_confirm_password), "Password Validation!", R.string.ok);
                                    }

                                } else {
                                    showDialog(getString(R.string.empty_password), "Password Validation!", R.string.ok);
                                }
                            }else {
                                showDialog(getString(R.string.invalid_username), "Username Invalid", R.string.ok);
                            }
                        }else{
                            showDialog(getString(R.string.invalid_email), "Email Format Error!", R.string.ok);
                        }
                    } else {
                        showDialog(getString(R.string.non_empty_email), "Email Validation!", R.string.ok);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty username passes; a non-empty one fails only if it contains a space, e.g. "jo doe"
     * fails and "jodoe" passes.
     */
    private boolean isUsernameValid(String user) {

        if(user.isEmpty()) return true;

        return !user.contains(" ");
    }

    private void showDialog(String message,String title, int ok) {
        DialogManager manager = new DialogManager(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        manager.createDialog(message,ok,title);

    }

    protected CountryPicker getCountryPicker(OnCountryPickerListener listener) {

        return new CountryPicker.Builder().with(this)
                .listener(listener)
                .build();

    }

    /**
     * First and last name are sent empty, the identity type is "default" and the social flag is
     * false. The URL is read by the task as params[0].
     */
    protected void doSignUp(String email, String password, String country, String countryIso, String currency, String username) {
        new SignupTask(email,password,"","",country,countryIso,currency,"default",false,username)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.example/app_service/user.php?process_id=1");
    }
    /**
     * Only the OK button reacts; it reads the follow choices from CustomDialog.follows and the
     * email from the stored user with id 1L.
     */
    private void launchEditDialog(final String email) {

        CustomDialog.editProfileDialog(this, "", "", new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                if(view.getId() == R.id.dialog_ok) {
                    RelativeLayout relativeLayout = (RelativeLayout) dialog.findViewById(R.id.loading_screen);
                    List<String> follows = CustomDialog.follows;
                    UserModel userModel = UserModel.getUser(1L);

                    followUsers(userModel.getEmail(),follows, relativeLayout,dialog);
                }
            }
        }, true);

    }

    /**
     * The overlay and dialog passed in are the ones inside the edit dialog, so its loading state
     * is shown while the follow request runs.
     */
    protected void followUsers(String email, List<String> follows , RelativeLayout relativeLayout,DialogPlus dialog) {
        new FollowUsersTask(email,follows,relativeLayout,dialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.example/app_service/user.php?process_id=33");
    }

    private boolean connectionAvailable() {

        return new DataConnection(this).isConnected();
    }

    /**
     * A null argument means the request failed and shows a generic server error; otherwise only
     * the string code "200" counts as success.
     */
    protected void  handleSignUpResponse(JSONObject responseJson){
        if(responseJson!=null){
            if(responseJson.optString("response_code").equals("200")){

                // The trial flag is true only when response_type equals "signup" ignoring case; a
                // missing field gives "" and so false.
                boolean onTrial="signup".equalsIgnoreCase(responseJson.optString("response_type", ""));


                Log.d(TAG,"Sign-up succeeded");

                JSONObject userMap= responseJson.optJSONObject("user");

                User user = new Gson().fromJson(userMap.toString(), User.class);

                UserModel.saveMainUser(user,true,mRememberMe,onTrial);

                // On success the user stays on this screen; the dashboard is opened only after the
                // follow step in handleFollowResponse.
                launchEditDialog(user.getEmail());

            }else {
                showDialog(responseJson.optString("response_message"),getString(R.string.signup_1), R.string.ok);
            }

        }else{
            showDialog(getString(R.string.network_server_error), getString(R.string.error),R.string.ok);
        }

    }

    /**
     * A null response only adds an error toast. In both cases the dialog is dismissed and the
     * dashboard opened, so a failed follow request does not block sign-up.
     */
    protected void handleFollowResponse(JSONObject responseJson, final DialogPlus dialog) {

        if(responseJson==null) {
            Toast.makeText(SignupActivity.this,getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Follow Response is null");
        }

        else
            Log.e(TAG,responseJson.toString());

        dialog.dismiss();

        // Unlike sign-in, no "On_Trial" extra is sent here; the trial state was passed to
        // saveMainUser instead.
        Intent dashboardIntent=new Intent(SignupActivity.this,DashboardActivity.class);
        dashboardIntent.putExtra("New_Login",true);
        startActivity(dashboardIntent);
        if(LandingActivity.getInstance()!=null){

            LandingActivity.getInstance().finish();

        }
        finish();

    }




    /**
     * Carries all form values for one sign-up POST; the URL comes in as params[0].
     */
    private class SignupTask extends AsyncTask<String, Void, JSONObject> {

        private String email,password,firstName,lastName,country,iso,currency,identity,username;
        private boolean social=false;
        private Response response;


        public SignupTask(String email, String password, String firstName,
                          String lastName,String country,String countryIso,String countryCurrency,String identity,
                          boolean social,String username) {
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.country = country;
            // Keeps at most the first two characters of the country code, e.g. "USA" becomes "US"
            // while "GB" is kept as is.
            this.iso = (countryIso.length()>2)?countryIso.substring(0,2):countryIso;
            this.currency = countryCurrency;
            this.identity = identity;
            this.social = social;
            this.username = username;

        }

        @Override
        protected JSONObject doInBackground(String... params) {

            OkHttpClient okHttpClient = new OkHttpClient();

            String hashPassword = Util.saltHashPassword(this.password);

            String serial;

            // Below API 26 the serial comes from Build.SERIAL. From 26 on, getSerial is tried and
            // a SecurityException leaves it empty.
            if(android.os.Build.VERSION.SDK_INT < 26) {
                serial = android.os.Build.SERIAL;
            }

            else {
                serial = "";
                try {
                    serial = android.os.Build.getSerial();
                } catch (SecurityException e) {
                }
            }

            // Null, empty or "UNKNOWN" in either case falls back to ANDROID_ID, and if that is
            // also null or empty, to Util.generateUniqueDeviceID. The form therefore always gets a
            // non-null device_serial.
            if(serial == null || serial.equals("UNKNOWN") || serial.equals("unknown") || serial.isEmpty()){

                serial = Settings.Secure.getString(SignupActivity.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                if(serial == null || serial.isEmpty()){

                    serial = String.valueOf(Util.generateUniqueDeviceID());
                }


            }
            FormBody requestBody = new  FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email",this.email)
                    .add("password",hashPassword)
                    .add("first_name",this.firstName)
                    .add("last_name",this.lastName)
                    .add("country_name",this.country)
                    .add("iso",this.iso)
                    .add("currency",this.currency)
                    .add("identity_type",this.identity)
                    .add("device_serial",serial)
                    .add("social",this.social?"true":"false")
                    .add("uuid",UUID.randomUUID().toString())
                    .add("user_name",this.username)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization",Util.getAuthorization())
                    .post(requestBody)
                    .build();
            // Any exception, including the IOException thrown for a non-2xx status, closes the
            // response if it was opened and returns null.
            try{
                this.response= okHttpClient.newCall(request).execute();
                if (!this.response.isSuccessful()) throw new IOException("Unexpected code " + this.response);
                JSONObject responseJSON=new JSONObject(this.response.body().string());
                this.response.close();

                return responseJSON;

            }catch(Exception ex){
                ex.printStackTrace();
                if (this.response != null) this.response.close();
            }
            return null;
        }

        /**
         * Shows the overlay and disables both buttons so a second sign-up cannot start while this
         * one runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRelativeLayout.setVisibility(View.VISIBLE);
            signupButton.setEnabled(false);
            signinButton.setEnabled(false);
        }

        /**
         * Runs on the main thread and restores the buttons before handling, so they come back on
         * failure too.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            mRelativeLayout.setVisibility(View.GONE);
            signupButton.setEnabled(true);
            signinButton.setEnabled(true);
            handleSignUpResponse(result);
        }

    }

    /**
     * Posts the chosen follow list for one email; the overlay and dialog belong to the edit dialog
     * and are updated around the request.
     */
    private class FollowUsersTask extends AsyncTask<String, Void, JSONObject> {

        private String email;
        private List<String> follows;
        private Response response;
        private RelativeLayout relativeLayout;
        private DialogPlus dialog;


        public FollowUsersTask(String email, List<String> follows, RelativeLayout relativeLayout, DialogPlus dialog) {
            this.email = email;
            this.follows = follows;
            this.relativeLayout = relativeLayout;
            this.dialog = dialog;
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            OkHttpClient okHttpClient = new OkHttpClient();

            FormBody requestBody = new  FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email",this.email)
                    .add("follows",Arrays.toString(follows.toArray()).replaceAll(" ",""))
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization",Util.getAuthorization())
                    .post(requestBody)
                    .build();
            // Any exception, including the IOException thrown for a non-2xx status, closes the
            // response if it was opened and returns null, which handleFollowResponse reports with
            // a toast.
            try{
                this.response= okHttpClient.newCall(request).execute();
                if (!this.response.isSuccessful()) throw new IOException("Unexpected code " + this.response);
                JSONObject responseJSON=new JSONObject(this.response.body().string());
                this.response.close();

                return responseJSON;

            }catch(Exception ex){
                ex.printStackTrace();
                if (this.response != null) this.response.close();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.relativeLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the dialog's overlay, then passes the result and dialog on so the handler can
         * dismiss it and move to the dashboard.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            relativeLayout.setVisibility(View.GONE);
            handleFollowResponse(result,this.dialog);
        }

    }
}
