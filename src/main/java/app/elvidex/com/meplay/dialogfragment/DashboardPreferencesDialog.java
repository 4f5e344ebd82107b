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
import app.elvidex.com.meplay.util.AppConfig;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Genre picker shown to a new user from the dashboard (DashboardActivity.launchPreferenceDialog).
 * A new user has no saved preferences, so only the genre list is loaded. PreferencesAdapter writes
 * the picks straight into prefs; closing saves them when there are any and then refreshes the home
 * screen.
 */
public class DashboardPreferencesDialog extends DialogFragment {
    public static final String TAG = "DashboardPreferencesDialog";
    /**
     * The open dialog, read by PreferencesAdapter to reach prefs. Set before the adapter is built
     * and cleared when the view goes away.
     */
    private static DashboardPreferencesDialog sFragment;

    public static DashboardPreferencesDialog getInstance() {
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
     * Genre names picked so far, sent as they are when saving.
     */
    public List<String> prefs = new ArrayList<>();
    UserModel user;

    LoadAllGenresTask loadAllGenresTask;
    SavePrefsTask savePrefsTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_preferences, container, false);
        unbinder = ButterKnife.bind(this, view);
        sFragment = this;
        user = UserModel.getUser(1L);

        list.setNestedScrollingEnabled(true);
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));

        // Must follow bind: executeOnExecutor runs onPreExecute at once, and that touches the
        // bound views.
        loadDataSet();

        return view;
    }

    private void loadDataSet() {
        if (connectionAvailable()) {
            if (user != null) {
                loadAllGenresTask = new LoadAllGenresTask(user.getEmail());
                loadAllGenresTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        AppConfig.SERVERENDPOINT + "resource.php?process_id=2");
            } else {
                dismiss();
                Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, "null user observed");
            }
        } else {
            // Offline: only the error text is shown; closing then just dismisses.
            list.setVisibility(View.GONE);
            connectionError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelled tasks skip onPostExecute, so their handlers never touch unbound views.
        if (loadAllGenresTask != null) loadAllGenresTask.cancel(true);
        if (savePrefsTask != null) savePrefsTask.cancel(true);

        if (sFragment == this) sFragment = null;
        unbinder.unbind();
    }

    @OnClick(R.id.title)
    public void close() {
        if (!prefs.isEmpty() && connectionAvailable() && user != null) {
            // Hidden, not dismissed, so the fragment stays attached for the save result, which
            // dismisses it on every outcome.
            getDialog().hide();
            savePrefsTask = new SavePrefsTask(prefs, user.getEmail());
            savePrefsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    AppConfig.SERVERENDPOINT + "resource.php?process_id=3");
        } else {
            if (!prefs.isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.cant_save_prefs), Toast.LENGTH_LONG).show();
            }
            dismiss();
        }
    }

    private boolean connectionAvailable() {
        return DataConnection.isConnected(getContext());
    }

    private void handleLoadGenresResponse(JSONObject response) {
        if (response != null && 200 == response.optInt("response_code", 0)) {
            List<Genre> genres = new ArrayList<>();
            JSONArray rows = response.optJSONArray("genres");
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    genres.add(new Gson().fromJson(rows.optJSONObject(i).toString(), Genre.class));
                }
            }

            connectionError.setVisibility(View.GONE);
            mAdapter = new PreferencesAdapter(genres);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(mAdapter);
        } else {
            list.setVisibility(View.GONE);
            connectionError.setText(R.string.network_server_error);
            connectionError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On 200 the home screen reloads with the new preferences. A 403 ends the session. Every
     * outcome dismisses the dialog.
     */
    private void handleSavePrefsResponse(JSONObject response) {
        if (response != null && 200 == response.optInt("response_code", 0)) {
            if (DashboardActivity.getInstance() != null) {
                DashboardActivity.getInstance().updatePreferences();
            }
        } else if (response != null && 403 == response.optInt("response_code", 0)) {
            Toast.makeText(getContext(), response.optString("response_message"), Toast.LENGTH_LONG).show();
            Util.shutdown(getContext());
            getActivity().finish();
        } else {
            Toast.makeText(getContext(), getString(R.string.network_server_error), Toast.LENGTH_LONG).show();
        }
        // The app may be in the background by now, after its state was saved.
        dismissAllowingStateLoss();
    }

    private class LoadAllGenresTask extends AsyncTask<String, Void, JSONObject> {
        private String email;

        public LoadAllGenresTask(String email) {
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... resource) {
            return Util.post(resource[0], new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .build());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            list.setVisibility(View.GONE);
            connectionError.setVisibility(View.GONE);
            loadingScreen.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            loadingScreen.setVisibility(View.GONE);
            handleLoadGenresResponse(response);
        }
    }

    private class SavePrefsTask extends AsyncTask<String, Void, JSONObject> {
        private List<String> prefs;
        private String email;

        public SavePrefsTask(List<String> prefs, String email) {
            this.prefs = prefs;
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... resource) {
            // Same form as the settings picker: ["Rock", "Hip Hop"] is sent as "[Rock,HipHop]".
            return Util.post(resource[0], new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("preferences", Arrays.toString(prefs.toArray()).replaceAll(" ", ""))
                    .build());
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            handleSavePrefsResponse(response);
        }
    }
}
