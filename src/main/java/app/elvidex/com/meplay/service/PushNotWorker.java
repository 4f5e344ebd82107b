/*
 * WorkManager job that posts the "email" and "country" input values, together with the client
 * code, to a fixed server endpoint. It hands the parsed JSON reply to the running MusicService, if
 * one exists. doWork builds a new OkHttpClient on each run and blocks on the call on the worker
 * thread, then maps the outcome to a WorkManager result. Missing input, an HTTP error status, an
 * unparsable body or any other exception ends the run as failure.
 */
package app.elvidex.com.meplay.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.elvidex.com.meplay.util.AppConfig;
import app.elvidex.com.meplay.util.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PushNotWorker extends Worker {

    private final static String TAG = "PushNotWorker";
    /**
     * Holds the latest response so it can be closed on both the error path and the success path.
     * Each doWork call reassigns it.
     */
    private Response response;

    public PushNotWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        String email = getInputData().getString("email");
        String country = getInputData().getString("country");

        // Both values must be non-null and non-empty. Otherwise nothing is sent, and the inputs
        // are logged before the run fails.
        if (email != null && !email.isEmpty() && country != null && !country.isEmpty()) {

            // A zero timeout means no limit in OkHttp, so connect, read and write can each wait
            // indefinitely while the worker thread blocks.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            RequestBody formBody = new FormBody.Builder()
                    .add("api_client_code", AppConfig.CLIENTCODE)
                    .add("email", email)
                    .add("country", country)
                    .build();

            Request request = new Request.Builder()
                    .url("https://musicapp.example/app_service/resource.php?process_id=36")
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            String jsonData = "";
            JSONObject response_json = null;
            try {
                response = client.newCall(request).execute();
                // A non-2xx status closes the response first and then throws, so the catch below
                // turns it into failure.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // string() reads the whole body into memory. A body that is not a JSON object
                // makes the JSONObject constructor throw, which also ends in failure.
                jsonData = response.body().string();
                response_json = new JSONObject(jsonData);

                response.close();

                // When no MusicService instance exists, the parsed reply is dropped, but the run
                // still returns the same result.
                MusicService instance = MusicService.getInstance();
                if (instance != null) {
                    instance.handleCheckupResponse(response_json);
                }
                Log.e(TAG, "Work Done?");
                // retry() asks WorkManager to run this work again after its backoff delay, so a
                // successful call is repeated rather than marked finished.
                return ListenableWorker.Result.retry();
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.e(TAG, String.valueOf(exception.getMessage()));
                return ListenableWorker.Result.failure();
            }

        }

        Log.e(TAG, "Email: " + email + " Country: " + country);
        return ListenableWorker.Result.failure();
    }

    private class PushNotTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String country;

        public PushNotTask(String email, String country) {
            this.email = email;
            if (country.length() > 2) {
                this.country = country.substring(0, 2);
            } else {
                this.country = country;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(JSONObject responseJSON) {
            super.onPostExecute(responseJSON);

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response_json = null;

            return response_json;
        }

    }
}
