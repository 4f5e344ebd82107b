/*
 * Runs the wallet screen: it shows the stored balance and lets the user fund the wallet or
 * subscribe through the Rave checkout, transfer funds, or open the wallet history. A payment goes
 * through these steps in order: FetchPlansTask fills plans, launchPlanDialog and onCheckedChanged
 * pick chosenPlan, amount and frequency, FetchTxRef supplies a reference and key,
 * launchRavePayment opens checkout, and onActivityResult passes the outcome to processFunding or
 * to a report task. Each AsyncTask posts a form with OkHttp off the main thread and returns a
 * JSONObject, or null on any failure. Its handler then branches on response_code: 200 succeeds,
 * 403 shuts the app down, and 201 or anything else shows a message.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.dialog.dialogplus.ViewHolder;
import app.elvidex.com.meplay.model.SubPlan;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.Wallet;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.ContextUtils;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.flutterwave.raveandroid.RaveConstants;
import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RavePayManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RadioGroup.OnCheckedChangeListener so that the plan dialog's radio group reports each
 * choice to onCheckedChanged, which keeps chosenPlan, frequency and amount in step with the
 * checked radio.
 */
public class WalletActivity extends BottomSheetableActivity implements RadioGroup.OnCheckedChangeListener {
    public static final String TAG = "WalletActivity";
    @BindView(R.id.wallet_history)
    TextView walletHist;
    @BindView(R.id.back_button)
    ImageView backBtn;
    @BindView(R.id.subscribe)
    TextView subscribe;
    @BindView(R.id.fund_wallet)
    TextView fundWallet;
    @BindView(R.id.transfer_funds)
    TextView transferFunds;
    @BindView(R.id.activate_instr)
    TextView activateInstr;
    @BindView(R.id.activate)
    TextView activate;
    /**
     * Shows the balance in the balance_text format, with currency and amount, from the cached
     * wallet, FetchWalletTask or a transfer. After a processed payment it is set to the bare
     * balance number instead.
     */
    @BindView(R.id.wallet_balance)
    TextView walletBalance;
    /**
     * These views are looked up with findViewById in onCreate after setContentView. If initUser
     * fails, onCreate returns first and they stay null.
     */
    LinearLayout subPlanCont;
    LinearLayout balanceCont;
    RadioGroup subPlanRadioGr;
    /**
     * The server reference stored by launchRavePayment. ProcessPaymentTask, PaymentErrorReportTask
     * and PaymentCancelReportTask later send it as tx_ref. It stays empty until a fetchTxRef call
     * succeeds.
     */
    String txRef = "";
    /**
     * Filled from the Plans extra in onCreate or by handleFetchPlansResponse. launchPlanDialog,
     * onCheckedChanged, getChosenPlan, launchRavePayment and processFunding all index into it, so
     * it must be non-null and non-empty before the plan dialog opens.
     */
    private SubPlan[] plans;
    FetchPlansTask task;
    /**
     * A loading overlay that most tasks show in onPreExecute and hide in onPostExecute.
     */
    RelativeLayout loadingInd;
    /**
     * Hidden only while FetchTxRef runs and shown again when it finishes.
     */
    LinearLayout btnsCont;
    /**
     * Set in onCreate through initUser. initUser also assigns user itself; the value returned
     * there then overwrites that assignment with the same object or with null.
     */
    UserModel user;
    /**
     * An index into plans, not a plan id. It starts at 2, and getChosenPlan replaces it whenever a
     * radio is checked. launchPlanDialog also uses it as the preselection when there is exactly
     * one plan.
     */
    int chosenPlan = 2;
    /**
     * The price to charge. It is 900 until onCreate reads the Amount extra or a checked plan
     * supplies its own amount. It is sent as String.valueOf, so 900 goes out as "900.0".
     */
    double amount = 900;
    /**
     * True only when onCreate receives an Amount extra. In that case subscribe or fund opens the
     * plan dialog at once, radios with other prices are dimmed, and a processed payment also
     * updates the stored subscription.
     */
    boolean isSubProcess = false;
    /**
     * The last checked interval name. processFunding joins it with amount into the plan field, for
     * example "900.0|monthly".
     */
    String frequency = "monthly";
    //Payment partner sent when fetching the plans
    String paymentPartner = "Flutterwave";
    /**
     * Set by launchRavePayment. It is true only for a user on a non-free plan whose stored
     * subscription amount differs from amount. After a successful checkout it makes
     * onActivityResult, or a retry, start CancelSubscriptionTask.
     */
    boolean cancelPrevSub = false;
    //Selects the activation endpoint when the payment is processed
    boolean isToActivate = false;

