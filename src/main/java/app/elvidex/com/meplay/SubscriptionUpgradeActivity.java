/*
 * Runs a three-page ViewPager flow in which the signed-in user picks a premium plan and pays for
 * it from the stored wallet, through a free trial, or through the Flutterwave Rave checkout.
 * onCreate loads the local user and starts a background fetch of plans. The adapter builds the
 * plan radios and the payment page from the static plans array once doneFetching is set. The
 * fields chosenPlan, amount, frequency and txRef carry the choice from the radio group through
 * launchRavePayment to onActivityResult and the report tasks. Each network step is an AsyncTask
 * that hands parsed JSON, or null, to a handler that branches on response_code.
 */
package app.elvidex.com.meplay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.model.SubPlan;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.Wallet;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.ContextUtils;
import app.elvidex.com.meplay.util.Util;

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
 * Holds the selection state that both the pager adapter and the payment callbacks read. The
 * adapter is an inner class, so it writes chosenPlan, amount and frequency directly. The AsyncTask
 * subclasses are inner classes too, so they use user, loadingInd and the handler methods of this
 * activity.
 */
public class SubscriptionUpgradeActivity extends BaseActivity {

    public static final String TAG = SubscriptionUpgradeActivity.class.getSimpleName();

    /**
     * Index into plans for the current selection. It starts at 2 and is replaced by getChosenPlan
     * whenever a plan radio is checked. instantiateItem also uses it directly as the radio to
     * check when exactly one plan is returned.
     */
    int chosenPlan = 2;
    /**
     * Price of the chosen plan, parsed from the plan's amount string in onCheckedChanged. The 900
     * default is used only until a radio is checked. Because it is a double, string concatenation
     * gives a trailing ".0", e.g. "900.0".
     */
    double amount = 900;
    /**
     * Lower-case interval name matching the checked radio. It is joined with amount as
     * "amount|frequency" in several request bodies and in the payment narration.
     */
    String frequency = "monthly";
    /**
     * Transaction reference from the last successful tx-ref fetch, stored by launchRavePayment.
     * processPayment and the error and cancel reports send it as tx_ref. It stays empty until a
     * reference has been fetched.
     */
    String txRef = "";
    /**
     * Static, so one fetched array is shared by every instance of this activity, and each
     * successful fetch replaces it. It stays null until handleFetchPlansResponse succeeds, and
     * most adapter code indexes it without a null check.
     */
    private static SubPlan[] plans;
    /**
     * Sent as payment_partner when plans are fetched.
     */
    String paymentPartner = "Flutterwave";

    UserModel user;
    private ViewPager viewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private Button next;
    private ImageView back;
    private RelativeLayout loadingInd;

    /**
     * Layout ids of the pages in pager order. The adapter's page count is this array's length, and
     * onPageSelected treats the last index as the final page.
     */
    private int[] layouts;
    /**
     * Set only after plans parse successfully. onPageSelected and instantiateItem check it before
     * they touch plans.
     */
    private boolean doneFetching = false;
    /**
     * Set when the last-page button returns the user to the plans page.
     */
    private boolean backClicked = false;

    public SubscriptionUpgradeActivity(){
    }

    /**
     * Loads the local user with id 1 and also stores it in the user field. On null it shows a
     * toast, calls Util.shutdown, finishes the activity and returns null, so callers must stop at
     * once.
     */
    private UserModel initUser() {
        user = UserModel.getUser(1);
        if (user == null){
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            // The activity finishes here, but onCreate still has to return early itself because
            // finish() does not stop the current method.
            Util.shutdown(this);
            finish();
            return null;
        }

        return user;
    }

    /**
     * Calls finish() explicitly after the default back handling; the back arrow in the layout
     * routes here as well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means no views are looked up and no plan fetch is
        // started for a missing user.
        user = initUser();
        if (user == null) {
            return;
        }
        setContentView(R.layout.activity_sub_upgrade);

        // Started before the views are found. This order works because FetchPlansTask never
        // touches loadingInd, and its result is handled later on the main thread, after onCreate
        // has finished.
        getPlans();

        // Links the viewPager from the xml layout to the java file...
        viewPager = findViewById(R.id.view_pager);
        next = findViewById(R.id.slide_upgrade_next);
        back = findViewById(R.id.back_button);

        //initialize the different layouts or pages where for example pageOne is the referenced layout file displayed as the first slide
        layouts = new int[]{
                R.layout.fragment_settings_upgrade_now,
                R.layout.fragment_subscription_choice,
                R.layout.fragment_subscription_payment
        };

        // Pages are built lazily by ViewPagerAdapter.instantiateItem, which reads doneFetching and
        // plans at the moment each page is created.
        mViewPagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(mViewPagerAdapter);
        // The listener relabels the next button and, once plans are loaded, forces pages to be
        // rebuilt.
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on the last page the button returns to the plans page
                try {
                    // check if we are on the final slide
                    if (!next.getText().equals(getString(R.string.back))) {
                        // The current index plus one. The bounds check stops the button from
                        // moving past the last page, e.g. with 3 layouts, going from page 2 to 3
                        // is refused.
                        int current = getItem(+1);
                        if (current < layouts.length) {
                            // move to next screen
                            viewPager.setCurrentItem(current);
                        }
                    } else {
                        // When the button reads "back" (only set on the last page), the pager
                        // jumps to the plans page at index 1 instead of advancing.
                        viewPager.setCurrentItem(1);
                        backClicked = true;
                    }
                }catch(NullPointerException npe){

                }

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only the payment, report and tx-ref tasks show this overlay in onPreExecute, and those
        // are all started by user actions after onCreate has run.
        loadingInd = findViewById(R.id.loading_indicator);
    }

    /**
     * Returns the current pager index shifted by i. For example, on page 1 with i = +1 it returns
     * 2.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * When online, it posts the user's email, ISO country code and paymentPartner to the plans
     * endpoint in the background. The result reaches handleFetchPlansResponse, which fills plans
     * and sets doneFetching.
     */
    private void getPlans() {
        if (DataConnection.isConnected(this)) {
            FetchPlansTask fetchPlansTask = new FetchPlansTask(user.getEmail(), user.getIso(), paymentPartner);
            fetchPlansTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=8");
        } else {
            // Offline, there is no way to show plans, so the dialog's button closes the activity.
            // The trailing false is passed through to DialogManager.createDialog.
            new DialogManager(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).createDialog(getString(R.string.no_connection_for_plans), R.string.ok, getString(R.string.network), false);
        }
    }

