/*
 * Lets the user pick genre preferences in a dialog backed by chained network calls. On view
 * creation LoadAllGenresTask fetches every genre. If at least one parses, LoadUserPrefsTask
 * fetches the user's saved genres, and the grid adapter is built from the full list while prefs
 * holds the saved names. close() either dismisses directly or, when prefsChanged is set, hides the
 * dialog and runs SavePrefsTask, whose reply refreshes the dashboard, logs the user out on 403, or
 * shows an error. Each task posts a form with the user's email, returns null on any failure, and
 * is cancelled in onDestroyView.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.adapter.PreferencesAdapter;
import app.elvidex.com.meplay.model.Genre;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingPreferencesDialog extends DialogFragment {
    public static final String TAG = "SettingPreferencesDialog";
    /**
     * Holds the open dialog: set in onCreateView and cleared in onDestroyView, so the dashboard's
     * own preference dialog is not taken for it once this one is gone.
     */
    private static SettingPreferencesDialog sFragment;

    /**
     * Returns the dialog whose view currently exists, or null before onCreateView and after
     * onDestroyView.
     */
    public static SettingPreferencesDialog getInstance() {
        return sFragment;
    }

    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.connection_error)
    TextView connectionError;
    @BindView(R.id.loading_screen)
    RelativeLayout loadingScreen;
    PreferencesAdapter mAdapter;
    Unbinder unbinder;

    /**
     * Names of the selected genres. handleUserPrefsResponse replaces the list as a whole, and
     * close() hands it by reference to SavePrefsTask.
     */
    public List<String> prefs = new ArrayList<>();
    /**
     * Only read in close(); nothing in this class sets it, so a save happens only after other code
     * sets it to true.
     */
    public boolean prefsChanged = false;
    /**
     * Looked up once when the fragment object is built, so every later null check sees this same
     * value.
     */
    UserModel user = UserModel.getUser(1L);
    List<Genre> genres = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_preferences, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The task starts before the layout manager is set. Its result is handled on the main
        // thread only after onCreateView has returned, so the list is configured by then.
        loadDataSet();

        list.setNestedScrollingEnabled(true);
        // Three columns per row in the genre grid.
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        sFragment = this;

        return view;
    }

    private void loadDataSet() {
        // When offline, no request is made, the dialog stays open and the error view keeps the
        // wording the layout gives it.
        if (connectionAvailable()) {
            if (user != null) {
                String email = user.getEmail();
                loadAllGenresTask = new LoadAllGenresTask(email);
                // THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks instead of queuing it
                // behind them on the default serial executor. The URL becomes resource[0] in
                // doInBackground.
                loadAllGenresTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "https://service.example/app_service/resource.php?process_id=2");
            } else {
                getDialog().dismiss();
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, "user error observed");
            }
        } else {
            connectionError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling with true makes AsyncTask skip onPostExecute, so none of the handle methods
        // run against views that unbind() is about to clear.
        if (loadAllGenresTask != null) loadAllGenresTask.cancel(true);
        if (loadUserPrefsTask != null) loadUserPrefsTask.cancel(true);
        if (savePrefsTask != null) savePrefsTask.cancel(true);

        unbinder.unbind();
        sFragment = null;
    }

    @OnClick(R.id.title)
    public void close() {
        if (prefsChanged) {
            // Hidden rather than dismissed, so the fragment and its views stay alive for
            // SavePrefsTask's handler, which dismisses the dialog when the reply arrives.
            getDialog().hide();

            if (connectionAvailable()) {
                if (user != null) {
                    String email = user.getEmail();
                    savePrefsTask = new SavePrefsTask(prefs, email);
                    savePrefsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://service.example/app_service/resource.php?process_id=3");
                } else {
                    dismiss();
                    Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "null user observed");
                    Util.shutdown(getContext());
                    getActivity().finish();
                }
            } else {
                // Shown again, so the picks can be saved once online or the dialog closed.
                getDialog().show();
                Snackbar.make(getView(), getString(R.string.cant_save_prefs), Snackbar.LENGTH_LONG).show();
            }
        } else {
            dismiss();
        }
    }

    private boolean connectionAvailable() {
        return new DataConnection(getContext()).isConnected();
    }

    private void handleLoadGenresResponse(JSONObject response) {
        try {
            // response_code is read from the JSON body, not the HTTP status. optInt returns 0 when
            // the code is missing, so a null reply, a missing code or any code other than 200 all
            // take the error branch.
            if (response != null && 200 == response.optInt("response_code", 0)) {
                List<Genre> genres = new ArrayList<>();

                JSONArray rows = response.optJSONArray("genres");
                // Each row is turned back into a JSON string and parsed by Gson into a Genre,
                // keeping the server's order.
                for (int i = 0; i < rows.length(); i++) {
                    Genre genre = new Gson().fromJson(rows.optJSONObject(i).toString(), Genre.class);
                    genres.add(genre);
                }

                // Preferences are requested only when at least one genre parsed. Otherwise the
                // loading screen is hidden here; else it is hidden when that request finishes.
                if (!genres.isEmpty()) {
                    // Kept so handleUserPrefsResponse can build the adapter from the full list
                    // once the saved picks arrive.
                    this.genres = genres;

                    if (user != null) {
                        String email = user.getEmail();
                        loadUserPrefsTask = new LoadUserPrefsTask(email);
                        loadUserPrefsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "https://service.example/app_service/resource.php?process_id=8");
                    } else {
                        dismiss();
                        Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                        Log.e(TAG, "null user observed");
                        Util.shutdown(getContext());
                        getActivity().finish();
                    }
                } else {
                    loadingScreen.setVisibility(View.GONE);
                }

                Log.e(TAG, response.toString());
            } else {
                // On failure the list and loading screen are hidden and the server error text is
                // shown, leaving the dialog open.
                loadingScreen.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                connectionError.setText(R.string.network_server_error);
                connectionError.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {
            // getString and other context calls throw IllegalStateException once the fragment is
            // detached; such a failure is only printed.
            e.printStackTrace();
        }
    }

    private void handleUserPrefsResponse(JSONObject response) {
        try {
            if (response != null && 200 == response.optInt("response_code", 0)) {
                List<String> prefs = new ArrayList<>();

                JSONArray rows = response.optJSONArray("genres");
                for (int i = 0; i < rows.length(); i++) {
                    Genre genre = new Gson().fromJson(rows.optJSONObject(i).toString(), Genre.class);
                    // Only each saved genre's name is kept: a reply with two rows named Rock and
                    // Jazz makes prefs [Rock, Jazz].
                    prefs.add(genre.getName());
                }

                this.prefs = prefs;

                connectionError.setVisibility(View.GONE);
                // The adapter receives the full genre list from the first request; prefs is not
                // passed to it here.
                mAdapter = new PreferencesAdapter(genres);
                list.setVisibility(View.VISIBLE);
                list.setAdapter(mAdapter);

                Log.e(TAG, response.toString());
            } else {
                // LoadUserPrefsTask.onPostExecute has already hidden the loading screen, so only
                // the list and the error text change.
                list.setVisibility(View.GONE);
                connectionError.setText(R.string.network_server_error);
                connectionError.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void handleSavePrefsResponse(JSONObject response) {
        try {
            if (response != null && 200 == response.optInt("response_code", 0)) {
                // On success the dashboard is told to update its preferences before this dialog
                // closes.
                DashboardActivity.getInstance().updatePreferences();
                dismiss();
            } else {
                // A 403 marks the stored user as logged out, shuts the app down and finishes the
                // activity, while any other failure only shows a toast. Both paths then dismiss
                // the hidden dialog.
                if (response != null && 403 == response.optInt("response_code", 0)) {
                    UserModel.updateLoggedInStatus(false);
                    Util.shutdown(getContext());
                    getActivity().finish();
                } else {
                    Toast.makeText(getContext(), getString(R.string.network_server_error), Toast.LENGTH_LONG).show();
                }

                dismiss();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    LoadUserPrefsTask loadUserPrefsTask;

    /**
     * Second request in the chain, started from handleLoadGenresResponse; it fetches the user's
     * stored preferences as genre rows.
     */
    private class LoadUserPrefsTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;

        public LoadUserPrefsTask(String email) {
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... resource) {
            JSONObject object = null;

            OkHttpClient client;
            // Each task builds its own client. OkHttp treats a timeout of 0 as no timeout, so the
            // call waits until the server answers or the connection fails.
            client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // The form carries a fixed client code and the user's email; the Authorization header
            // value comes from Util.getAuthorization().
            RequestBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .build();

            Request request = new Request.Builder()
                    .url(resource[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            try {
                response = client.newCall(request).execute();
                // A non-2xx status closes the response and throws into the catch below, so the
                // task returns null and the handler shows the server error.
                if (response.isSuccessful()) {
                } else {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                object = new JSONObject(response.body().string());
                response.close();
            } catch (Exception e) {
                // Any failure, including a body that is not valid JSON, is logged and leaves
                // object null.
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return object;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            // Hidden before the handler runs, so the loading screen goes away whatever the reply
            // was.
            loadingScreen.setVisibility(View.GONE);

            handleUserPrefsResponse(response);
        }

    }

    LoadAllGenresTask loadAllGenresTask;

    /**
     * First request in the chain; it fetches every genre and, through its handler, starts
     * LoadUserPrefsTask.
     */
    private class LoadAllGenresTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;

        public LoadAllGenresTask(String email) {
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... resource) {
            JSONObject object = null;

            OkHttpClient client;
            client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            RequestBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .build();

            Request request = new Request.Builder()
                    .url(resource[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            try {
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                } else {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                object = new JSONObject(response.body().string());
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return object;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the first task in the chain shows the loading screen. It stays up until
            // LoadUserPrefsTask finishes, unless the genre load fails or returns no genres.
            list.setVisibility(View.GONE);
            connectionError.setVisibility(View.GONE);
            loadingScreen.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            handleLoadGenresResponse(response);
        }
    }

    SavePrefsTask savePrefsTask;

    /**
     * Sends the chosen genre names, holding the same list object that was in the dialog's prefs
     * field when close() ran.
     */
    private class SavePrefsTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private List<String> prefs;
        private String email;

        public SavePrefsTask(List<String> prefs, String email) {
            this.prefs = prefs;
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... resource) {
            JSONObject object = null;

            OkHttpClient client;
            client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            Log.e(TAG, Arrays.toString(prefs.toArray()));

            // prefs is sent as one string. Arrays.toString gives "[Rock, Jazz]", and removing
            // every space gives "[Rock,Jazz]". Spaces inside a name are removed too, so "Hip Hop"
            // is sent as "HipHop".
            RequestBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("preferences", prefs != null ? Arrays.toString(prefs.toArray()).replaceAll(" ", "") : "")
                    .build();

            Request request = new Request.Builder()
                    .url(resource[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            try {
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                } else {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                object = new JSONObject(response.body().string());
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            return object;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            // Runs on the main thread while the dialog is still hidden; the handler dismisses it
            // on every reply.
            handleSavePrefsResponse(response);
        }
    }

}