    /**
     * Loads the stored user with id 1. If none exists, it shows an error, calls Util.shutdown,
     * finishes and returns null, and onCreate must then stop before touching any view.
     */
    private UserModel initUser() {
        user = UserModel.getUser(1L);
        if (user == null) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(this);
            finish();
            return null;
        }
        return user;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = initUser();
        // Without a user the layout is never set, so every view field is still null; returning
        // here keeps the code below from using them.
        if (user == null) return;
        setContentView(R.layout.activity_wallet);
        subPlanCont = findViewById(R.id.sub_plan_container);
        balanceCont = findViewById(R.id.balance_container);
        subPlanRadioGr = findViewById(R.id.sub_plan_radio_group);
        btnsCont = findViewById(R.id.buttons_container);
        loadingInd = findViewById(R.id.loading_screen);
        Intent intent = getIntent();
        // This local shadows the amount field, which is why the field is written through
        // this.amount below. An Amount extra marks entry from a subscription flow, and the caller
        // must pass a Plans extra with it, because planParcels is read without a check.
        String amount = intent.getStringExtra("Amount");
        if (amount != null) {
            Parcelable[] planParcels = intent.getParcelableArrayExtra("Plans");
            // Copies the array element by element because getParcelableArrayExtra returns a
            // Parcelable[] at runtime, and casting that array directly to SubPlan[] would throw
            // ClassCastException.
            SubPlan[] plans = new SubPlan[planParcels.length];
            for (int i = 0; i < planParcels.length; i++) plans[i] = (SubPlan) planParcels[i];
            // The extra must parse as a double; for example "900" becomes 900.0. Any other text
            // throws NumberFormatException before isSubProcess is set.
            this.amount = Double.parseDouble(amount);
            this.plans = plans;
            isSubProcess = true;
        }
        Log.e(TAG, user.toString());
        // Only users who are past the trial get the wallet views here. Otherwise every visibility
        // stays as the layout defines it.
        if (user.isDoneTrial()) {
            activateInstr.setVisibility(View.GONE);
            activate.setVisibility(View.GONE);
            walletHist.setVisibility(View.VISIBLE);
            balanceCont.setVisibility(View.VISIBLE);
            fundWallet.setVisibility(View.VISIBLE);
            transferFunds.setVisibility(View.VISIBLE);
            // Uses the cached wallet with id 1 when one exists. Otherwise it fetches the wallet,
            // and handleFetchWalletResponse saves and shows it.
            WalletModel wallet = WalletModel.getWallet(1L);
            if (wallet != null) {
                walletBalance.setText(getString(R.string.balance_text, wallet.getCurrency(), String.valueOf(wallet.getBalance())));
            } else getWallet();
        }
    }

    /**
     * Calls super.onBackPressed directly, which skips this class's override and its extra finish
     * call.
     */
    @OnClick(R.id.back_button)
    public void goBack() {
        super.onBackPressed();
    }

    /**
     * One handler serves five views. Every branch except wallet history sets isToActivate before
     * its work, and processFunding later reads that flag to pick its endpoint.
     */
    @OnClick({R.id.activate, R.id.subscribe, R.id.transfer_funds, R.id.wallet_history, R.id.fund_wallet})
    public void onClick(View v) {
        switch (v.getId()) {
            // Activation always fetches plans from the server, even when plans already came in by
            // intent.
            case R.id.activate:
                isToActivate = true;
                getPlans();
                break;
            case R.id.subscribe:
            case R.id.fund_wallet:
                isToActivate = false;
                // In a subscription flow the plans came with the intent, so the dialog opens
                // without a network call.
                if (isSubProcess) launchPlanDialog();
                else getPlans();
                break;
            case R.id.transfer_funds:
                CustomDialog.transferFundsDialog(this, new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.dialog_close) dialog.dismiss();
                        else if (view.getId() == R.id.dialog_ok) {
                            EditText etRecipient = (EditText) dialog.findViewById(R.id.dialog_recipient);
                            EditText etAmount = (EditText) dialog.findViewById(R.id.dialog_amount);
                            try {
                                // Requires a non-empty recipient and an amount that parses as an
                                // int of at least 1. "0" fails the test and "2.5" throws
                                // NumberFormatException; both return with the dialog still open
                                // and no message. "50" goes on to the confirmation prompt.
                                if (etRecipient.getText().toString().isEmpty() ? false : etAmount.getText().toString().isEmpty() ? false : (Integer.parseInt(etAmount.getText().toString()) >= 1))
                                    promptUserDeductible(etAmount.getText().toString(), etRecipient.getText().toString());
                                else
                                    return;
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // Reached only after the confirmation prompt was requested, so an
                            // invalid entry keeps this dialog up for correction.
                            dialog.dismiss();
                        }
                    }
                });
                isToActivate = false;
                break;
            case R.id.wallet_history:
                startActivity(new Intent(this, WalletHistoryActivity.class));
                isToActivate = false;
                break;
        }
    }

    private void getWallet() {
        if (DataConnection.isConnected(WalletActivity.this)) {
            // Posts only the user's email. The handler saves the returned wallet and writes it to
            // walletBalance.
            new FetchWalletTask(user.getEmail()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/payment.php?process_id=15");
        } else showNoConnectionDialog(R.string.connection_not_available);
    }

    /**
     * Stores the task in the task field before running it. handleFetchPlansResponse replaces plans
     * and opens the plan dialog only on a 200 reply.
     */
    private void getPlans() {
        if (DataConnection.isConnected(WalletActivity.this)) {
            task = new FetchPlansTask(user.getEmail(), user.getIso(), paymentPartner);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/payment.php?process_id=8");
        } else showNoConnectionDialog(R.string.no_connection_for_plans);
    }

    /**
     * Asks the user to confirm that the amount will be deducted for the recipient. The listener
     * acts only on dialog_positive and ignores any other view.
     */
    private void promptUserDeductible(String amount, String recipient) {
        CustomDialog.showMessageOKCancel(this, null,
                getString(R.string._deducted_to_fund_, amount, recipient),
                getString(R.string.continue_caps), new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.dialog_positive) {
                            // The argument order flips here: this method receives amount first,
                            // while startTransfer takes recipient first.
                            startTransfer(recipient, amount);
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * This is the first network step of every checkout: launchRavePayment needs the tx_ref and
     * encryption_key that this request returns.
     */
    private void fetchTxRef(String gateway) {
        if (DataConnection.isConnected(WalletActivity.this)) {
            new FetchTxRef(user.getEmail(), gateway).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/payment.php?process_id=1");
        } else showNoConnectionDialog(R.string.connection_not_available);
    }

    /**
     * Shows a single OK dialog with the given message. It catches BadTokenException, which Android
     * throws when a dialog is added to an activity whose window is gone, for example after finish.
     */
    private void showNoConnectionDialog(int resId) {
        try {
            new DialogManager(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).createDialog(getString(resId), R.string.ok, getString(R.string.network));
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * The amount goes out exactly as typed, an integer string already checked in the transfer
     * dialog.
     */
    private void startTransfer(String recipient, String amount) {
        if (DataConnection.isConnected(this))
            new TransferFundTask(user.getEmail(), recipient, amount, ContextUtils.getDeviceInfo(this, this), ContextUtils.appType(), user.getCountryCode()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/payment.php?process_id=13");
        else
            showNoConnectionDialog(R.string.connection_not_available);
    }

    /**
     * Stores txRef before anything else, so the later result and report calls send it. If either
     * name is missing or empty, it opens a name dialog instead and returns without starting
     * checkout, so the payment has to be started again after the names are saved.
     */
    private void launchRavePayment(String txRef, String pKey) {
        this.txRef = txRef;
        if (user.getFirstName() == null || user.getFirstName().isEmpty() || user.getLastName() == null || user.getLastName().isEmpty()) {
            CustomDialog.updateFullnameDialog(this, new OnClickListener() {
                @Override
                public void onClick(DialogPlus dialog, View view) {
                    if (view.getId() == R.id.dialog_ok) {
                        EditText etFirst_name = (EditText) dialog.findViewById(R.id.dialog_first_name);
                        EditText etLast_name = (EditText) dialog.findViewById(R.id.dialog_last_name);
                        // Both fields must be non-empty; otherwise OK leaves the dialog open and
                        // saves nothing.
                        if (etFirst_name.getText().toString().isEmpty() ? false : !etLast_name.getText().toString().isEmpty()) {
                            // Saves the names locally before the server replies, so a failed
                            // update still leaves the local names set.
                            UserModel.updateFullName(etFirst_name.getText().toString(), etLast_name.getText().toString());
                            new UpdateFullnameTask(user.getEmail(), etFirst_name.getText().toString(), etLast_name.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/user.php?process_id=20");
                            dialog.dismiss();
                        }
                    }
                }
            });
        } else {
            Log.e(TAG, user.toString());
            // Applies to a user already on a paid plan. The stored subscription amount is a string
            // parsed as a double, so "900" and amount 900.0 compare equal and the branch without a
            // payment plan runs, while "1500" against 900.0 takes this branch.
            if (!user.getSubscriptionPlan().equals("free")) {
                if (Double.parseDouble(user.getSubscriptionAmount()) != amount) {
                    cancelPrevSub = true;
                    // The new charge is tied to the plan id at plans[chosenPlan], and the old
                    // subscription is flagged for cancellation after success. M-Pesa and Ghana
                    // mobile money are switched on by the country name, compared ignoring case.
                    new RavePayManager(this)
                            .setAmount(amount)
                            .setCountry(user.getCountryCode())
                            .setCurrency(user.getCurrency())
                            .setEmail(user.getEmail())
                            .setfName(user.getFirstName())
                            .setlName(user.getLastName())
                            .setNarration("Elvidex Wallet funding")
                            .setPublicKey(getString(R.string.rave_public_key))
                            .isPreAuth(false)
                            .setEncryptionKey(pKey)
                            .setTxRef(txRef)
                            .setPaymentPlan(String.valueOf(plans[chosenPlan].getPlanID()))
                            .acceptAccountPayments(true)
                            .acceptCardPayments(true)
                            .acceptMpesaPayments(user.getCountry().equalsIgnoreCase("Kenya"))
                            .acceptGHMobileMoneyPayments(user.getCountry().equalsIgnoreCase("Ghana"))
                            .allowSaveCardFeature(true)
                            .onStagingEnv(false)
                            .initialize();
                } else {
                    // The amount matches the current plan, so no payment plan is passed to the
                    // checkout and nothing is cancelled.
                    cancelPrevSub = false;
                    new RavePayManager(this)
                            .setAmount(amount)
                            .setCountry(user.getCountryCode())
                            .setCurrency(user.getCurrency())
                            .setEmail(user.getEmail())
                            .setfName(user.getFirstName())
                            .setlName(user.getLastName())
                            .setNarration("Elvidex Wallet funding")
                            .setPublicKey(getString(R.string.rave_public_key))
                            .isPreAuth(false)
                            .setEncryptionKey(pKey)
                            .setTxRef(txRef)
                            .acceptAccountPayments(true)
                            .acceptCardPayments(true)
                            .acceptMpesaPayments(user.getCountry().equalsIgnoreCase("Kenya"))
                            .acceptGHMobileMoneyPayments(user.getCountry().equalsIgnoreCase("Ghana"))
                            .allowSaveCardFeature(true)
                            .onStagingEnv(false)
                            .initialize();
                }
            } else {
                // A free user always gets the chosen plan id attached, and nothing needs
                // cancelling.
                cancelPrevSub = false;
                new RavePayManager(this)
                        .setAmount(amount)
                        .setCountry(user.getCountryCode())
                        .setCurrency(user.getCurrency())
                        .setEmail(user.getEmail())
                        .setfName(user.getFirstName())
                        .setlName(user.getLastName())
                        .setNarration("Elvidex Wallet funding")
                        .setPublicKey(getString(R.string.rave_public_key))
                        .isPreAuth(false)
                        .setEncryptionKey(pKey)
                        .setTxRef(txRef)
                        .setPaymentPlan(String.valueOf(plans[chosenPlan].getPlanID()))
                        .acceptAccountPayments(true)
                        .acceptCardPayments(true)
                        .acceptMpesaPayments(user.getCountry().equalsIgnoreCase("Kenya"))
                        .acceptGHMobileMoneyPayments(user.getCountry().equalsIgnoreCase("Ghana"))
                        .allowSaveCardFeature(true)
                        .onStagingEnv(false)
                        .initialize();
            }
        }
    }

    private void launchGTPay() {
    }

    /**
     * Builds the plan choice dialog from plans. Each plan shows the radio for its interval with
     * its price, one radio is preselected, and then the dialog is shown. OK starts fetchTxRef with
     * the rave gateway and closes the dialog, and Close only closes it.
     */
    private void launchPlanDialog() {
        DialogPlus dialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.fragment_fund_amount_choice_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.dialog_ok) {
                            fetchTxRef("rave");
                            dialog.dismiss();
                        } else if (view.getId() == R.id.dialog_change) {
                            RadioButton btn = (RadioButton) dialog.findViewById(R.id.daily_premium);
                            btn.setAlpha(1f);
                            btn.setEnabled(true);
                            btn = (RadioButton) dialog.findViewById(R.id.weekly_premium);
                            btn.setAlpha(1f);
                            btn.setEnabled(true);
                            btn = (RadioButton) dialog.findViewById(R.id.monthly_premium);
                            btn.setAlpha(1f);
                            btn.setEnabled(true);
                            btn = (RadioButton) dialog.findViewById(R.id.quarterly_premium);
                            btn.setAlpha(1f);
                            btn.setEnabled(true);
                            btn = (RadioButton) dialog.findViewById(R.id.yearly_premium);
                            btn.setAlpha(1f);
                            btn.setEnabled(true);
                            ((Button) dialog.findViewById(R.id.dialog_change)).setVisibility(View.GONE);
                        } else if (view.getId() == R.id.dialog_close) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
        RadioGroup planChoiceRadios = (RadioGroup) dialog.findViewById(R.id.payment_radio_group);
        planChoiceRadios.setVisibility(View.VISIBLE);
        RadioButton dailyRadio = (RadioButton) dialog.findViewById(R.id.daily_premium);
        RadioButton weeklyRadio = (RadioButton) dialog.findViewById(R.id.weekly_premium);
        RadioButton monthlyRadio = (RadioButton) dialog.findViewById(R.id.monthly_premium);
        RadioButton quarterlyRadio = (RadioButton) dialog.findViewById(R.id.quarterly_premium);
        RadioButton yearlyRadio = (RadioButton) dialog.findViewById(R.id.yearly_premium);
        Button btnChange = (Button) dialog.findViewById(R.id.dialog_change);
        // Change is shown only in a subscription flow, which is the only case in which radios get
        // disabled.
        if (isSubProcess) btnChange.setVisibility(View.VISIBLE);
        // A plan whose interval matches none of the five names shows no radio. Two plans with the
        // same interval share one radio, and the later plan's label is the one that stays.
        for (int i = 0; i < plans.length; i++) {
            if (plans[i].getIntervalFreq().equalsIgnoreCase("daily")) {
                dailyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.daily_premium, i);
                // In a subscription flow, a radio whose price differs from the given amount is
                // disabled and dimmed. For example, amount 900.0 against a plan amount "1500" dims
                // that radio, while "900" leaves it active.
                if (isSubProcess && (amount != Double.parseDouble(plans[i].getAmount()))) {//disable
                    dailyRadio.setEnabled(false); //deactivate
                    dailyRadio.setAlpha(0.5f); //dim
                }
            }
            if (plans[i].getIntervalFreq().equalsIgnoreCase("weekly")) {
                weeklyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.weekly_premium, i);
                if (isSubProcess && (amount != Double.parseDouble(plans[i].getAmount()))) {//disable
                    weeklyRadio.setEnabled(false); //deactivate
                    weeklyRadio.setAlpha(0.5f); //dim
                }
            }
            if (plans[i].getIntervalFreq().equalsIgnoreCase("monthly")) {
                monthlyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.monthly_premium, i);
                if (isSubProcess && (amount != Double.parseDouble(plans[i].getAmount()))) {//disable
                    monthlyRadio.setEnabled(false); //deactivate
                    monthlyRadio.setAlpha(0.5f); //dim
                }
            }
            if (plans[i].getIntervalFreq().equalsIgnoreCase("quarterly")) {
                quarterlyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.quarterly_premium, i);
                if (isSubProcess && (amount != Double.parseDouble(plans[i].getAmount()))) {//disable
                    quarterlyRadio.setEnabled(false); //deactivate
                    quarterlyRadio.setAlpha(0.5f); //dim
                }
            }
            if (plans[i].getIntervalFreq().equalsIgnoreCase("yearly")) {
                yearlyRadio.setVisibility(View.VISIBLE);
                setupAmounts(dialog, R.id.yearly_premium, i);
                if (isSubProcess && (amount != Double.parseDouble(plans[i].getAmount()))) {//disable
                    yearlyRadio.setEnabled(false); //deactivate
                    yearlyRadio.setAlpha(0.5f); //dim
                }
            }
        }
        // The listener is attached before the check() calls below, so the preselection also runs
        // onCheckedChanged and sets chosenPlan, frequency and amount without the user tapping
        // anything.
        planChoiceRadios.setOnCheckedChangeListener(this);
        // Preselection goes by how many plans there are, not by which frequencies they have. With
        // one plan the index is chosenPlan, which is 2 by default and so checks monthly. Otherwise
        // it is plans.length - 1, so 3 plans check monthly and 5 plans check yearly. Six or more
        // plans match no case, and nothing is checked. When no plan has that index's frequency,
        // its radio is hidden, so the last plan's frequency is checked instead.
        List<String> frequencies = Arrays.asList("daily", "weekly", "monthly", "quarterly", "yearly");
        int preselected = plans.length == 1 ? chosenPlan : plans.length - 1;
        // If the last plan's interval is none of the five names, indexOf returns -1, no case below
        // matches, and the fields keep their earlier values.
        if (preselected >= 0 && preselected < frequencies.size() && !plans[getChosenPlan(frequencies.get(preselected))].getIntervalFreq().equalsIgnoreCase(frequencies.get(preselected)))
            preselected = frequencies.indexOf(plans[plans.length - 1].getIntervalFreq().toLowerCase());
        switch (preselected) {
            case 0:
                planChoiceRadios.check(R.id.daily_premium);
                break;
            case 1:
                planChoiceRadios.check(R.id.weekly_premium);
                break;
            case 2:
                planChoiceRadios.check(R.id.monthly_premium);
                break;
            case 3:
                planChoiceRadios.check(R.id.quarterly_premium);
                break;
            case 4:
                planChoiceRadios.check(R.id.yearly_premium);
                break;
        }
        dialog.show();
    }

    /**
     * Each case stores the interval name, looks up the index of the last plan with that interval,
     * and parses that plan's price. For example, with weekly "300" at index 1 and monthly "900" at
     * index 2, checking monthly sets chosenPlan to 2 and amount to 900.0. A non-numeric plan
     * amount throws NumberFormatException.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.daily_premium:
                frequency = "daily";
                chosenPlan = getChosenPlan(frequency);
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
        }
    }

    private void setupAmounts(DialogPlus dialog, int resId, int i) {
        TextView tv = (TextView) dialog.findViewById(resId);
        // The label is the user's currency, the plan amount as sent by the server, and the
        // interval with a capital first letter. A monthly plan priced "900" reads as the currency
        // followed by "900 Monthly".
        tv.setText(String.format("%s %s %s", user.getCurrency(), plans[i].getAmount(), capFirstLetter(plans[i].getIntervalFreq())));
    }

    private String capFirstLetter(String s) {
        // Only the first character is upper-cased, so "monthly" becomes "Monthly". An empty string
        // throws StringIndexOutOfBoundsException from charAt(0).
        String start = String.valueOf(s.charAt(0)).toUpperCase(), end = s.substring(1);
        return start.concat(end);
    }

    /**
     * Scans every plan and keeps the last index whose interval matches, ignoring case. It returns
     * 0 when nothing matches. For plans daily, weekly and monthly, "monthly" gives 2, and "yearly"
     * also gives 0, just as a real match at index 0 would.
     */
    private int getChosenPlan(String intervalFreq) {
        int res = 0;
        for (int i = 0; i < plans.length; i++) {
            if (plans[i].getIntervalFreq().equalsIgnoreCase(intervalFreq)) res = i;
        }
        return res;
    }

    private void processFunding(String otherData, String tr, String fr) {
        // Joins the price and interval. For example, 900.0 and "monthly" give "900.0|monthly".
        String propPayment = amount + "|" + frequency;
        // plans[chosenPlan] must exist. An empty plan id is sent as 0; any other id must parse as
        // an int or this call throws.
        String planID = plans[chosenPlan].getPlanID();
        // Sends both the server reference txRef and the gateway references tr and fr. isToActivate
        // chooses between the two payment endpoints.
        new ProcessPaymentTask(user.getEmail(), txRef, "rave", String.valueOf(amount),
                otherData, ContextUtils.getDeviceInfo(this, this), ContextUtils.appType(), user.getCountryCode(),
                tr, fr, user.getCurrency(), propPayment, planID.isEmpty() ? 0 : Integer.parseInt(planID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/" + (isToActivate ? "payment.php?process_id=19" : "payment.php?process_id=10"));
        Log.e(TAG, "Currency: " + user.getCurrency());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only Rave results that carry data are handled here; every other result is passed to
        // super.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                // If the response is not valid JSON, the JSONException is swallowed and these
                // empty defaults are sent for processing.
                String tr = "", fr = "", otherData = "";
                Log.e(TAG, "data: " + data + " message: " + message);
                try {
                    JSONObject main = new JSONObject(message);
                    tr = main.optJSONObject("data").optString("txRef");
                    fr = main.optJSONObject("data").optString("flwRef");
                    String paymentEntity = main.optJSONObject("data").optString("payment_entity");
                    String ip = main.optJSONObject("data").optString("IP");
                    String deviceFingerprint = main.optJSONObject("data").optString("device_fingerprint");
                    String provider = main.optJSONObject("data").optString("customer.network_provider");
                    // The extras are joined with "|" in a fixed order: entity, IP, fingerprint,
                    // provider. optString gives "" for a missing key, so a missing provider leaves
                    // a trailing "|". ProcessPaymentTask later reads the second part as ip.
                    otherData = paymentEntity + "|" + ip + "|" + deviceFingerprint + "|" + provider;
                } catch (JSONException e) {
                }
                if (DataConnection.isConnected(WalletActivity.this)) {
                    processFunding(otherData, tr, fr);
                    // Cancellation is started right after processing, and neither request waits
                    // for the other.
                    if (cancelPrevSub)
                        new CancelSubscriptionTask(user.getEmail()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/payment.php?process_id=16");
                } else {
                    // Copies the values into effectively final locals so the anonymous listener
                    // can capture them.
                    String finalOtherData = otherData, finalTr = tr, finalFr = fr;
                    new DialogManager(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry acts only on the positive button and only once a connection is
                            // back. Otherwise this listener neither sends anything nor dismisses
                            // the dialog, so the user can try again.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (DataConnection.isConnected(WalletActivity.this)) {
                                    processFunding(finalOtherData, finalTr, finalFr);
                                    if (cancelPrevSub)
                                        new CancelSubscriptionTask(user.getEmail()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/payment.php?process_id=16");
                                    dialog.dismiss();
                                }
                            }
                        }
                    }).createDialog(getString(R.string.connection_not_available), R.string.try_again, getString(R.string.network), false);
                }
            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                // On a failed payment, the extras are joined in the same entity, ip, fingerprint,
                // provider order, and the top-level status is read.
                JSONObject main = null;
                String otherData = "", status = "";
                try {
                    main = new JSONObject(message);
                    otherData = main.optJSONObject("data").optString("payment_entity") + "|"
                            + main.optJSONObject("data").optString("ip") + "|"
                            + main.optJSONObject("data").optString("device_fingerprint") + "|"
                            + main.optJSONObject("data").optString("customer.network_provider");
                    // The status is sent as the report's reason and is also placed into the error
                    // message shown below.
                    status = main.optString("status");
                } catch (JSONException e) {
                }
                // The report is sent only when a connection exists, but the error dialog is shown
                // either way.
                if (DataConnection.isConnected(this))
                    new PaymentErrorReportTask(user.getEmail(), txRef, "rave", String.valueOf(amount), otherData, ContextUtils.getDeviceInfo(this, this), ContextUtils.appType(), user.getCountryCode(), "premium", status).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/payment.php?process_id=4");
                new DialogManager(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).createDialog(getString(R.string.sub_unsuccessful_error, status), R.string.ok, getString(R.string.subscription));
            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                // The user is asked why they cancelled. OK does nothing until the reason field is
                // non-empty. When offline, the report is skipped but the dialog still closes.
                CustomDialog.paymentCancelReasonDialog(WalletActivity.this, new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if (view.getId() == R.id.dialog_ok) {
                            EditText etReason = (EditText) dialog.findViewById(R.id.dialog_reason);
                            if (!etReason.getText().toString().isEmpty()) {
                                if (DataConnection.isConnected(WalletActivity.this))
                                    new PaymentCancelReportTask(user.getEmail(), txRef, etReason.getText().toString(), "rave", String.valueOf(amount), "", ContextUtils.getDeviceInfo(WalletActivity.this, WalletActivity.this), ContextUtils.appType(), user.getCountryCode(), "premium").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/payment.php?process_id=5");
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleFetchTxRefResponse(JSONObject result, String gateway) {
        // On 200, launches the gateway with the returned reference and the trimmed key. On 403 the
        // profile is treated as invalid and the app shuts down. 201 gets its own failure dialog,
        // and anything else, including null from a failed request, gets a server error dialog.
        if (result != null && HttpURLConnection.HTTP_OK == result.optInt("response_code", 0)) {
            String txRef = result.optString("tx_ref");
            String pKey = result.optString("encryption_key");
            // Keeps the characters from index 11 up to, but not including, the last four. A
            // 30-character value yields the 15 characters in between. A value shorter than 15
            // characters makes substring throw StringIndexOutOfBoundsException.
            pKey = pKey.substring(11, (pKey.length() - 4));
            result.optBoolean("done_trial");
            // Any gateway name other than "rave" goes to launchGTPay.
            if (gateway.equals("rave")) {
                launchRavePayment(txRef, pKey);
            } else launchGTPay();
        } else {
            if (result != null && HttpURLConnection.HTTP_FORBIDDEN == result.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_code"));
                Util.shutdown(this);
                finish();
            } else if (result != null && HttpURLConnection.HTTP_CREATED == result.optInt("response_code", 0)) {
                new DialogManager(WalletActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).createDialog(getString(R.string.payment_process_failed), R.string.ok, getString(R.string.network));
            } else
                new DialogManager(WalletActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.network));
            // Logged on every reply other than 200, including 403, after its dialog or shutdown
            // has been started.
            Log.e(TAG, "failed to get txRef data");
        }
    }

    private void handlePaymentProcessResponse(JSONObject result, String otherData, String tr, String fr) {
        if (result != null && HttpURLConnection.HTTP_OK == result.optInt("response_code", 0)) {
            try {
                // getJSONObject throws when "wallet" is missing. The catch below then skips saving
                // and every dialog.
                JSONObject walletData = result.getJSONObject("wallet");
                Wallet wallet = new Gson().fromJson(walletData.toString(), Wallet.class);
                WalletModel.saveWallet(wallet);
                // In a subscription flow, the reply also carries the new subscription, and the
                // stored user, the subscription screen and the music service are all brought up to
                // date.
                if (isSubProcess) {
                    // The subscription object is parsed as a User so that its subscription getters
                    // can be reused.
                    User user = new Gson().fromJson(result.optJSONObject("subscription").toString(), User.class);
                    UserModel.updateSubscription(user.getSubscriptionPlan(), user.getSubscriptionType(), String.valueOf(user.getSubscriptionAmount()), user.getSubscriptionStart(), user.getSubscriptionEnd(), user.isDoneTrial());
                    // The subscription screen is refreshed only if an instance of it currently
                    // exists.
                    if (ManageSubscriptionActivity.getInstance() != null)
                        ManageSubscriptionActivity.getInstance().updateUi();
                    // Assumes a MusicService instance exists. It restarts the daily expiry check
                    // and then pushes the same subscription values that were just stored.
                    MusicService.getInstance().startSubExpirationCheck("daily");
                    MusicService.getInstance().updateSubStatus(user.getSubscriptionPlan(), user.getSubscriptionType(), String.valueOf(user.getSubscriptionAmount()), user.getSubscriptionStart(), user.getSubscriptionEnd());
                    String responseMessage = result.optString("response_message");
                    new DialogManager(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK switches the dashboard to navigation index 1 and then closes this
                            // screen. This assumes a DashboardActivity instance exists.
                            DashboardActivity.getInstance().switchNav(1);
                            dialog.dismiss();
                            WalletActivity.this.finish();
                        }
                    }).createDialog(responseMessage, R.string.ok, getString(R.string.subscription));
                } else {
                    // A plain wallet funding shows the new balance from the returned wallet.
                    new DialogManager(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).createDialog(getString(R.string.wallet_funded_with_, String.valueOf(wallet.getBalance())), R.string.ok, getString(R.string.fund));
                }
                // Runs in both branches and writes only the number, without the currency that
                // balance_text adds elsewhere.
                walletBalance.setText(String.valueOf(wallet.getBalance()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Failure paths: 403 shuts the app down and 201 shows the server's message. A null
            // result or any other code offers a retry that resends the same payment data through
            // processFunding.
            if (result != null && HttpURLConnection.HTTP_FORBIDDEN == result.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_message"));
                Util.shutdown(this);
                finish();
            } else if (result != null && HttpURLConnection.HTTP_CREATED == result.optInt("response_code", 0)) {
                new DialogManager(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).createDialog(result.optString("response_message"), R.string.ok, getString(R.string.fund));
            } else
                new DialogManager(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry acts only on the positive button with a live connection. It
                        // resends the payment and, if cancelPrevSub is still set, the cancellation
                        // too.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (DataConnection.isConnected(WalletActivity.this)) {
                                processFunding(otherData, tr, fr);
                                if (cancelPrevSub)
                                    new CancelSubscriptionTask(user.getEmail()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/payment.php?process_id=16");
                                dialog.dismiss();
                            }
                        }
                    }
                }).createDialog(getString(R.string.network_server_error), R.string.try_again, getString(R.string.network), false);
            Log.e(TAG, "failed to verify payment");
        }
    }

    /**
     * Only reports the outcome of the name update, because launchRavePayment already saved the
     * names locally before sending them.
     */
    private void handleUpdateFullnameResponse(JSONObject result) {
        if (result != null && HttpURLConnection.HTTP_OK == result.optInt("response_code", 0)) {
            Toast.makeText(this, getString(R.string.fullname_successful), Toast.LENGTH_LONG).show();
        } else {
            if (result != null && HttpURLConnection.HTTP_FORBIDDEN == result.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_message"));
                Util.shutdown(this);
                finish();
            } else if (result != null && HttpURLConnection.HTTP_CREATED == result.optInt("response_code", 0))
                Toast.makeText(this, result.optString("response_message"), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, getString(R.string.network_server_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "failed to verify payment");
        }
    }

    /**
     * Logs whether the failed-payment report was recorded. As in the other handlers, a 403 shuts
     * the app down.
     */
    private void handlePaymentErrorResponse(JSONObject result) {
        if (result != null && HttpURLConnection.HTTP_OK == result.optInt("response_code", 0))
            Log.e(TAG, "Failed payment recorded");
        else if (result != null && HttpURLConnection.HTTP_FORBIDDEN == result.optInt("response_code", 0)) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, result.optString("response_message"));
            Util.shutdown(this);
            finish();
        } else Log.e(TAG, "failed to register failed payment");
    }

    /**
     * Logs whether the cancellation report was recorded. A 403 shuts the app down, and a null or
     * any other code is only logged.
     */
    private void handleCancelPaymentResponse(JSONObject result) {
        if (result != null && HttpURLConnection.HTTP_OK == result.optInt("response_code", 0))
            Log.e(TAG, "Cancelled payment recorded");
        else if (result != null && HttpURLConnection.HTTP_FORBIDDEN == result.optInt("response_code", 0)) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, result.optString("response_message"));
            Util.shutdown(this);
            finish();
        } else Log.e(TAG, "failed to register failed payment");
    }


    /**
     * On 200, saves the returned wallet, shows its balance and then the server's message, and OK
     * closes this screen. 201 shows the server's message and also closes on OK. A null result or
     * any other code only shows a toast.
     */
    private void handleTransferFundResponse(JSONObject result) {
        if (result != null && HttpURLConnection.HTTP_OK == result.optInt("response_code", 0)) {
            String message = result.optString("response_message");
            // optJSONObject returns null when "wallet" is missing, and toString on it would then
            // throw.
            Wallet wallet = new Gson().fromJson(result.optJSONObject("wallet").toString(), Wallet.class);
            WalletModel.saveWallet(wallet);
            walletBalance.setText(getString(R.string.balance_text, wallet.getCurrency(), String.valueOf(wallet.getBalance())));
            new DialogManager(WalletActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WalletActivity.this.finish();
                }
            }).createDialog(message, R.string.ok, getString(R.string.transfer));
        } else if (result != null && HttpURLConnection.HTTP_FORBIDDEN == result.optInt("response_code", 0)) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, result.optString("response_message"));
            Util.shutdown(this);
            finish();
        } else if (result != null && HttpURLConnection.HTTP_CREATED == result.optInt("response_code", 0)) {
            String message = result.optString("response_message");
            new DialogManager(WalletActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WalletActivity.this.finish();
                }
            }).createDialog(message, R.string.ok, getString(R.string.transfer));
        } else
            Toast.makeText(this, R.string.network_error_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds plans from the "plans" array using Gson. A 201 reply is shown as the
     * no-connection-for-plans message, and a null or any other code is shown as a server error.
     */
    private void handleFetchPlansResponse(JSONObject result) {
        if (result != null && HttpURLConnection.HTTP_OK == result.optInt("response_code", 0)) {
            JSONArray arr = result.optJSONArray("plans");
            // The array is replaced even when the reply has zero plans. In that case no dialog
            // opens, and later reads of plans[chosenPlan] have nothing to index.
            plans = new SubPlan[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject planJson = arr.optJSONObject(i);
                SubPlan plan = new Gson().fromJson(planJson.toString(), SubPlan.class);
                plans[i] = plan;
            }
            // plans was just assigned a new array, so only the length test can stop the dialog.
            if (plans != null && plans.length > 0) {
                Log.e(TAG, Arrays.toString(plans));
                launchPlanDialog();
            }
        } else {
            if (result != null && HttpURLConnection.HTTP_FORBIDDEN == result.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_code"));
                Util.shutdown(this);
                finish();
            } else if (result != null && HttpURLConnection.HTTP_CREATED == result.optInt("response_code", 0))
                showNoConnectionDialog(R.string.no_connection_for_plans);
            else
                showNoConnectionDialog(R.string.network_server_error);
            Log.e(TAG, "failed to get sub plans");
        }
    }

    /**
     * On 200, saves and shows the returned wallet. On 201, this screen is finished and a wallet
     * error toast follows, while a null result or any other code shows a server error dialog.
     */
    private void handleFetchWalletResponse(JSONObject result) {
        if (result != null && HttpURLConnection.HTTP_OK == result.optInt("response_code", 0)) {
            String message = result.optString("response_message");
            Wallet wallet = new Gson().fromJson(result.optJSONObject("wallet").toString(), Wallet.class);
            WalletModel.saveWallet(wallet);
            walletBalance.setText(getString(R.string.balance_text, wallet.getCurrency(), String.valueOf(wallet.getBalance())));
        } else {
            if (result != null && HttpURLConnection.HTTP_FORBIDDEN == result.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_code"));
                Util.shutdown(this);
                finish();
            } else if (result != null && HttpURLConnection.HTTP_CREATED == result.optInt("response_code", 0)) {
                // Calls finish before the toast; the toast is still queued because finishing does
                // not happen right away.
                finish();
                Toast.makeText(this, R.string.wallet_error, Toast.LENGTH_LONG).show();
            } else
                showNoConnectionDialog(R.string.network_server_error);
            Log.e(TAG, "failed to get sub plans");
        }
    }

    /**
     * This one-argument overload is used only by CancelSubscriptionTask, and Java picks it over
     * the four-argument payment handler by argument count. It only logs the outcome, except that a
     * 403 shuts the app down.
     */
    private void handlePaymentProcessResponse(JSONObject result) {
        if (result != null && HttpURLConnection.HTTP_OK == result.optInt("response_code", 0)) {
            Log.e(TAG, "Previous subscription cancelled");
        } else {
            if (result != null && HttpURLConnection.HTTP_FORBIDDEN == result.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, result.optString("response_message"));
                Util.shutdown(this);
                finish();
            } else if (result != null && HttpURLConnection.HTTP_CREATED == result.optInt("response_code", 0))
                Log.e(TAG, "Previous subscription not cancelled. Error:201");
            else
                Log.e(TAG, "Previous subscription not cancelled. Error:500");
            Log.e(TAG, "failed to verify payment");
        }
    }

    /**
     * Posts the first and last name for the user's email. Its result goes to
     * handleUpdateFullnameResponse.
     */
    private class UpdateFullnameTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email, firstName, lastName;

        public UpdateFullnameTask(String email, String first_name, String last_name) {
            this.email = email;
            this.firstName = first_name;
            this.lastName = last_name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // A timeout of 0 means no limit in OkHttp, so this call can wait indefinitely on a
            // silent server.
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
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                // The response is closed before throwing because the catch block below never
                // closes it. Without this, a non-2xx reply would hold its connection.
                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
                // A body that is not a JSON object throws JSONException, and the catch turns that
                // into null, just like a network failure.
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("CustomDialog", String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Runs on the main thread, where the handler's toasts and finish calls are allowed.
            handleUpdateFullnameResponse(result);
        }
    }

    /**
     * Sends a completed checkout for processing. It keeps its own copies of every value sent, so a
     * later retry resends exactly what this attempt used.
     */
    private class ProcessPaymentTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email, txRef, gateway, amount, otherData, deviceInfo, appType, countryCode, tr, fr, currency, plan;
        private int planID;

        public ProcessPaymentTask(String email, String txRef, String gateway, String amount, String otherData, String deviceInfo, String appType, String countryCode, String tr, String fr, String currency, String plan, int planID) {
            this.email = email;
            this.txRef = txRef;
            this.gateway = gateway;
            this.amount = amount;
            this.otherData = otherData;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
            this.countryCode = countryCode;
            this.tr = tr;
            this.fr = fr;
            this.currency = currency;
            this.plan = plan;
            this.planID = planID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay stays up until onPostExecute, covering the whole processing request.
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // The ip field is the second "|"-separated part of otherData; for example,
            // "card|ip|fp|prov" gives "ip". The "|" characters are replaced with "/" first because
            // split takes a regex in which a bare "|" matches the empty string. With fewer than
            // two parts, ip is empty. is_sub_process reads the outer field as it is when the body
            // is built.
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("tx_ref", txRef)
                    .add("flw_ref", fr)
                    .add("gateway", gateway)
                    .add("amount", amount)
                    .add("other_data", otherData)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .add("country_code", countryCode)
                    .add("payment_txref", tr)
                    .add("currency", currency)
                    .add("plan", plan)
                    .add("plan_id", String.valueOf(planID))
                    .add("ip", otherData.replace("|", "/").split("/").length > 1 ? otherData.replace("|", "/").split("/")[1] : "")
                    .add("narration", "Elvidex Wallet funding")
                    .add("is_sub_process", isSubProcess ? "true" : "false")
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                // Unlike the other tasks, this one closes the response in the finally block, which
                // also covers this throw.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            } finally {
                // Runs after each return and catch. Closing a response that is already closed has
                // no further effect in OkHttp.
                if (response != null) response.close();
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            // Passes the original otherData, tr and fr so that a retry from the failure dialog
            // resends the same payment.
            handlePaymentProcessResponse(result, otherData, tr, fr);
        }
    }

    /**
     * Posts only the email to cancel the previous subscription. The result goes to the
     * one-argument handlePaymentProcessResponse.
     */
    private class CancelSubscriptionTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;

        public CancelSubscriptionTask(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            handlePaymentProcessResponse(result);
        }
    }

    /**
     * Requests the payment reference and encryption key for a gateway. It is the only task with
     * 10-second timeouts, so a slow server gives a null result and the server error dialog instead
     * of a long wait.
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
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the action buttons along with showing the overlay, so no other wallet action
            // can be tapped while the reference is being fetched.
            btnsCont.setVisibility(View.GONE);
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();

            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("gateway", gateway)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Both views are restored before the handler runs, so they come back even when the
            // handler then shuts the app down or opens checkout.
            btnsCont.setVisibility(View.VISIBLE);
            loadingInd.setVisibility(View.GONE);
            handleFetchTxRefResponse(result, gateway);
        }
    }

    private class PaymentErrorReportTask extends AsyncTask<String, Void, JSONObject> {

        private Response response;
        private String email, txRef, reason, gateway, amount, otherData, deviceInfo, appType, countryCode, subType;

        /**
         * The constructor takes subType before reason, the opposite order from
         * PaymentCancelReportTask. onActivityResult passes "premium" and then the checkout status.
         */
        public PaymentErrorReportTask(String email, String txRef, String gateway, String amount, String otherData, String deviceInfo, String appType, String countryCode, String subType, String reason) {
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
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // The user's country code goes out as iso_code, and the checkout status goes out as
            // reason.
            FormBody formBody = new FormBody.Builder()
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
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            // Runs after the overlay is hidden. A null result from a failed request is only logged
            // by the handler.
            handlePaymentErrorResponse(result);
        }
    }

    private class PaymentCancelReportTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email, txRef, reason, gateway, amount, otherData, deviceInfo, appType, countryCode, subType;

        /**
         * reason comes before gateway here. The caller passes the text the user typed and an empty
         * otherData.
         */
        public PaymentCancelReportTask(String email, String txRef, String reason, String gateway, String amount, String otherData, String deviceInfo, String appType, String countryCode, String subType) {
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
        protected void onPreExecute() {
            super.onPreExecute();
            // This overlay covers the cancellation report, while the cancel reason dialog has
            // already been dismissed.
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody formBody = new FormBody.Builder()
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
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            // Any reply is only logged, except that a 403 shuts the app down.
            handleCancelPaymentResponse(result);
        }
    }

    private class TransferFundTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email, recipient, amount, deviceInfo, appType, countryCode;

        /**
         * Carries the sender's email, the recipient exactly as typed, and the whole-number amount
         * from the transfer dialog.
         */
        public TransferFundTask(String email, String recipient, String amount, String deviceInfo, String appType, String countryCode) {
            this.email = email;
            this.recipient = recipient;
            this.amount = amount;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
            this.countryCode = countryCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // Posts the sender, the recipient and the amount with device and app details. The
            // country code goes out as iso_code.
            FormBody formBody = new FormBody.Builder()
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
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            // handleTransferFundResponse closes this screen when the OK button is pressed on
            // either of its success dialogs.
            handleTransferFundResponse(result);
        }
    }

    private class FetchPlansTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email, countryCode, paymentPartner;

        /**
         * getPlans passes user.getIso() as countryCode and the paymentPartner field as the partner
         * name. Both are sent with the email.
         */
        public FetchPlansTask(String email, String countryCode, String paymentPartner) {
            this.email = email;
            this.countryCode = countryCode;
            this.paymentPartner = paymentPartner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();
            // These three fields let the server return the plans for the user's country and
            // payment partner.
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("iso_code", countryCode)
                    .add("payment_partner", paymentPartner)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            // The handler opens the plan dialog directly when at least one plan comes back.
            handleFetchPlansResponse(result);
        }
    }

    /**
     * Fetches the user's wallet when none is cached. onCreate calls it only for users who are past
     * the trial.
     */
    private class FetchWalletTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;

        public FetchWalletTask(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingInd.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // Only the email is sent; the wallet in the reply is saved by
            // handleFetchWalletResponse.
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            loadingInd.setVisibility(View.GONE);
            // A null result, from any failure in doInBackground, shows the server error dialog.
            handleFetchWalletResponse(result);
        }
    }
}
