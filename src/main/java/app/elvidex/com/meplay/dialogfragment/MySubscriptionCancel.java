/*
 * Asks a subscribed user to confirm dropping to the free plan, and on confirmation posts the
 * user's email to the payment endpoint off the main thread. onActivityCreated loads the stored
 * user into the user field, which the free plan click later reads; with no stored user the session
 * ends and the host activity finishes. CancelSubscriptionTask locks the controls, posts, unlocks
 * them and passes the JSON reply to handleCancelSubscriptionResponse. On success that handler
 * updates the stored user, then the running MusicService, then ManageSubscriptionActivity, in that
 * order.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.elvidex.com.meplay.ManageSubscriptionActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.AppConfig;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;


import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * Confirmation dialog of ManageSubscriptionActivity for a user on any plan other than "free"
 * (including the trial). The free plan button cancels the subscription on the server and stores
 * the plan the server returns; the cancel button and the close icon keep the plan.
 */
public class MySubscriptionCancel extends DialogFragment {
    public static final String TAG = "MySubscriptionCancel";

    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.ic_close)
    ImageView closeIcon;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.free_plan_btn)
    Button freePlanBtn;
    @BindView(R.id.cancel_button)
    Button cancelButton;

    Unbinder unbinder;
    /**
     * Set in onActivityCreated and left null when no user is stored; onClick checks it before
     * starting a request.
     */
    UserModel user;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_subscription_cancel, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The stored user is looked up by id 1L, the same id the other dialogs use.
        user = UserModel.getUser(1L);
        if (user != null) {
            // When the stored name is empty the greeting falls back to the "hey" string; isEmpty
            // is called on the name directly.
            title.setText(getString(R.string.sure_to_cancel_sub,
                    (user.getUserName().isEmpty()) ? getString(R.string.hey) : user.getUserName()));
            // The picture is downloaded only when a profile image path is stored; otherwise the
            // layout's own image stays.
            if (!TextUtils.isEmpty(user.getProfileImage())) {
                new Util().downloadProfileImageBitmap(getContext(), user.getProfileImage(), 2, image);
            }
        } else {
            // Without a user the dialog closes, a toast and an error log explain why,
            // Util.shutdown runs and the host activity finishes.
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

    @OnClick({R.id.ic_close, R.id.free_plan_btn, R.id.cancel_button})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_close:
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.free_plan_btn:
                // With no connection only a toast is shown and nothing is sent; the dialog stays
                // open for another try.
                if (!DataConnection.isConnected(getContext())) {
                    Toast.makeText(getContext(), getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
                } else if (user != null) {
                    // The URL is the task's single parameter, read back as params[0] in
                    // doInBackground; the email is taken now and kept in the task.
                    new CancelSubscriptionTask(user.getEmail()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            AppConfig.SERVERENDPOINT + "payment.php?process_id=16");
                }
                break;
        }
    }

    private class CancelSubscriptionTask extends AsyncTask<String, Void, JSONObject> {
        private String email;

        public CancelSubscriptionTask(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every control is locked while the request runs, so the dialog cannot be closed or
            // the request sent twice.
            freePlanBtn.setEnabled(false);
            cancelButton.setEnabled(false);
            closeIcon.setEnabled(false);
            freePlanBtn.setText(getString(R.string.processing));
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // The form carries only the client code and the email. A null reply is treated by the
            // response handler as a network error.
            return Util.post(params[0], new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .build());
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The dialog may already be gone; then there is nothing left to update here.
            if (freePlanBtn == null) {
                return;
            }
            // Controls are unlocked and the label restored before the reply is handled, so after a
            // 201 or a network error the user can try again or close.
            freePlanBtn.setEnabled(true);
            cancelButton.setEnabled(true);
            closeIcon.setEnabled(true);
            freePlanBtn.setText(getString(R.string.switch_to_free_plan));
            handleCancelSubscriptionResponse(result);
        }
    }

    /**
     * On 200 the reply's "subscription" object (User fields) holds the plan after the cancel. It is
     * stored, passed to the service, and the manage screen is redrawn. 403 ends the session, 201
     * shows the server's message, anything else a network error.
     */
    private void handleCancelSubscriptionResponse(JSONObject result) {
        if (result != null && 200 == result.optInt("response_code", 0)) {
            // The subscription object is mapped onto the User model with Gson, and only its
            // subscription fields are used below.
            User subscription = new Gson().fromJson(result.optJSONObject("subscription").toString(), User.class);
            // The amount is stored as text through String.valueOf, and the trial flag stored here
            // comes from the reply as well.
            UserModel.updateSubscription(subscription.getSubscriptionPlan(), subscription.getSubscriptionType(),
                    String.valueOf(subscription.getSubscriptionAmount()), subscription.getSubscriptionStart(),
                    subscription.getSubscriptionEnd(), subscription.isDoneTrial());

            // getInstance() returns null when no service is running; then only the stored copy
            // changes.
            MusicService musicService = MusicService.getInstance();
            if (musicService != null) {
                musicService.updateSubStatus(subscription.getSubscriptionPlan(), subscription.getSubscriptionType(),
                        String.valueOf(subscription.getSubscriptionAmount()), subscription.getSubscriptionStart(),
                        subscription.getSubscriptionEnd());
                // Expiration checking stops only when the new plan is exactly "free"; any other
                // plan keeps it running.
                if (subscription.getSubscriptionPlan().equals("free")) {
                    musicService.cancelSubExpirationCheck();
                }
            }

            // The manage screen is redrawn only if its instance is still set, so it shows the
            // stored plan just written.
            if (ManageSubscriptionActivity.getInstance() != null) {
                ManageSubscriptionActivity.getInstance().updateUi();
            }

            Toast.makeText(getContext(), getString(R.string.sub_cancelled), Toast.LENGTH_LONG).show();
            dismiss();
        } else {
            // A 403 ends the session the same way as a missing user: toast, Util.shutdown, and the
            // activity finishes.
            if (result != null && 403 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
                Util.shutdown(getContext());
                getActivity().finish();
            } else if (result != null && 201 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            }
            // Every non-200 outcome reaches this log, including a 201 whose message was shown, and
            // the dialog stays open.
            Log.e(TAG, "failed to cancel subscription");
        }
    }
}
