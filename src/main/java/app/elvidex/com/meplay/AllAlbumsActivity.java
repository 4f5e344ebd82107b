package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.adapter.AllAlbumsAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.AppConfig;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "View All" screen of the home album row. Loads every album from the server and shows them in a
 * two-column grid of AllAlbumsAdapter cards. The cards play with From "Albums" and their position
 * in this list, so the list keeps the server's order.
 */
public class AllAlbumsActivity extends BottomSheetableActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Also the intent extra key under which AlbumListAdapter passes the "View All" entry's title.
     */
    public static final String TAG = "AllAlbumsActivity";

    @BindView(R.id.back_button)
    ImageView backButton;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.title)
    TextView title;

    public TextView mIssueText;
    public RelativeLayout mProgressBar;
    public ImageView mReloadButton;

    private DialogManager dialogManager;
    private DialogInterface.OnClickListener dialogListener = this;
    RecyclerView.Adapter listAdapter;
    private List<Album> albums = new ArrayList<>();
    UserModel user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_layer_contents);

        // Read here rather than at construction, so the error toast has a usable context.
        user = UserModel.getUser(1L);
        if (user == null) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(this);
            finish();
            return;
        }

        dialogManager = new DialogManager(this, dialogListener);
        mProgressBar = findViewById(R.id.loading_screen);
        mIssueText = findViewById(R.id.issue_text);
        mReloadButton = findViewById(R.id.reload_button);
        // Retry clicks go to onClick(View), which repeats the load.
        mReloadButton.setOnClickListener(this);

        title.setText(getString(R.string.all_albums));

        list.setHasFixedSize(true);
        list.setLayoutManager(new GridLayoutManager(this, 2));

        loadDataSet();
    }

    /**
     * Offline only a dialog is shown. An empty email sends the user to LandingActivity.
     */
    private void loadDataSet() {
        if (connectionAvailable()) {
            String email = user.getEmail();
            if (TextUtils.isEmpty(email)) {
                finish();
                startActivity(new Intent(AllAlbumsActivity.this, LandingActivity.class));
                Log.e(TAG, "empty email in AllAlbumsActivity");
            } else {
                String country = user.getCountryCode();
                new LoadAlbumsTask(email, country, country).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        AppConfig.SERVERENDPOINT + "resource.php?process_id=30");
            }
        } else {
            dialogManager.createDialog(getString(R.string.connection_not_available_discovery), R.string.ok, getString(R.string.network));
        }
    }

    @OnClick(R.id.back_button)
    public void goBack() {
        super.onBackPressed();
    }

    /**
     * Retry button handler.
     */
    @Override
    public void onClick(View v) {
        loadDataSet();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private boolean connectionAvailable() {
        return DataConnection.isConnected(AllAlbumsActivity.this);
    }

    /**
     * Posts email, country and network country to the given URL. Yields the parsed JSON body, or
     * null on any failure.
     */
    private class LoadAlbumsTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private String country;
        private String networkCountry;

        public LoadAlbumsTask(String email, String country, String networkIsoSource) {
            this.email = email;
            this.country = country;
            // The network country is sent as a two-letter code.
            this.networkCountry = networkIsoSource.length() > 2 ? networkIsoSource.substring(0, 2) : networkIsoSource;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return Util.post(params[0], new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", networkCountry)
                    .build());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            list.setVisibility(View.GONE);
            mIssueText.setVisibility(View.GONE);
            mReloadButton.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Once the activity is unbound there is no view left to update.
            if (list == null) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            handleLoadAlbumsResponse(result);
        }
    }

    /**
     * 200 shows the albums (or no_content when there are none). 403 sends the user to
     * LandingActivity. 201 is only logged. Anything else, including null, shows the network error
     * text and the retry button.
     */
    private void handleLoadAlbumsResponse(JSONObject response) {
        if (response != null && 200 == response.optInt("response_code", 0)) {
            JSONArray array = response.optJSONArray("albums");
            albums = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    albums.add(new Gson().fromJson(array.optJSONObject(i).toString(), Album.class));
                }
            }

            if (albums.isEmpty()) {
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.no_content));
            } else {
                list.setVisibility(View.VISIBLE);
                listAdapter = new AllAlbumsAdapter(AllAlbumsActivity.this, albums);
                list.setAdapter(listAdapter);
            }
        } else {
            if (response != null && 403 == response.optInt("response_code", 0)) {
                finish();
                startActivity(new Intent(AllAlbumsActivity.this, LandingActivity.class));
                Log.e(TAG, "failed to get albums: " + response.optString("response_message"));
            } else if (response != null && 201 == response.optInt("response_code", 0)) {
                Log.e(TAG, "failed to get albums");
            } else {
                Log.e(TAG, "failed to get albums");
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.network_error_message));
                mReloadButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
