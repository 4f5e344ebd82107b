/*
 * Lets the signed-in user change their email address. The dialog fills in the current email from
 * the stored user and checks the inputs on the change click. It then posts the old email, a salted
 * hash of the password and the new email from a background AsyncTask. The result returns on the
 * main thread, where the buttons are restored and handleChangeEmailResponse acts on it. Code 200
 * updates the stored user and the account screen; 403, 201 and all other outcomes each show their
 * own toast. A missing user closes the dialog, calls Util.shutdown and finishes the activity.
 */
package app.elvidex.com.meplay.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.elvidex.com.meplay.MyAccountActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class EditEmailDialog extends DialogFragment {
    public static final String TAG = EditEmailDialog.class.getSimpleName();
    Unbinder unbinder;

    @BindView(R.id.current_email)
    TextInputEditText currentEmail;
    @BindView(R.id.password)
    TextInputEditText password;
    @BindView(R.id.new_email)
    TextInputEditText newEmail;
    @BindView(R.id.new_email_confirmation)
    TextInputEditText newEmailConfirmation;
    @BindView(R.id.cancel_button)
    Button cancelButton;
    @BindView(R.id.change_button)
    Button changeButton;

    /**
     * Read once, when the dialog object is built. onActivityCreated and changeBtnClicked both rely
     * on this same instance rather than reloading it.
     */
    UserModel user = UserModel.getUser(1L);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_edit_email, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no stored user the dialog cannot proceed, so it closes and finishes the host
        // activity instead of showing an empty email.
        if (user != null) {
            String email = user.getEmail();
            currentEmail.setText(email);

        }else {
            dismiss();
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(getContext());
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.cancel_button)
    public void cancelBtnClicked() {
        dismiss();

    }

    @OnClick(R.id.change_button)
    public void changeBtnClicked() {
        // Checks run in this order: connection, non-empty password, matching emails, stored user.
        // The first failure shows a toast and stops. Only the password and mismatch cases also
        // move focus to the offending field.
        if (connectionAvailable()){
            if (!password.getText().toString().isEmpty()) {
                if (newEmail.getText().toString().equals(newEmailConfirmation.getText().toString())){
                    if (user != null){
                        String email = user.getEmail();

                        // THREAD_POOL_EXECUTOR lets this task run in parallel with other
                        // AsyncTasks instead of queuing behind them on the serial executor.
                        new ChangeEmailTask(email, password.getText().toString(), newEmail.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "https://music-app.example/app_service/user.php?process_id=16");
                    }else {
                        dismiss();
                        Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                        Log.e(TAG, "null user observed");
                        Util.shutdown(getContext());
                        getActivity().finish();
                    }
                }else {
                    newEmailConfirmation.requestFocus();
                    Toast.makeText(getContext(), getString(R.string.emails_dont_match), Toast.LENGTH_LONG).show();
                }


            }else {
                password.requestFocus();
                Toast.makeText(getContext(), getString(R.string.password_cannot_empty), Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getContext(), getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private boolean connectionAvailable(){
        return new DataConnection(getContext()).isConnected();
    }

    private class ChangeEmailTask extends AsyncTask<String, Void, JSONObject> {

        private Response response;
        /**
         * Copied at construction on the main thread, so doInBackground never reads the text fields
         * from the worker thread.
         */
        private String email, password, newEmail;

        public ChangeEmailTask(String email, String password, String newEmail){
            this.email = email;
            this.password = password;
            this.newEmail = newEmail;

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // A timeout of zero means OkHttp never times out on connect, read or write. The call
            // waits until the server replies or the connection fails.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS).writeTimeout(0, TimeUnit.SECONDS).build();

            // Only the salted hash of the password goes into the form body.
            String hashPassword = Util.saltHashPassword(password);

            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("password", hashPassword)
                    .add("new_email", newEmail)
                    .build();
            // params[0] is the endpoint passed to executeOnExecutor.
            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            try{
                response = client.newCall(request).execute();

                // A non-2xx HTTP status is turned into an IOException so it follows the same
                // null-returning path as any other failure.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // Any exception here, including malformed JSON, also ends in the catch and returns
                // null. The handler reports null as a network error.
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
            // The cancel button is disabled so the dialog cannot be dismissed with it while the
            // request is running.
            changeButton.setText(getString(R.string.changing_ellipsis));
            cancelButton.setEnabled(false);
            newEmailConfirmation.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // After a back press or a rotation the views are gone; only a successful change is
            // still stored.
            if (!isAdded()) {
                if (jsonObject != null && 200 == jsonObject.optInt("response_code")) UserModel.updateEmail(newEmail);
                return;
            }
            // Restores the controls before the result is handled, so they are usable again whether
            // the change succeeded or not.
            changeButton.setText(getString(R.string.change));
            cancelButton.setEnabled(true);
            newEmailConfirmation.setEnabled(true);

            handleChangeEmailResponse(jsonObject);

        }
    }

    private void handleChangeEmailResponse(JSONObject response){
        // optInt returns 0 when response_code is absent or not numeric. Such replies fall through
        // to the network-error toast.
        if (response != null && 200 == response.optInt("response_code")) {
            // The stored email and the account screen both take the confirmation field's text,
            // which matched the new-email field when the task started.
            UserModel.updateEmail(newEmailConfirmation.getText().toString());
            MyAccountActivity.getInstance().email.setText(newEmailConfirmation.getText().toString());
            dismiss();
        } else {
            // Code 403 is handled like a missing user: a toast with the server's message, then
            // Util.shutdown, then finishing the activity.
            if (response != null && 403 == response.optInt("response_code", 0)){
                Toast.makeText(getContext(), response.optString("response_message"), Toast.LENGTH_LONG).show();
                Util.shutdown(getContext());
                getActivity().finish();
            } else if (response != null && 201 == response.optInt("response_code", 0)){
                Toast.makeText(getContext(), getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(getContext(), getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            }
            // Logged for every non-200 outcome, including a null response.
            Log.e(TAG, "failed to change email");
        }
    }
}
