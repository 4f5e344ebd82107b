package app.elvidex.com.meplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import app.elvidex.com.meplay.util.AppConfig;
import app.elvidex.com.meplay.util.Util;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.UUID;

/**
 * Test set-up for jobs that need a signed-in user: an account made on the stand-in backend, then a sign-in through
 * the app's own SigninActivity, which stores the user (row 1), wallet, likes and follows as the app does.
 */
final class Session {
    static final String PASSWORD = "secret123";

    private Session() {}

    /** A new e-mail address, so that test runs and tests never share an account on the backend. */
    static String newEmail(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
    }

    /** Makes an account on the backend (user.php 1, as SignupActivity sends it) and returns its reply. */
    static JSONObject signUp(String email, String userName) throws Exception {
        return post("user.php", 1, "email", email, "password", Util.saltHashPassword(PASSWORD),
                "first_name", "", "last_name", "", "country_name", "Nigeria", "iso", "NG", "currency", "NGN",
                "identity_type", AppConfig.IdentityType.DEFAULT, "device_serial", "test", "social", "false",
                "uuid", UUID.randomUUID().toString(), "user_name", userName);
    }

    /**
     * Signs in through SigninActivity with remember-me on and returns the intent it starts (the dashboard), without
     * starting it.
     */
    static Intent signIn(String email) {
        return signIn(email, PASSWORD);
    }

    /** As signIn(email), with the given password. */
    static Intent signIn(String email, String password) {
        Activity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.signupemail)).setText(email);
        ((EditText) signin.findViewById(R.id.password)).setText(password);
        ((CheckBox) signin.findViewById(R.id.remembercheck)).setChecked(true);
        signin.findViewById(R.id.signinButton).performClick();
        Intent[] next = new Intent[1];
        Screens.waitFor(() -> (next[0] = shadowOf(signin).getNextStartedActivity()) != null, 10000);
        if (next[0] == null) throw new IllegalStateException("sign-in did not finish");
        return next[0];
    }

    /** Starts the account's free trial on the backend (payment.php 11, as SubscriptionUpgradeActivity sends it). */
    static JSONObject startFreeTrial(String email) throws Exception {
        return post("payment.php", 11, "email", email, "plan_id", "2");
    }

    /** A call to the backend as the app makes it (api_client_code, then the name/value pairs); returns its reply. */
    static JSONObject post(String script, int processId, String... fields) throws Exception {
        FormBody.Builder body = new FormBody.Builder().add("api_client_code", AppConfig.CLIENTCODE);
        for (int i = 0; i + 1 < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(AppConfig.SERVERENDPOINT + script + "?process_id=" + processId)
                .header("Authorization", Util.getAuthorization()).post(body.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A new account, signed in; returns its e-mail. */
    static String newSignedInUser(String prefix) throws Exception {
        String email = newEmail(prefix);
        signUp(email, prefix + UUID.randomUUID().toString().substring(0, 6));
        signIn(email);
        return email;
    }
}
