package app.elvidex.com.meplay.dialogfragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.dialog.dialogplus.ViewHolder;
import app.elvidex.com.meplay.model.SubPlan;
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
import butterknife.Unbinder;

import com.flutterwave.raveandroid.RaveConstants;
import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RavePayManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the radio-group listener so the plan dialog built in launchPlanDialog reports each
 * selection back to this fragment, which keeps the selected frequency, plan index and amount in
 * its own fields for the later payment steps.
 */
public class WalletAccountDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    public static final String TAG = "WalletAccountDialog";

    /**
     * The views below are filled in by ButterKnife.bind in onCreateView and stay null until then,
     * so no method that touches them may run before the view exists; unbinder holds the handle
     * that bind returns.
     */
    @BindView(R.id.wallet_balance)
    TextView walletBalance;
    @BindView(R.id.wallet_history)
    TextView walletHist;
    @BindView(R.id.activate)
    TextView activate;
    @BindView(R.id.subscribe)
    TextView subscribe;
    @BindView(R.id.activate_instr)
    TextView activateInstr;
    @BindView(R.id.fund_wallet)
    TextView fundWallet;
    @BindView(R.id.transfer_funds)
    TextView transferFunds;
    @BindView(R.id.sub_plan_container)
    LinearLayout subPlanCont;
    @BindView(R.id.sub_plan_radio_group)
    RadioGroup subPlanRadioGr;
    @BindView(R.id.balance_container)
    LinearLayout balanceCont;
    @BindView(R.id.back_button)
    ImageView backBtn;
    @BindView(R.id.loading_indicator)
    RelativeLayout loadingInd;
    @BindView(R.id.buttons_container)
    LinearLayout btnsCont;


    Unbinder unbinder;

    /**
     * Static handle to the fragment whose view was created most recently; it is written at the end
     * of onCreateView and read through getInstance.
     */
    private static WalletAccountDialog sFragment;

    /**
     * Reference issued by the server through FetchTxRef; it stays empty until launchRavePayment
     * stores it, and the funding, error and cancel requests all send whatever value it holds at
     * that time.
     */
    String txRef;
    UserModel user;
    /**
     * Plans from the last successful plan fetch, replaced as a whole on each fetch; it is null
     * until then, and launchPlanDialog, onCheckedChanged and getChosenPlan all index into it.
     */
    private SubPlan[] plans;
    /**
     * Index into plans for the current selection; the starting value of 2 is also what
     * launchPlanDialog uses to pick the radio when exactly one plan arrives.
     */
    int chosenPlan = 2;
    /**
     * Amount handed to Rave and to the funding and report requests; it keeps this starting value
     * until a checked radio overwrites it with the chosen plan's amount.
     */
    double amount = 900;
    String frequency = "monthly";

    /**
     * Runs when the fragment object is created, before it is attached or has a view, so the user
     * is already loaded when onCreateView reads it; initUser both assigns the field and returns
     * it, and the assignment here stores the same result again.
     */
    public WalletAccountDialog() {
        txRef = "";
        user = initUser();
    }

    /**
     * Returns the fragment whose view was created most recently, or null while no instance has
     * reached the end of onCreateView.
     */
    public static WalletAccountDialog getInstance() {
        return sFragment;
    }

    /**
     * Loads the stored user with id 1; when there is none it shows the profile error toast, calls
     * Util.shutdown, dismisses the dialog and returns null, which the constructor then stores in
     * user.
     */
    private UserModel initUser() {
        user = UserModel.getUser(1L);
        if (user == null) {
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(getContext());
            getDialog().dismiss();
            return null;
        }
        return user;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_account_dialog, container, false);
        unbinder = ButterKnife.bind(this, view);

        Log.e(TAG, user.toString());

        // Only users whose trial is done get the wallet section: the activation text and button
        // are hidden and the history, balance, fund and transfer views are shown; for other users
        // the layout's own visibility stays as inflated.
        if (user.isDoneTrial()) {
            activateInstr.setVisibility(View.GONE);
            activate.setVisibility(View.GONE);

            walletHist.setVisibility(View.VISIBLE);
            balanceCont.setVisibility(View.VISIBLE);
            fundWallet.setVisibility(View.VISIBLE);
            transferFunds.setVisibility(View.VISIBLE);

            // The cached wallet with id 1 is shown as it is without asking the server; only when
            // no wallet is cached does getWallet fetch one, and its handler caches and displays
            // the reply.
            WalletModel wallet = WalletModel.getWallet(1L);
            if (wallet != null)
                walletBalance.setText(getString(R.string.balance_text, wallet.getCurrency(), String.valueOf(wallet.getBalance())));
            else
                getWallet();
        }

        // Set after the view is built, so getInstance keeps returning the previous instance, or
        // null, until this point is reached.
        sFragment = this;

        return view;
    }

    @OnClick(R.id.back_button)
    public void goBack() {
        getDialog().dismiss();
    }

    /**
     * Starts the funding chain; nothing else happens on this click, and the plan dialog appears
     * only if the plan fetch succeeds with at least one plan.
     */
    @OnClick(R.id.fund_wallet)
    public void fundWallet() {
        getPlans();
    }

    /**
     * Sends the user's email to the wallet endpoint on the shared pool executor when a connection
     * is reported, otherwise shows the connection dialog and sends nothing.
     */
    private void getWallet() {
        if (DataConnection.isConnected(getContext())) {
            FetchWalletTask fetchWalletTask = new FetchWalletTask(user.getEmail());
            fetchWalletTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=15");
        } else {
            showNoConnectionDialog(R.string.connection_not_available);
        }
    }

    /**
     * Keeps the started task in the task field and sends the user's email and ISO code; with no
     * connection it shows the plan-specific connection message instead.
     */
    private void getPlans() {
        if (DataConnection.isConnected(getContext())) {
            task = new FetchPlansTask(user.getEmail(), user.getIso());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=8");
        } else {
            showNoConnectionDialog(R.string.no_connection_for_plans);
        }
    }

    /**
     * Asks the user to confirm a deduction before a transfer; only the positive button starts
     * startTransfer, while any click dismisses the confirmation dialog.
     */
    private void promptUserDeductible(final String amount, final String recipient) {
        CustomDialog.showMessageOKCancel(getContext(), null, getString(R.string._deducted_to_fund_, amount, recipient), getString(R.string.continue_caps),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.dialog_positive) {
                            startTransfer(recipient, amount);
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The gateway string travels inside the task to handleFetchTxRefResponse, which uses it to
     * decide which payment screen to open once the reference arrives.
     */
    private void fetchTxRef(String gateway) {
        if (DataConnection.isConnected(getContext())) {
            FetchTxRef fetchTxRef = new FetchTxRef(user.getEmail(), gateway);
            fetchTxRef.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=1");
        } else {
            showNoConnectionDialog(R.string.connection_not_available);
        }
    }

    /**
     * Shows a one-button message dialog titled with the network string; a BadTokenException, which
     * the window manager throws when the window token is no longer valid, is caught so the dialog
     * is simply not shown.
     */
    private void showNoConnectionDialog(int message_id) {
        try {
            new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).createDialog(getString(message_id), R.string.ok, getString(R.string.network));
        } catch (WindowManager.BadTokenException badToken) {
        }
    }

    /**
     * Collects device info, app type and country code at the moment of the call and posts them
     * with the recipient and amount; the reply goes to handleTransferFundResponse.
     */
    private void startTransfer(final String recipient, String amount) {
        if (DataConnection.isConnected(getContext())) {
            TransferFundTask transferFund = new TransferFundTask(user.getEmail(), recipient, amount,
                    ContextUtils.getDeviceInfo(getContext(), getActivity()), ContextUtils.appType(), user.getCountryCode());
            transferFund.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=13");
        } else {
            showNoConnectionDialog(R.string.connection_not_available);
        }
    }

    /**
     * Opens the Rave payment screen for the amount currently held in the field, or asks for the
     * user's names first when either is missing.
     */
    private void launchRavePayment(String txRef, String encryptionKey) {
        // The reference is stored before the name check, so even when the name dialog is shown
        // instead of Rave, later error or cancel reports send this reference.
        this.txRef = txRef;
        // Both names must be non-null and non-empty; if either fails the check, the name dialog
        // below is shown and no payment screen opens.
        if (!(user.getFirstName() == null || user.getFirstName().isEmpty() ||
                user.getLastName() == null || user.getLastName().isEmpty())) {
            Log.e(TAG, user.toString());
            // The builder is set for the live environment without pre-authorisation, allows
            // account and card payments and saved cards, and turns on M-Pesa only when the stored
            // country equals Kenya and Ghana mobile money only when it equals Ghana, both compared
            // ignoring case; Rave's outcome is read in onActivityResult.
            new RavePayManager(getActivity())
                    .setAmount(amount)
                    .setCountry(user.getCountryCode())
                    .setCurrency(user.getCurrency())
                    .setEmail(user.getEmail())
                    .setfName(user.getFirstName())
                    .setlName(user.getLastName())
                    .setNarration("Elvidex Wallet funding")
                    .setPublicKey(getString(R.string.rave_public_key))
                    .isPreAuth(false)
                    .setEncryptionKey(encryptionKey)
                    .setTxRef(txRef)
                    .acceptAccountPayments(true)
                    .acceptCardPayments(true)
                    .acceptMpesaPayments(user.getCountry().equalsIgnoreCase("Kenya"))
                    .acceptGHMobileMoneyPayments(user.getCountry().equalsIgnoreCase("Ghana"))
                    .allowSaveCardFeature(true)
                    .onStagingEnv(false)
                    .initialize();
        } else
            CustomDialog.updateFullnameDialog(getContext(), new OnClickListener() {
                @Override
                public void onClick(DialogPlus dialogPlus, View v) {
                    // Only the OK button is handled; if either name field is empty nothing happens
                    // and the dialog stays open, so the user can correct it.
                    if (v.getId() == R.id.dialog_ok) {
                        EditText firstNameEdt = (EditText) dialogPlus.findViewById(R.id.dialog_first_name);
                        EditText lastNameEdt = (EditText) dialogPlus.findViewById(R.id.dialog_last_name);

                        if (!(firstNameEdt.getText().toString().isEmpty() || lastNameEdt.getText().toString().isEmpty())) {

                            // The names are saved locally before the server request, so the local
                            // record keeps them even when the update later fails; this branch does
                            // not start the payment itself.
                            UserModel.updateFullName(firstNameEdt.getText().toString(), lastNameEdt.getText().toString());

                            UpdateFullnameTask updateTask = new UpdateFullnameTask(user.getEmail(), firstNameEdt.getText().toString(),
                                    lastNameEdt.getText().toString());
                            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=20");

                            dialogPlus.dismiss();
                        }
                    }
                }
            });
    }

    private void launchGTPay(){

    }

    /**
     * Builds the plan choice dialog from the current plans array, so it must only run after a
     * fetch has filled plans; the guard in handleFetchPlansResponse ensures at least one plan.
     */
    private void launchPlanDialog() {
        DialogPlus dialog = DialogPlus.newDialog(getContext())
                .setContentHolder(new ViewHolder(R.layout.fragment_fund_amount_choice_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialogPlus, View v) {
                        // OK starts the reference fetch for the Rave gateway without closing this
                        // dialog, and only the close button dismisses it; other clicks are
                        // ignored.
                        if (v.getId() == R.id.dialog_ok) {
                            fetchTxRef("rave");
                        } else if (v.getId() == R.id.dialog_close) {
                            dialogPlus.dismiss();
                        }
                    }

                })
                .create();

        // The payment group is made visible here, and each frequency radio becomes visible only
        // when the loop below finds a plan with that frequency.
        RadioGroup paymentGr = (RadioGroup) dialog.findViewById(R.id.payment_radio_group);
        paymentGr.setVisibility(View.VISIBLE);

        RadioButton dailyRadio = (RadioButton) dialog.findViewById(R.id.daily_premium);
        RadioButton weeklyRadio = (RadioButton) dialog.findViewById(R.id.weekly_premium);
        RadioButton monthlyRadio = (RadioButton) dialog.findViewById(R.id.monthly_premium);
        RadioButton quarterlyRadio = (RadioButton) dialog.findViewById(R.id.quarterly_premium);
        RadioButton yearlyRadio = (RadioButton) dialog.findViewById(R.id.yearly_premium);

        // Each plan is matched, ignoring case, against the five known frequencies; a plan with any
        // other frequency shows no radio, and when two plans share a frequency the later one's
        // text overwrites the earlier one's.
        for (int i = 0; i < plans.length; i++) {

            if (plans[i].getIntervalFreq().equalsIgnoreCase("daily")) {
                dailyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.daily_premium, i);
            }

            if (plans[i].getIntervalFreq().equalsIgnoreCase("weekly")) {
                weeklyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.weekly_premium, i);
            }

            if (plans[i].getIntervalFreq().equalsIgnoreCase("monthly")) {
                monthlyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.monthly_premium, i);
            }

            if (plans[i].getIntervalFreq().equalsIgnoreCase("quarterly")) {
                quarterlyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.quarterly_premium, i);
            }

            if (plans[i].getIntervalFreq().equalsIgnoreCase("yearly")) {
                yearlyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.yearly_premium, i);
            }
        }

        // The listener is attached before the default radio is checked, so the check call fires
        // onCheckedChanged and replaces the starting amount and frequency with the selected plan's
        // values.
        paymentGr.setOnCheckedChangeListener(this);
        // With one plan the stored chosenPlan picks the radio; otherwise the last index does, so 3
        // plans give index 2 and the monthly radio, and 5 plans give 4 and the yearly radio; with
        // 6 or more no case matches, nothing is checked and amount keeps its previous value.
        int radioIndex = plans.length == 1 ? chosenPlan : plans.length - 1;
        switch (radioIndex) {
            case 0:
                paymentGr.check(dailyRadio.getId());
                break;
            case 1:
                paymentGr.check(weeklyRadio.getId());
                break;
            case 2:
                paymentGr.check(monthlyRadio.getId());
                break;
            case 3:
                paymentGr.check(quarterlyRadio.getId());
                break;
            case 4:
                paymentGr.check(yearlyRadio.getId());
                break;
        }

        dialog.show();
    }

    /**
     * Maps the checked radio to a frequency, finds that frequency's index in plans and parses its
     * amount; ids outside the five radios change nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.daily_premium:
                frequency = "daily";
                chosenPlan = getChosenPlan(frequency);
                // The amount string goes through Double.parseDouble, so a plan amount that is not
                // a plain number throws NumberFormatException here.
                amount = Double.parseDouble(plans[chosenPlan].getAmount());
                break;
            case R.id.weekly_premium:
                frequency = "weekly";
                chosenPlan = getChosenPlan(frequency);
                amount = Double.parseDouble(plans[chosenPlan].getAmount());
                break;
            case R.id.monthly_premium:
                frequency = "monthly";
                chosenPlan = getChosenPlan(frequency);
                amount = Double.parseDouble(plans[chosenPlan].getAmount());
                break;
            case R.id.quarterly_premium:
                frequency = "quarterly";
                chosenPlan = getChosenPlan(frequency);
                amount = Double.parseDouble(plans[chosenPlan].getAmount());
                break;
            case R.id.yearly_premium:
                frequency = "yearly";
                chosenPlan = getChosenPlan(frequency);
                amount = Double.parseDouble(plans[chosenPlan].getAmount());
                break;
        }
    }

    /**
     * Writes currency sign, amount and capitalised frequency into the radio's text; for a USD user
     * and a plan with amount 9.99 and frequency monthly the text is $9.99 Monthly.
     */
    private void setupAmounts(DialogPlus dialog, int viewId, int i) {
        ((TextView) dialog.findViewById(viewId))
                .setText(String.format("%s%s %s", getCurrencySign(user.getCurrency())
                        , plans[i].getAmount(), capFirstLetter(plans[i].getIntervalFreq())));
    }

    /**
     * A null currency gives the naira sign; codes match only in all capitals or all lower case, so
     * a mixed-case value such as Usd falls to the default dollar sign.
     */
    private String getCurrencySign(String currency) {
        if (currency == null)
            return getString(R.string.naira_sign);
        switch (currency) {
            case "NGN":
            case "ngn":
                return getString(R.string.naira_sign);
            case "USD":
            case "usd":
                return "$";
            case "EUR":
            case "eur":
                return getString(R.string.euro_sign);
            case "GBP":
            case "gbp":
                return getString(R.string.pounds_sign);
            case "KES":
            case "kes":
                return getString(R.string.kenyan_shillings_sign);
            case "GHS":
            case "ghs":
                return getString(R.string.cedis_sign);
            case "ZAR":
            case "zar":
                return getString(R.string.rand_sign);
            default:
                return "$";
        }
    }

    /**
     * Upper-cases only the first character and keeps the rest, so weekly becomes Weekly; an empty
     * string makes charAt(0) throw StringIndexOutOfBoundsException.
     */
    private String capFirstLetter(String interval) {
        interval = String.valueOf(interval.charAt(0)).toUpperCase().concat(interval.substring(1));
        return interval;
    }

    /**
     * Scans every plan and keeps the last index whose frequency matches ignoring case, so with
     * duplicates the later plan wins; when none matches the result is 0, the first plan.
     */
    private int getChosenPlan(String frequency) {
        int chosen = 0;
        for (int i = 0; i < plans.length; i++) {
            if (plans[i].getIntervalFreq().equalsIgnoreCase(frequency))
                chosen = i;
        }
        return chosen;
    }

    /**
     * Holds the most recently started plan fetch; it is written in getPlans.
     */
    FetchPlansTask task;

    /**
     * Posts the email and ISO code to the plan endpoint passed as the first execute argument, and
     * delivers the parsed JSON, or null on any failure, to handleFetchPlansResponse on the main
     * thread.
     */
    private class FetchPlansTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Kept in a field so each path can close it; it is replaced on every run.
         */
        private Response response;
        private String email;
        private String countryCode;

        public FetchPlansTask(String email, String countryCode) {
            this.email = email;
            this.countryCode = countryCode;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // OkHttp reads a value of zero as no timeout, so connect, read and write may wait
            // indefinitely; a new client is built for each request.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // The form sends a fixed client code plus the caller's email and ISO code; the
            // Authorization header added next comes from Util.getAuthorization.
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("iso_code", countryCode)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            // Every exception inside this block, whether network, HTTP status or JSON parsing, is
            // caught below and turns into a null result, which the handler treats as a generic
            // server error.
            try {
                response = client.newCall(request).execute();

                // A non-2xx status closes the response and throws, so the body is never read and
                // the catch below logs the status and leads to a null return.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // Reads the whole body into memory as a string before parsing; a body that is not
                // a JSON object makes the next line throw JSONException.
                String result = response.body().string();

                JSONObject jsonResponse = new JSONObject(result);
                response.close();
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            handleFetchPlansResponse(result);
        }
    }

    /**
     * Same request pattern as the plan fetch, but the form carries only the email; the parsed
     * reply goes to handleFetchWalletResponse.
     */
    private class FetchWalletTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;

        public FetchWalletTask(String email) {
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                String result = response.body().string();

                JSONObject jsonResponse = new JSONObject(result);
                response.close();
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            handleFetchWalletResponse(result);
        }
    }

    /**
     * Requests a transaction reference and encryption key for the given gateway; the gateway is
     * kept in the task so onPostExecute can pass it back to the handler.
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
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("gateway", gateway)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                String result = response.body().string();

                JSONObject jsonResponse = new JSONObject(result);
                response.close();
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button container is hidden while the request runs and shown again in
            // onPostExecute whatever the result, so the buttons cannot start a second fetch in
            // between.
            btnsCont.setVisibility(View.GONE);
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            btnsCont.setVisibility(View.VISIBLE);
            loadingInd.setVisibility(View.GONE);
            handleFetchTxRefResponse(result, gateway);
        }
    }

    /**
     * Combines values from two sources: the server reference and amount come from this fragment's
     * fields, while paymentTxRef and flwRef come from Rave's result, so txRef and amount must not
     * change between launching Rave and this call.
     */
    private void processFunding(String otherData, String paymentTxRef, String flwRef) {
        ProcessPaymentTask processPaymentTask = new ProcessPaymentTask(user.getEmail(), txRef,
                "rave", String.valueOf(amount),
                otherData,
                ContextUtils.getDeviceInfo(getContext(), getActivity()),
                ContextUtils.appType(), user.getCountryCode(), paymentTxRef, flwRef, user.getCurrency());
        processPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=10");
        Log.e(TAG, "Currency: " + user.getCurrency());
    }

    /**
     * Handles Rave's result only when the request code matches and an intent is present; any other
     * combination, including a Rave result without data, goes to the superclass, and result codes
     * other than success, error and cancel do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {

            String message = data.getStringExtra("response");

            if (resultCode == RavePayActivity.RESULT_SUCCESS) {

                // These start empty so that a result message that fails to parse still leads to a
                // funding request, sent with empty values.
                String otherData = "";
                String paymentTxRef = "";
                String flwRef = "";
                Log.e(TAG, "data: " + data + " message: " + message);
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String paymentEntity = jsonObject.optJSONObject("data").optString("payment_entity");
                    String ip = jsonObject.optJSONObject("data").optString("IP");
                    String deviceFingerprint = jsonObject.optJSONObject("data").optString("device_fingerprint");
                    String network = jsonObject.optJSONObject("data").optString("customer.network_provider");
                    paymentTxRef = jsonObject.optJSONObject("data").optString("txRef");
                    flwRef = jsonObject.optJSONObject("data").optString("flwRef");
                    // Joins payment entity, IP, device fingerprint and network provider with
                    // vertical bars; ProcessPaymentTask later takes the second field as the IP.
                    otherData = paymentEntity + "|" + ip + "|" + deviceFingerprint + "|" + network;
                } catch (JSONException je) {
                }
                // Copies into final locals because otherData, paymentTxRef and flwRef are
                // reassigned above and so cannot be captured by the anonymous listener below.
                String finalOtherData = otherData;
                String finalTxRef = paymentTxRef;
                String finalFlwRef = flwRef;
                if (DataConnection.isConnected(getContext())) {
                    processFunding(finalOtherData, finalTxRef, finalFlwRef);
                } else {
                    // Offline, a retry dialog is shown; its button resends only when a connection
                    // is reported, and the dialog stays open otherwise, so the verified payment is
                    // not dropped while offline.
                    new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE &&
                                    DataConnection.isConnected(getContext())) {
                                processFunding(finalOtherData, finalTxRef, finalFlwRef);
                                dialog.dismiss();
                            }
                        }
                    }).createDialog(getString(R.string.connection_not_available), R.string.try_again, getString(R.string.network), false);
                }
            } else if (resultCode == RavePayActivity.RESULT_ERROR) {

                // On a failed payment the same four fields are collected, with the top-level
                // status read separately for both the report and the message.
                String otherData = "";
                String status = "";
                JSONObject jsonObject = null;
                {
                    try {
                        jsonObject = new JSONObject(message);
                        otherData = jsonObject.optJSONObject("data").optString("payment_entity") + "|" +
                                jsonObject.optJSONObject("data").optString("ip") + "|" +
                                jsonObject.optJSONObject("data").optString("device_fingerprint") + "|" +
                                jsonObject.optJSONObject("data").optString("customer.network_provider");
                        status = jsonObject.optString("status");
                    } catch (JSONException e2) {
                    }
                }

                // The failure report is sent only when a connection is reported and is not
                // retried; the message dialog below is shown either way.
                if (DataConnection.isConnected(getContext())) {
                    PaymentErrorReportTask errorTask = new PaymentErrorReportTask(user.getEmail(), txRef,
                            "rave", String.valueOf(amount),
                            otherData,
                            ContextUtils.getDeviceInfo(getContext(), getActivity()),
                            ContextUtils.appType(), user.getCountryCode(),
                            "premium", status);
                    errorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=4");
                }
                // Shows the status text inside the failure message; a BadTokenException is caught
                // so no dialog appears if the window is gone.
                try {
                    new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    }).createDialog(getString(R.string.sub_unsuccessful_error, status), R.string.ok, getString(R.string.subscription));
                } catch (WindowManager.BadTokenException badToken) {
                }
            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                // On cancel the user is asked for a reason; the reason dialog closes only once a
                // non-empty reason is entered.
                CustomDialog.paymentCancelReasonDialog(getContext(), new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialogPlus, View v) {
                        if (v.getId() == R.id.dialog_ok) {
                            EditText reason = (EditText) dialogPlus.findViewById(R.id.dialog_reason);
                            if (!reason.getText().toString().isEmpty()) {

                                // Without a connection the reason is not sent, yet the dialog
                                // still closes, so that reason is lost; the subscription type sent
                                // is fixed as premium and other_data is empty.
                                if (DataConnection.isConnected(getContext())) {
                                    PaymentCancelReportTask cancelTask = new PaymentCancelReportTask(user.getEmail(), txRef, reason.getText().toString(),
                                            "rave", String.valueOf(amount),
                                            "",
                                            ContextUtils.getDeviceInfo(getContext(), getActivity()),
                                            ContextUtils.appType(), user.getCountryCode(), "premium");
                                    cancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=5");
                                }

                                dialogPlus.dismiss();
                            }
                        }
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Receives FetchTxRef's reply on the main thread and either opens the gateway's payment screen
     * or shows the matching error.
     */
    private void handleFetchTxRefResponse(JSONObject result, String gateway) {
        // A reply that lands after the dialog has closed is dropped, here and in the handlers below
        // that touch the dialog.
        if (!isAdded()) return;
        String tx_ref;
        String encryptionKey;

        // A null result or a missing response_code reads as 0 and falls into the error branches,
        // where only 403 and 201 get their own handling.
        if (result != null && 200 == result.optInt("response_code", 0)) {

            tx_ref = result.optString("tx_ref");
            // optString returns an empty string when encryption_key is missing, and any key
            // shorter than 15 characters makes the trim below throw, since 11 plus 4 characters
            // are removed; a 20-character key leaves the 5 characters from index 11 to 15.
            encryptionKey = result.optString("encryption_key");
            // the usable key sits between a fixed 11-character prefix and a 4-character suffix
            encryptionKey = encryptionKey.substring(11, encryptionKey.length() - 4);
            boolean hasSubscribed = result.optBoolean("done_trial");

            Log.e(TAG, "Encryption key received");

            // Only the exact string rave opens the Rave screen; every other gateway goes to
            // launchGTPay.
            if(gateway.equals("rave"))
                launchRavePayment(tx_ref, encryptionKey);
            else
                launchGTPay();
        } else {
            // 403 shows the profile error, calls Util.shutdown and closes this dialog without
            // showing any message dialog.
            if (result != null && 403 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_code"));
                Util.shutdown(getContext());
                getDialog().dismiss();
            } else {
                try {
                    // 201 shows the payment-process failure text; any other code, or null, shows
                    // the generic network-server error, both with a single OK button.
                    if (result != null && 201 == result.optInt("response_code", 0)) {
                        new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).createDialog(getString(R.string.payment_process_failed), R.string.ok, getString(R.string.network));
                    } else
                        new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        }).createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.network));
                } catch (WindowManager.BadTokenException badToken) {
                }
            }
            Log.e(TAG, "failed to get txRef data");
        }
    }

    /**
     * Receives the verification reply; otherData, paymentTxRef and flwRef are passed through only
     * so the retry dialog can resend exactly the same funding request.
     */
    private void handlePaymentProcessResponse(JSONObject result, String otherData, String paymentTxRef, String flwRef) {
        String sub_plan;
        String sub_type;
        String sub_amount;
        long sub_start_date;
        long sub_end_date;
        String duration;

        if (result != null && 200 == result.optInt("response_code", 0)) {

            // On 200 the details sit under data, so a reply without that object throws
            // NullPointerException on the next line.
            JSONObject data = result.optJSONObject("data");

            sub_plan = data.optString("subscription_plan");
            sub_type = data.optString("subscription_type");
            sub_amount = data.optString("subscription_amount");
            sub_start_date = data.optLong("subscription_start_date");
            sub_end_date = data.optLong("subscription_end_date");
            duration = data.optString("duration");
            boolean has_subscribed = data.optBoolean("done_trial");
            // The expiration check is started with the value daily regardless of which plan was
            // bought; MusicService.getInstance must return a running instance here.
            String interval_freq = "daily";

            MusicService.getInstance().startSubExpirationCheck(interval_freq);

            // Saves the returned subscription locally with the active flag set to true before the
            // success message appears, so it is stored even if the dialog cannot be shown.
            UserModel.updateSubscription(sub_plan, sub_type, sub_amount, sub_start_date, sub_end_date, true);

            try {
                // OK closes both the message dialog and this fragment; the text is the
                // returning-subscriber message when done_trial is true, otherwise the
                // first-subscription message.
                new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getDialog().dismiss();
                    }
                }).createDialog(getString(has_subscribed ? R.string.return_sub_successful : R.string.sub_successful), R.string.ok, getString(R.string.subscription));
            } catch (WindowManager.BadTokenException badToken) {
            }
        } else {
            if (result != null && 403 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_message"));
                Util.shutdown(getContext());
                getDialog().dismiss();
            } else if (result != null && 201 == result.optInt("response_code", 0)) {
                try {
                    new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    }).createDialog(result.optString("response_message"), R.string.ok, getString(R.string.subscription));
                } catch (WindowManager.BadTokenException badToken) {
                }
            } else {
                // Any other outcome, including null, offers a retry that resubmits the same values
                // and closes only when a connection is reported.
                try {
                    new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE &&
                                    DataConnection.isConnected(getContext())) {
                                processFunding(otherData, paymentTxRef, flwRef);
                                dialog.dismiss();
                            }
                        }
                    }).createDialog(getString(R.string.network_server_error), R.string.try_again, getString(R.string.network), false);
                } catch (WindowManager.BadTokenException badToken) {
                }
            }
            Log.e(TAG, "failed to verify payment");
        }
    }

    /**
     * Handles the name update reply; the names were already saved locally before the request, so
     * this only reports the outcome as a toast, or runs the shutdown path on 403.
     */
    private void handleUpdateFullnameResponse(JSONObject result) {
        if (!isAdded()) return;
        if (result != null && 200 == result.optInt("response_code", 0)) {
            Toast.makeText(getContext(), getString(R.string.fullname_successful), Toast.LENGTH_LONG).show();
        } else {
            if (result != null && 403 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_message"));
                Util.shutdown(getContext());
                getDialog().dismiss();
            } else if (result != null && 201 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getContext(), getString(R.string.network_server_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "failed to verify payment");
        }
    }

    /**
     * A successful failure report only logs; 403 still calls Util.shutdown and closes the dialog,
     * and other outcomes only log.
     */
    private void handlePaymentErrorResponse(JSONObject result) {
        if (result != null && 200 == result.optInt("response_code", 0)) {
            Log.e(TAG, "Failed payment recorded");
        } else {
            if (result != null && 403 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_message"));
                Util.shutdown(getContext());
                getDialog().dismiss();
            } else
                Log.e(TAG, "failed to register failed payment");
        }
    }

    /**
     * Mirrors the failure-report handler for cancel reports: log on 200, shutdown path on 403, log
     * otherwise.
     */
    private void handleCancelPaymentResponse(JSONObject result) {
        if (result != null && 200 == result.optInt("response_code", 0)) {
            Log.e(TAG, "Cancelled payment recorded");
        } else {
            if (result != null && 403 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_message"));
                Util.shutdown(getContext());
                getDialog().dismiss();
            } else
                Log.e(TAG, "failed to register failed payment");
        }
    }

    /**
     * On 200 the returned wallet replaces the cached one and refreshes the balance before the
     * server message is shown.
     */
    private void handleTransferFundResponse(JSONObject result) {
        if (!isAdded()) return;
        if (result != null && 200 == result.optInt("response_code", 0)) {
            String responseMessage = result.optString("response_message");

            Gson gson = new Gson();
            JSONObject walletJson = result.optJSONObject("wallet");
            // Gson maps the wallet JSON onto Wallet; a reply without a wallet object makes
            // walletJson null and the toString call throws.
            Wallet wallet = gson.fromJson(walletJson.toString(), Wallet.class);

            WalletModel.saveWallet(wallet);

            walletBalance.setText(getString(R.string.balance_text, wallet.getCurrency(), String.valueOf(wallet.getBalance())));

            // Both the success and the 201 dialogs close this fragment on OK, so the user leaves
            // the wallet screen either way; other failures only show a toast and keep it open.
            try {
                new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getDialog().dismiss();
                    }
                }).createDialog(responseMessage, R.string.ok, getString(R.string.transfer));
            } catch (WindowManager.BadTokenException badToken) {
            }

        } else {
            if (result != null && 403 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_message"));
                Util.shutdown(getContext());
                getDialog().dismiss();
            } else if (result != null && 201 == result.optInt("response_code", 0)) {
                String responseMessage = result.optString("response_message");
                try {
                    new DialogManager(getContext(), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getDialog().dismiss();
                        }
                    }).createDialog(responseMessage, R.string.ok, getString(R.string.transfer));
                } catch (WindowManager.BadTokenException badToken) {
                }
            } else
                Toast.makeText(getContext(), R.string.network_error_message, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Rebuilds plans from the reply and opens the plan dialog only when at least one plan arrived;
     * an empty list closes nothing and shows nothing.
     */
    private void handleFetchPlansResponse(JSONObject result) {
        if (!isAdded()) return;
        if (result != null && 200 == result.optInt("response_code", 0)) {

            JSONArray subPlans = result.optJSONArray("plans");
            // The array is sized from the reply before filling, so each index from 0 to length
            // minus 1 receives the Gson-mapped plan at the same position.
            plans = new SubPlan[subPlans.length()];

            for (int i = 0; i < subPlans.length(); i++) {
                JSONObject plan = subPlans.optJSONObject(i);

                Gson gson = new Gson();
                SubPlan subPlan = gson.fromJson(plan.toString(), SubPlan.class);

                this.plans[i] = subPlan;
            }

            if (plans != null && plans.length > 0)
                launchPlanDialog();

        } else {
            if (result != null && 403 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_code"));
                Util.shutdown(getContext());
                getDialog().dismiss();
            } else if (result != null && 201 == result.optInt("response_code", 0)) {
                // 201 reuses the connection dialog with the plan-specific message; other failures
                // show the network-server error text through the same dialog.
                showNoConnectionDialog(R.string.no_connection_for_plans);
            } else
                showNoConnectionDialog(R.string.network_server_error);
            Log.e(TAG, "failed to get sub plans");
        }
    }

    /**
     * On 200 the fetched wallet is cached and its currency and balance are shown; on 201 this
     * fragment is closed first and then the wallet error toast is shown.
     */
    private void handleFetchWalletResponse(JSONObject result) {
        if (!isAdded()) return;
        if (result != null && 200 == result.optInt("response_code", 0)) {

            String message = result.optString("response_message");

            Gson gson = new Gson();
            JSONObject walletJson = result.optJSONObject("wallet");
            Wallet wallet = gson.fromJson(walletJson.toString(), Wallet.class);

            WalletModel.saveWallet(wallet);

            walletBalance.setText(getString(R.string.balance_text, wallet.getCurrency(), String.valueOf(wallet.getBalance())));

        } else {
            if (result != null && 403 == result.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_code"));
                Util.shutdown(getContext());
                getDialog().dismiss();
            } else if (result != null && 201 == result.optInt("response_code", 0)) {
                getDialog().dismiss();
                Toast.makeText(getContext(), R.string.wallet_error, Toast.LENGTH_LONG).show();
            } else
                showNoConnectionDialog(R.string.network_server_error);
            Log.e(TAG, "failed to get sub plans");
        }
    }



    /**
     * Reports a failed Rave payment; the reason field carries the status read from Rave's result,
     * and the amount was already turned into a string by the caller.
     */
    private class PaymentErrorReportTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String txRef;
        private String gateway;
        private String amount;
        private String otherData;
        private String deviceInfo;
        private String appType;
        private String countryCode;
        private String subType;
        private String reason;

        public PaymentErrorReportTask(String email, String txRef, String gateway, String amount, String otherData, String deviceInfo,
                                      String appType, String countryCode, String subType, String reason) {
            this.email = email;
            this.txRef = txRef;
            this.gateway = gateway;
            this.amount = amount;
            this.otherData = otherData;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
            this.countryCode = countryCode;
            this.subType = subType;
            this.reason = reason;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // The subscription type and the reason are the last two form fields, filled from the
            // caller's premium and status values.
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("tx_ref", txRef)
                    .add("gateway", gateway)
                    .add("amount", amount)
                    .add("other_data", otherData)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .add("iso_code", countryCode)
                    .add("subscription_type", subType)
                    .add("reason", reason)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                String result = response.body().string();

                JSONObject jsonResponse = new JSONObject(result);
                response.close();
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            handlePaymentErrorResponse(result);
        }
    }

    /**
     * Sends a completed Rave payment for verification, holding both the server's reference and
     * Rave's own references so the server can match the two.
     */
    private class ProcessPaymentTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String txRef;
        private String gateway;
        private String amount;
        private String otherData;
        private String deviceInfo;
        private String appType;
        private String countryCode;
        private String paymentTxRef;
        private String flwRef;
        private String currency;

        public ProcessPaymentTask(String email, String txRef, String gateway, String amount, String otherData, String deviceInfo,
                                  String appType, String countryCode, String paymentTxRef, String flwRef, String currency) {

            this.email = email;
            this.txRef = txRef;
            this.gateway = gateway;
            this.amount = amount;
            this.otherData = otherData;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
            this.countryCode = countryCode;
            this.paymentTxRef = paymentTxRef;
            this.flwRef = flwRef;
            this.currency = currency;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // otherData is "entity|ip|fingerprint|network"; the IP is its second field
            String ip = otherData.replace("|", "/").split("/").length > 1 ? otherData.replace("|", "/").split("/")[1] : "";

            // tx_ref is the reference from FetchTxRef while payment_txref and flw_ref come from
            // Rave's result; the narration matches the one given to RavePayManager.
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("tx_ref", txRef)
                    .add("flw_ref", flwRef)
                    .add("gateway", gateway)
                    .add("amount", amount)
                    .add("other_data", otherData)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .add("country_code", countryCode)
                    .add("payment_txref", paymentTxRef)
                    .add("currency", currency)
                    .add("ip", ip)
                    .add("narration", "Elvidex Wallet funding")
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                String result = response.body().string();

                JSONObject jsonResponse = new JSONObject(result);
                response.close();
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            // Passes the original inputs on so that a retry from the handler's error dialog
            // rebuilds an identical request.
            handlePaymentProcessResponse(result, otherData, paymentTxRef, flwRef);
        }
    }

    /**
     * Posts the new first and last names; unlike the other tasks it shows no loading indicator,
     * and its failures are logged under a different tag.
     */
    class UpdateFullnameTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String firstName;
        private String lastName;

        public UpdateFullnameTask(String email, String firstName, String lastName) {

            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                String result = response.body().string();

                JSONObject jsonResponse = new JSONObject(result);
                response.close();
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("CustomDialog", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            handleUpdateFullnameResponse(result);
        }
    }

    /**
     * Reports a cancelled payment with the user's reason; its reply goes to
     * handleCancelPaymentResponse, which only logs apart from the 403 path.
     */
    private class PaymentCancelReportTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String txRef;
        private String reason;
        private String gateway;
        private String amount;
        private String otherData;
        private String deviceInfo;
        private String appType;
        private String countryCode;
        private String subType;

        public PaymentCancelReportTask(String email, String txRef, String reason, String gateway, String amount, String otherData, String deviceInfo,
                                       String appType, String countryCode, String subType) {
            this.email = email;
            this.txRef = txRef;
            this.reason = reason;
            this.gateway = gateway;
            this.amount = amount;
            this.otherData = otherData;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
            this.countryCode = countryCode;
            this.subType = subType;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("tx_ref", txRef)
                    .add("reason", reason)
                    .add("gateway", gateway)
                    .add("amount", amount)
                    .add("other_data", otherData)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .add("iso_code", countryCode)
                    .add("subscription_type", subType)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                String result = response.body().string();

                JSONObject jsonResponse = new JSONObject(result);
                response.close();
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            handleCancelPaymentResponse(result);
        }
    }

    /**
     * Posts a transfer of the given amount to the recipient, with device info, app type and
     * country code collected when startTransfer ran.
     */
    private class TransferFundTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String recipient;
        private String amount;
        private String deviceInfo;
        private String appType;
        private String countryCode;

        public TransferFundTask(String email, String recipient, String amount, String deviceInfo, String appType, String countryCode) {
            this.email = email;
            this.recipient = recipient;
            this.amount = amount;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
            this.countryCode = countryCode;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // The amount is sent as the string the caller passed in, without any parsing in this
            // class.
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("recipient", recipient)
                    .add("amount", amount)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .add("iso_code", countryCode)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                String result = response.body().string();

                JSONObject jsonResponse = new JSONObject(result);
                response.close();
                return jsonResponse;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            handleTransferFundResponse(result);
        }
    }

}
