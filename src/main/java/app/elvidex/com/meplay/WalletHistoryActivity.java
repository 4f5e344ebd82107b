/*
 * Shows the wallet history for the user stored in UserModel, fetched from a remote service and
 * shown in a RecyclerView. On create, and again on each right, left or down swipe over the reload
 * text or tap on the reload button, it checks the user and the network, then runs FetchHistoryTask
 * on the thread pool to POST the user's email. The task hides the list and shows a loading screen
 * first, then re-enables the controls and passes the parsed JSON to handleFetchHistoryResponse.
 * That method fills the list, shows an empty or error message, or shuts down on a 403.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.adapter.WalletHistoryAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.WalletHistory;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.OnSwipeTouchListener;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletHistoryActivity extends BottomSheetableActivity {
    public static final String TAG = "WalletHistoryActivity";

    /**
     * Filled in by WalletHistoryActivity_ViewBinding, which assigns these package-visible fields
     * directly and sets them back to null in unbind.
     */
    @BindView(R.id.back_button) ImageView backBtn;
    @BindView(R.id.list) RecyclerView list;
    @BindView(R.id.loading_screen) RelativeLayout loadingScreen;
    @BindView(R.id.issue_text) TextView issueText;
    @BindView(R.id.reload_button) ImageButton reloadBtn;
    @BindView(R.id.swipe_reload) TextView swipeReload;

    FetchHistoryTask task;
    /**
     * Read once when the activity object is created, not on each reload; if it is null, every load
     * attempt shows an error, calls Util.shutdown and finishes.
     */
    UserModel user = UserModel.getUser(1L);

    /**
     * Calls finish() after the default back handling.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_wallet_history);

        swipeReload.setOnTouchListener(new OnSwipeTouchListener(WalletHistoryActivity.this) {
            @Override
            public void onSwipeRight() {
                reLoadHistory();
            }
            @Override
            public void onSwipeLeft() {
                reLoadHistory();
            }
            @Override
            public void onSwipeDown() {
                reLoadHistory();
            }
        });
        reloadBtn.setOnClickListener(v -> reLoadHistory());

        initList();
    }

    /**
     * The same steps as the first load in initList, started by gestures; each call makes a new
     * task, and onPreExecute disables the swipe view and button so a second one cannot start while
     * one runs.
     */
    private void reLoadHistory() {
        if (user != null ){
            String email = user.getEmail() ;
            if (DataConnection.isConnected(this)) {
                task = new FetchHistoryTask(email);

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=17");
            } else {
                // Without a connection no request is made; besides the dialog, the message is also
                // put in issueText so the screen is not blank once the dialog closes.
                showNoConnectionDialog(R.string.connection_not_available);
                issueText.setVisibility(View.VISIBLE);
                issueText.setText(R.string.connection_not_available);
            }
        } else {
            Toast.makeText(this, getString(R.string.user_profile_error),Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(this);
            finish();
        }
    }

    /**
     * Sets up the RecyclerView before the first load, so the layout manager is in place before
     * handleFetchHistoryResponse attaches an adapter.
     */
    private void initList() {
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this));

        if (user != null ){
            String email = user.getEmail() ;
            if (DataConnection.isConnected(this)) {
                task = new FetchHistoryTask(email);

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/payment.php?process_id=17");
            } else {
                showNoConnectionDialog(R.string.connection_not_available);
                issueText.setVisibility(View.VISIBLE);
                issueText.setText(R.string.connection_not_available);
            }
        } else {
            Toast.makeText(this, getString(R.string.user_profile_error),Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(this);
            finish();
        }
    }

    /**
     * Bound to the back button by the generated binding; it runs the superclass back handling
     * directly, skipping this class's onBackPressed and its finish() call.
     */
    @OnClick(R.id.back_button) public void goBack() {
        super.onBackPressed();
    }

    /**
     * A non-static inner class, so it can reach the activity's views in onPreExecute and
     * onPostExecute and call handleFetchHistoryResponse.
     */
    private class FetchHistoryTask extends AsyncTask<String, Void, JSONObject> {
        private String email;

        private Response response;

        public FetchHistoryTask(String email) {
            this.email = email;
        }

        /**
         * Runs off the UI thread with params[0] as the endpoint. It returns the parsed body, or
         * null when the call throws, the status is not 2xx, or the body is not a JSON object; null
         * later becomes the network error message.
         */
        @Override protected JSONObject doInBackground(String... params) {
            // These match OkHttp's default timeouts, so a stalled call fails instead of blocking
            // indefinitely. The loading screen stays up until it returns.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS).build();

            // The email goes as a form field next to a client code, and the Authorization header
            // value comes from Util.getAuthorization().
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            JSONObject json;
            try {
                response = client.newCall(request).execute();

                // A non-2xx status is turned into an exception so the catch below yields null,
                // like any other failure.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                json = new JSONObject(response.body().string());
                response.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, String.valueOf(ex.getMessage()));
                json = null;
            }
            return json;
        }

        /**
         * Runs on the UI thread before doInBackground: it clears earlier results and messages and
         * disables both reload controls until onPostExecute.
         */
        @Override protected void onPreExecute() {
            super.onPreExecute();

            list.setVisibility(View.GONE);
            issueText.setVisibility(View.GONE);

            swipeReload.setEnabled(false);
            reloadBtn.setEnabled(false);
            loadingScreen.setVisibility(View.VISIBLE);
        }

        @Override protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            // unbind sets the views to null; if that happened while the request ran, the result is
            // dropped here.
            if (list == null) return;

            swipeReload.setEnabled(true);
            reloadBtn.setEnabled(true);
            loadingScreen.setVisibility(View.GONE);

            // Called only after the controls are re-enabled and the loading screen is hidden, so
            // every outcome leaves reload available.
            handleFetchHistoryResponse(jsonObject);
        }
    }

    /**
     * p is a string resource id for the message; a BadTokenException, thrown when the window
     * cannot show a dialog, is printed and otherwise ignored.
     */
    private void showNoConnectionDialog(int p) {
        try {
            DialogManager manager = new DialogManager(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            manager.createDialog(getString(p), R.string.ok, getString(R.string.network));
        } catch (WindowManager.BadTokenException bT) {
            bT.printStackTrace();
        }
    }


    /**
     * A missing response_code reads as 0. With 200, each element of wallet_history is converted by
     * Gson into a WalletHistory, in order, and an empty result shows the no-activities text
     * instead of the list. With 403, the server's response_message is shown before shutdown. With
     * 201, nothing is shown; for example {"response_code":201} leaves a blank screen with reload
     * enabled. Any other code, or null json, shows the network error text.
     */
    private void handleFetchHistoryResponse(JSONObject json) {
        if (json != null && 200 == json.optInt("response_code", 0)) {
            JSONArray jsonArr = json.optJSONArray("wallet_history");

            List<WalletHistory> histories = new LinkedList<>();

            for (int i = 0; i < jsonArr.length(); i++) {
                WalletHistory walletHistory = new Gson().fromJson(jsonArr.optJSONObject(i).toString(), WalletHistory.class);
                histories.add(walletHistory);
            }
            try{
                if(histories.isEmpty()){
                    issueText.setVisibility(View.VISIBLE);
                    issueText.setText(getString(R.string.no_activities_yet));
                }
                else{
                    list.setVisibility(View.VISIBLE);
                    WalletHistoryAdapter adapter = new WalletHistoryAdapter(this, histories);
                    list.setAdapter(adapter);
                }
            }catch (NullPointerException nP){
                nP.printStackTrace();
            }
        } else {
            try {
                if (json != null && 403 == json.optInt("response_code", 0)) {
                    Toast.makeText(this, json.optString("response_message"), Toast.LENGTH_LONG).show();
                    Util.shutdown(this);
                    finish();
                } else if (json == null || 201 != json.optInt("response_code", 0)) {
                    // a 201 response shows no error message
                    issueText.setVisibility(View.VISIBLE);
                    issueText.setText(getString(R.string.network_error_message));
                }
            }catch (NullPointerException | IllegalStateException ex){
                ex.printStackTrace();
            }
            Log.e(TAG, "failed to get data");
        }
    }


}