    /**
     * Receives the Rave checkout result. Only the Rave request code with non-null data is handled
     * here; everything else goes to the superclass. The "response" extra is a JSON string whose
     * "data" object supplies the fields that are recorded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The checkout is started by RavePayManager.initialize in launchRavePayment, which is why
        // RaveConstants.RAVE_REQUEST_CODE identifies the result.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {
            String message = data.getStringExtra("response");

            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                JSONObject jsonResponse = null;

                String paymentEntity = "";
                String ip = "";
                String deviceFingerPrint = "";
                String customerNetworkProvider = "";
                // This local shadows the txRef field inside the success branch. It holds the
                // reference from the Rave response and becomes paymentTxRef in processPayment,
                // while the field still supplies tx_ref.
                String txRef = "";
                String flwRef = "";
                String otherData = "";

                Log.e(TAG, "data: " + data + " message: " + message);

                try {
                    // If the message is not valid JSON, the catch leaves every value empty, so
                    // processPayment is still called, with empty strings.
                    jsonResponse = new JSONObject(message);
                    paymentEntity = jsonResponse.optJSONObject("data").optString("payment_entity");
                    ip = jsonResponse.optJSONObject("data").optString("IP");
                    deviceFingerPrint = jsonResponse.optJSONObject("data").optString("device_fingerprint");
                    customerNetworkProvider = jsonResponse.optJSONObject("data").optString("customer.network_provider");
                    txRef = jsonResponse.optJSONObject("data").optString("txRef");
                    flwRef = jsonResponse.optJSONObject("data").optString("flwRef");
                    otherData = paymentEntity + "|" + ip + "|" + deviceFingerPrint + "|" + customerNetworkProvider;
                } catch (JSONException jse) {

                }

                // Post to the verify payment endpoint here...
                if(DataConnection.isConnected(this))
                    processPayment(otherData, txRef, flwRef);
                else {
                    // Copied into effectively final locals so the anonymous dialog listener can
                    // capture them; the non-final originals cannot be used inside it.
                    String finalOtherData = otherData;
                    String finalTxRef = txRef;
                    String finalFlwRef = flwRef;
                    new DialogManager(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A retry starts only when the positive button is pressed and the
                            // device is online again. Otherwise the dialog is not dismissed, so
                            // the user can press it again.
                            if(which == DialogInterface.BUTTON_POSITIVE){
                                if(DataConnection.isConnected(SubscriptionUpgradeActivity.this)){
                                    processPayment(finalOtherData, finalTxRef, finalFlwRef);
                                    dialog.dismiss();
                                }
                            }
                        }
                    }).createDialog(getString(R.string.connection_not_available), R.string.try_again, getString(R.string.network), false);
                }

            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                // This uses the activity fields rather than the response, e.g. amount 900 and
                // frequency "monthly" give "900.0|monthly".
                String otherData = amount + "|" + frequency;
                String errorOtherData = "";
                JSONObject response = null;
                String status = "";
                try {
                    response = new JSONObject(message);
                    // Built the same way as the success data, but it reads the key "ip" in lower
                    // case, where the success branch reads "IP".
                    errorOtherData = response.optJSONObject("data").optString("payment_entity") + "|" +
                            response.optJSONObject("data").optString("ip") + "|" +
                            response.optJSONObject("data").optString("device_fingerprint") + "|" +
                            response.optJSONObject("data").optString("customer.network_provider");
                    // The top-level status string from the checkout response is reported as the
                    // reason and also goes into the error dialog text.
                    status = response.optString("status");
                } catch (JSONException jse) {

                }
                // The failure is reported only when online. The outcome reaches
                // handlePaymentErrorResponse, which only logs it unless the server answers 403.
                if(DataConnection.isConnected(this)) {
                    PaymentErrorReportTask paymentErrorReportTask = new PaymentErrorReportTask(user.getEmail(), txRef, "rave", String.valueOf(amount), otherData, errorOtherData, ContextUtils.getDeviceInfo(this, this), ContextUtils.appType(), user.getCountryCode(), "premium", status);
                    paymentErrorReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=4");
                }
                // The unsuccessful dialog is shown whether or not the report could be sent.
                new DialogManager(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).createDialog(getString(R.string.sub_unsuccessful_error, status), R.string.ok, getString(R.string.subscription));
            }
            else if(resultCode == RavePayActivity.RESULT_CANCELLED){
                // For a cancelled checkout, the user is asked for a reason. Nothing is reported
                // until a reason is given.
                CustomDialog.paymentCancelReasonDialog(this, new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        if(view.getId() == R.id.dialog_ok){
                            EditText f_name = (EditText) dialog.findViewById(R.id.dialog_reason);
                            // With an empty reason, neither the report nor dismiss runs, so the
                            // dialog stays open until text is entered.
                            if(!f_name.getText().toString().isEmpty()) {

                                String otherData = amount + "|" + frequency;

                                // Post to the cancel payment endpoint here...
                                if(DataConnection.isConnected(SubscriptionUpgradeActivity.this)) {
                                    // The arguments follow PaymentCancelReportTask's constructor
                                    // order: the typed reason is third, "amount|frequency" fills
                                    // the plan slot, and other_data is sent empty.
                                    PaymentCancelReportTask paymentCancelReportTask = new PaymentCancelReportTask(user.getEmail(), txRef, f_name.getText().toString(), "rave", String.valueOf(amount), otherData, "", ContextUtils.getDeviceInfo(SubscriptionUpgradeActivity.this, SubscriptionUpgradeActivity.this), ContextUtils.appType(), user.getCountryCode(), "premium");
                                    paymentCancelReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=5");
                                }

                                dialog.dismiss();
                            }

                        }
                    }
                });
            }

        } else {
            // Any other request code, or a Rave result with null data, falls through to the
            // default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the completed checkout to the verify endpoint. The result is handled by
     * handlePaymentProcessResponse, whose retry path calls this method again with the same three
     * arguments.
     */
    public void processPayment(String otherData, String paymentTxRef, String flwRef) {
        // For example, amount 1500.0 and frequency "quarterly" give "1500.0|quarterly", which is
        // sent as the plan field.
        String amtFrq = amount + "|" + frequency;
        // Post to the verify payment endpoint here...
        Log.e(TAG, user.toString());
        // Reads the txRef field, amount, frequency and chosenPlan at the moment of the call, so a
        // retry uses whatever selection is current then. paymentTxRef and flwRef come from the
        // checkout response.
        ProcessPaymentTask processPaymentTask = new ProcessPaymentTask(user.getEmail(), txRef, "rave", String.valueOf(amount), amtFrq, otherData, ContextUtils.getDeviceInfo(this, this), ContextUtils.appType(), user.getCountryCode(), "premium", paymentTxRef, flwRef, user.getCurrency(), String.valueOf(plans[chosenPlan].getPlanID()));
        processPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=7");

        Log.e(TAG, "Currency: " + user.getCurrency());
    }

