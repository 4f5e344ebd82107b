/*
 * Runs one search query taken from the launching intent against a remote service and shows up to
 * five playlists, profiles, tracks and albums, each with a button that opens
 * ExpandSearchResultsActivity for that category. onCreate loads the stored user, finds the views
 * and, if a connection is available, starts SearchTask. A swipe down or the reload button restarts
 * the same search. SearchTask posts the query with the user's email and ISO code off the main
 * thread and shows the loading screen while the request runs. It then hands the parsed JSON to
 * handleSearchResultResponse, which deduplicates each category into the four list fields and fills
 * the RecyclerViews.
 */
package app.elvidex.com.meplay;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.adapter.SearchResultAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.Profile;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.ContextUtils;
import app.elvidex.com.meplay.util.OnSwipeTouchListener;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsActivity extends BottomSheetableActivity
        implements View.OnClickListener, DialogInterface.OnClickListener {
    public static final String TAG = "SearchResultsActivity";
    /**
     * Set only at the end of onCreate, after a user was found, so getInstance returns null until
     * an instance gets that far and afterwards points at the latest one to do so.
     */
    private static SearchResultsActivity sActivity;
    /**
     * Shared message line for the no-connection, no-results and network-error texts;
     * SearchTask.onPreExecute hides it again before every request.
     */
    public TextView mIssueText;
    public RelativeLayout mProgressBar;
    public ImageButton mReloadButton;
    @BindView(R.id.back_button)
    ImageView backButton;
    @BindView(R.id.title)
    TextView title;
    /**
     * Each category has a container that is hidden when its list is empty, a RecyclerView showing
     * at most five entries, and an "all" button hidden when there are five or fewer; these are
     * looked up in onCreate rather than bound.
     */
    LinearLayout playlistContainer;
    RecyclerView playlist;
    LinearLayout trackContainer;
    RecyclerView trackList;
    LinearLayout albumContainer;
    LinearLayout profileContainer;
    RecyclerView albumList;
    RecyclerView profileList;
    RecyclerView.Adapter searchResultAdapter;
    Button allTracks;
    Button allAlbums;
    Button allProfiles;
    Button allPlaylists;
    public TextView swipeDown;

    LinearLayout resultContainer;

    /**
     * Full deduplicated results of the last successful search; handleSearchResultResponse replaces
     * them with new lists, and the adapters may receive subList views of them.
     */
    List<Playlist> playlists = new ArrayList<>();
    List<SongData> tracks = new ArrayList<>();
    List<Profile> profiles = new ArrayList<>();
    List<Album> albums = new ArrayList<>();

    /**
     * This is assigned in onCreate, once a context is attached. initUser assigns the field itself
     * and also returns it, so both paths leave the same value.
     */
    UserModel user;

    private DialogManager dialogManager = null;
    /**
     * Passed to DialogManager.getInstance in onCreate; since it is this activity, dialog clicks
     * land in the empty onClick(DialogInterface, int).
     */
    private DialogInterface.OnClickListener dialogListener = this;

    /**
     * Loads the user stored under id 1. When none exists it shows an error toast, logs, calls
     * Util.shutdown, finishes the activity and returns null so onCreate can stop before touching
     * any view.
     */
    private UserModel initUser() {
        this.user = UserModel.getUser(1L);
        if (this.user == null) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(this);
            finish();
            return null;
        }
        return this.user;
    }

    public static SearchResultsActivity getInstance() {
        return sActivity;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = initUser();
        // Returning here skips setContentView, the search and the sActivity assignment, because
        // the activity is already finishing.
        if (user == null) {
            return;
        }
        // title below is a @BindView field and is read only after this layout is set.
        setContentView(R.layout.activity_search_results);
        // The search text comes from the "Query" extra; the swipe and reload handlers capture it,
        // so a reload repeats the same search.
        final String query = getIntent().getStringExtra("Query");
        title.setText(query);
        dialogManager = DialogManager.getInstance(this, dialogListener);
        mProgressBar = findViewById(R.id.loading_screen);
        mIssueText = findViewById(R.id.issue_text);
        swipeDown = findViewById(R.id.swipe_down);
        // A downward swipe on the swipe_down text reruns the search with the same query.
        swipeDown.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeDown() {
                reLoadDataSet(query);
            }
        });
        mReloadButton = findViewById(R.id.reload_button);
        mReloadButton.setOnClickListener(v -> reLoadDataSet(query));
        playlistContainer = findViewById(R.id.playlist_result_container);
        profileContainer = findViewById(R.id.profile_result_container);
        trackContainer = findViewById(R.id.track_result_container);
        albumContainer = findViewById(R.id.album_result_container);
        resultContainer = findViewById(R.id.result_container);
        playlist = findViewById(R.id.playlist_list);
        playlist.setHasFixedSize(true);
        profileList = findViewById(R.id.profile_list);
        profileList.setHasFixedSize(true);
        trackList = findViewById(R.id.track_list);
        trackList.setHasFixedSize(true);
        albumList = findViewById(R.id.album_list);
        albumList.setHasFixedSize(true);
        allPlaylists = findViewById(R.id.all_playlists_button);
        allPlaylists.setOnClickListener(this);
        allProfiles = findViewById(R.id.all_profiles_button);
        allProfiles.setOnClickListener(this);
        allAlbums = findViewById(R.id.all_albums_button);
        allAlbums.setOnClickListener(this);
        allTracks = findViewById(R.id.all_tracks_button);
        allTracks.setOnClickListener(this);

        // Without a connection no task starts and only the message is shown.
        if (connectionAvailable()) {
            // The user's ISO code is sent as both country and network_country.
            String email = user.getEmail();
            String country = user.getIso();
            // The task runs on the shared thread pool rather than AsyncTask's serial default, so a
            // reload does not queue behind an earlier search still running; the URL is the only
            // execute parameter and is read as strings[0].
            new SearchTask(query, email, country, country,
                    ContextUtils.getDeviceInfo(this, this),
                    ContextUtils.appType()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://music-service.example/app_service/resource.php?process_id=18");
        } else {
            mIssueText.setVisibility(View.VISIBLE);
            mIssueText.setText(getString(R.string.connection_not_available));
        }

        sActivity = this;
    }

    /**
     * Sends the same request as onCreate with fresh device info; each call builds a new SearchTask
     * because an AsyncTask instance can be executed only once.
     */
    private void reLoadDataSet(String query) {
        if (connectionAvailable()) {
            String email = user.getEmail();
            String country = user.getIso();
            new SearchTask(query, email, country, country,
                    ContextUtils.getDeviceInfo(this, this),
                    ContextUtils.appType()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://music-service.example/app_service/resource.php?process_id=18");
        } else {
            mIssueText.setVisibility(View.VISIBLE);
            mIssueText.setText(getString(R.string.connection_not_available));
        }
    }

    @OnClick(R.id.back_button)
    public void onClick() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.all_playlists_button:
                intent = new Intent(this, ExpandSearchResultsActivity.class);
                intent.putExtra("Which", "playlist");
                startActivity(intent);
                break;
            case R.id.all_profiles_button:
                intent = new Intent(this, ExpandSearchResultsActivity.class);
                intent.putExtra("Which", "profile");
                startActivity(intent);
                break;
            case R.id.all_tracks_button:
                intent = new Intent(this, ExpandSearchResultsActivity.class);
                intent.putExtra("Which", "track");
                startActivity(intent);
                break;
            case R.id.all_albums_button:
                intent = new Intent(this, ExpandSearchResultsActivity.class);
                intent.putExtra("Which", "album");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    /**
     * Holds the request fields captured on the main thread, so doInBackground reads no activity
     * state; response is a field so the finally block can close it.
     */
    private class SearchTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private String country;
        private String networkCountry;
        private String query;
        private String deviceInfo;
        private String appType;
        private Response response;

        public SearchTask(String query, String email, String country, String networkCountry,
                          String deviceInfo, String appType) {
            this.email = email;
            this.country = country;
            this.networkCountry = networkCountry;
            this.query = query;
            this.deviceInfo = deviceInfo;
            this.appType = appType;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // OkHttp's default of 10 seconds, so a stalled connection fails instead of keeping this
            // worker thread busy indefinitely.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
            // Every value goes as a form-encoded POST parameter together with the fixed
            // api_client_code.
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", networkCountry)
                    .add("query", query)
                    .add("device_info", deviceInfo)
                    .add("app_type", appType)
                    .build();
            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();
            try {
                response = client.newCall(request).execute();

                // A non-2xx HTTP status becomes an exception so it takes the same null-returning
                // path as a network or parse failure.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }

                // The body is read fully as a string before parsing; text that is not a JSON
                // object throws and also yields null.
                JSONObject json = new JSONObject(response.body().string());
                response.close();
                return json;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            } finally {
                // response stays null when execute itself threw, so the close is guarded.
                if (response != null) {
                    response.close();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            resultContainer.setVisibility(View.GONE);
            mIssueText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            mProgressBar.setVisibility(View.GONE);
            handleSearchResultResponse(jsonObject);

        }
    }

    /**
     * A new DataConnection is built for each check, so every search reads the current connectivity
     * state.
     */
    private boolean connectionAvailable() {
        return new DataConnection(this).isConnected();
    }

    private void handleSearchResultResponse(JSONObject jsonObject) {
        // Success needs both a parsed object and a response_code of 200 inside the JSON; a missing
        // code defaults to 0 and counts as failure.
        if (jsonObject != null && 200 == jsonObject.optInt("response_code", 0)) {
            JSONObject result = jsonObject.optJSONObject("search_result");

            JSONArray playlistJson = result.optJSONArray("playlists");
            JSONArray profileJson = result.optJSONArray("profiles");
            JSONArray trackJson = result.optJSONArray("tracks");
            JSONArray albumJson = result.optJSONArray("albums");

            // Fresh lists replace the previous results so a reload does not append to them.
            playlists = new ArrayList<>();
            profiles = new ArrayList<>();
            tracks = new ArrayList<>();
            albums = new ArrayList<>();

            // Duplicates are dropped by a title-based key
            Set<String> uniquePlaylists = new HashSet<>();
            String key;
            for (int i = 0; i < playlistJson.length(); i++) {
                Playlist playlist = new Gson().fromJson(playlistJson.optJSONObject(i).toString(), Playlist.class);
                // The key joins title and creator user name, so the same title from two creators
                // is kept; HashSet.add returns false for a key already seen, so only the first
                // occurrence is added and server order is kept. Example: two entries titled Chill
                // by one creator leave one playlist.
                key = playlist.getTitle() + playlist.getCreator().getUserName();
                if (uniquePlaylists.add(key)) {
                    playlists.add(playlist);
                }
            }

            // Profiles are not deduplicated; every entry is added.
            for (int i = 0; i < profileJson.length(); i++) {
                Profile profile = new Gson().fromJson(profileJson.optJSONObject(i).toString(), Profile.class);
                profiles.add(profile);
            }

            Set<String> uniqueTracks = new HashSet<>();
            for (int i = 0; i < trackJson.length(); i++) {
                SongData song = new Gson().fromJson(trackJson.optJSONObject(i).toString(), SongData.class);
                // Tracks are keyed by title plus artist, and albums below by title plus artist
                // name, with the same first-one-wins rule.
                key = song.getTitle() + song.getArtist();
                if (uniqueTracks.add(key)) {
                    tracks.add(song);
                }
            }

            Set<String> uniqueAlbums = new HashSet<>();
            for (int i = 0; i < albumJson.length(); i++) {
                Album album = new Gson().fromJson(albumJson.optJSONObject(i).toString(), Album.class);
                key = album.getTitle() + album.getArtistName();
                if (uniqueAlbums.add(key)) {
                    albums.add(album);
                }
            }

            // Results are shown when at least one category has entries; the no-results message
            // appears only when all four are empty.
            if (!(playlists.isEmpty() && profiles.isEmpty() && tracks.isEmpty() && albums.isEmpty())) {
                resultContainer.setVisibility(View.VISIBLE);
                if (!playlists.isEmpty()) {
                    // Each adapter gets its own category's list with the other three null, plus a
                    // type string; more than five items are cut to subList(0, 5). Example: 8
                    // playlists show 5 and keep the "all" button, while exactly 5 show 5 and hide
                    // it.
                    searchResultAdapter = new SearchResultAdapter(this,
                            (playlists.size() > 5) ? playlists.subList(0, 5) : playlists,
                            null, null, null, "playlist");
                    // The field is reassigned for each category, so afterwards it holds only the
                    // last adapter built; each RecyclerView keeps its own.
                    playlist.setAdapter(searchResultAdapter);
                    if (playlists.size() <= 5) {
                        allPlaylists.setVisibility(View.GONE);
                    }
                } else {
                    // An empty category hides its whole container.
                    playlistContainer.setVisibility(View.GONE);
                }

                if (!profiles.isEmpty()) {
                    searchResultAdapter = new SearchResultAdapter(this, null,
                            (profiles.size() > 5) ? profiles.subList(0, 5) : profiles,
                            null, null, "profile");
                    profileList.setAdapter(searchResultAdapter);
                    if (profiles.size() <= 5) {
                        allProfiles.setVisibility(View.GONE);
                    }
                } else {
                    profileContainer.setVisibility(View.GONE);
                }

                if (!tracks.isEmpty()) {
                    searchResultAdapter = new SearchResultAdapter(this, null, null,
                            (tracks.size() > 5) ? tracks.subList(0, 5) : tracks,
                            null, "track");
                    trackList.setAdapter(searchResultAdapter);
                    if (tracks.size() <= 5) {
                        allTracks.setVisibility(View.GONE);
                    }
                } else {
                    trackContainer.setVisibility(View.GONE);
                }

                if (!albums.isEmpty()) {
                    searchResultAdapter = new SearchResultAdapter(this, null, null, null,
                            (albums.size() > 5) ? albums.subList(0, 5) : albums, "album");
                    albumList.setAdapter(searchResultAdapter);
                    if (albums.size() <= 5) {
                        allAlbums.setVisibility(View.GONE);
                    }
                } else {
                    albumContainer.setVisibility(View.GONE);
                }
            } else {
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.no_search_results));
            }

        } else {
            // A 403 code shows the server's response_message, then calls Util.shutdown and
            // finishes, the same exit initUser takes for a missing user.
            if (jsonObject != null && 403 == jsonObject.optInt("response_code", 0)) {
                Toast.makeText(this, jsonObject.optString("response_message"),
                        Toast.LENGTH_LONG).show();
                Util.shutdown(this);
                finish();
            } else if (jsonObject != null &&
                    201 == jsonObject.optInt("response_code", 0)) {
                // no action
            } else {
                // A null result or any other code shows the network error text.
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.network_error_message));
            }
            // Logged for every non-200 outcome, 403 and 201 included.
            Log.e(TAG, "failed to get data");
        }
    }

}
