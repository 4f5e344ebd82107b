/*
 * Decides the first screen after launch and, once per install, reports an install event before
 * moving on. onCreate reads the stored user with id 1 and sends a missing user to LandingActivity;
 * otherwise it records loggedIn and rememberMe, which later choose DashboardActivity only when
 * both are true. While the "OperaChecked" preference is unset, three background tasks run in a
 * chain: GetGAIDTask reads the advertising ID, FetchClickIdTask posts it to the app service for a
 * click id, and OperaReportTask sends that id to the postback URL. Every path from onCreate ends
 * by starting the next activity and finishing this one.
 */
package app.elvidex.com.meplay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.SharedPref;
import app.elvidex.com.meplay.util.Util;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    public static final String TAG = "SplashScreenActivity";

    private final int SPLASH_DISPLAY_LENGTH = 3000;
    /**
     * Filled from the stored user in onCreate and read by every navigation branch below:
     * DashboardActivity needs both this and rememberMe to be true, and any other combination opens
     * LandingActivity.
     */
    private boolean loggedIn = false;
    private boolean rememberMe = false;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // Only the user row with id 1 is consulted; the check below null-checks the user but not
        // its email, so a stored user is expected to carry a non-null email.
        UserModel currentUser = UserModel.getUser(1L);

        // A missing user or an empty email skips the advertising-ID lookup entirely and leaves the
        // OperaChecked flag untouched.
        if (currentUser == null || currentUser.getEmail().isEmpty()) {
            Intent intent = new Intent(SplashScreenActivity.this, LandingActivity.class);
            startActivity(intent);
            finish();
        } else {

            loggedIn = currentUser.isLoggedIn();
            rememberMe = currentUser.isRememberMe();
            Log.e(TAG, "LoggedIn: " + currentUser.isLoggedIn() + " RememberMe: " + currentUser.isRememberMe());


            // The install is reported to Opera only once; afterwards go straight on
            if(SharedPref.get(this, "OperaChecked", false)) {
                Intent intent = new Intent(SplashScreenActivity.this, (loggedIn&&rememberMe ? DashboardActivity.class : LandingActivity.class));
                startActivity(intent);
                finish();
            }else{
                // Reached while the flag is absent or false (its default), so on a fresh install
                // navigation waits until the task chain decides.
                new GetGAIDTask().execute();
            }
        }
    }


    /**
     * Reads the advertising ID off the main thread because the Play services calls block; a null
     * result means no report is sent.
     */
    private class GetGAIDTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            boolean isAdIdAvailable;
            Log.e(TAG, "Ads: getting GAID");
            try
            {
                String result = AdvertisingIdClient.getAdvertisingIdInfo(SplashScreenActivity.this).getId();
                // isAdIdAvailable holds the limit-ad-tracking flag, so the ID is returned only
                // when it is non-empty and tracking is not limited; for example, a user who
                // limited tracking gets true here, the method returns null, and fetchClickId
                // navigates straight away.
                isAdIdAvailable = AdvertisingIdClient.getAdvertisingIdInfo(SplashScreenActivity.this).isLimitAdTrackingEnabled();
                if(result != null && !result.isEmpty() && !isAdIdAvailable) {
                    Log.e(TAG, "" + result);
                    return result;
                }
                return null;
            }
            catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e)
            {
                // Play services errors also yield null, so startup continues without a report
                // instead of stopping on the splash screen.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result){
            // Runs on the main thread, which lets fetchClickId start activities directly.
            fetchClickId(result);
        }
    }

    /**
     * Proceeds to the network request only when a GAID exists and DataConnection reports a
     * connection; both other cases navigate at once without setting OperaChecked, so the whole
     * check repeats on the next launch.
     */
    private void fetchClickId(String gaid) {

        if(gaid != null){
            if(DataConnection.isConnected(SplashScreenActivity.this)) {
                // THREAD_POOL_EXECUTOR runs the request in parallel with other tasks instead of
                // queuing it behind them on the default serial executor.
                new FetchClickIdTask(gaid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://musicapp3.example/app_service/user.php?process_id=35");
            }else{
                Intent intent = new Intent(SplashScreenActivity.this, (loggedIn&&rememberMe ? DashboardActivity.class : LandingActivity.class));
                startActivity(intent);
                finish();
            }
        }else{
            Intent intent = new Intent(SplashScreenActivity.this, (loggedIn&&rememberMe ? DashboardActivity.class : LandingActivity.class));
            startActivity(intent);
            finish();
        }
    }

    /**
     * The GAID is captured in the constructor because doInBackground receives only the URL.
     */
    private class FetchClickIdTask extends AsyncTask<String,Void,JSONObject> {

        private Response response;
        private String gaid;

        public FetchClickIdTask(String gaid){
            super();
            this.gaid = gaid;
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param urls The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected JSONObject doInBackground(String... urls) {
            // Each call builds its own client with 10-second connect, read and write timeouts,
            // which bound how long a stalled server can hold the splash screen in each phase.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10,TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();

            // The form sends a fixed client code and the GAID; the Authorization header value
            // comes from Util.getAuthorization.
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("gaid", gaid)
                    .build();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            try {
                response = httpClient.newCall(request).execute();
                // A non-2xx response is closed and turned into an IOException so it falls into the
                // same catch as network and JSON errors, all of which return null.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                // The body must be a JSON object; anything else raises JSONException and the task
                // returns null.
                JSONObject jsonObject = new JSONObject(response.body().string());
                response.close();
                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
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
            handleFetchClickIdResponse(jsonObject);
        }
    }

    /**
     * A null object, from any request failure, navigates without setting OperaChecked, so the
     * lookup is retried next launch. Any parsed response sets the flag whether or not it reports
     * 200, so this step runs once per install and a failed postback is not retried.
     */
    private void handleFetchClickIdResponse(JSONObject jsonObject) {
        if(jsonObject != null){
            // optInt falls back to 0, so a missing response_code counts as failure; only exactly
            // 200 triggers the postback. For example {"response_code":500} sends nothing but still
            // sets the flag.
            if(200 == jsonObject.optInt("response_code", 0)){
                // optString returns an empty string when click_id is absent.
                String clickId = jsonObject.optString("click_id");
                // The postback is not awaited; navigation below happens immediately, so its
                // outcome only reaches the log.
                new OperaReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://cb-odx.op-mobile.opera.com/marketing/pb?partner=PARTNER_ID&click_id=" + clickId + "&event_name=install");
                SharedPref.set(SplashScreenActivity.this, "OperaChecked", true);
            }else{
                SharedPref.set(SplashScreenActivity.this, "OperaChecked", true);
            }
            Intent intent = new Intent(SplashScreenActivity.this, (loggedIn&&rememberMe ? DashboardActivity.class : LandingActivity.class));
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(SplashScreenActivity.this, (loggedIn&&rememberMe ? DashboardActivity.class : LandingActivity.class));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sends the install event as a plain GET without an Authorization header; after the request
     * its only effect is logging the response body, or null on failure.
     */
    private class OperaReportTask extends AsyncTask<String,Void,String> {

        private Response response;

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param urls The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected String doInBackground(String... urls) {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10,TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .get()
                    .build();

            try {
                response = httpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                // Holds the whole response body as text, read fully before the response is closed.
                String guid = response.body().string();
                response.close();
                return guid;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // String.valueOf makes a failed request log the text "null" instead of throwing.
            Log.i(SplashScreenActivity.TAG, String.valueOf(result));
        }
    }
}
