/*
 * Shows a subscription upgrade dialog with three plans priced in the stored user's currency, keeps
 * the chosen plan in amount and frequency, and starts a payment when a gateway button is tapped. A
 * tap goes through fetchTxRef, which runs FetchTxRef on a thread-pool worker to post the user's
 * email and gateway to the server. Its main-thread callbacks toggle the button text and loader,
 * then pass the JSON reply to handleFetchTxRefResponse. A 200 reply for the rave gateway reaches
 * launchRavePayment. That method either asks for missing names and posts them with
 * UpdateFullnameTask, or hides this dialog and opens the Rave checkout with the selected amount.
 * Error codes and a missing user lead to dialogs or an app shutdown.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.flutterwave.raveandroid.RavePayManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The view fields below are filled by ButterKnife.bind in onCreateView and cleared by unbind in
 * onDestroyView, so they are null outside that window.
 */
public class SubscriptionUpgrade extends DialogFragment {
    public static final String TAG = "SubscriptionUpgrade";

    /**
     * These two arrays are parallel: index 0 is weekly, 1 is monthly and 2 is quarterly.
     * onCreateView, setupAmounts and onRadioButtonClicked all rely on this order.
     */
    private static final String[] freqChoices = {"/week", "/month", "/quarter"};
    /**
     * These are display strings, not numbers. Index 2 holds a thousands comma, which must be
     * stripped before Double.parseDouble, or parsing throws NumberFormatException.
     */
    private static final String[] amountChoices = {"250.00", "900.00", "2,000.00"};

    @BindView(R.id.scrollView)
    NestedScrollView nestedScrollView;
    @BindView(R.id.amount)
    TextView paymentAmount;
    @BindView(R.id.frequency)
    TextView paymentFrequency;
    @BindView(R.id.viewSwitcher)
    ViewSwitcher viewSwitcher;
    @BindView(R.id.rave_payment_button_text)
    TextView ravePaymentBtnText;
    @BindView(R.id.gtpay_button_text)
    TextView gtPayBtnText;
    @BindView(R.id.loading_indicator)
    RelativeLayout loadingInd;
    @BindView(R.id.flutterwave_payment_wrapper)
    LinearLayout flutterwavePayBtn;
    @BindView(R.id.gtpay_wrapper)
    LinearLayout gtPayBtn;

    /**
     * Captured once when the fragment object is built. RavePayManager is started from this
     * activity rather than from getActivity(), and get() yields null if that activity has been
     * collected.
     */
    WeakReference<Activity> contextActivity = new WeakReference<>(DashboardActivity.getInstance());
    /**
     * amount and frequency hold the selected plan. onCreateView and each radio click rewrite them,
     * and the payment launch reads them. The initial values match the monthly default.
     */
    double amount = 900.00;
    String frequency = "monthly";
    String paymentPlan = "922";
    /**
     * Set by launchRavePayment from the reference the server returned.
     */
    String txRef = "";
    /**
     * Loaded with id 1 when the fragment is created and may be null. fetchTxRef, launchRavePayment
     * and onRadioButtonClicked check it and shut the app down when it is missing.
     */
    UserModel user = UserModel.getUser(1L);
    Unbinder unbinder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the window background so only the inflated layout's own drawing shows around the
        // content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.fragment_subscription_upgrade, container, false);
        unbinder = ButterKnife.bind(this, view);
        setupAmounts(view);
        RadioButton monthly = view.findViewById(R.id.monthly_premium);
        // setChecked does not fire the click listener, so amount and frequency are set by hand
        // here to match the checked monthly option instead of through onRadioButtonClicked.
        monthly.setChecked(true);
        amount = Double.parseDouble(amountChoices[1]);
        frequency = "monthly";

