/*
 * Shows the songs of one genre, passed in the INCOMING_GENRE intent extra, as a two-column grid.
 * onCreate first needs the stored user with id 1 and a genre, and finishes without either. It then
 * calls loadDataForGenre, which needs a connection and a non-empty user email before it starts
 * LoadSongsByGenreTask. The task posts email, country and the lowercased genre off the main
 * thread, hides the list and issue text while loading, and passes the parsed JSON or null to
 * handleSongsByGenreResponse. That method fills the grid, shows a no-content or error message, or
 * sends the user to LandingActivity on a 403.
 */
package app.elvidex.com.meplay;

import android.annotation.SuppressLint;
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

import app.elvidex.com.meplay.adapter.GenreSongsAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.Genre;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenreActivity extends BottomSheetableActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    public static final String TAG = "GenreActivity";
    public static final String INCOMING_GENRE = "genre";

    private DialogManager dialogManager;
    private DialogInterface.OnClickListener dialogListener = this;
    GridLayoutManager mLayoutManager;
    Genre genre;
    RecyclerView.Adapter listAdapter;
    private List<SongData> songs = new ArrayList<>();

    /**
     * Set by initUser at the start of onCreate. If no user has id 1, it
     * shows a toast, calls Util.shutdown and finishes, and user stays null.
     */
    UserModel user;
    /**
     * Returns the value it also stores in user; onCreate assigns that result to user again and
     * treats null as a screen that is already finishing.
     */
    private UserModel initUser() {
        user = UserModel.getUser(1L);
        if (user == null) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(this);
            finish();
            return null;
        }
        return user;
    }

    @BindView(R.id.back_button)
    ImageView backButton;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.title)
    TextView title;

    public TextView mIssueText;
    public ImageView mReloadButton;
    public RelativeLayout mProgressBar;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means no view lookups run for a screen that is already
        // closing.
        user = initUser();
        if (user == null) {
            return;
        }

        setContentView(R.layout.activity_genre);

        // A missing extra gives null, which closes the screen before any network call.
        genre = (Genre) getIntent().getSerializableExtra(INCOMING_GENRE);

        if (genre == null) {
            finish();
            return;
        }

        dialogManager = DialogManager.getInstance(this, dialogListener);
        mProgressBar = findViewById(R.id.loading_screen);
        mIssueText = findViewById(R.id.issue_text);
        mReloadButton = findViewById(R.id.reload_button);

        // The reload button is the only view given this activity as click listener, so
        // onClick(View) always means retry.
        mReloadButton.setOnClickListener(this);

        list.setHasFixedSize(true);
        // Span count 2: songs fill rows of two cells each.
        mLayoutManager = new GridLayoutManager(this, 2);
        list.setLayoutManager(mLayoutManager);

        title.setText(genre.getName());

        loadDataForGenre(genre.getName());

    }

    /**
     * The parameter shadows the genre field and holds the genre's display name; it is lowercased
     * before being sent.
     */
    private void loadDataForGenre(String genre) {
        if (connectionAvailable()) {

            final String email = this.user.getEmail();
            // No request is built without an email; the user is sent to LandingActivity instead.
            // finish is called before startActivity, and the new screen is still launched.
            if(TextUtils.isEmpty(email)){
                this.finish();
                startActivity(new Intent(GenreActivity.this, LandingActivity.class));
                Log.e(TAG, "empty email in GenreActivity");
                return;
            }
            String country = this.user.getCountryCode();
            // The user's country code is passed both as country and as network country. The task
            // keeps at most the first two characters of the latter, so "abc" is sent as "ab" while
            // country stays "abc".
            new LoadSongsByGenreTask(email, country, country, genre.toLowerCase()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/resource.php?process_id=28");
        } else {
            dialogManager.createDialog(GenreActivity.this.getString(R.string.connection_not_available_discovery), R.string.ok, getString(R.string.network));
        }
    }

    @OnClick(R.id.back_button)
    public void goBack() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {

        //check for network connectivity when retry is hit
        loadDataForGenre(genre.getName());
    }

    private boolean connectionAvailable() {
        DataConnection mConnection = new DataConnection(GenreActivity.this);
        return mConnection.isConnected();
    }

    private void handleSongsByGenreResponse(JSONObject jsonObject) {
        // optInt with default 0 makes a missing or non-numeric response_code fall to the else
        // branch.
        if(jsonObject != null && 200 == jsonObject.optInt("response_code", 0)) {
            JSONArray array = jsonObject.optJSONArray("songs");
            // A fresh list on each load keeps a retry from appending to the songs of an earlier
            // response.
            songs = new ArrayList<>();
            for(int x = 0; x<array.length(); x++) {
                songs.add(
                    new Gson().fromJson(array.optJSONObject(x).toString(), SongData.class)
                );
            }

            if(songs.isEmpty()) {
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(this.getString(R.string.no_content_genre));
            } else {
                list.setVisibility(View.VISIBLE);
                listAdapter = new GenreSongsAdapter(GenreActivity.this, songs);
                list.setAdapter(listAdapter);
            }
        } else {
            // 403 sends the user to LandingActivity. 201 only logs and leaves both list and issue
            // text hidden, as onPreExecute left them. Null or any other code shows the network
            // error text, and the reload button can retry from there.
            if (null != jsonObject && 403 ==  jsonObject.optInt("response_code", 0)) {
                this.finish();
                startActivity(new Intent(GenreActivity.this , LandingActivity.class));
                Log.e(TAG, "failed to get song data");
            } else if (null != jsonObject && 201 == jsonObject.optInt("response_code", 0)) {
                Log.e(TAG, "failed to get song data");
            } else {
                Log.e(TAG, "failed to get song data");
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.network_error_message));
            }
        }

    }

    /**
     * Dialogs from this screen need no reaction, so button presses are ignored.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    private class LoadSongsByGenreTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private String country;
        private String networkCountry;
        private String genre;
        private Response response;

        public LoadSongsByGenreTask(String email, String country, String network, String genre) {
            this.email = email;
            this.country = country;
            networkCountry = (network.length() > 2) ? network.substring(0,2) : network;
            this.genre = genre;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // OkHttp treats a zero timeout as no limit, so a slow server keeps the loading overlay
            // up until it answers or the connection fails.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();
            final FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", networkCountry)
                    .add("genre", genre)
                    .build();
            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = client.newCall(request).execute();

                // A non-2xx status, an I/O error and bad JSON all end in the same null result.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                JSONObject jSonObj = new JSONObject(response.body().string());


                response.close();
                return jSonObj;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding the previous grid and message while loading keeps a retry from showing stale
            // content under the overlay.
            list.setVisibility(View.GONE);
            mIssueText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            mProgressBar.setVisibility(View.GONE);
            handleSongsByGenreResponse(jsonObject);
        }
    }

}
