/*
 * Edits the stored user's first and last name. onActivityCreated loads user 1 and fills in both
 * fields, or closes the dialog and ends the session when no user is stored. saveBtnClicked trims
 * and checks the names and the connection, then starts UpdateFullnameTask. The task disables the
 * buttons, posts the email and names, re-enables the buttons on the main thread and passes the
 * reply to handleUpdateFullnameResponse. Within this class that handler is the only place
 * UserModel is written, and it also refreshes the SettingsFragment instance when one exists.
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
 * Settings "edit profile" dialog: edits the stored user's first and last name and saves them with
 * the same full-name call the payment screens use. The local copy changes only after the server
 * accepts the names.
 */
public class EditProfile extends DialogFragment {
    /**
     * Log tag, the simple class name "EditProfile".
     */
    public static final String TAG = EditProfile.class.getSimpleName();
    /**
     * Set in onCreateView and released in onDestroyView; unbinding nulls the view fields that
     * onPostExecute checks.
     */
    Unbinder unbinder;

    @BindView(R.id.dialog_first_name)
    TextInputEditText firstName;
    @BindView(R.id.dialog_last_name)
    TextInputEditText lastName;
    @BindView(R.id.cancel_button)
    Button cancelButton;
    @BindView(R.id.save_button)
    Button saveButton;

    /**
     * Null until onActivityCreated; if it stays null, saveBtnClicked sends nothing and shows
     * nothing.
     */
    UserModel user;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_edit_profile, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The stored user is looked up by the fixed id 1L, as in EditPasswordDialog.
        user = UserModel.getUser(1L);
        if (user != null) {
            // The fields are filled here because user is loaded at this step; the bound views
            // already exist from onCreateView.
            firstName.setText(user.getFirstName());
            lastName.setText(user.getLastName());
        } else {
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

    @OnClick(R.id.save_button)
    public void saveBtnClicked() {
        // Trimmed before checking and sending, so "  Ann " is saved as "Ann" and a name of only
        // spaces counts as empty.
        String first = firstName.getText().toString().trim();
        String last = lastName.getText().toString().trim();
        // Both names are needed, as in the payment screens' full-name dialog.
        if (first.isEmpty()) {
            firstName.requestFocus();
            Toast.makeText(getContext(), getString(R.string.names_cannot_empty), Toast.LENGTH_LONG).show();
        } else if (last.isEmpty()) {
            lastName.requestFocus();
            Toast.makeText(getContext(), getString(R.string.names_cannot_empty), Toast.LENGTH_LONG).show();
        } else if (!DataConnection.isConnected(getContext())) {
            Toast.makeText(getContext(), getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
        } else if (user != null) {
            // The trimmed values are passed, so the server and, on success, the local store get
            // the same text.
            new UpdateFullnameTask(user.getEmail(), first, last).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    AppConfig.SERVERENDPOINT + "user.php?process_id=20");
        }
    }

    private class UpdateFullnameTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * These strings shadow the dialog's firstName and lastName views inside the task; here
         * they hold the trimmed names.
         */
        private String email, firstName, lastName;

        public UpdateFullnameTask(String email, String firstName, String lastName) {
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both buttons stay disabled during the request, so the dialog can't be cancelled or
            // saved twice.
            saveButton.setEnabled(false);
            cancelButton.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // params[0] is the endpoint URL; a null reply from Util.post is treated as a network
            // error by the handler.
            return Util.post(params[0], new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .build());
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The dialog may be gone by now; its views are then unbound.
            if (saveButton == null) {
                return;
            }
            saveButton.setEnabled(true);
            cancelButton.setEnabled(true);
            // The task's own copies are passed, not the fields' current text, so the names stored
            // are exactly those the server accepted.
            handleUpdateFullnameResponse(result, firstName, lastName);
        }
    }

    /**
     * 200 stores the names and refreshes the settings header. 201 shows the server's message, 403
     * ends the session, anything else is a network error.
     */
    private void handleUpdateFullnameResponse(JSONObject result, String first, String last) {
        if (result != null && 200 == result.optInt("response_code", 0)) {
            // Written only on 200 and before refresh is called, so the refreshed settings screen
            // can read the new names.
            UserModel.updateFullName(first, last);
            Toast.makeText(getContext(), getString(R.string.fullname_successful), Toast.LENGTH_LONG).show();
            // getInstance can return null, and then refresh is skipped.
            if (SettingsFragment.getInstance() != null) {
                SettingsFragment.getInstance().refresh();
            }
            dismiss();
        } else if (result != null && 403 == result.optInt("response_code", 0)) {
            Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
            Util.shutdown(getContext());
            getActivity().finish();
        } else if (result != null && 201 == result.optInt("response_code", 0)) {
            // 201 leaves the dialog open with the typed names, so they can be corrected and saved
            // again.
            Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
        }
    }
}