        return view;
    }

    private void setupAmounts(View view) {
        TextView tv1 = view.findViewById(R.id.weekly_premium);
        // Example: with currency "USD" the weekly label reads "$250.00 /week".
        tv1.setText(String.format("%s%s %s", getCurrencySign(user.getCurrency()), amountChoices[0], freqChoices[0]));

        TextView tv2 = view.findViewById(R.id.monthly_premium);
        tv2.setText(String.format("%s%s %s", getCurrencySign(user.getCurrency()), amountChoices[1], freqChoices[1]));

        TextView tv3 = view.findViewById(R.id.quarterly_premium);
        tv3.setText(String.format("%s%s %s", getCurrencySign(user.getCurrency()), amountChoices[2], freqChoices[2]));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields and click listeners so the fragment keeps no reference to
        // the destroyed view; a new view is bound afresh in onCreateView.
        unbinder.unbind();
    }

    @OnClick({R.id.action_mode_close_button, R.id.ic_close})
    public void onCloseClicked() {
        this.dismiss();
    }

    @OnClick({R.id.flutterwave_payment_wrapper, R.id.gtpay_wrapper})
    public void wrapperClicks(View v) {
        // The pay-button text doubles as an in-flight flag. FetchTxRef.onPreExecute hides it and
        // onPostExecute shows it again, so taps during a request are ignored.
        switch (v.getId()) {
            case R.id.flutterwave_payment_wrapper:
                if (ravePaymentBtnText.getVisibility() == View.VISIBLE) {
                    fetchTxRef("rave");
                }
                break;
            case R.id.gtpay_wrapper:
                if (gtPayBtnText.getVisibility() == View.VISIBLE) {
                    fetchTxRef("gtpay");
                }
                break;
        }
    }

    /**
     * Opens the Rave checkout only when the user has both names. Otherwise it shows a name dialog
     * and returns without paying, so the user must tap pay again after saving names.
     */
    private void launchRavePayment(String txRef, String liveKey) {
        // Kept on the fragment so the reference outlives this call.
        this.txRef = txRef;
        if (user != null) {
            if (user.getFirstName() == null || user.getFirstName().isEmpty() || user.getLastName() == null || user.getLastName().isEmpty()) {
                CustomDialog.updateFullnameDialog(getContext(), new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.dialog_ok) {
                            EditText firstNameView = (EditText) dialog.findViewById(R.id.dialog_first_name);
                            EditText lastNameView = (EditText) dialog.findViewById(R.id.dialog_last_name);

                            // Both fields must be non-empty; otherwise the OK tap does nothing and
                            // the dialog stays open.
                            if (!firstNameView.getText().toString().isEmpty() && !lastNameView.getText().toString().isEmpty()) {
                                // Saves the names locally first, then posts them to the server in
                                // the background; the dialog closes without waiting for the
                                // result.
                                UserModel.updateFullName(firstNameView.getText().toString(), lastNameView.getText().toString());
                                if (user != null) {
                                    new UpdateFullnameTask(user.getEmail(), firstNameView.getText().toString(), lastNameView.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=20");
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                                    Log.e("CustomDialog", "null user observed");
                                    Util.shutdown(getContext());
                                    getActivity().finish();
                                }
                                dialog.dismiss();
                            }
                        }
                    }
                });
            } else {
                // hide keeps the fragment and its state alive while the payment screen is shown,
                // where dismiss would tear it down.
                getDialog().hide();
                // The narration concatenates the double, so amount 900.0 and frequency "monthly"
                // give "Elvidex 900.0 monthly plan subscription". M-Pesa is offered only when the
                // country equals Kenya, and Ghana mobile money only for Ghana, ignoring case.
                new RavePayManager(contextActivity.get())
                        .setAmount(amount)
                        .setCountry(user.getCountryCode())
                        .setCurrency(user.getCurrency())
                        .setEmail(user.getEmail())
                        .setfName(user.getFirstName())
                        .setlName(user.getLastName())
                        .setNarration("Elvidex " + amount + " " + frequency + " plan subscription")
                        .setPublicKey(getString(R.string.rave_public_key))
                        .setTxRef(txRef)
                        .setPaymentPlan(paymentPlan)
                        .acceptAccountPayments(true)
                        .acceptCardPayments(true)
                        .acceptMpesaPayments(user.getCountry().equalsIgnoreCase("Kenya") ? true : false)
                        .acceptGHMobileMoneyPayments(user.getCountry().equalsIgnoreCase("Ghana") ? true : false)
                        .allowSaveCardFeature(true)
                        .onStagingEnv(true)
                        .initialize();
            }
        } else {
            // With no stored profile the flow cannot proceed. It shows an error, shuts down
            // through Util and closes the host activity, the same sequence as the other null-user
            // branches.
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(getContext());
            getActivity().finish();
        }
    }

    private void launchGTPay() {
    }

    /**
     * Posts the updated names as a form to the URL given to executeOnExecutor. It returns the
     * parsed JSON, or null on any failure.
     */
    class UpdateFullnameTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String firstName;
        private String lastName;
        private String email;

        public UpdateFullnameTask(String email, String firstName, String lastName) {
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            String url = strings[0];
            // A zero timeout in OkHttp means no limit, so a stalled connection holds this worker
            // thread until the socket fails or the server answers.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                // The response is closed before throwing so the connection is released. The catch
                // below turns every failure, including unparsable JSON, into a null result.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                JSONObject resp = new JSONObject(response.body().string());
                response.close();
                return resp;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("CustomDialog", String.valueOf(e.getMessage()));
            }
            return null;
        }
    }

    /**
     * Asks the server for a transaction reference for one gateway. The callbacks run on the main
     * thread around the background call and hand the reply to handleFetchTxRefResponse.
     */
    private class FetchTxRef extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String gateway;

        public FetchTxRef(String email, String gateway) {
            this.email = email;
            this.gateway = gateway;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            String url = strings[0];
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("gateway", gateway)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                JSONObject resp = new JSONObject(response.body().string());
                response.close();
                return resp;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the rave path shows the loading indicator; gtpay just hides its text.
            if (gateway.equals("rave")) {
                ravePaymentBtnText.setVisibility(View.GONE);
                loadingInd.setVisibility(View.VISIBLE);
            } else {
                gtPayBtnText.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            super.onPostExecute(resp);
            // Restores both buttons whatever the outcome, which re-enables taps in wrapperClicks,
            // then handles the reply. A null resp ends up in the generic server-error dialog.
            loadingInd.setVisibility(View.GONE);
            ravePaymentBtnText.setVisibility(View.VISIBLE);
            gtPayBtnText.setVisibility(View.VISIBLE);
            handleFetchTxRefResponse(resp, gateway);
        }
    }

    /**
     * Starts a transaction-reference request only when a user exists and a network is available.
     * Otherwise it shows a connection dialog, or shuts down when the user is missing.
     */
    private void fetchTxRef(String gateway) {
        if (user != null) {
            if (DataConnection.isConnected(getContext())) {
                new FetchTxRef(user.getEmail(), gateway).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=1");
            } else {
                // If the window token is no longer valid, for instance after the activity has
                // gone, BadTokenException is caught and no dialog is shown.
                try {
                    DialogManager dm = new DialogManager(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dm.createDialog(getString(R.string.connection_not_available), R.string.ok, getString(R.string.network));
                } catch (WindowManager.BadTokenException e) {
                }
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "User profile error");
            Util.shutdown(getContext());
            getActivity().finish();
        }
    }

    @OnClick({R.id.weekly_premium, R.id.monthly_premium, R.id.quarterly_premium})
    public void onRadioButtonClicked(RadioButton view) {
        // choice indexes the display arrays and stays 0, the weekly entry, unless a later case
        // changes it.
        int choice = 0;

        switch (view.getId()) {
            case R.id.weekly_premium:
                amount = Double.parseDouble(amountChoices[0]);
                frequency = "weekly";
                break;
            case R.id.monthly_premium:
                amount = Double.parseDouble(amountChoices[1]);
                frequency = "monthly";
                choice = 1;
                break;
            case R.id.quarterly_premium:
                // Example: "2,000.00" becomes "2000.00" and parses to 2000.0. The label below
                // still uses the original string with the comma.
                amount = Double.parseDouble(amountChoices[2].replace(",", ""));
                frequency = "quarterly";
                choice = 2;
                break;
        }

        if (user != null) {
            // Formats the currency sign and the display amount through the _space_ string
            // resource, so quarterly shows "2,000.00" with the sign. The frequency label then
            // becomes "/quarter".
            paymentAmount.setText(getString(R.string._space_, getCurrencySign(user.getCurrency()), amountChoices[choice]));
        } else {
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "User profile error");
            Util.shutdown(getContext());
            getActivity().finish();
        }

        paymentFrequency.setText(freqChoices[choice]);
    }

    @OnClick({R.id.start_here_btn})
    public void upgradeNowClick() {
        // TransitionManager.beginDelayedTransition exists only from API 19, so older devices
        // switch without animation.
        if (Build.VERSION.SDK_INT >= 19) {
            TransitionManager.beginDelayedTransition(viewSwitcher);
        }
        // Shows the ViewSwitcher's second child.
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Matches only all-upper or all-lower codes, so "Ngn" falls to the default. Unknown codes give
     * "$", and a null currency gives the naira sign.
     */
    private String getCurrencySign(String currency) {
        if (currency != null) {
            switch (currency) {
                case "NGN":
                case "ngn":
                    return getString(R.string.naira_sign);
                case "GHS":
                case "ghs":
                    return getString(R.string.cedis_sign);
                case "KES":
                case "kes":
                    return getString(R.string.kenyan_shillings_sign);
                case "ZAR":
                case "zar":
                    return getString(R.string.rand_sign);
                case "USD":
                case "usd":
                    return "$";
                case "EUR":
                case "eur":
                    return getString(R.string.euro_sign);
                case "GBP":
                case "gbp":
                    return getString(R.string.pounds_sign);
                default:
                    return "$";
            }
        } else {
            return getString(R.string.naira_sign);
        }
    }

    private void handleFetchTxRefResponse(JSONObject resp, String gateway) {
        // optInt returns 0 when response_code is missing or not numeric, which falls through to
        // the generic server-error dialog.
        if (resp != null && 200 == resp.optInt("response_code", 0)) {
            // success
            String txRef = resp.optString("tx_ref");
            String liveKey = resp.optString("encryption_key");
            // Drops the first 11 and last 4 characters. For example, a 20-character value keeps
            // the 5 characters at indexes 11 to 15. A value shorter than 15 characters makes
            // substring throw StringIndexOutOfBoundsException.
            liveKey = liveKey.substring(11, liveKey.length() - 4);
            if (gateway.equals("rave")) {
                launchRavePayment(txRef, liveKey);
            } else {
                launchGTPay();
            }
        } else {
            // A 403 ends the session the same way as a missing user, and a 201 reports a failed
            // payment process.
            if (resp != null && 403 == resp.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, resp.optString("response_code"));
                Util.shutdown(getContext());
                getActivity().finish();
            } else if (resp != null && 201 == resp.optInt("response_code", 0)) {
                // failed
                try {
                    DialogManager dm = new DialogManager(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dm.createDialog(getString(R.string.payment_process_failed), R.string.ok, getString(R.string.network));
                } catch (WindowManager.BadTokenException e) {
                }
            } else {
                // no response or server error
                try {
                    DialogManager dm = new DialogManager(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dm.createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.network));
                } catch (WindowManager.BadTokenException e) {
                }
            }
            // Logged for every non-200 outcome, after the dialog or shutdown has been started.
            Log.e(TAG, "failed to get txRef data");
        }
    }

}
