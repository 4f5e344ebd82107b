/*
 * Drives the wallet and subscription screens the way a user would. Each test makes and signs in a
 * fresh account, launches the app to the dashboard's settings tab, then clicks real views and
 * checks dialogs, toasts, logs and the local UserModel and WalletModel rows. The shared helpers
 * always work in the same order: click, then idle the main looper; open a screen, then settle
 * until its background requests are answered; wait for an alert or dialog, then press it. Payment
 * outcomes reach the wallet by hand through receiveResult, with a chosen result code and response
 * extra.
 */
package app.elvidex.com.meplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;
import app.elvidex.com.meplay.service.MusicService;

import com.flutterwave.raveandroid.RavePayActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Wallet and plan jobs from the app's start, signed in, against the stand-in backend: the wallet and its
 * balance, card payments through the Rave stand-in (which answers unpaid), the free trial, a plan bought
 * from the balance, transfers, the history and the upsell dialog. Balances come from the backend's coupons.
 */
@RunWith(AppTestRunner.class)
public class WalletTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before any test in the class; every Session.post call and every screen request
        // goes to this server.
        LocalBackend.ensureStarted();
    }

    @After
    public void stopMusicService() {
        // launchSignedIn starts the music service for each test, so stopping it here keeps a test
        // from starting with the previous test's service still running.
        Screens.stopMusicService();
    }

    @Test
    public void trialOpensTheWalletOnceAndTheWalletShowsTheBalance() throws Exception {
        DashboardActivity dash = launchSignedIn("trial");
        Activity wallet = open(dash, R.id.wallet);
        List<String> texts = Screens.visibleTexts(wallet);
        // A new account has not used its trial yet, so the wallet offers activation and no
        // funding.
        assertTrue(texts.toString(), texts.contains("Activate wallet") && !texts.contains("Fund wallet"));
        wallet.finish();

        SubscriptionUpgradeActivity upgrade = (SubscriptionUpgradeActivity) open(dash, R.id.offline_mode_label);
        // hurray_text is visible only while the free trial is still on offer.
        assertTrue(upgrade.findViewById(R.id.hurray_text).isShown());
        TextView pay = paymentPage(upgrade, R.id.weekly_premium);
        assertEquals("Activate free trial", pay.getText().toString());
        // The wrapper sits in the same parent as the pay button's text. While that text reads
        // "Activate free trial", clicking the wrapper starts the trial instead of a card payment.
        click((View) pay.getParent(), R.id.flutterwave_payment_wrapper);
        ok(waitForAlert("Your free trial has been activated."));
        assertTrue(upgrade.isFinishing());
        assertEquals("free_trial", UserModel.getUser(1L).getSubscriptionPlan());

        // The trial is offered once: the upgrade screen now asks for payment.
        upgrade = (SubscriptionUpgradeActivity) open(dash, R.id.offline_mode_label);
        // After the trial, the banner is hidden and the same plan page asks for payment.
        assertFalse(upgrade.findViewById(R.id.hurray_text).isShown());
        assertEquals("Pay", paymentPage(upgrade, R.id.weekly_premium).getText().toString());
        upgrade.finish();

        wallet = open(dash, R.id.wallet);
        texts = Screens.visibleTexts(wallet);
        // Once the trial is done, the wallet shows a zero balance along with the fund and transfer
        // buttons.
        assertTrue(texts.toString(), texts.contains("NGN 0.0") && texts.contains("Fund wallet") && texts.contains("Transfer funds"));
    }

    @Test
    public void cardPaymentAsksForTheNameAndCreditsNothingTheBackendDoesNotConfirm() throws Exception {
        DashboardActivity dash = launchSignedIn("card");
        Activity wallet = open(dash, R.id.wallet);
        choosePlanAndPay(wallet, R.id.activate);
        // Session.signUp sends empty first and last names, so paying first asks for them.
        Dialog names = waitForDialogWith(R.id.dialog_first_name);
        click(names, R.id.dialog_ok);
        assertTrue("empty names keep the prompt open", names.isShowing());
        ((EditText) names.findViewById(R.id.dialog_first_name)).setText("Ada");
        ((EditText) names.findViewById(R.id.dialog_last_name)).setText("Obi");
        click(names, R.id.dialog_ok);
        assertTrue(Screens.waitFor(() -> "Your name was updated.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Obi", UserModel.getUser(1L).getLastName());

        // The Rave stand-in answers unpaid (cancelled): the app asks why and reports it.
        choosePlanAndPay(wallet, R.id.activate);
        // With the names now saved, the same steps start RavePayActivity, and its intent carries
        // the first name given above.
        Activity rave = Screens.startNext(10000);
        assertEquals(RavePayActivity.class, rave.getClass());
        assertEquals("Ada", rave.getIntent().getStringExtra("fName"));
        shadowOf(wallet).receiveResult(rave.getIntent(), shadowOf(rave).getResultCode(), shadowOf(rave).getResultIntent());
        Dialog reason = waitForDialogWith(R.id.dialog_reason);
        click(reason, R.id.dialog_ok);
        assertTrue("an empty reason keeps the dialog open", reason.isShowing());
        ((EditText) reason.findViewById(R.id.dialog_reason)).setText("Changed my mind");
        click(reason, R.id.dialog_ok);
        assertFalse(reason.isShowing());
        // ShadowLog was cleared in launchSignedIn, so only this test's log lines can match.
        assertTrue(Screens.waitFor(() -> logged("Cancelled payment recorded"), 10000));

        // Test code only: the gateway reports a payment. The backend cannot confirm it, so nothing is credited.
        choosePlanAndPay(wallet, R.id.activate);
        // Takes the payment intent this choosePlanAndPay started without creating an activity for
        // it, so the result can be faked.
        Intent paid = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        JSONObject response = new JSONObject().put("status", "success")
                .put("data", new JSONObject().put("txRef", "T1").put("flwRef", "FLW1").put("IP", "127.0.0.1"));
        // A success result with a made-up reference. The backend cannot confirm it, so the trial
        // stays unused and the balance stays at 0.
        shadowOf(wallet).receiveResult(paid, RavePayActivity.RESULT_SUCCESS, new Intent().putExtra("response", response.toString()));
        ok(waitForAlert("Payment not confirmed"));
        assertFalse(UserModel.getUser(1L).isDoneTrial());
        assertEquals(0.0, WalletModel.getWallet(1L).getBalance(), 0.001);

        // A gateway error is reported to the backend and shown.
        choosePlanAndPay(wallet, R.id.activate);
        Intent failed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        response = new JSONObject().put("status", "declined").put("data", new JSONObject().put("ip", "127.0.0.1"));
        // An error result whose status text is "declined"; the alert shows that status after the
        // colon.
        shadowOf(wallet).receiveResult(failed, RavePayActivity.RESULT_ERROR, new Intent().putExtra("response", response.toString()));
        ok(waitForAlert("The subscription was not successful: declined"));
        assertTrue(Screens.waitFor(() -> logged("Failed payment recorded"), 10000));
    }

    @Test
    public void planIsBoughtFromTheBalanceOnlyWhenItCoversThePrice() throws Exception {
        DashboardActivity dash = launchSignedIn("plan");
        startTrial(dash);
        // The coupon gives a balance of 500, which the price checks below compare against.
        coupon(dash, "WELCOME500");

        // 900 is more than the balance of 500: the wallet opens to pay that plan by card.
        SubscriptionUpgradeActivity upgrade = (SubscriptionUpgradeActivity) open(dash, R.id.offline_mode_label);
        // Monthly costs 900, which is more than 500, so the upgrade screen opens the wallet with
        // "900.0" as the Amount extra instead of paying.
        click((View) paymentPage(upgrade, R.id.monthly_premium).getParent(), R.id.flutterwave_payment_wrapper);
        Activity wallet = Screens.startNext(10000);
        assertEquals("900.0", wallet.getIntent().getStringExtra("Amount"));
        click(wallet, R.id.fund_wallet);
        Dialog plans = waitForDialogWith(R.id.payment_radio_group);
        assertTrue(plans.findViewById(R.id.monthly_premium).isEnabled());
        // The plan dialog from that wallet allows only the plan that was chosen.
        assertFalse(plans.findViewById(R.id.weekly_premium).isEnabled());
        plans.dismiss();
        wallet.finish();
        upgrade.finish();

        upgrade = (SubscriptionUpgradeActivity) open(dash, R.id.offline_mode_label);
        click((View) paymentPage(upgrade, R.id.weekly_premium).getParent(), R.id.flutterwave_payment_wrapper);
        // Weekly costs 250, which 500 covers: 500 − 250 leaves 250, and the plan is stored as
        // "price|period".
        ok(waitForAlert("You are subscribed to Premium Weekly"));
        assertEquals("250.0|weekly", UserModel.getUser(1L).getSubscriptionPlan());
        assertEquals(250.0, WalletModel.getWallet(1L).getBalance(), 0.001);

        MyAccountActivity account = (MyAccountActivity) open(dash, R.id.my_account);
        // The account screen shows the same plan, written as currency, price and period.
        assertTrue(Screens.visibleTexts(account).toString(), Screens.visibleTexts(account).contains("NGN 250.0 / weekly"));
    }

    @Test
    public void transferSendsFundsToAnotherUserAndTheHistoryListsThem() throws Exception {
        String payee = Session.newEmail("payee");
        // The payee exists only on the backend. The nanoTime suffix keeps its user name different
        // from other runs.
        Session.signUp(payee, "payee" + System.nanoTime());
        DashboardActivity dash = launchSignedIn("sender");
        startTrial(dash);
        coupon(dash, "WELCOME500");

        Activity wallet = open(dash, R.id.wallet);
        click(wallet, R.id.transfer_funds);
        Dialog transfer = waitForDialogWith(R.id.dialog_recipient);
        ((EditText) transfer.findViewById(R.id.dialog_amount)).setText("100");
        // OK stays disabled while the recipient field is empty, even with an amount entered.
        assertFalse("no recipient, no transfer", transfer.findViewById(R.id.dialog_ok).isEnabled());
        ((EditText) transfer.findViewById(R.id.dialog_recipient)).setText(payee);
        ((EditText) transfer.findViewById(R.id.dialog_amount)).setText("99999999999");
        // OK also stays disabled for this amount, even with a recipient set.
        assertFalse("an amount too large to read, no transfer", transfer.findViewById(R.id.dialog_ok).isEnabled());
        ((EditText) transfer.findViewById(R.id.dialog_amount)).setText("100");
        click(transfer, R.id.dialog_ok);
        Dialog confirm = waitForDialogWith(R.id.dialog_positive);
        assertTrue(((TextView) confirm.findViewById(R.id.dialog_body)).getText().toString().contains(payee));
        click(confirm, R.id.dialog_positive);
        // The transfer closes the wallet, and 500 − 100 leaves 400.
        ok(waitForAlert("You sent NGN 100.0"));
        assertTrue(wallet.isFinishing());
        assertEquals(400.0, WalletModel.getWallet(1L).getBalance(), 0.001);

        // More than the balance: the backend refuses and the balance stays.
        wallet = open(dash, R.id.wallet);
        click(wallet, R.id.transfer_funds);
        transfer = waitForDialogWith(R.id.dialog_recipient);
        ((EditText) transfer.findViewById(R.id.dialog_recipient)).setText(payee);
        ((EditText) transfer.findViewById(R.id.dialog_amount)).setText("1000");
        click(transfer, R.id.dialog_ok);
        click(waitForDialogWith(R.id.dialog_positive), R.id.dialog_positive);
        // 1000 is more than the 400 left, so the backend refuses and the local balance does not
        // change.
        ok(waitForAlert("Your wallet balance is too low"));
        assertEquals(400.0, WalletModel.getWallet(1L).getBalance(), 0.001);

        wallet = open(dash, R.id.wallet);
        Activity history = open(wallet, R.id.wallet_history);
        RecyclerView list = history.findViewById(R.id.list);
        // The adapter is set only after the reply arrives, so it is checked for null before the
        // count.
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000));
        List<String> texts = Screens.visibleTexts(history);
        // A sent transfer is listed under the payee's user name.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Sent to payee")));
    }

    @Test
    public void upsellDialogShowsThePricesAndOpensTheCardPayment() throws Exception {
        DashboardActivity dash = launchSignedIn("upsell");
        // Nothing in the app opens this dialog; the dashboard's own method does.
        dash.launchSubscriptionDialog();
        Dialog upsell = waitForDialogWith(R.id.start_here_btn);
        click(upsell, R.id.start_here_btn);
        TextView quarterly = upsell.findViewById(R.id.quarterly_premium);
        // The quarterly price shows the currency sign, thousands grouping, two decimals and the
        // period.
        assertEquals("\u20a62,000.00 /quarter", quarterly.getText().toString());
        click(upsell, R.id.quarterly_premium);
        click(upsell, R.id.flutterwave_payment_wrapper);
        Dialog names = waitForDialogWith(R.id.dialog_first_name);
        ((EditText) names.findViewById(R.id.dialog_first_name)).setText("Ada");
        ((EditText) names.findViewById(R.id.dialog_last_name)).setText("Obi");
        click(names, R.id.dialog_ok);
        // The names are saved now, so a second click on the wrapper goes to the card payment.
        click(upsell, R.id.flutterwave_payment_wrapper);
        Activity rave = Screens.startNext(10000);
        assertEquals(RavePayActivity.class, rave.getClass());
        assertEquals(2000.0, rave.getIntent().getDoubleExtra("amount", 0), 0.001);
        // Starting the payment dismisses the upsell dialog.
        assertFalse(upsell.isShowing());
    }

    // ---------------------------------------------------------------------------------------------
    // Steps shared with AccountTest

    /** A new user, signed in, then the app started from its launcher activity to the dashboard's settings tab. */
    static DashboardActivity launchSignedIn(String prefix) throws Exception {
        // Clears earlier tests' logs so logged() sees only this test's lines.
        ShadowLog.clear();
        Session.newSignedInUser(prefix);
        Application app = RuntimeEnvironment.getApplication();
        // Starts the music service before the launcher, so the dashboard finds it running.
        Screens.musicService();
        Screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The stored remember-me user sends the launcher screen straight on to the dashboard.
        DashboardActivity dash = (DashboardActivity) Screens.startNext(10000);
        settle();
        click(dash, R.id.bottom_nav_settings);
        // Settles a second time because switching tabs can start its own requests.
        settle();
        return dash;
    }

    /** Clicks the view and lets the main looper run what the click posted (ButterKnife takes one click a frame). */
    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Runs whatever the click posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    static void click(Dialog dialog, int id) {
        click(dialog.getWindow().getDecorView(), id);
    }

    /** Clicks the view and returns the activity that click started, resumed, with its first replies in. */
    static Activity open(Activity from, int id) {
        click(from, id);
        // Waits up to 10 s for the click to start an activity; a null result fails the test.
        Activity next = Screens.startNext(10000);
        assertNotNull(next);
        // Lets the new screen's first requests finish, so callers see filled-in views.
        settle();
        return next;
    }

    /**
     * Waits until the app's background requests are answered and their replies handled: no AsyncTask or
     * app code on another thread (the AsyncTask pool, MusicService's loads) for a few checks in a row (a task
     * just handed to a new pool thread shows no such code yet; the Facebook SDK keeps one pool thread waiting
     * for good).
     */
    static void settle() {
        // AsyncTask queues tasks here until a pool thread takes them, so a non-empty queue counts
        // as busy.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        Screens.waitFor(() -> {
            // A thread counts as busy if any of its frames is in MusicService. It also counts if
            // it is named AsyncTask… and has an AsyncTask or app frame. Threads with neither kind
            // of frame are not counted.
            boolean busy = !pool.getQueue().isEmpty() || Thread.getAllStackTraces().entrySet().stream()
                    .anyMatch(e -> Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName().startsWith(MusicService.class.getName())
                            || e.getKey().getName().startsWith("AsyncTask") && (frame.getClassName().startsWith("android.os.AsyncTask")
                            || frame.getClassName().startsWith("app.elvidex"))));
            // Any busy check resets the count. For example busy, idle, idle, busy leaves it at 0,
            // so five quiet checks in a row are needed.
            quiet[0] = busy ? 0 : quiet[0] + 1;
            return quiet[0] >= 5;
        }, 20000);
    }

    static AlertDialog waitForAlert(String message) {
        AlertDialog[] found = new AlertDialog[1];
        Screens.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf allows a null message, and contains lets the caller give only the
            // start of the text.
            found[0] = d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(message) ? d : null;
            return found[0] != null;
        }, 20000);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // If nothing matched in 20 s, the failure message quotes the latest alert, which makes a
        // wrong or changed text easy to see.
        assertNotNull("no dialog \"" + message + "\"; latest: " + (latest == null ? null : shadowOf(latest).getMessage()), found[0]);
        return found[0];
    }

    static void ok(AlertDialog dialog) {
        // Presses the positive button and runs what that press posted, as click does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog waitForDialogWith(int viewId) {
        Dialog[] found = new Dialog[1];
        Screens.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so an older dialog that also holds the view does
            // not match.
            found[0] = d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
            return found[0] != null;
        }, 20000);
        assertNotNull("no dialog with " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(viewId), found[0]);
        return found[0];
    }

    static boolean logged(String message) {
        // Matches only a log line whose message equals the given text exactly.
        return ShadowLog.getLogs().stream().anyMatch(l -> message.equals(l.msg));
    }

    /** Upgrade screen: pages to the plans, picks one and returns the payment page's pay button text. */
    static TextView paymentPage(SubscriptionUpgradeActivity upgrade, int planRadio) {
        // The first Next moves to the plan choices, and the radio button may appear only after
        // paging.
        click(upgrade, R.id.slide_upgrade_next);
        assertTrue(Screens.waitFor(() -> upgrade.findViewById(planRadio) != null && upgrade.findViewById(planRadio).isShown(), 10000));
        click(upgrade, planRadio);
        // The second Next moves to the payment page, whose button text depends on the trial state.
        click(upgrade, R.id.slide_upgrade_next);
        return upgrade.findViewById(R.id.rave_payment_button_text);
    }

    static void startTrial(DashboardActivity dash) {
        SubscriptionUpgradeActivity upgrade = (SubscriptionUpgradeActivity) open(dash, R.id.offline_mode_label);
        // The trial is only offered while the weekly plan's payment page shows the trial text, as
        // in the first test.
        click((View) paymentPage(upgrade, R.id.weekly_premium).getParent(), R.id.flutterwave_payment_wrapper);
        ok(waitForAlert("Your free trial has been activated."));
    }

    /** Enters a coupon in the settings' promotions dialog; the backend credits it. */
    static void coupon(DashboardActivity dash, String code) {
        click(dash, R.id.promotions);
        Dialog dialog = waitForDialogWith(R.id.dialog_code);
        ((EditText) dialog.findViewById(R.id.dialog_code)).setText(code);
        click(dialog, R.id.dialog_ok);
        // The alert names the code, which proves the backend accepted it.
        ok(waitForAlert("Coupon " + code + " applied"));
    }

    /** Wallet: the button that opens the plan dialog, then its OK, which asks the backend for a transaction. */
    private static void choosePlanAndPay(Activity wallet, int button) {
        click(wallet, button);
        Dialog plans = waitForDialogWith(R.id.payment_radio_group);
        // OK asks the backend for a transaction. settle waits for that reply before the caller
        // looks at what it started.
        click(plans, R.id.dialog_ok);
        settle();
    }
}
