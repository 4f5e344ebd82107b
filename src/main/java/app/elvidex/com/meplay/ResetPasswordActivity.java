/*
 * Lets a user set a new password after entering a reset code and the password twice. A tap on the
 * reset button checks connectivity and the fields, then starts PasswordResetTask, which shows a
 * loading layout while it posts the code and a salted hash. handleResetResponse then either stores
 * the returned user and shows a success dialog that ends the activity however it is closed, or
 * shows an error dialog.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.UserUtils;
import app.elvidex.com.meplay.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/*
password Reset Activity that perform the logical operation to
 handle the password reset process.
 1. It accepts the reset code
 2. It accepts the new password
 3. It accepts the password confirmation
 4. It sends the password reset information to the server via an asynctask class
 5. It updates user data from the response and saves the user to the model
* */
public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener{
    private EditText mResetCode;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private Button mReset;
    /**
     * Never changed, so every user saved here is stored with remember-me set.
     */
    private boolean mRememberMe = true;
    /**
     * Set in onCreate; both onClick and handleResetResponse depend on it being non-null.
     */
    private DialogManager dialogManager = null;
    private RelativeLayout mRelativeLayout;
    private static final String TAG = "ResetPasswordActivity";


    /**
     * With no connection this returns without showing any message. Otherwise the checks run in
     * order and only the first failure shows a dialog. The comparison is exact, so a password
     * "abc1" with confirmation "abc1 " fails as a mismatch.
     */
    @Override
    public void onClick(View v){

        //First check if connection to internet is available before anything
        if(!connectionAvailable())
            return;

        //Get input from view provided
        String resetCode = mResetCode.getText().toString();
        String password = mPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();

        if(resetCode.isEmpty()){
            dialogManager.createDialog(getString(R.string.empty_reset_code_cant), R.string.ok, getString(R.string.password_reset));
        }else if(password.isEmpty()) {
            dialogManager.createDialog(getString(R.string.empty_password), R.string.ok, getString(R.string.password_reset));
        }else if(confirmPassword.isEmpty()){
            dialogManager.createDialog(getString(R.string.empty_confirm_password), R.string.ok, getString(R.string.password_reset));
        }else if(!password.equals(confirmPassword)){
            dialogManager.createDialog(getString(R.string.confirm_password_mismatch), R.string.ok, getString(R.string.password_reset));
        }else{
            resetPassword(resetCode, password);
        }
    }

    /**
     * The endpoint URL is the task's only parameter and is read back as params[0].
     */
    private void resetPassword(String resetCode, String password){
        //Async task class that sends password reset request or information
        new PasswordResetTask(resetCode, password)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "https://service.example/app_service/user.php?process_id=8");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // The listener is this activity, whose DialogInterface onClick is empty, so dialog
        // buttons trigger no action here.
        dialogManager = DialogManager.getInstance(ResetPasswordActivity.this, dialogListener);
        //Intializing the view with their various parts
        mReset = findViewById(R.id.reset_password);
        mResetCode = findViewById(R.id.reset_code);
        mPassword = findViewById(R.id.new_password);
        mConfirmPassword = findViewById(R.id.confirm_new_password);
        mRelativeLayout = findViewById(R.id.loading_screen);
        // The listener is attached only after every field is found, so onClick never sees an unset
        // view.
        mReset.setOnClickListener(this);

    }

    /**
     * A new DataConnection is built on each tap, so the state is checked at the moment of the
     * request.
     */
    private boolean connectionAvailable() {
        DataConnection dataConnection = new DataConnection(this);
        return (dataConnection.isConnected());
    }

    //Retrieve reset information from server
    private class PasswordResetTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Values captured on the UI thread for use in doInBackground.
         */
        private String resetCode;
        private String password;
        private Response response;
        public PasswordResetTask(String resetCode, String password){
            this.resetCode = resetCode;
            this.password = password;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();

            // Only the result of Util.saltHashPassword goes into the form; the typed password
            // itself is not added to the body.
            String hashedPassword = Util.saltHashPassword(password);
            //Body to send to the server containing the reset code and the hashed new password
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("reset_code", resetCode)
                    .add("new_password", hashedPassword)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            // Any failure returns null, whether a non-2xx status turned into an IOException or a
            // body that is not JSON. The finally block closes the response on every path.
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                JSONObject json = new JSONObject(response.body().string());
                response.close();
                return json;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            } finally {
                if (response != null) response.close();
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading layout and disables the button so a second reset cannot start
            // while this one runs.
            mRelativeLayout.setVisibility(View.VISIBLE);
            mReset.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject o) {
            super.onPostExecute(o);
            // Both are restored before the result is handled, failures included.
            mRelativeLayout.setVisibility(View.GONE);
            mReset.setEnabled(true);
            handleResetResponse(o);
        }
    }

    /**
     * optString turns a numeric code into text, so a response_code of 200 or "200" both match. On
     * success Gson parses the whole response into a User, and a response_type of "signup" in any
     * letter case marks it as pre-signup. The user is saved, then passed to
     * UserUtils.updateUserFromJson. Any other code shows the server's response_message, and null
     * shows a generic server error.
     */
    protected void handleResetResponse(JSONObject jsonObject) {

        if(jsonObject !=null){
            if (jsonObject.optString("response_code").equals("200")) {
                Snackbar.make(findViewById(android.R.id.content), jsonObject.optString("response_message"), Snackbar.LENGTH_LONG).show();
                boolean isPreSignUp = "signup".equalsIgnoreCase(jsonObject.optString("response_type", ""));
                UserModel.saveMainUser(new Gson().fromJson(jsonObject.toString(), User.class), true, mRememberMe,isPreSignUp );
                UserUtils.updateUserFromJson(true, jsonObject, dialogManager, this);
                // The activity finishes whether the dialog is closed by its button, dismissed or
                // cancelled.
                dialogManager.createDialog(getString(R.string.password_reset_successful), R.string.ok, getString(R.string.password_reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       finish();
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                       finish();
                    }
                });
            }else {
                dialogManager.createDialog(jsonObject.optString("response_message"), R.string.ok, getString(R.string.password_reset));
            }
        }else{
            dialogManager.createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.error));
        }
    }

    /**
     * Initialized when the activity is constructed, before onCreate, so the value handed to
     * DialogManager is already set.
     */
    private DialogInterface.OnClickListener dialogListener = this;

    /**
     * Overload for dialog buttons, separate from the View overload that handles the reset button.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }


}
