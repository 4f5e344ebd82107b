/*
 * Lets the signed-in user change their password from a dialog. onCreateView inflates the layout
 * and binds the views with ButterKnife, and onActivityCreated loads the stored user with id 1. The
 * change button checks the three fields, then starts ChangePasswordTask on the thread pool. The
 * task disables both buttons, posts the email and both hashed passwords, re-enables the buttons
 * and passes the JSON reply to handleChangePasswordResponse, which picks the message by
 * response_code. onDestroyView releases the binding, and the task checks for that before it
 * touches any view.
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

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.AppConfig;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;


import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * Change-password dialog of MyAccountActivity, the sibling of EditEmailDialog. The current
 * password proves the change; both passwords are sent only as salted hashes.
 */
public class EditPasswordDialog extends DialogFragment {
    /**
     * Log tag, the simple class name "EditPasswordDialog".
     */
    public static final String TAG = EditPasswordDialog.class.getSimpleName();
    Unbinder unbinder;

    /**
     * Current password; it must be non-empty before any request is sent.
     */
    @BindView(R.id.password)
    TextInputEditText password;
    @BindView(R.id.new_password)
    TextInputEditText newPassword;
    @BindView(R.id.new_password_confirmation)
    TextInputEditText newPasswordConfirmation;
    @BindView(R.id.cancel_button)
    Button cancelButton;
    @BindView(R.id.change_button)
    Button changeButton;

    /**
     * Loaded in onActivityCreated and null only when no user with id 1 is stored, in which case
     * changeBtnClicked takes its last branch and ends the session.
     */
    UserModel user;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the view is returned and the fragment machinery attaches it.
        View view = inflater.inflate(R.layout.fragment_settings_edit_password, container, false);
        // Fills the @BindView fields and wires the @OnClick methods; the returned Unbinder undoes
        // both.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no stored user the dialog closes, Util.shutdown is called and the host activity
        // finishes.
        user = UserModel.getUser(1L);
        if (user == null) {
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
        // Nulls the view fields, so a task that finishes after this sees changeButton == null and
        // stops before touching the views.
        unbinder.unbind();
    }

    @OnClick(R.id.cancel_button)
    public void cancelBtnClicked() {
        dismiss();
    }

    @OnClick(R.id.change_button)
    public void changeBtnClicked() {
        // Checks run in this order: connection, current password, new password, confirmation,
        // stored user. The first one that fails shows its own message and nothing is sent.
        if (DataConnection.isConnected(getContext())) {
            // Only emptiness is checked, and the text is not trimmed, so passwords are sent
            // exactly as typed, spaces included.
            if (password.getText().toString().isEmpty()) {
                password.requestFocus();
                Toast.makeText(getContext(), getString(R.string.password_cannot_empty), Toast.LENGTH_LONG).show();
            } else if (newPassword.getText().toString().isEmpty()) {
                newPassword.requestFocus();
                Toast.makeText(getContext(), getString(R.string.empty_password), Toast.LENGTH_LONG).show();
            } else if (!newPassword.getText().toString().equals(newPasswordConfirmation.getText().toString())) {
                newPasswordConfirmation.requestFocus();
                Toast.makeText(getContext(), getString(R.string.confirm_password_mismatch), Toast.LENGTH_LONG).show();
            } else if (user != null) {
                // The fields are read at click time on the main thread; the endpoint URL is the
                // only entry of params.
                new ChangePasswordTask(user.getEmail(), password.getText().toString(), newPassword.getText().toString())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.SERVERENDPOINT + "user.php?process_id=17");
            } else {
                dismiss();
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, "null user observed");
                Util.shutdown(getContext());
                getActivity().finish();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR, so it is not queued behind other AsyncTasks on the serial
     * executor. As an inner class it refers to the dialog, which is why onPostExecute checks the
     * views first.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Copies of the input, taken before the background step starts, so later edits to the
         * fields do not change what is sent.
         */
        private String email, password, newPassword;

        public ChangePasswordTask(String email, String password, String newPassword) {
            this.email = email;
            this.password = password;
            this.newPassword = newPassword;
        }

        /**
         * Runs off the main thread with params[0] as the URL; whatever Util.post returns,
         * including null, goes to onPostExecute.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            // Only salted hashes are sent, never the typed passwords.
            return Util.post(params[0], new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("password", Util.saltHashPassword(password))
                    .add("new_password", Util.saltHashPassword(newPassword))
                    .build());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both buttons stay disabled until the reply arrives, so the dialog can't be cancelled
            // or a second request started meanwhile.
            changeButton.setText(getString(R.string.changing_ellipsis));
            changeButton.setEnabled(false);
            cancelButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The dialog may be gone by now; its views are then unbound.
            if (changeButton == null) {
                return;
            }
            // Restored before the reply is handled, so a failed attempt can be retried from the
            // same dialog.
            changeButton.setText(getString(R.string.change));
            changeButton.setEnabled(true);
            cancelButton.setEnabled(true);

            handleChangePasswordResponse(jsonObject);
        }
    }

    /**
     * A null reply, or one without response_code (read as 0 by optInt), lands in the network error
     * branch.
     */
    private void handleChangePasswordResponse(JSONObject response) {
        // response_code is read from the JSON body: 200 changed, 201 wrong current password, 403
        // session ended. Anything else is a network error.
        if (response != null && 200 == response.optInt("response_code")) {
            Toast.makeText(getContext(), getString(R.string.password_changed), Toast.LENGTH_LONG).show();
            dismiss();
        } else {
            // 403 shows the server's own message, then Util.shutdown runs and the host activity
            // finishes.
            if (response != null && 403 == response.optInt("response_code", 0)) {
                Toast.makeText(getContext(), response.optString("response_message"), Toast.LENGTH_LONG).show();
                Util.shutdown(getContext());
                getActivity().finish();
            } else if (response != null && 201 == response.optInt("response_code", 0)) {
                // 201 puts the focus back on the current password so it can be retyped; the new
                // password fields keep their text.
                password.requestFocus();
                Toast.makeText(getContext(), getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            }
            // Logged for every reply other than 200, including 403 and 201.
            Log.e(TAG, "failed to change password");
        }
    }
}
