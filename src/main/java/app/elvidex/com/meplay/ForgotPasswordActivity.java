/*
 * Lets a user ask for a password reset code by email. Tapping the send button checks connectivity
 * and validates the typed address, then runs PasswordResetCodeTask. The task posts the address to
 * the server off the main thread and passes the parsed JSON, or null on any failure, back to
 * handleResetCodeResponse on the main thread. While the request runs, a loading overlay covers the
 * screen and the button is disabled. A 200 reply sets resetCodeSent and shows a dialog that leads
 * on to ResetPasswordActivity; any other result shows an error dialog and leaves the user here to
 * retry.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.StringUtil;
import app.elvidex.com.meplay.util.Util;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener{

    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
    private DialogManager dialogManager = null;
    private EditText email;
    private Button sendCode;
    private RelativeLayout mRelativeLayout;
    private TextView textView;
    /**
     * The activity itself, handed to DialogManager.getInstance in onCreate as its click listener.
     */
    private DialogInterface.OnClickListener dialogListener = this;
    /**
     * Set only by handleResetCodeResponse: true after a 200 reply and false after any other parsed
     * reply; onClick(DialogInterface, int) does nothing while it is false.
     */
    private boolean resetCodeSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
        dialogManager = DialogManager.getInstance(this, dialogListener);

        sendCode = findViewById(R.id.send_reset_code);
        email = (EditText) findViewById(R.id.signupemail);
        textView = findViewById(R.id.textView3);
        mRelativeLayout = findViewById(R.id.loading_screen);

        // The string resource is parsed as HTML, and LinkMovementMethod makes any links in it
        // tappable.
        textView.setText(Html.fromHtml(getString(R.string.forgot_elvidex_password_long)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        sendCode.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (connectionAvailable()) {
            // The explanatory text is hidden on any tap made while connected, even when validation
            // then fails.
            textView.setVisibility(View.GONE);
            String emailStr = email.getText().toString();
            // An empty field is reported apart from a malformed one, so StringUtil.isValidEmail
            // only ever sees non-empty input.
            if (!emailStr.isEmpty()) {
                if (StringUtil.isValidEmail(emailStr)) {
                    sendResetCode(emailStr);
                } else {
                    dialogManager.createDialog(ForgotPasswordActivity.this.getString(R.string.invalid_email), R.string.ok, "Email Format Error!" );
                    email.requestFocus();
                }
            } else {
                dialogManager.createDialog(ForgotPasswordActivity.this.getString(R.string.non_empty_email), R.string.ok, "Email Validation!" );
                email.requestFocus();
            }
        } else {
            dialogManager.createDialog(ForgotPasswordActivity.this.getString(R.string.connection_not_available), R.string.ok, getString(R.string.network));
        }
    }

    protected void sendResetCode(String email) {
        // Uses the thread pool executor so the request does not queue behind other AsyncTasks on
        // the default serial executor; identity_type is always sent as "default".
        new PasswordResetCodeTask(email, "default").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=7");
    }

    private boolean connectionAvailable() {
        DataConnection mConnection = new DataConnection(ForgotPasswordActivity.this);
        return mConnection.isConnected();
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button of a dialog shown after a successful reply moves on to
        // ResetPasswordActivity and closes this screen.
        if(resetCodeSent) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                startActivity(new Intent(ForgotPasswordActivity.this, ResetPasswordActivity.class));
                finish();
            }
        }

    }

    private class PasswordResetCodeTask extends AsyncTask<String, Void, JSONObject> {

        private String email;
        private String identity;
        /**
         * Kept as a field so doInBackground can close it in both the error branch and the success
         * branch.
         */
        private Response response;

        public PasswordResetCodeTask(String email, String identity) {
            this.email = email;
            this.identity = identity;
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            OkHttpClient client = new OkHttpClient();
            final FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("identity_type", identity)
                    .build();
            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            try {
                response = client.newCall(request).execute();

                // A non-2xx status closes the body and throws. The catch below turns this, like a
                // network or JSON parse failure, into a null result, which onPostExecute reports
                // as a server error.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                JSONObject jSonObj = new JSONObject(response.body().string());

                response.close();
                return jSonObj;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mRelativeLayout.setVisibility(View.VISIBLE);
            // Disabling the button while the overlay is up keeps a second tap from starting a
            // parallel request; onPostExecute re-enables it whatever the outcome.
            sendCode.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            mRelativeLayout.setVisibility(View.GONE);
            sendCode.setEnabled(true);
            handleResetCodeResponse(jsonObject);
        }
    }

    /**
     * Three outcomes: null JSON means the request or parsing failed, response_code "200" means the
     * code was sent, and any other code shows the server's response_message.
     */
    protected void handleResetCodeResponse(JSONObject jsonObject) {
        if(jsonObject != null) {

            String responseCode = jsonObject.optString("response_code"); // response code; should be '200'

            // optString gives an empty string when response_code is absent, so such a reply falls
            // to the error branch. A numeric 200 in the JSON still matches, because optString
            // turns it into "200".
            if (responseCode.equals(String.valueOf(200))) {
                resetCodeSent = true;
                    // Pressing OK, dismissing or cancelling this dialog all end in its dismiss,
                    // which alone opens ResetPasswordActivity.
                    dialogManager.createDialog(ForgotPasswordActivity.this.getString(R.string.reset_code_sent), R.string.ok, getString(R.string.password_reset), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    },
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    startActivity(new Intent(ForgotPasswordActivity.this, ResetPasswordActivity.class));
                                    finish();
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });

            } else {
                resetCodeSent = false;
                String errorMessage = jsonObject.optString("response_message"); // Get an blank string if not exist.
                dialogManager.createDialog(errorMessage, R.string.ok, ForgotPasswordActivity.this.getString(R.string.password_reset));
            }

        } else {
            dialogManager.createDialog(ForgotPasswordActivity.this.getString(R.string.network_server_error), R.string.ok, getString(R.string.error));
        }
    }
}
