/*
 * Ends an expired trial or paid plan through the server and makes the server's answer the stored
 * plan. The worker runs as WorkManager periodic work on WorkManager's own background thread. It
 * reads the single stored user row and returns early unless the plan is not free and its end time
 * has passed. It then posts the plan and its kind through MusicService.post. The reply's
 * subscription object, or free-plan defaults when the reply has none, is written to the database
 * first. Only then is it handed to the running service and subscription screen on the main thread.
 */
package app.elvidex.com.meplay.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.elvidex.com.meplay.ManageSubscriptionActivity;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.util.LogHelper;
import app.elvidex.com.meplay.util.Util;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Periodic trial / subscription expiry check, scheduled by MusicService.startTrialExpirationCheck and
 * startSubExpirationCheck. When the stored plan is not free and its end date has passed, the server is asked to
 * end it (payment.php process 2) and its answer becomes the stored plan, normally "free".
 */
public class ExpiryCheckWorker extends Worker {

    private static final String TAG = "ExpiryCheckWorker";
    /**
     * Input-data key holding KIND_TRIAL or KIND_SUBSCRIPTION; a missing value is sent to the
     * server as subscription.
     */
    static final String KIND = "kind";
    static final String KIND_TRIAL = "trial";
    static final String KIND_SUBSCRIPTION = "subscription";

    public ExpiryCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Row 1 is the signed-in user, as in MusicService. With no user there is nothing to end,
        // and success keeps the periodic schedule running.
        UserModel userModel = UserModel.getUser(1);
        if (userModel == null || "free".equalsIgnoreCase(userModel.getSubscriptionPlan())) {
            return ListenableWorker.Result.success();
        }
        long end = UserModel.toUser(userModel).getSubscriptionEnd();
        // The server's dates are epoch seconds or milliseconds; 10^11 s is in the year 5138.
        long endMillis = end < 100000000000L ? end * 1000 : end;
        // An end of 0 or less means no end date. For example, an end of 1700000000 is read as
        // seconds, becomes 1700000000000 ms and is then compared with now.
        if (end <= 0 || System.currentTimeMillis() < endMillis) {
            return ListenableWorker.Result.success();
        }

        String kind = getInputData().getString(KIND);
        JSONObject reply = MusicService.post("payment.php", 2, "email", userModel.getEmail(),
                "plan_kind", kind != null ? kind : KIND_SUBSCRIPTION, "plan", userModel.getSubscriptionPlan());
        // A null reply means no connection, a non-2xx status or an unreadable body (see
        // MusicService.post). Retry lets WorkManager back off and try again.
        if (reply == null) return ListenableWorker.Result.retry();
        int code = reply.optInt("response_code");
        if (code == 403) {
            // Util.shutdown is posted to the main looper because doWork runs on a worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Util.shutdown(getApplicationContext()));
            return ListenableWorker.Result.failure();
        }
        if (code != 200 && code != 201) return ListenableWorker.Result.retry();

        JSONObject subscription = reply.optJSONObject("subscription");
        final String plan, type, amount;
        final long start, newEnd;
        final boolean doneTrial;
        // Without a subscription object, the plan is treated as ended: free, no amount, no dates,
        // and the trial marked as done.
        if (subscription != null) {
            User user = new Gson().fromJson(subscription.toString(), User.class);
            plan = user.getSubscriptionPlan();
            type = user.getSubscriptionType();
            amount = String.valueOf(user.getSubscriptionAmount());
            start = user.getSubscriptionStart();
            newEnd = user.getSubscriptionEnd();
            doneTrial = user.isDoneTrial();
        } else {
            plan = "free";
            type = "";
            amount = "0";
            start = 0;
            newEnd = 0;
            doneTrial = true;
        }
        LogHelper.d(TAG, "Plan after expiry check: ", plan);
        // The database is updated before the main-thread post, so the stored row already holds the
        // new plan when the service or screen reacts.
        UserModel.updateSubscription(plan, type, amount, start, newEnd, doneTrial);
        // Either instance is null when its service or screen isn't running; the stored row then
        // carries the change on its own.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (MusicService.getInstance() != null) {
                MusicService.getInstance().updateSubStatus(plan, type, amount, start, newEnd);
            }
            if (ManageSubscriptionActivity.getInstance() != null) {
                ManageSubscriptionActivity.getInstance().updateUi();
            }
        });
        return ListenableWorker.Result.success();
    }
}