    // ViewPager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // On the last page the button becomes "back", and on the first it reads "upgrade now". On
        // the middle plans page, before plans have loaded, swiping is disabled and the button is
        // hidden. After loading, every page is rebuilt.
        @Override
        public void onPageSelected(int position) {
            // changing the next button text
            if (position == layouts.length - 1) {
                // last page. make button text to back
                next.setText(getString(R.string.back));
            } else if (position == 0) {
                next.setText(getString(R.string.upgrade_now));
            } else {
                // Keeps the user from reaching the payment page, which cannot be built without
                // plans.
                if(!doneFetching){
                    viewPager.setEnabled(false);
                    next.setVisibility(View.GONE);
                }
                else {
                    // Because getItemPosition returns POSITION_NONE, this makes the pager destroy
                    // and re-create all live pages, so the plans page is rebuilt with the loaded
                    // radios.
                    viewPager.getAdapter().notifyDataSetChanged();
                }
                // still pages are left
                next.setText(getString(R.string.next));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the reference, then either asks for a missing first or last name or starts the Rave
     * checkout. When a name is missing, the checkout is not started in this call; the user has to
     * press the payment button again after the names are saved.
     */
    private void launchRavePayment(String txRef, String encryptionKey){
        this.txRef = txRef;
        // Null and empty names are both treated as missing, because the checkout builder receives
        // first and last names.
        if(user.getFirstName() == null || user.getFirstName().isEmpty() || user.getLastName() == null || user.getLastName().isEmpty()){
            CustomDialog.updateFullnameDialog(this, new OnClickListener() {
                @Override
                public void onClick(DialogPlus dialog, View view) {
                    if (view.getId() == R.id.dialog_ok) {
                        EditText f_name = (EditText) dialog.findViewById(R.id.dialog_first_name);
                        EditText l_name = (EditText) dialog.findViewById(R.id.dialog_last_name);
                        if (!f_name.getText().toString().isEmpty() && !l_name.getText().toString().isEmpty()) {
                            // update fullname in DB here...
                            UserModel.updateFullName(f_name.getText().toString(), l_name.getText().toString());
                            // The names are saved in the local database first and then posted to
                            // the server. handleUpdateFullnameResponse only shows a toast, so it
                            // does not start the payment.
                            UpdateFullnameTask updateFullnameTask = new UpdateFullnameTask(user.getEmail(), f_name.getText().toString(), l_name.getText().toString());
                            updateFullnameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=20");

                            // The dialog is dismissed only when both names are filled in;
                            // otherwise it stays open.
                            dialog.dismiss();
                        }
                    }
                }
            });
        }
        else {
            Log.e(TAG, user.toString());
            // Builds the Rave checkout from the user profile, the chosen plan id as the payment
            // plan and the decoded encryption key. The accepted payment methods depend on the
            // profile's country name: account payments only for Nigeria, M-Pesa only for Kenya and
            // mobile money only for Ghana, with cards always allowed.
            new RavePayManager(this).setAmount(1)
                    .setCountry(user.getCountryCode())
                    .setCurrency(user.getCurrency())
                    .setEmail(user.getEmail())
                    .setfName(user.getFirstName())
                    .setlName(user.getLastName())
                    .setNarration("Elvidex " + amount + " " + frequency + " plan subscription")
                    .setPublicKey(getString(R.string.rave_public_key))
                    .isPreAuth(true)
                    .setEncryptionKey(encryptionKey)
                    .setTxRef(txRef)
                    .setPaymentPlan(String.valueOf(plans[chosenPlan].getPlanID()))
                    .acceptAccountPayments(user.getCountry().equalsIgnoreCase("Nigeria"))
                    .acceptCardPayments(true)
                    .acceptMpesaPayments(user.getCountry().equalsIgnoreCase("Kenya"))
                    .acceptGHMobileMoneyPayments(user.getCountry().equalsIgnoreCase("Ghana"))
                    .allowSaveCardFeature(true)
                    .onStagingEnv(false)
                    .initialize();
        }
    }

    private void launchGTPay(){

    }

    /**
     * Parses the plans response. With 200, each element of "plans" becomes a SubPlan through Gson
     * and doneFetching is set. With 403, the user is logged out and the activity closes. With 201
     * or any other result, including null, a dialog whose button finishes the activity is shown.
     */
    private void handleFetchPlansResponse(JSONObject response){
        if(response != null && 200 == response.optInt("response_code", 0)) {
            // Set doneFetching to flag that the sub plans may now be shown to the user
            JSONArray planArray = response.optJSONArray("plans");
            Log.e(TAG, planArray.toString());

            // The array is replaced wholesale, so its length equals the number of plans returned,
            // and its order is the server's order.
            plans = new SubPlan[planArray.length()];
            for (int pos = 0; pos < planArray.length(); pos++) {
                JSONObject planJSON = planArray.optJSONObject(pos);
                // Each element is re-serialised and mapped by Gson, so the field names in SubPlan
                // must match the JSON keys.
                SubPlan plan = new Gson().fromJson(planJSON.toString(), SubPlan.class);
                plans[pos] = plan;
            }
            // Only this flag unlocks the plans page; onPageSelected rebuilds the pages the next
            // time a middle page is selected.
            doneFetching = true;
        }
        else {
            // A 403 is handled like a missing user profile: a toast, Util.shutdown, and then the
            // activity closes.
            if (response != null && 403 == response.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, response.optString("response_code"));
                Util.shutdown(this);
                finish();
            } else if (response != null && 201 == response.optInt("response_code", 0)) {
                // The activity may already be finishing when the background fetch returns.
                // Creating the dialog can then throw BadTokenException, which is swallowed here so
                // the callback does not crash.
                try {
                    DialogManager dialogManager = new DialogManager(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialogManager.createDialog(getString(R.string.no_connection_for_plans), R.string.ok, getString(R.string.network), false);
                } catch (WindowManager.BadTokenException bte) {

                }
            } else {
                try {
                    DialogManager dialogManager = new DialogManager(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialogManager.createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.network), false);
                } catch (WindowManager.BadTokenException bte) {

                }
            }
            Log.e(TAG, "failed to get sub plans");
            // Reset on every failure, so a failed retry keeps the plans page locked.
            doneFetching = false;
        }
    }

    /**
     * Fills a radio's label with currency, amount and capitalised interval. For example, currency
     * "NGN", amount "900" and "monthly" give "NGN 900 Monthly".
     */
    private void setupAmounts(View view, int resource, int pos) {
        TextView planTxt = view.findViewById(resource);
        planTxt.setText(String.format("%s %s %s", user.getCurrency(), plans[pos].getAmount(), capFirstLetter(plans[pos].getIntervalFreq())));
    }

    /**
     * Upper-cases only the first character, e.g. "weekly" becomes "Weekly". An empty string
     * throws, because charAt(0) needs at least one character.
     */
    private String capFirstLetter(String freq) {
        return String.valueOf(freq.charAt(0)).toUpperCase().concat(freq.substring(1));
    }

    /**
     * Shows a success toast on 200 and the server's message on 201. It forces the user out on 403
     * and shows a generic error otherwise, including null when the request failed.
     */
    private void handleUpdateFullnameResponse(JSONObject response){
        if(response != null && 200 == response.optInt("response_code", 0)){
            Toast.makeText(this, getString(R.string.fullname_successful), Toast.LENGTH_LONG).show();
        }
        else {
            if (response != null && 403 == response.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, response.optString("response_message"));
                Util.shutdown(this);
                finish();
            }
            else if(response != null && 201 == response.optInt("response_code", 0)){
                Toast.makeText(this, response.optString("response_message"), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, getString(R.string.network_server_error), Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "failed to verify payment");
        }
    }

    /**
     * On 200 it copies the subscription fields from "data" into the local user record, starts the
     * daily expiry check and shows a success dialog that closes the activity. On any failure other
     * than 403 or 201, it offers a retry with the same checkout data.
     */
    private void handlePaymentProcessResponse(JSONObject response, String otherData, String tr, String fr){
        if(response != null && 200 == response.optInt("response_code", 0)){

            JSONObject data = response.optJSONObject("data");
            String subPlan = data.optString("subscription_plan");
            String subType = data.optString("subscription_type");
            String subAmount = data.optString("subscription_amount");
            // Start and end dates are read as longs and stored as they are; optLong returns 0 when
            // a key is missing.
            long subStartDate = data.optLong("subscription_start_date");
            long subEndDate = data.optLong("subscription_end_date");
            data.optString("duration");
            boolean doneTrial = data.optBoolean("done_trial");

            // The service singleton must already exist, because getInstance() is dereferenced
            // without a null check.
            MusicService.getInstance().startSubExpirationCheck("daily");
            UserModel.updateSubscription(subPlan, subType, subAmount, subStartDate, subEndDate, doneTrial);
            DialogManager dialogManager = new DialogManager(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            // Users who have already had a trial get the return-subscriber message; others get the
            // standard success message.
            dialogManager.createDialog(getString(doneTrial ? R.string.return_sub_successful:R.string.sub_successful), R.string.ok, getString(R.string.subscription));
        }
        else {
            if (response != null && 403 == response.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, response.optString("response_message"));
                Util.shutdown(this);
                finish();
            } else if (response != null && 201 == response.optInt("response_code", 0)) {
                DialogManager dialogManager = new DialogManager(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialogManager.createDialog(response.optString("response_message"), R.string.ok, getString(R.string.subscription));
            } else {
                // The retry runs only on the positive button while online; otherwise the dialog
                // stays, so the user can try again after reconnecting.
                DialogManager dialogManager = new DialogManager(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            if(DataConnection.isConnected(SubscriptionUpgradeActivity.this)){
                                processPayment(otherData, tr, fr);
                                dialog.dismiss();
                            }
                        }
                    }
                });
                dialogManager.createDialog(getString(R.string.network_server_error), R.string.try_again, getString(R.string.network), false);
            }
            Log.e(TAG, "failed to verify payment");
        }
    }

    /**
     * Only logs the outcome of a failed-payment report. The single visible effect is the forced
     * logout on 403, so the user is never blocked by a failed report.
     */
    private void handlePaymentErrorResponse(JSONObject response){
        if(response != null && 200 == response.optInt("response_code", 0)) {
            //registered
            Log.e(TAG, "Failed payment recorded");
        }
        else {
            if (response != null && 403 == response.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, response.optString("response_message"));
                Util.shutdown(this);
                finish();
            }
            else {
                Log.e(TAG, "failed to register failed payment");
            }
        }
    }

    /**
     * Same policy for cancel reports: log on success or failure, and force a logout only on 403.
     */
    private void handleCancelPaymentResponse(JSONObject response){
        if(response != null && 200 == response.optInt("response_code", 0)) {
            //registered
            Log.e(TAG, "Cancelled payment recorded");
        }
        else {
            if (response != null && 403 == response.optInt("response_code", 0)) {
                Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, response.optString("response_message"));
                Util.shutdown(this);
                finish();
            }
            else {
                Log.e(TAG, "failed to register failed payment");
            }
        }
    }

    /**
     * Builds the three pages and reacts to the payment buttons and plan radios. Pages are
     * re-created on each dataset change, and the fields below point at views of the most recently
     * built payment page.
     */
    public class ViewPagerAdapter extends PagerAdapter implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

        /**
         * Looked up again on every instantiateItem call; a null service means no page can be
         * built.
         */
        private LayoutInflater layoutInflater;
        /**
         * Assigned only when the payment page at position 2 is built.
         */
        TextView paymentAmount;
        TextView paymentFrequency;

        /**
         * Both payment wrappers route to onClick, which tells them apart by view id.
         */
        LinearLayout ravePayButton;
        LinearLayout gtPayButton;

        ImageView image;

        public ViewPagerAdapter() {
        }

        /**
         * Inflates the layout for the position and adds it to the container. Position 0 hides the
         * trial promotion for users who already had a trial. Position 1 shows the plan radios only
         * once plans are loaded. Position 2 needs loaded plans, or the activity finishes. It
         * returns null when the page cannot be built.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) { //sets the view at the given position
            // inflate the associated view pagerView associated with the position
            try {
                // The inflater is reassigned on every call rather than cached.
                layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (layoutInflater != null) {
                    //inflates the layout of the corresponding position to it
                    View pagerView = layoutInflater.inflate(layouts[position], container, false);

                    // Before plans load, this page keeps its progress bar, and the radio group
                    // stays hidden.
                    if (position == 1) {
                        // For returning trial users, the second info text is hidden.
                        if (user.isDoneTrial()) {
                            TextView doneTrialTxt = pagerView.findViewById(R.id.text1);
                            TextView infoTxt = pagerView.findViewById(R.id.text2);
                            infoTxt.setVisibility(View.GONE);
                        }
                        // do instantiate code for plans here...
                        pagerView.setTag("PlansPage");
                        // An empty plans array is treated like no plans, so no radio is shown.
                        if (doneFetching && plans != null && plans.length != 0) {

                            RadioGroup payRadio = pagerView.findViewById(R.id.payment_radio_group);
                            ProgressBar progBar = pagerView.findViewById(R.id.buffering_progress_bar);

                            progBar.setVisibility(View.GONE);
                            payRadio.setVisibility(View.VISIBLE);

                            RadioButton dailyPremium = pagerView.findViewById(R.id.daily_premium);
                            RadioButton weeklyPremium = pagerView.findViewById(R.id.weekly_premium);
                            RadioButton monthlyPremium = pagerView.findViewById(R.id.monthly_premium);
                            RadioButton quarterlyPremium = pagerView.findViewById(R.id.quarterly_premium);
                            RadioButton yearlyPremium = pagerView.findViewById(R.id.yearly_premium);

                            // Each plan reveals the radio for its interval and fills its label. An
                            // interval that is not one of the five named ones shows nothing. If
                            // two plans share an interval, the later plan's label wins.
                            for (int pos = 0; pos < plans.length; pos++) {
                                if (plans[pos].getIntervalFreq().equalsIgnoreCase("daily")) {
                                    dailyPremium.setVisibility(View.VISIBLE);
                                    setupAmounts(pagerView, R.id.daily_premium, pos);
                                }

                                if (plans[pos].getIntervalFreq().equalsIgnoreCase("weekly")) {
                                    weeklyPremium.setVisibility(View.VISIBLE);
                                    setupAmounts(pagerView, R.id.weekly_premium, pos);
                                }

                                if (plans[pos].getIntervalFreq().equalsIgnoreCase("monthly")) {
                                    monthlyPremium.setVisibility(View.VISIBLE);
                                    setupAmounts(pagerView, R.id.monthly_premium, pos);
                                }

                                if (plans[pos].getIntervalFreq().equalsIgnoreCase("quarterly")) {
                                    quarterlyPremium.setVisibility(View.VISIBLE);
                                    setupAmounts(pagerView, R.id.quarterly_premium, pos);
                                }

                                if (plans[pos].getIntervalFreq().equalsIgnoreCase("yearly")) {
                                    yearlyPremium.setVisibility(View.VISIBLE);
                                    setupAmounts(pagerView, R.id.yearly_premium, pos);
                                }
                            }

                            // The listener is attached before check() is called below, so the
                            // initial check also sets frequency, chosenPlan and amount through
                            // onCheckedChanged.
                            payRadio.setOnCheckedChangeListener(this);

                            // With one plan, the radio is picked from chosenPlan (default 2,
                            // monthly). With more plans, it is picked by the count. For example, 5
                            // plans give 4 (yearly) and 3 plans give 2 (monthly). This maps a
                            // count to a radio, not to a plan's actual interval.
                            int noOfPlans = plans.length;
                            int check = noOfPlans;
                            if(noOfPlans == 1)
                                check = chosenPlan;
                            else
                                check = noOfPlans - 1;

                            // A value outside 0 to 4, such as 5 with six plans, checks nothing, so
                            // the selection fields keep their previous values.
                            switch (check) {
                                case 0:
                                    payRadio.check(R.id.daily_premium);
                                    break;

                                case 1:
                                    payRadio.check(R.id.weekly_premium);
                                    break;

                                case 2:
                                    payRadio.check(R.id.monthly_premium);
                                    break;

                                case 3:
                                    payRadio.check(R.id.quarterly_premium);
                                    break;

                                case 4:
                                    payRadio.check(R.id.yearly_premium);
                                    break;
                            }
                        }
                    } else if (position == 2) {
                        // Without plans the payment page cannot show an amount. The activity is
                        // finished and no page is made.
                        if(!doneFetching || plans == null){
                            Log.e(TAG, "Error fetching plans or plans array is null or hasn't finished fetching");
                            Toast.makeText(SubscriptionUpgradeActivity.this, getString(R.string.error_fetching_plans), Toast.LENGTH_LONG).show();
                            finish();
                            return null;
                        }

                        // These lookups run only after the plans guard above, so plans is non-null
                        // below.
                        paymentAmount = pagerView.findViewById(R.id.amount);
                        paymentFrequency = pagerView.findViewById(R.id.frequency);
                        ravePayButton = pagerView.findViewById(R.id.flutterwave_payment_wrapper);
                        TextView paymentTxt = pagerView.findViewById(R.id.rave_payment_button_text);

                        // Users without a finished trial get the activate-trial label. onClick
                        // checks this label to choose between the trial and the paid path.
                        if(!user.isDoneTrial())
                            paymentTxt.setText(getString(R.string.activate_trial));

                        gtPayButton = pagerView.findViewById(R.id.gtpay_wrapper);
                        image = pagerView.findViewById(R.id.image);
                        // The profile picture is downloaded only when a path exists; otherwise the
                        // image keeps its layout default.
                        if(!TextUtils.isEmpty(user.getProfileImage())) {
                            new Util().downloadProfileImageBitmap(SubscriptionUpgradeActivity.this, user.getProfileImage(), 2, image);
                        }
                        if(user != null) {
                            // The page first shows the last plan's price and interval. startUpdate
                            // later replaces them with the chosen plan's values.
                            paymentAmount.setText(getString(R.string._space_, user.getCurrency(), plans[plans.length - 1].getAmount()));
                        }
                        else {
                            Toast.makeText(SubscriptionUpgradeActivity.this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                            Log.e(TAG, "User profile error");
                            Util.shutdown(SubscriptionUpgradeActivity.this);
                            finish();
                        }
                        paymentFrequency.setText(plans[plans.length - 1].getIntervalFreq());
                        ravePayButton.setOnClickListener(this);
                        gtPayButton.setOnClickListener(this);
                    }
                    else if (position == 0) {
                        // The welcome page only adjusts the trial promotion text.
                        TextView hurray_txt = pagerView.findViewById(R.id.hurray_text);
                        TextView getDays_txt = pagerView.findViewById(R.id.upgrade_get_30dys);

                        // The trial texts are hidden for users who have already used the trial.
                        if(user.isDoneTrial()) {
                            hurray_txt.setVisibility(View.GONE);
                            getDays_txt.setVisibility(View.GONE);
                        }
                    }

                    //adds the inflated view to the container
                    container.addView(pagerView);
                    // Every page that gets here is added to the container before it is returned,
                    // which isViewFromObject relies on.
                    Log.e(TAG, "Item: " + position + " Instantiated");

                    return pagerView;
                } else
                    Toast.makeText(SubscriptionUpgradeActivity.this, getString(R.string.error_launching_page), Toast.LENGTH_LONG).show();
                // This line is reached only when the inflater was null, because every built page
                // has already been returned; the activity is then closed.
                finish();
            }catch (OutOfMemoryError oom){

            }

            // Reached after the activity finishes on a guard or a missing inflater, or after an
            // OutOfMemoryError during inflation.
            return null;
        }

        /**
         * The page count comes only from layouts, so it is always 3, whether or not plans have
         * loaded.
         */
        @Override
        public int getCount() {
            //Returns the number of views in the wrapper layout
            return layouts.length;
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            //Checks to see if the UI component (ie view) associated with a particular key is the same as the key itself
            return view == object;
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            super.finishUpdate(container);
            Log.e(TAG, "Update Finished");
        }

        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(position);
        }

        /**
         * Marks every page as changed, so notifyDataSetChanged destroys and rebuilds them all
         * rather than keeping stale plan views.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        /**
         * Runs before each pager update and copies the chosen plan's price and interval onto the
         * payment page. It uses the third container child when present, and the second otherwise.
         * Pages without the amount or frequency view return null and are skipped.
         */
        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            super.startUpdate(container);
            Log.e(TAG, "Update Started");
            View subChoiceLayout = null;
            // Early on, the container may have fewer children; getChildAt returns null past the
            // end, and nothing is updated.
            if(container.getChildAt(2) == null){
                subChoiceLayout = container.getChildAt(1);
            }
            else {
                subChoiceLayout = container.getChildAt(2);
            }

            Log.e(TAG, "Child count: " + container.getChildCount());

            if (subChoiceLayout != null) {
                TextView amt;
                TextView frq;
                amt = subChoiceLayout.findViewById(R.id.amount);
                if (amt != null) {
                    // The amount view exists only on the payment page, which is built only after
                    // plans load, so plans is set here. The index is clamped: with 3 plans and
                    // chosenPlan 2 it stays 2, and with 1 plan it becomes 0.
                    amt.setText(getString(R.string._space_, user.getCurrency(), plans[chosenPlan >= plans.length ? plans.length-1:chosenPlan].getAmount()));
                    Log.e(TAG, "Current Amt Text: " + amt.getText());
                }

                frq = subChoiceLayout.findViewById(R.id.frequency);
                if (frq != null) {
                    frq.setText(plans[chosenPlan >= plans.length ? plans.length-1:chosenPlan].getIntervalFreq());
                    Log.e(TAG, "Current Freq Text: " + frq.getText());
                }
            }
        }

        //Destroys the view at position
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            //removes the page view from the container
            container.removeView((View) object);
            // Removing the view here matches the addView in instantiateItem, keeping the
            // container's children in step with live pages.
            Log.e(TAG, "Item: " + position + " Destroyed");
        }

        /**
         * Handles the two payment buttons. The Rave wrapper either pays from the wallet, sends the
         * user to top up, or starts a trial, depending on its label. The second wrapper starts the
         * tx-ref fetch that leads to the Rave checkout.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch(id){
                case R.id.flutterwave_payment_wrapper:
                    TextView text = v.findViewById(R.id.rave_payment_button_text);
                    // Only the exact "pay" label takes the paid path; any other label, including
                    // the activate-trial one, starts a trial.
                    if(text.getText().equals(getString(R.string.pay))){
                        WalletModel wallet = WalletModel.getWallet(1);
                        if(wallet != null) {
                            // A balance below the price opens WalletActivity. For example, a
                            // balance of 500 against an amount of 900.0 goes to the wallet, while
                            // 900.0 or more activates directly.
                            if (wallet.getBalance() < amount) {
                                Intent walletIntent = new Intent(SubscriptionUpgradeActivity.this, WalletActivity.class);
                                // The wallet page receives the price as a string, e.g. "900.0",
                                // together with the full plans array.
                                walletIntent.putExtra("Amount", String.valueOf(amount));
                                walletIntent.putExtra("Plans", plans);
                                startActivity(walletIntent);
                            } else {
                                // and payment should be deducted from wallet directly...
                                activateNewSub();
                            }
                        }
                        else {
                            Intent walletIntent = new Intent(SubscriptionUpgradeActivity.this, WalletActivity.class);
                            walletIntent.putExtra("Amount", String.valueOf(amount));
                            walletIntent.putExtra("Plans", plans);
                            startActivity(walletIntent);
                        }
                    }
                    else {
                        // activate trial here
                        activateTrial();
                    }
                    break;

                // This button also fetches a reference for the "rave" gateway, so both shown entry
                // points end in launchRavePayment.
                case R.id.gtpay_wrapper:
                    fetchTxRef("rave");
                    break;
            }
        }

        /**
         * Each recognised radio sets frequency, finds that interval's plan index and parses its
         * price. Unknown ids change nothing. Double.parseDouble throws on a non-numeric amount
         * string.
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
                    break;

                default:
                    break;

            }
        }

        /**
         * Scans every plan and keeps the last index whose interval matches, ignoring case. If none
         * match it returns 0, so the first plan is used.
         */
        private int getChosenPlan(String freq) {
            int chosen = 0;
            for(int pos = 0; pos < plans.length; pos++){
                if(plans[pos].getIntervalFreq().equalsIgnoreCase(freq))
                    chosen = pos;
            }
            return chosen;
        }

        /**
         * Requests a transaction reference and encryption key for the gateway when online.
         * Offline, it only shows a dismissible dialog, and nothing is retried.
         */
        private void fetchTxRef(String gateway) {
            if(DataConnection.isConnected(SubscriptionUpgradeActivity.this)) {
                FetchTxRef fetchTxRef = new FetchTxRef(user.getEmail(), gateway);
                fetchTxRef.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=1");
            }
            else {
                DialogManager manager = new DialogManager(SubscriptionUpgradeActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                manager.createDialog(getString(R.string.connection_not_available), R.string.ok, getString(R.string.network));
            }
        }

        /**
         * Requests a 7-day free trial for the chosen plan. The plan id string is parsed as an int;
         * an empty id is sent as 0, and a non-numeric id makes parseInt throw.
         */
        private void activateTrial(){
            if(DataConnection.isConnected(SubscriptionUpgradeActivity.this)) {

                String amtFrq = amount + "|" + frequency;
                String plId = plans[chosenPlan].getPlanID();
                // For example, amount 900.0, frequency "monthly" and plan id "12" send amount
                // "900.0", plan "900.0|monthly", free_trial_days "7" and plan_id "12".
                ActivateFreeTrial activateFreeTrial = new ActivateFreeTrial(user.getEmail(), amount, amtFrq, 7, plId.isEmpty() ? 0 : Integer.parseInt(plId), ContextUtils.getDeviceInfo(SubscriptionUpgradeActivity.this, SubscriptionUpgradeActivity.this), ContextUtils.appType());
                activateFreeTrial.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=11");
            }
            else {
                DialogManager manager = new DialogManager(SubscriptionUpgradeActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                manager.createDialog(getString(R.string.connection_not_available), R.string.ok, getString(R.string.network));
            }
        }

        /**
         * Buys the chosen plan from the wallet balance. The server's reply, handled by
         * handleActivateNewSubResponse, carries the updated wallet and subscription.
         */
        private void activateNewSub(){
            if(DataConnection.isConnected(SubscriptionUpgradeActivity.this)) {
                String amtFrq = amount + "|" + frequency;
                String plId = plans[chosenPlan].getPlanID();
                // The plan id follows the same rule as for the trial: empty becomes 0, and
                // anything non-numeric throws NumberFormatException.
                ActivateNewSub activateNewSub = new ActivateNewSub(user.getEmail(), amount, amtFrq, user.getCurrency(), plId.isEmpty() ? 0 : Integer.parseInt(plId), ContextUtils.getDeviceInfo(SubscriptionUpgradeActivity.this, SubscriptionUpgradeActivity.this), ContextUtils.appType());
                activateNewSub.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=12");
            }
            else {
                DialogManager manager = new DialogManager(SubscriptionUpgradeActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                manager.createDialog(getString(R.string.connection_not_available), R.string.ok, getString(R.string.network));
            }
        }

        /**
         * Posts the email and gateway, then passes the result to handleFetchTxRefResponse. The
         * same pattern is used by every task below: build a form body, add the Authorization
         * header, and treat any non-2xx status or any exception as a null result.
         */
        private class FetchTxRef extends AsyncTask<String, Void, JSONObject>{

            private Response response;
            private String email;
            private String gateway;

            public FetchTxRef(String email, String gateway){
                this.email = email;
                this.gateway = gateway;
            }

            @Override
            protected JSONObject doInBackground(String... strings) {
                // In OkHttp, a timeout of 0 means no timeout, so this call waits until the server
                // answers or the connection fails.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(0, TimeUnit.SECONDS)
                        .readTimeout(0, TimeUnit.SECONDS)
                        .writeTimeout(0, TimeUnit.SECONDS)
                        .build();

                // api_client_code is a fixed value sent with every request in this activity.
                FormBody requestBody = new FormBody.Builder()
                        .add("api_client_code", "MPL3")
                        .add("email", email)
                        .add("gateway", gateway)
                        .build();

                // The URL comes from the first execute argument, so strings must contain at least
                // one element.
                Request request = new Request.Builder()
                        .url(strings[0])
                        .addHeader("Authorization", Util.getAuthorization())
                        .post(requestBody)
                        .build();
                try {
                    // execute() is a blocking call, which is why it runs in doInBackground, off
                    // the main thread.
                    response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }
                    // The body is read fully into a string before parsing; a body that is not a
                    // JSON object throws, and the task returns null.
                    JSONObject responseObj = new JSONObject(response.body().string());
                    response.close();
                    return responseObj;
                }
                catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
                // A null result tells every handler to take its generic-error branch.
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading overlay is shown for the whole request and hidden in onPostExecute,
                // which runs on the main thread.
                loadingInd.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                loadingInd.setVisibility(View.GONE);
                // The gateway is passed through, so the handler knows which checkout to launch.
                handleFetchTxRefResponse(jsonObject, gateway);
            }
        }

        /**
         * On 200 it reads tx_ref and the wrapped encryption key, trims the wrapper and launches
         * the checkout for "rave". 403 forces a logout, 201 shows a payment-failed dialog, and
         * anything else, including null, shows a server error.
         */
        private void handleFetchTxRefResponse(JSONObject response, String gateway){
            if(response != null && 200 == response.optInt("response_code", 0)){
                String tx_ref = response.optString("tx_ref");
                String enc_key = response.optString("encryption_key");
                // strip the padding the server wraps around the key
                enc_key = enc_key.substring(11, enc_key.length()-4);
                response.optBoolean("done_trial");

                Log.e(TAG, "Encryption key received");

                // Both shown callers pass "rave", so this branch runs; the gateway string must
                // match exactly, including case.
                if(gateway.equals("rave")) {
                    launchRavePayment(tx_ref, enc_key);
                }
                else {
                    launchGTPay();
                }
            }
            else {
                if (response != null && 403 == response.optInt("response_code", 0)) {
                    Toast.makeText(SubscriptionUpgradeActivity.this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, response.optString("response_code"));
                    Util.shutdown(SubscriptionUpgradeActivity.this);
                    finish();
                } else if (response != null && 201 == response.optInt("response_code", 0)) {
                    DialogManager dialogManager = new DialogManager(SubscriptionUpgradeActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogManager.createDialog(getString(R.string.payment_process_failed), R.string.ok, getString(R.string.network));
                } else {
                    DialogManager manager = new DialogManager(SubscriptionUpgradeActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    manager.createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.network));
                }
                Log.e(TAG, "failed to get txRef data");
            }
        }

        /**
         * Posts the wallet purchase for the chosen plan. The amount field is the double price,
         * while plan carries the "amount|frequency" string.
         */
        private class ActivateNewSub extends AsyncTask<String, Void, JSONObject>{

            private Response response;
            private String email;
            private double amount;
            private String plan;
            private String currency;
            private int planID;
            private String deviceInfo;
            private String appType;

            public ActivateNewSub(String email, double amount, String plan, String currency, int planID, String deviceInfo, String appType){
                this.email = email;
                this.amount = amount;
                this.plan = plan;
                this.currency = currency;
                this.planID = planID;
                this.deviceInfo = deviceInfo;
                this.appType = appType;
            }

            @Override
            protected JSONObject doInBackground(String... strings) {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(0, TimeUnit.SECONDS)
                        .readTimeout(0, TimeUnit.SECONDS)
                        .writeTimeout(0, TimeUnit.SECONDS)
                        .build();

                // String.valueOf turns 900.0 into "900.0", so the server receives the decimal
                // form.
                FormBody requestBody = new FormBody.Builder()
                        .add("api_client_code", "MPL3")
                        .add("email", email)
                        .add("amount", String.valueOf(amount))
                        .add("plan", plan)
                        .add("currency", currency)
                        .add("plan_id", String.valueOf(planID))
                        .add("device_info", deviceInfo)
                        .add("app_type", appType)
                        .build();

                Request request = new Request.Builder()
                        .url(strings[0])
                        .addHeader("Authorization", Util.getAuthorization())
                        .post(requestBody)
                        .build();
                try {
                    response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }
                    JSONObject responseObj = new JSONObject(response.body().string());
                    response.close();
                    return responseObj;
                }
                catch (Exception e){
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
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                loadingInd.setVisibility(View.GONE);
                handleActivateNewSubResponse(jsonObject);
            }
        }

        /**
         * Posts the free-trial request, with the trial length in days and the numeric plan id, and
         * returns the response to handleActivateTrialResponse.
         */
        private class ActivateFreeTrial extends AsyncTask<String, Void, JSONObject>{

            private Response response;
            private String email;
            private double amount;
            private String plan;
            private int days;
            private int planID;
            private String deviceInfo;
            private String appType;

            public ActivateFreeTrial(String email, double amount, String plan, int days, int planID, String deviceInfo, String appType){
                this.email = email;
                this.amount = amount;
                this.plan = plan;
                this.days = days;
                this.planID = planID;
                this.deviceInfo = deviceInfo;
                this.appType = appType;
            }

            @Override
            protected JSONObject doInBackground(String... strings) {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(0, TimeUnit.SECONDS)
                        .readTimeout(0, TimeUnit.SECONDS)
                        .writeTimeout(0, TimeUnit.SECONDS)
                        .build();

                // This body has no currency field, unlike ActivateNewSub; instead it sends
                // free_trial_days.
                FormBody requestBody = new FormBody.Builder()
                        .add("api_client_code", "MPL3")
                        .add("email", email)
                        .add("amount", String.valueOf(amount))
                        .add("plan", plan)
                        .add("free_trial_days", String.valueOf(days))
                        .add("plan_id", String.valueOf(planID))
                        .add("device_info", deviceInfo)
                        .add("app_type", appType)
                        .build();

                Request request = new Request.Builder()
                        .url(strings[0])
                        .addHeader("Authorization", Util.getAuthorization())
                        .post(requestBody)
                        .build();
                try {
                    response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }
                    JSONObject responseObj = new JSONObject(response.body().string());
                    response.close();
                    return responseObj;
                }
                catch (Exception e){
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
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                loadingInd.setVisibility(View.GONE);
                handleActivateTrialResponse(jsonObject);
            }
        }

        /**
         * On 200 it saves the returned wallet, updates the stored subscription, refreshes the open
         * subscription screen if any, and notifies the music service. It then shows the server's
         * message in a dialog that closes this activity. 201 shows the message and keeps the
         * activity open.
         */
        private void handleActivateNewSubResponse(JSONObject response){
            if(response != null && 200 == response.optInt("response_code", 0)){
                //parse wallet update here
                WalletModel.saveWallet(new Gson().fromJson(response.optJSONObject("wallet").toString(), Wallet.class));

                //parse user update here
                User user = new Gson().fromJson(response.optJSONObject("subscription").toString(), User.class);
                // The local user shadows the activity's user field. It holds the subscription
                // parsed from the response, not the stored UserModel.
                UserModel.updateSubscription(user.getSubscriptionPlan(), user.getSubscriptionType(), String.valueOf(user.getSubscriptionAmount()), user.getSubscriptionStart(), user.getSubscriptionEnd(), user.isDoneTrial());

                // Update ui in the manage subscription page here
                if(ManageSubscriptionActivity.getInstance() != null)
                    ManageSubscriptionActivity.getInstance().updateUi();

                //Send message to update sub status in service
                MusicService.getInstance().startSubExpirationCheck("daily");
                // The service must already be running, because both calls dereference
                // getInstance() without a check.
                MusicService.getInstance().updateSubStatus(user.getSubscriptionPlan(), user.getSubscriptionType(), String.valueOf(user.getSubscriptionAmount()), user.getSubscriptionStart(), user.getSubscriptionEnd());

                String message = response.optString("response_message");
                DialogManager dialogManager = new DialogManager(SubscriptionUpgradeActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                // This closes the activity only through the dialog's button.
                dialogManager.createDialog(message, R.string.ok, getString(R.string.subscription));
            }
            else {
                if (response != null && 403 == response.optInt("response_code", 0)) {
                    Toast.makeText(SubscriptionUpgradeActivity.this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, response.optString("response_code"));
                    Util.shutdown(SubscriptionUpgradeActivity.this);
                    finish();
                } else if (response != null && 201 == response.optInt("response_code", 0)) {
                    String message = response.optString("response_message");
                    DialogManager dialogManager = new DialogManager(SubscriptionUpgradeActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogManager.createDialog(message, R.string.ok, getString(R.string.subscription));
                } else {
                    DialogManager manager = new DialogManager(SubscriptionUpgradeActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    manager.createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.network));
                }
            }
        }

        /**
         * On 200 it saves the wallet and the "user" object, starts the trial expiry check and
         * closes through a dialog. With 201, clicking, dismissing or cancelling the message all
         * close the activity.
         */
        private void handleActivateTrialResponse(JSONObject response){
            if(response != null && 200 == response.optInt("response_code", 0)){
                Log.e(TAG, response.toString());
                //parse wallet update here
                JSONObject object = response.optJSONObject("wallet");
                WalletModel.saveWallet(new Gson().fromJson(object.toString(), Wallet.class));

                //parse user update here
                object = response.optJSONObject("user");
                User user = new Gson().fromJson(object.toString(), User.class);
                UserModel.updateSubscription(user.getSubscriptionPlan(), user.getSubscriptionType(), String.valueOf(user.getSubscriptionAmount()), user.getSubscriptionStart(), user.getSubscriptionEnd(), user.isDoneTrial());

                // A trial starts the trial expiry check, where a paid subscription starts the
                // daily check.
                MusicService.getInstance().startTrialExpirationCheck();
                MusicService.getInstance().updateSubStatus(user.getSubscriptionPlan(), user.getSubscriptionType(), String.valueOf(user.getSubscriptionAmount()), user.getSubscriptionStart(), user.getSubscriptionEnd());
                // Update ui in the manage subscription page here
                if(ManageSubscriptionActivity.getInstance() != null)
                    ManageSubscriptionActivity.getInstance().updateUi();

                DialogManager dialogManager = new DialogManager(SubscriptionUpgradeActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                dialogManager.createDialog(getString(R.string.free_trial_activated), R.string.ok, getString(R.string.free_trial));
            }
            else {
                if (response != null && 403 == response.optInt("response_code", 0)) {
                    Toast.makeText(SubscriptionUpgradeActivity.this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, response.optString("response_code"));
                    Util.shutdown(SubscriptionUpgradeActivity.this);
                    finish();
                } else if (response != null && 201 == response.optInt("response_code", 0)) {
                    String message = response.optString("response_message");
                    // All three listeners finish the activity, so a rejected trial leaves the
                    // screen however the dialog is closed.
                    DialogManager dialogManager = new DialogManager(SubscriptionUpgradeActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialogManager.createDialog(message, R.string.ok, getString(R.string.free_trial));
                } else {
                    DialogManager manager = new DialogManager(SubscriptionUpgradeActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    manager.createDialog(getString(R.string.network_server_error), R.string.ok, getString(R.string.network));
                }
                Log.e(TAG, "failed to get txRef data");
            }
        }
    }

    /**
     * Fetches the plans for the user's country and payment partner. Unlike the other tasks, it
     * shows no loading overlay, because it starts inside onCreate.
     */
    private class FetchPlansTask extends AsyncTask<String, Void, JSONObject>{

        private Response response;
        private String email;
        private String countryCode;
        private String paymentPartner;

        public FetchPlansTask(String email, String countryCode, String paymentPartner){
            this.email = email;
            this.countryCode = countryCode;
            this.paymentPartner = paymentPartner;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // The user's ISO code is sent as iso_code; the server chooses the plans returned from
            // these fields.
            FormBody requestBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("iso_code", countryCode)
                    .add("payment_partner", paymentPartner)
                    .build();

            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(requestBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                JSONObject responseObj = new JSONObject(response.body().string());
                response.close();
                return responseObj;
            }
            catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }

        /**
         * No overlay is shown here, which also means loadingInd does not need to exist yet.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Failures arrive as null and are handled by the generic branch of
            // handleFetchPlansResponse.
            handleFetchPlansResponse(jsonObject);
        }
    }

    /**
     * Posts the completed checkout for verification. otherData, tr and fr are kept so a failed
     * verification can be retried with the same values.
     */
    private class ProcessPaymentTask extends AsyncTask<String, Void, JSONObject>{

        private Response response;
        private String email;
        private String txRef;
        private String gateway;
        private String amount;
        private String plan;
        private String otherData;
        private String deviceInfo;
        private String appType;
        private String countryCode;
        private String subType;
        /**
         * tr is the reference from the checkout response and fr is the processor's reference; they
         * are sent as payment_txref and flw_ref.
         */
        private String tr;
        private String fr;
        private String currency;
        private String planId;

        public ProcessPaymentTask(String email, String txRef, String gateway, String amount, String plan, String otherData, String deviceInfo, String appType, String countryCode, String subType, String tr, String fr, String currency, String planId){
            this.email = email;
            this.txRef = txRef;
            this.gateway = gateway;
            this.amount = amount;
            this.plan = plan;
            this.otherData = otherData;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
            this.countryCode = countryCode;
            this.subType = subType;
            this.tr = tr;
            this.fr = fr;
            this.currency = currency;
            this.planId = planId;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody requestBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("tx_ref", txRef)
                    .add("flw_ref", fr)
                    .add("gateway", gateway)
                    .add("amount", amount)
                    .add("plan", plan)
                    .add("other_data", otherData)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .add("country_code", countryCode)
                    .add("subscription_type", subType)
                    .add("payment_txref", tr)
                    .add("payment_plan_id", planId)
                    .add("currency", currency)
                    .add("ip", otherData.replace("|", "/").split("/").length > 1 ? otherData.replace("|", "/").split("/")[1] : "")
                    .add("narration", "Elvidex " + amount + " " + frequency + " plan subscription")
                    .build();

            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(requestBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                JSONObject responseObj = new JSONObject(response.body().string());
                response.close();
                return responseObj;
            }
            catch (Exception e){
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
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            loadingInd.setVisibility(View.GONE);
            // The original three values are handed on so the retry dialog can resend them.
            handlePaymentProcessResponse(jsonObject, otherData, tr, fr);
        }
    }

    /**
     * Reports a checkout that ended in error; the server's reply is only logged.
     */
    private class PaymentErrorReportTask extends AsyncTask<String, Void, JSONObject> {

        private Response response;
        private String email;
        private String txRef;
        private String gateway;
        private String amount;
        private String plan;
        private String otherData;
        private String deviceInfo;
        private String appType;
        private String countryCode;
        private String subType;
        private String reason;

        /**
         * In the shown call, plan receives "amount|frequency", otherData receives the pipe-joined
         * checkout fields, and reason receives the response status.
         */
        public PaymentErrorReportTask(String email, String txRef, String gateway, String amount, String plan, String otherData, String deviceInfo, String appType, String countryCode, String subType, String reason){
            this.email = email;
            this.txRef = txRef;
            this.gateway = gateway;
            this.amount = amount;
            this.plan = plan;
            this.otherData = otherData;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
            this.countryCode = countryCode;
            this.subType = subType;
            this.reason = reason;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody requestBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("tx_ref", txRef)
                    .add("gateway", gateway)
                    .add("amount", amount)
                    .add("plan", plan)
                    .add("other_data", otherData)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .add("iso_code", countryCode)
                    .add("subscription_type", subType)
                    .add("reason", reason)
                    .build();

            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(requestBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                JSONObject responseObj = new JSONObject(response.body().string());
                response.close();
                return responseObj;
            }
            catch (Exception e){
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
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            loadingInd.setVisibility(View.GONE);
            handlePaymentErrorResponse(jsonObject);
        }
    }

    /**
     * Reports a checkout the user cancelled, together with the reason they typed.
     */
    private class PaymentCancelReportTask extends AsyncTask<String, Void, JSONObject> {

        private Response response;
        private String email;
        private String txRef;
        private String gateway;
        private String amount;
        private String plan;
        private String otherData;
        private String deviceInfo;
        private String appType;
        private String countryCode;
        private String subType;
        private String reason;

        /**
         * reason comes third here, before gateway, unlike in PaymentErrorReportTask, so arguments
         * must follow this order exactly.
         */
        public PaymentCancelReportTask(String email, String txRef, String reason, String gateway, String amount, String plan, String otherData, String deviceInfo, String appType, String countryCode, String subType){
            this.email = email;
            this.txRef = txRef;
            this.reason = reason;
            this.gateway = gateway;
            this.amount = amount;
            this.plan = plan;
            this.otherData = otherData;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
            this.countryCode = countryCode;
            this.subType = subType;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody requestBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("tx_ref", txRef)
                    .add("reason", reason)
                    .add("gateway", gateway)
                    .add("amount", amount)
                    .add("plan", plan)
                    .add("other_data", otherData)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .add("iso_code", countryCode)
                    .add("subscription_type", subType)
                    .build();

            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(requestBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                JSONObject responseObj = new JSONObject(response.body().string());
                response.close();
                return responseObj;
            }
            catch (Exception e){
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
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            loadingInd.setVisibility(View.GONE);
            handleCancelPaymentResponse(jsonObject);
        }
    }

    /**
     * Sends the names entered in the name dialog to the server; the local database is already
     * updated before this task runs.
     */
    private class UpdateFullnameTask extends AsyncTask<String, Void, JSONObject>{

        private Response response;
        private String email;
        private String firstName;
        private String lastName;

        /**
         * The first argument is the user's email, stored as the request's identity.
         */
        public UpdateFullnameTask(String id, String fn, String ln){
            email = id;
            firstName = fn;
            lastName = ln;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody requestBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .build();

            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(requestBody)
                    .build();
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                JSONObject responseObj = new JSONObject(response.body().string());
                response.close();
                return responseObj;
            }
            catch (Exception e){
                e.printStackTrace();
                // This failure is logged under the "CustomDialog" tag rather than TAG.
                Log.e("CustomDialog", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Runs on the main thread, so the handler can show toasts directly.
            handleUpdateFullnameResponse(jsonObject);
        }
    }
}
