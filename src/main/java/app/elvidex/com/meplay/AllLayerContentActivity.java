/*
 * Shows every item of one home-screen layer in a two-column grid. onCreate reads the title,
 * content type and layer position from the launching Intent and then fills the grid by one of two
 * routes: position "6" is built from local downloads, and any other position is fetched with
 * LoadLayerContentTask, whose JSON result goes to handleLayerContentResponse. That method parses
 * the items by content type, removes repeated singles and passes getAds's slot layout to
 * LayerContentAdapter. The reload button runs the same branching again through onClick(View), so
 * user, layerPosition and contentType must already be set by onCreate.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.adapter.LayerContentAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Artist;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllLayerContentActivity extends BottomSheetableActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    public static final String TAG = "AllLayerContentActivity";
    /**
     * Set in onCreate. If there is no stored user, initUser shuts the app down and finishes, and
     * this field stays null.
     */
    UserModel user;
    @BindView(R.id.back_button)
    ImageView backButton;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    /**
     * These three views are looked up with findViewById in onCreate rather than bound by
     * annotation.
     */
    public TextView mIssueText;
    public RelativeLayout mProgressBar;
    public ImageView mReloadButton;


    private DialogManager dialogManager = null;
    /**
     * The activity is its own dialog listener, so dialog button presses arrive at
     * onClick(DialogInterface, int).
     */
    private DialogInterface.OnClickListener dialogListener = this;

    private String layerTitle;
    private String contentType;
    private String layerPosition;
    /**
     * Holds the most recently parsed items and is replaced on each successful response.
     */
    private List<Object> contents;


    /**
     * Reads stored user record 1 and returns the same object it stores in the field, so the caller
     * can test the return value instead of the field.
     */
    private UserModel initUser() {
        user = UserModel.getUser(1);
        if (user == null) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(AllLayerContentActivity.this);
            finish();
            return null;
        }
        return user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_layer_contents);
        user = initUser();
        // finish() does not end onCreate, so this early return is what stops the view setup below
        // from running without a user.
        if (user == null) {
            return;
        }


        // A missing Position extra leaves layerPosition null, and every later equals call on it
        // depends on it being present.
        Intent intent = getIntent();
        layerTitle = intent.getStringExtra("Title");
        contentType = intent.getStringExtra("ContentType");
        layerPosition = intent.getStringExtra("Position");


        dialogManager = DialogManager.getInstance(this, dialogListener);


        // Reload button clicks go to onClick(View), which repeats the loading path below.
        mProgressBar = findViewById(R.id.loading_screen);
        mIssueText = findViewById(R.id.issue_text);
        mReloadButton = findViewById(R.id.reload_button);
        mReloadButton.setOnClickListener(this);


        title.setText(layerTitle);


        list.setHasFixedSize(true);
        // The grid always has two columns, whatever the content type.
        list.setLayoutManager(new GridLayoutManager(this, 2));


        // Special case, Downloads screen
        if (layerPosition.equals("6")) {
            // The array is filled from its last index downward, which reverses the stored order:
            // downloads A, B, C become [C, B, A].
            List<SongData> downloadsList = DownloadModel.downloadsToTracks();
            SongData[] downloads = new SongData[downloadsList.size()];
            if (!downloadsList.isEmpty()) {
                int count = downloadsList.size() - 1;
                for (SongData songData : downloadsList) {
                    downloads[count] = songData;
                    count--;
                }
                // This is the downloads row's view-all screen, so every download is shown, with
                // no view-all card of its own (it would open this screen again).
                LayerContentAdapter adapter = new LayerContentAdapter(AllLayerContentActivity.this, Arrays.asList(downloads),
                        Arrays.asList(downloads), "single", getString(R.string.downloads),
                        false, false, "6", new int[]{});
                list.setAdapter(adapter);


            } else {
                // An empty downloads store shows a message instead of an empty grid; no network
                // call is made for this position.
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.no_content_genre));
            }
        } else {
            loadDataSet(layerPosition);
        }
    }


    /**
     * The connection is checked first; with no network, only a dialog with an OK button is shown,
     * and the grid stays as it was.
     */
    private void loadDataSet(String layerPosition) {
        if (connectionAvailable()) {
            String email = user.getEmail();
            if (TextUtils.isEmpty(email)) {
                finish();
                // An empty email ends this screen and opens LandingActivity instead of sending a
                // request without an account.
                startActivity(new Intent(AllLayerContentActivity.this, LandingActivity.class));
                Log.e(TAG, "empty email in AllLayerContentActivity");
            } else {
                String country_code = user.getCountryCode();
                // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
                // waiting behind them on the default serial executor.
                new LoadLayerContentTask(email, country_code, layerPosition).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/resource.php?process_id=34");
            }
        } else {
            dialogManager.createDialog(getString(R.string.connection_not_available_discovery), R.string.ok, getString(R.string.network));
        }
    }


    private List<Object> addAds(List<Object> tracks, String layerContentType) {
        if (UserModel.getUser(1).getSubscriptionPlan().equals("free")) {
            List<Object> newList = new LinkedList<>();
            newList.addAll(tracks);
            if (layerContentType.equals("single")) {

            } else if (layerContentType.equals("playlist")) {

            }
            return newList;
        } else {
            return tracks;
        }

    }


    /**
     * The back button is wired to this method by the generated binding class; it calls the
     * superclass back handling directly.
     */
    @OnClick(R.id.back_button)
    public void goBack() {
        super.onBackPressed();
    }

    /**
     * Runs only for the reload button and repeats onCreate's choice: local downloads for position
     * "6", a fresh request otherwise.
     */
    @Override
    public void onClick(View v) {
        if (layerPosition.equals("6")) {
            List<SongData> downloadsList = DownloadModel.downloadsToTracks();
            SongData[] downloads = new SongData[downloadsList.size()];
            if (!downloadsList.isEmpty()) {
                int count = downloadsList.size() - 1;
                for (SongData songData : downloadsList) {
                    downloads[count] = songData;
                    count--;
                }
                LayerContentAdapter adapter = new LayerContentAdapter(AllLayerContentActivity.this, Arrays.asList(downloads),
                        Arrays.asList(downloads), "single", getString(R.string.downloads),
                        false, false, "6", new int[]{});
                list.setAdapter(adapter);
            } else {
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.no_content_genre));
            }
        } else {
            loadDataSet(layerPosition);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Creates a new DataConnection on every check, so each call reflects the current network
     * state.
     */
    private boolean connectionAvailable() {
        DataConnection dataConnection = new DataConnection(AllLayerContentActivity.this);
        return dataConnection.isConnected();
    }

    /**
     * An inner class, so onPreExecute and onPostExecute can touch the activity's views on the main
     * thread while doInBackground runs on a worker thread.
     */
    private class LoadLayerContentTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private String country;
        private String position;
        private OkHttpClient client;
        /**
         * Kept as a field so the catch block can close a response that was received before the
         * failure.
         */
        private Response response;

        public LoadLayerContentTask(String email, String country, String position) {
            this.email = email;
            this.country = country;
            this.position = position;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            // A new client is built for each task; in OkHttp a timeout of zero means no timeout.
            client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("country", country)
                    .add("position", position)
                    .build();
            // The URL is the first argument given to executeOnExecutor, and the Authorization
            // header comes from Util.getAuthorization().
            Request request = new Request.Builder()
                    .url(urls[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();

            try {
                response = client.newCall(request).execute();
                // A non-2xx status is turned into an exception so that it takes the same path as
                // network and JSON parse errors.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }
                JSONObject resourceResponse = new JSONObject(response.body().string());
                response.close();
                return resourceResponse;

            } catch (Exception e) {
                if (response != null) response.close();
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding the list and the issue text first keeps a previous result or message from
            // showing while a reload is in progress.
            list.setVisibility(View.GONE);
            mIssueText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            // The spinner is hidden before any outcome is handled, including failures.
            mProgressBar.setVisibility(View.GONE);
            handleLayerContentResponse(jsonObject);
        }
    }

    /**
     * Branches on the JSON field response_code, which defaults to 0 when it is absent. 200 fills
     * the grid, 403 sends the user to LandingActivity, 201 is only logged, and null or any other
     * code shows the network error message.
     */
    private void handleLayerContentResponse(JSONObject response) {
        if (response != null && 200 == response.optInt("response_code", 0)) {
            JSONArray contentArray = response.optJSONArray("contents");
            // "album", "single", "artist" and "user" each map to their own model class; every
            // other content type is parsed as Playlist.
            switch (contentType) {
                case "album":
                    contents = new ArrayList<>();
                    for (int i = 0; i < contentArray.length(); i++) {
                        // Each array element is turned back into a string and parsed by a new Gson
                        // instance into the model class.
                        contents.add((new Gson()).fromJson(contentArray.optJSONObject(i).toString(), Album.class));
                    }


                    if (contents.isEmpty()) {
                        mIssueText.setVisibility(View.VISIBLE);
                        mIssueText.setText(getString(R.string.no_content));
                    } else {
                        list.setVisibility(View.VISIBLE);
                        // The parsed list is passed as both list arguments, together with an
                        // ad-slot array built for the same items.
                        list.setAdapter(new LayerContentAdapter(AllLayerContentActivity.this, contents, contents,
                                contentType, layerTitle, false, getIntent().getBooleanExtra("FavList", false),
                                layerPosition, getAds(contents)));
                    }
                    break;
                case "single":
                    contents = new ArrayList<>();
                    for (int i = 0; i < contentArray.length(); i++) {
                        contents.add((new Gson()).fromJson(contentArray.optJSONObject(i).toString(), SongData.class));
                    }


                    // Get rid of duplicates in our list
                    Set<String> singles = new HashSet<>();
                    List<SongData> deDupedSingles = new ArrayList<>();


                    for (int count = 0; count < contents.size(); count++) {
                        if (singles.add((((SongData) contents.get(count)).getTitle() + ((SongData) contents.get(count)).getArtist()))) {
                            deDupedSingles.add((SongData) contents.get(count));
                        }
                    }


                    // The list is refilled in place rather than replaced, so contents keeps
                    // pointing to the same object.
                    contents.clear();
                    contents.addAll(deDupedSingles);


                    if (contents.isEmpty()) {
                        mIssueText.setVisibility(View.VISIBLE);
                        mIssueText.setText(getString(R.string.no_content));
                    } else {
                        list.setVisibility(View.VISIBLE);
                        list.setAdapter(new LayerContentAdapter(AllLayerContentActivity.this, contents, contents,
                                contentType, layerTitle, false, getIntent().getBooleanExtra("FavList", false),
                                layerPosition, getAds(contents)));
                    }
                    break;
                case "artist":
                    contents = new ArrayList<>();
                    for (int i = 0; i < contentArray.length(); i++) {
                        contents.add((new Gson()).fromJson(contentArray.optJSONObject(i).toString(), Artist.class));
                    }
                    if (contents.isEmpty()) {
                        mIssueText.setVisibility(View.VISIBLE);
                        mIssueText.setText(getString(R.string.no_content));
                    } else {
                        list.setVisibility(View.VISIBLE);
                        list.setAdapter(new LayerContentAdapter(AllLayerContentActivity.this, contents, contents,
                                contentType, layerTitle, false, getIntent().getBooleanExtra("FavList", false),
                                layerPosition, getAds(contents)));
                    }
                    break;
                case "user":
                    contents = new ArrayList<>();
                    for (int i = 0; i < contentArray.length(); i++) {
                        contents.add((new Gson()).fromJson(contentArray.optJSONObject(i).toString(), User.class));
                    }
                    if (contents.isEmpty()) {
                        mIssueText.setVisibility(View.VISIBLE);
                        mIssueText.setText(getString(R.string.no_content));
                    } else {
                        list.setVisibility(View.VISIBLE);
                        list.setAdapter(new LayerContentAdapter(AllLayerContentActivity.this, contents, contents,
                                contentType, layerTitle, false, getIntent().getBooleanExtra("FavList", false),
                                layerPosition, getAds(contents)));
                    }
                    break;
                default:
                    contents = new ArrayList<>();
                    for (int i = 0; i < contentArray.length(); i++) {
                        contents.add((new Gson()).fromJson(contentArray.optJSONObject(i).toString(), Playlist.class));
                    }
                    if (contents.isEmpty()) {
                        mIssueText.setVisibility(View.VISIBLE);
                        mIssueText.setText(getString(R.string.no_content));
                    } else {
                        list.setVisibility(View.VISIBLE);
                        list.setAdapter(new LayerContentAdapter(AllLayerContentActivity.this, contents, contents,
                                contentType, layerTitle, false, getIntent().getBooleanExtra("FavList", false),
                                layerPosition, getAds(contents)));
                    }
                    break;
            }


        } else if (response != null && 403 == response.optInt("response_code", 0)) {
            // The screen is closed before LandingActivity is started, so back navigation does not
            // return here.
            finish();
            startActivity(new Intent(AllLayerContentActivity.this, LandingActivity.class));
            Log.e(TAG, "failed to get song data");
        } else if (response != null && 201 == response.optInt("response_code", 0)) {
            // For 201 only a log line is written; the spinner is already hidden and the list stays
            // GONE, with no message shown.
            Log.e(TAG, "failed to get song data");
        } else {
            mIssueText.setVisibility(View.VISIBLE);
            mIssueText.setText(getString(R.string.network_error_message));
            Log.e(TAG, "failed to get song data");
        }
    }


    /**
     * Returns either an empty array or one flag per item. Flags are set only for free-plan users
     * at positions 2, 4, 6 and 8. With exactly 10 items, index 2 is marked as an ad, and in every
     * case indexes above 2 that are multiples of 8 are marked too: 10 items give ads at 2 and 8,
     * and 20 items give 8 and 16.
     */
    private int[] getAds(List<Object> tracks) {
        int[] ads = new int[tracks.size()];
        // The plan is read from the stored user record again rather than from the user field.
        if (UserModel.getUser(1).getSubscriptionPlan().equals("free")) {
            if (layerPosition.equals("2") || layerPosition.equals("4") || layerPosition.equals("6") || layerPosition.equals("8")) {
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.size() == 10 && i == 2) {
                        ads[i] = LayerContentAdapter.GOOGLE_AD;
                    } else if (i > 2 && i % 8 == 0) {
                        ads[i] = LayerContentAdapter.GOOGLE_AD;
                    } else {
                        ads[i] = LayerContentAdapter.CONTENT;
                    }
                }
            } else {
                ads = new int[]{};
            }
        } else {
            ads = new int[]{};
        }
        return ads;
    }
}
