/*
 * Builds the home screen of a music app. It shows a strip of genres and up to twenty horizontal
 * rows ("layers") of songs, playlists, albums, users or artists, filled from a form POST to a
 * resource endpoint and cached in local database models. On creation, initLists starts a
 * FetchLayersTask, and its onPostExecute passes the parsed JSON to handleFetchLayerResponse. That
 * method draws each layer into the row named by its position string and, when layers arrive, saves
 * them on background threads and clears the shared-preference first-load flag. On later launches,
 * onActivityCreated rebuilds the rows from the saved models through restoreViews, unless the
 * network result has already been drawn, as recorded in layersFetched. A repeating alarm of about
 * one minute, cancelled in onStop, fires NewContentCheckReceiver; it reaches the live fragment
 * through the static sFragment and starts a new fetch when none is running.
 */
package app.elvidex.com.meplay.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.LandingActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SearchResultsActivity;
import app.elvidex.com.meplay.adapter.GenreListAdapter;
import app.elvidex.com.meplay.adapter.LayerContentAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Artist;
import app.elvidex.com.meplay.model.Genre;
import app.elvidex.com.meplay.model.Layer;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.AlbumModel;
import app.elvidex.com.meplay.model.db.ArtistModel;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.GenreModel;
import app.elvidex.com.meplay.model.db.LayerModel;
import app.elvidex.com.meplay.model.db.PlaylistModel;
import app.elvidex.com.meplay.model.db.SongModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.ContextUtils;
import app.elvidex.com.meplay.util.OnSwipeTouchListener;
import app.elvidex.com.meplay.util.SharedPref;
import app.elvidex.com.meplay.util.Util;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also its own listener. The View.OnClickListener half handles the reload button,
 * and the DialogInterface.OnClickListener half is handed to DialogManager for the error dialogs.
 * Its view fields are public, so code holding the static instance, such as reloadList through
 * getInstance(), can reach them directly. Each row is a set of container, title, subtitle,
 * RecyclerView and adapter fields. All of them carry the same number, which is the number that
 * arrives as a layer's position string.
 */
public class HomeFragment extends BaseFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Action of the in-app broadcast that tells this fragment to refresh row 15. The receiver
     * below is registered for this one action with RECEIVER_NOT_EXPORTED, so other apps cannot
     * deliver it. A sender inside the app must use exactly this string for the refresh to happen.
     */
    public static final String ACTION_SONG_SAVED = "app.elvidex.com.meplay.SONG_SAVED";
    private static final String TAG = "HomeFragment";
    /**
     * Static handle on the fragment whose view was created most recently; it is assigned only at
     * the end of onCreateView. NewContentCheckReceiver and reloadList go through it via
     * getInstance(), so until the first view exists those paths see null.
     */
    private static HomeFragment sFragment;
    /**
     * Index 0 holds the genre strip, bound to genre_list. Indexes 1 to 20 hold the content rows,
     * and the number in each name is the layer position string that fills it: a layer with
     * position "12" lands in mRecyclerView12.
     */
    public RecyclerView mRecyclerView, mRecyclerView1, mRecyclerView2, mRecyclerView3, mRecyclerView4, mRecyclerView5,
            mRecyclerView6, mRecyclerView7, mRecyclerView8, mRecyclerView9, mRecyclerView10, mRecyclerView11,
            mRecyclerView12, mRecyclerView13, mRecyclerView14, mRecyclerView15, mRecyclerView16, mRecyclerView17,
            mRecyclerView18, mRecyclerView19, mRecyclerView20;
    /**
     * Row containers. The code here only ever sets them VISIBLE: when a layer with the matching
     * position arrives or, for layer6, when a paid plan gets its downloads row. Rows with no layer
     * keep whatever visibility the layout gives them, and a row shown once stays shown after a
     * reload that no longer includes it.
     */
    public LinearLayout mCatGenre, layer1, layer2, layer3, layer4, layer5, layer6, layer7, layer8, layer9, layer10, layer11, layer12, layer13, layer14, layer15, layer16, layer17, layer18, layer19, layer20;
    /**
     * Each row's title and subtitle are both set to the layer title when the row is drawn. Only
     * the downloads version of row 6 differs: it gets a string resource as title and an empty
     * subtitle.
     */
    public TextView layer1Title, layer1SubTitle, layer2Title, layer2SubTitle, layer3Title, layer3SubTitle, layer4Title, layer4SubTitle,
            layer5Title, layer5SubTitle, layer6Title, layer6SubTitle, layer7Title, layer7SubTitle, layer8Title, layer8SubTitle,
            layer9Title, layer9SubTitle, layer10Title, layer10SubTitle, layer11Title, layer11SubTitle, layer12Title, layer12SubTitle, layer13Title, layer13SubTitle,
            layer14Title, layer14SubTitle, layer15Title, layer15SubTitle, layer16Title, layer16SubTitle, layer17Title, layer17SubTitle, layer18Title, layer18SubTitle,
            layer19Title, layer19SubTitle, layer20Title, layer20SubTitle;
    /**
     * One adapter per row, replaced with a new LayerContentAdapter on every fetch or restore that
     * reaches that row. mAdapter15 is also read by the song-saved receiver, which can refresh it
     * only once it is non-null.
     */
    public RecyclerView.Adapter mAdapter, mAdapter1, mAdapter2, mAdapter3, mAdapter4, mAdapter5, mAdapter6, mAdapter7, mAdapter8, mAdapter9, mAdapter10, mAdapter11, mAdapter12, mAdapter13, mAdapter14, mAdapter15, mAdapter16, mAdapter17, mAdapter18, mAdapter19, mAdapter20;
    /**
     * Loading overlay. FetchLayersTask shows it only while the first-load flag is still true and
     * hides it when each task finishes.
     */
    public RelativeLayout mProgressBar;
    public TextView mIssueText;
    /**
     * Shown when a fetch fails, when the server reports an error other than 201 or 403, or when no
     * connection is available. A tap on the button hides it again.
     */
    public ImageButton mReloadButton;
    /**
     * Local user with id 1, read once when the fragment object is built rather than on each fetch.
     * A null value makes initLists and reloadList show an error toast, call Util.shutdown and
     * finish the activity.
     */
    UserModel user = UserModel.getUser(1L);
    private EditText search;
    /**
     * Most recent layer fetch. Each reload replaces it without cancelling the earlier task,
     * NewContentCheckReceiver starts a new one only when this one is not RUNNING, and
     * onDestroyView cancels whatever it points to at that moment.
     */
    private FetchLayersTask task;
    /**
     * Set to true once a network response with at least one layer is being drawn. The cached
     * restore in onActivityCreated checks it, so cached rows are not drawn over fresher ones. It
     * is never set back to false on this instance.
     */
    private boolean layersFetched = false;
    private DialogManager dialogManager = null;
    /**
     * Points at this fragment, so DialogManager calls the empty onClick(DialogInterface, int)
     * further down.
     */
    private DialogInterface.OnClickListener dialogListener = this;
    /**
     * Filled with a text from Util.getRandomText whenever the first-load overlay is shown.
     */
    private TextView progressText;
    /**
     * Keeps registerReceiver and unregisterReceiver paired, one call each per view. Unregistering
     * a receiver that is not registered throws IllegalArgumentException, and a second registration
     * would need a second removal.
     */
    private boolean broadcastReceiverIsRegistered = false;
    /**
     * Runs on the main thread when ACTION_SONG_SAVED is broadcast. It asks row 15's current
     * adapter to rebind all its items; it neither refetches anything nor touches any other row.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_SONG_SAVED is handled; any other action the filter lets through falls
            // out of the switch with no effect.
            String action = intent.getAction();
            switch (action) {
                case ACTION_SONG_SAVED:
                    // mAdapter15 stays null until a layer with position "15" has been drawn, so a
                    // broadcast before that is ignored.
                    if (mAdapter15 != null)
                        mAdapter15.notifyDataSetChanged();
                    break;
            }

        }
    };

    /**
     * Returns the fragment set by the latest onCreateView, or null if none has run in this process
     * yet. It keeps pointing at that fragment until another onCreateView replaces it.
     */
    public static HomeFragment getInstance() {
        return sFragment;
    }

    /**
     * Builds a fragment with no arguments. The static instance is not set here but later, when the
     * system calls onCreateView.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the parent
        // itself; attaching here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_home, parent, false);

        search = view.findViewById(R.id.search);
        // DialogManager.getInstance receives the view's context and this fragment as listener. The
        // manager is then used for the no-connection and server-error dialogs.
        dialogManager = DialogManager.getInstance(view.getContext(), dialogListener);
        mProgressBar = view.findViewById(R.id.loading_screen);
        progressText = view.findViewById(R.id.progress_text);
        mIssueText = view.findViewById(R.id.issue_text);

        // Swiping right, left or down on the root view reloads. Each swipe starts a fresh
        // FetchLayersTask, because reloadList does not look at the status of the current one, so
        // quick repeated swipes can have several requests in flight.
        view.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeRight() {
                reloadList();
            }

            @Override
            public void onSwipeLeft() {
                reloadList();
            }

            @Override
            public void onSwipeDown() {
                reloadList();
            }
        });

        // The button starts in whatever state the layout gives it. Only the failure paths make it
        // visible, and its own click hides it.
        mReloadButton = view.findViewById(R.id.reload_button);
        // This fragment's onClick(View) hides the button and calls reloadList.
        mReloadButton.setOnClickListener(this);

        mCatGenre = view.findViewById(R.id.cat_genre);
        // All twenty row containers, titles and subtitles must be found before initLists runs,
        // because its offline branch already writes to layer6 and its title views.
        layer1 = view.findViewById(R.id.layer_1);
        layer2 = view.findViewById(R.id.layer_2);
        layer3 = view.findViewById(R.id.layer_3);
        layer4 = view.findViewById(R.id.layer_4);
        layer5 = view.findViewById(R.id.layer_5);
        layer6 = view.findViewById(R.id.layer_6);
        layer7 = view.findViewById(R.id.layer_7);
        layer8 = view.findViewById(R.id.layer_8);
        layer9 = view.findViewById(R.id.layer_9);

        layer10 = view.findViewById(R.id.layer_10);
        layer11 = view.findViewById(R.id.layer_11);
        layer12 = view.findViewById(R.id.layer_12);
        layer13 = view.findViewById(R.id.layer_13);
        layer14 = view.findViewById(R.id.layer_14);
        layer15 = view.findViewById(R.id.layer_15);
        layer16 = view.findViewById(R.id.layer_16);
        layer17 = view.findViewById(R.id.layer_17);
        layer18 = view.findViewById(R.id.layer_18);
        layer19 = view.findViewById(R.id.layer_19);
        layer20 = view.findViewById(R.id.layer_20);


        // Titles are overwritten from layer titles when rows are drawn; until then they show
        // whatever text the layout provides.
        layer1Title = view.findViewById(R.id.layer_1_title);
        layer2Title = view.findViewById(R.id.layer_2_title);
        layer3Title = view.findViewById(R.id.layer_3_title);
        layer4Title = view.findViewById(R.id.layer_4_title);
        layer5Title = view.findViewById(R.id.layer_5_title);
        layer6Title = view.findViewById(R.id.layer_6_title);
        layer7Title = view.findViewById(R.id.layer_7_title);
        layer8Title = view.findViewById(R.id.layer_8_title);
        layer9Title = view.findViewById(R.id.layer_9_title);

        layer10Title = view.findViewById(R.id.layer_10_title);
        layer11Title = view.findViewById(R.id.layer_11_title);
        layer12Title = view.findViewById(R.id.layer_12_title);
        layer13Title = view.findViewById(R.id.layer_13_title);
        layer14Title = view.findViewById(R.id.layer_14_title);
        layer15Title = view.findViewById(R.id.layer_15_title);
        layer16Title = view.findViewById(R.id.layer_16_title);
        layer17Title = view.findViewById(R.id.layer_17_title);
        layer18Title = view.findViewById(R.id.layer_18_title);
        layer19Title = view.findViewById(R.id.layer_19_title);
        layer20Title = view.findViewById(R.id.layer_20_title);

        layer1SubTitle = view.findViewById(R.id.layer_1_subtitle);
        layer2SubTitle = view.findViewById(R.id.layer_2_subtitle);
        layer3SubTitle = view.findViewById(R.id.layer_3_subtitle);
        layer4SubTitle = view.findViewById(R.id.layer_4_subtitle);
        layer5SubTitle = view.findViewById(R.id.layer_5_subtitle);
        layer6SubTitle = view.findViewById(R.id.layer_6_subtitle);
        layer7SubTitle = view.findViewById(R.id.layer_7_subtitle);
        layer8SubTitle = view.findViewById(R.id.layer_8_subtitle);
        layer9SubTitle = view.findViewById(R.id.layer_9_subtitle);

        layer10SubTitle = view.findViewById(R.id.layer_10_subtitle);
        layer11SubTitle = view.findViewById(R.id.layer_11_subtitle);
        layer12SubTitle = view.findViewById(R.id.layer_12_subtitle);
        layer13SubTitle = view.findViewById(R.id.layer_13_subtitle);
        layer14SubTitle = view.findViewById(R.id.layer_14_subtitle);
        layer15SubTitle = view.findViewById(R.id.layer_15_subtitle);
        layer16SubTitle = view.findViewById(R.id.layer_16_subtitle);
        layer17SubTitle = view.findViewById(R.id.layer_17_subtitle);
        layer18SubTitle = view.findViewById(R.id.layer_18_subtitle);
        layer19SubTitle = view.findViewById(R.id.layer_19_subtitle);
        layer20SubTitle = view.findViewById(R.id.layer_20_subtitle);

        //register broadcast
        if (!broadcastReceiverIsRegistered) {
            // The receiver is registered on the host context, which outlives this view, so
            // onDestroyView must unregister it. The flag keeps the two calls paired when the view
            // is destroyed and created again.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_SONG_SAVED);
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only senders inside
            // this app reach the receiver.
            getContext().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            broadcastReceiverIsRegistered = true;
        }

        // initLists sets up every RecyclerView and starts the first fetch, and the alarm starts
        // after it. Both come after the view lookups, because the fetch result and the offline
        // branch write to those views.
        initLists(view);
        startNewContentCheck();

        // Assigned last. Broadcast receivers run on the main thread, so the alarm broadcast
        // scheduled just before cannot reach NewContentCheckReceiver until this method has
        // returned and the instance is set.
        sFragment = this;

        return view;
    }

    /**
     * Runs after onCreateView. When online and not on the first load, it rebuilds the rows from
     * the local database in parallel with the network fetch. In every case it wires up the search
     * box.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Offline there is nothing to restore here, because initLists has already shown the
        // downloads row and the no-connection dialog for that case.
        if (connectionAvailable()) {
            // The network fetch started from initLists is already running; this restore is skipped
            // if that fetch has already drawn its layers.
            if (!SharedPref.get(getContext(), "Home_Load_FirstTime", true)) {
                (new Thread(new Runnable() {
                    // The database reads happen on this plain thread. Only the final drawing is
                    // posted to the UI thread, so a large cache does not block the screen.
                    @Override
                    public void run() {
                        final List<Layer> layers = new ArrayList<>();
                        // Each stored LayerModel becomes a Layer with its items in the slot for
                        // its type. After the position, the Layer constructor takes songs,
                        // playlists, albums, users and artists in that order, and the other four
                        // slots stay null. The chosen slot matters, because restoreViews reads
                        // only the getter that matches the content type.
                        for (LayerModel model : LayerModel.getLayers()) {
                            switch (model.getContentType()) {
                                case "album":
                                    // Example: a stored album layer whose items were saved from 30
                                    // albums comes back with 11 entries, because the save path in
                                    // handleFetchLayerResponse keeps at most 11 items per layer
                                    // through cutArray.
                                    Album[] albums = AlbumModel.albumModelsToAlbums(model.getAlbums());
                                    layers.add(new Layer(model.getTitle(), model.getContentType(), model.getContentCount(),
                                            model.getPosition(), null, null, albums, null, null));
                                    Log.e(TAG, "Albums restored: " + albums.length);
                                    break;
                                case "artist":
                                    Artist[] artists = ArtistModel.artistModelsToArtists(model.getArtists());
                                    layers.add(new Layer(model.getTitle(), model.getContentType(), model.getContentCount(),
                                            model.getPosition(), null, null, null, null, artists));
                                    Log.e(TAG, "Artists restored: " + artists.length);
                                    break;
                                case "single":
                                    SongData[] songs = SongModel.songModelsToSongs(model.getSongs());
                                    layers.add(new Layer(model.getTitle(), model.getContentType(), model.getContentCount(),
                                            model.getPosition(),  songs, null, null, null, null));
                                    Log.e(TAG, "Songs restored: " + songs.length);
                                    break;
                                case "user":
                                    User[] users = UserModel.userModelsToUsers(model.getUsers());
                                    layers.add(new Layer(model.getTitle(), model.getContentType(), model.getContentCount(),
                                            model.getPosition(), null, null, null, users, null));
                                    Log.e(TAG, "Users restored: " + users.length);
                                    break;
                                // Every type not matched above, including "playlist", is read back
                                // as playlists. This mirrors the default branch of the save loop
                                // in handleFetchLayerResponse.
                                default:
                                    Playlist[] playlists = PlaylistModel.playlistModelsToPlaylists(model.getPlaylists());
                                    layers.add(new Layer(model.getTitle(), model.getContentType(), model.getContentCount(),
                                            model.getPosition(),null, playlists, null, null, null));
                                    Log.e(TAG, "Playlists restored: " + playlists.length);
                                    break;
                            }
                        }

                        // Only the genre name is restored. The text and background colours that
                        // handleFetchLayerResponse stores in GenreModel are not passed to these
                        // Genre objects.
                        final List<Genre> genres = new ArrayList<>();
                        for (GenreModel model : GenreModel.getGenres()) {
                            Genre genre = new Genre(model.getName());
                            genres.add(genre);
                        }

                        try {
                            // restoreViews touches views, so it is posted to the UI thread. If the
                            // fragment has been detached by then, getActivity() returns null, and
                            // the NullPointerException is caught and printed instead of crashing
                            // the thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This check and the assignment in handleFetchLayerResponse
                                    // both run on the UI thread, so they cannot interleave. If the
                                    // network rows are already drawn, the cached ones are dropped;
                                    // if not, the cached rows are drawn and the later network
                                    // result overwrites them.
                                    if (!layersFetched)
                                        restoreViews(layers, genres);
                                }
                            });
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }
                    }
                })).start();

            }

        }

        // Enter on a hardware keyboard arrives as IME_NULL with a key event, while the on-screen
        // search key arrives as IME_ACTION_SEARCH without one; both paths are handled here.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A hardware Enter sends both a key-down and a key-up. Returning true for the
                // key-up consumes it without searching, so one press launches exactly one search.
                if (actionId == EditorInfo.IME_NULL && keyEvent != null
                        && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                boolean handled = false;
                // The IME search action, or the key-down of Enter, starts a search with the
                // current text; then the keyboard is hidden and the box cleared. Other actions
                // return false, so the system handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    search(search.getText().toString());
                    ContextUtils.hideKeyboard(HomeFragment.this);
                    // The box is cleared after the search intent is started, so the text has
                    // already been copied into the intent.
                    search.setText("");
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Binds the 21 RecyclerViews and gives each a horizontal LinearLayoutManager. It then either
     * starts the first network fetch or, when offline, shows the downloads row for paid plans, the
     * no-connection dialog and the reload button. A missing local user ends the activity instead.
     */
    private void initLists(View view) {
        // genre_list is the genre strip; the twenty layer_N_content_list views are the rows that
        // the position strings "1" to "20" address.
        mRecyclerView = view.findViewById(R.id.genre_list);
        mRecyclerView1 = view.findViewById(R.id.layer_1_content_list);
        mRecyclerView2 = view.findViewById(R.id.layer_2_content_list);
        mRecyclerView3 = view.findViewById(R.id.layer_3_content_list);
        mRecyclerView4 = view.findViewById(R.id.layer_4_content_list);
        mRecyclerView5 = view.findViewById(R.id.layer_5_content_list);
        mRecyclerView6 = view.findViewById(R.id.layer_6_content_list);
        mRecyclerView7 = view.findViewById(R.id.layer_7_content_list);
        mRecyclerView8 = view.findViewById(R.id.layer_8_content_list);
        mRecyclerView9 = view.findViewById(R.id.layer_9_content_list);

        mRecyclerView10 = view.findViewById(R.id.layer_10_content_list);
        mRecyclerView11 = view.findViewById(R.id.layer_11_content_list);
        mRecyclerView12 = view.findViewById(R.id.layer_12_content_list);
        mRecyclerView13 = view.findViewById(R.id.layer_13_content_list);
        mRecyclerView14 = view.findViewById(R.id.layer_14_content_list);
        mRecyclerView15 = view.findViewById(R.id.layer_15_content_list);
        mRecyclerView16 = view.findViewById(R.id.layer_16_content_list);
        mRecyclerView17 = view.findViewById(R.id.layer_17_content_list);
        mRecyclerView18 = view.findViewById(R.id.layer_18_content_list);
        mRecyclerView19 = view.findViewById(R.id.layer_19_content_list);
        mRecyclerView20 = view.findViewById(R.id.layer_20_content_list);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView1.setHasFixedSize(true);
        mRecyclerView2.setHasFixedSize(true);
        mRecyclerView3.setHasFixedSize(true);
        mRecyclerView4.setHasFixedSize(true);
        mRecyclerView5.setHasFixedSize(true);
        mRecyclerView6.setHasFixedSize(true);
        mRecyclerView7.setHasFixedSize(true);
        mRecyclerView8.setHasFixedSize(true);
        mRecyclerView9.setHasFixedSize(true);
        mRecyclerView10.setHasFixedSize(true);
        mRecyclerView11.setHasFixedSize(true);
        mRecyclerView12.setHasFixedSize(true);
        mRecyclerView13.setHasFixedSize(true);
        mRecyclerView14.setHasFixedSize(true);
        mRecyclerView15.setHasFixedSize(true);
        mRecyclerView16.setHasFixedSize(true);
        mRecyclerView17.setHasFixedSize(true);
        mRecyclerView18.setHasFixedSize(true);
        mRecyclerView19.setHasFixedSize(true);
        mRecyclerView20.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(view.getContext());
        // Horizontal orientation makes each row scroll sideways while the fragment's own layout
        // stacks the rows.
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Every RecyclerView gets its own LinearLayoutManager, because a layout manager can be
        // attached to only one RecyclerView and RecyclerView throws IllegalArgumentException when
        // one is reused.
        LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(view.getContext());
        mLayoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView1.setLayoutManager(mLayoutManager1);

        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(view.getContext());
        mLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView2.setLayoutManager(mLayoutManager2);

        LinearLayoutManager mLayoutManager3 = new LinearLayoutManager(view.getContext());
        mLayoutManager3.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView3.setLayoutManager(mLayoutManager3);

        LinearLayoutManager mLayoutManager4 = new LinearLayoutManager(view.getContext());
        mLayoutManager4.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView4.setLayoutManager(mLayoutManager4);

        LinearLayoutManager mLayoutManager5 = new LinearLayoutManager(view.getContext());
        mLayoutManager5.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView5.setLayoutManager(mLayoutManager5);

        LinearLayoutManager mLayoutManager6 = new LinearLayoutManager(view.getContext());
        mLayoutManager6.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView6.setLayoutManager(mLayoutManager6);

        LinearLayoutManager mLayoutManager7 = new LinearLayoutManager(view.getContext());
        mLayoutManager7.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView7.setLayoutManager(mLayoutManager7);

        LinearLayoutManager mLayoutManager8 = new LinearLayoutManager(view.getContext());
        mLayoutManager8.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView8.setLayoutManager(mLayoutManager8);

        LinearLayoutManager mLayoutManager9 = new LinearLayoutManager(view.getContext());
        mLayoutManager9.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView9.setLayoutManager(mLayoutManager9);

        LinearLayoutManager mLayoutManager10 = new LinearLayoutManager(view.getContext());
        mLayoutManager10.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView10.setLayoutManager(mLayoutManager10);

        LinearLayoutManager mLayoutManager11 = new LinearLayoutManager(view.getContext());
        mLayoutManager11.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView11.setLayoutManager(mLayoutManager11);

        LinearLayoutManager mLayoutManager12 = new LinearLayoutManager(view.getContext());
        mLayoutManager12.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView12.setLayoutManager(mLayoutManager12);

        LinearLayoutManager mLayoutManager13 = new LinearLayoutManager(view.getContext());
        mLayoutManager13.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView13.setLayoutManager(mLayoutManager13);

        LinearLayoutManager mLayoutManager14 = new LinearLayoutManager(view.getContext());
        mLayoutManager14.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView14.setLayoutManager(mLayoutManager14);

        LinearLayoutManager mLayoutManager15 = new LinearLayoutManager(view.getContext());
        mLayoutManager15.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView15.setLayoutManager(mLayoutManager15);

        LinearLayoutManager mLayoutManager16 = new LinearLayoutManager(view.getContext());
        mLayoutManager16.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView16.setLayoutManager(mLayoutManager16);

        LinearLayoutManager mLayoutManager17 = new LinearLayoutManager(view.getContext());
        mLayoutManager17.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView17.setLayoutManager(mLayoutManager17);

        LinearLayoutManager mLayoutManager18 = new LinearLayoutManager(view.getContext());
        mLayoutManager18.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView18.setLayoutManager(mLayoutManager18);

        LinearLayoutManager mLayoutManager19 = new LinearLayoutManager(view.getContext());
        mLayoutManager19.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView19.setLayoutManager(mLayoutManager19);

        LinearLayoutManager mLayoutManager20 = new LinearLayoutManager(view.getContext());
        mLayoutManager20.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView20.setLayoutManager(mLayoutManager20);

        // user was read when the fragment was constructed. When it is null there is no account to
        // fetch for, and the else branch shuts the app down.
        if (user != null) {
            if (connectionAvailable()) {
                Log.e(TAG, user.toString());
                String email = user.getEmail();
                String iso = user.getIso();

                // The user's ISO value is passed as both country and network country. The
                // constructor trims only the second to two characters, so "USA" is sent as country
                // "USA" and network_country "US".
                task = new FetchLayersTask(email, iso, iso);
                // The first load and reloadList both use resource.php with process 1.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/resource.php?process_id=1");
            } else {
                // Offline, any plan other than "free" gets the downloads row in layer6, even
                // though no layer data arrived.
                if (!user.getSubscriptionPlan().equals("free")) {
                    layer6.setVisibility(View.VISIBLE);
                    layer6Title.setText(getString(R.string.downloads));
                    layer6SubTitle.setText("");
                    // DownloadModel.downloadsToTracks supplies the stored downloads as SongData.
                    // The array is sized before the empty check, so with no downloads the row
                    // still becomes visible with its title, but no adapter is attached.
                    List<SongData> downloads = DownloadModel.downloadsToTracks();
                    SongData[] tracks = new SongData[downloads.size()];

                    if (!downloads.isEmpty()) {
                        // newest downloads first
                        int i = downloads.size() - 1;
                        // Fills tracks from the back: downloads [a, b, c] give tracks [c, b, a].
                        for (SongData tr : downloads) {
                            tracks[i] = tr;
                            i--;
                        }

                        // With more than 10 downloads, the first list is subList(0, 9), which
                        // holds indexes 0 to 8, nine items. The full array is passed second, and
                        // the flag after the title is true. So 14 downloads give 9, 14 and true,
                        // while 10 give 10, 10 and false. The position is "6" and no ad slots are
                        // passed.
                        mAdapter6 = new LayerContentAdapter(getContext(),
                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                Arrays.asList(tracks), "single", getString(R.string.downloads),
                                tracks.length > 10, false, String.valueOf(6), new int[]{});
                        mRecyclerView6.setAdapter(mAdapter6);
                    }
                }

                // DialogManager may fail with WindowManager.BadTokenException when the window can
                // no longer show a dialog, for example while the activity is finishing. That case
                // is ignored, so the rest of the method still runs.
                try {
                    dialogManager.createDialog(getString(R.string.connection_not_available_discovery),
                            R.string.ok, getString(R.string.network));
                } catch (WindowManager.BadTokenException ex) {

                }

                // The reload button is the way out of the offline state: tapping it runs
                // reloadList, which checks the connection again.
                mReloadButton.setVisibility(View.VISIBLE);
            }
        } else {
            // No local user with id 1: the profile error is shown, Util.shutdown is called and the
            // hosting activity is finished.
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(getContext());
            getActivity().finish();
        }
    }

    /**
     * Same flow as the first load in initLists, without the offline downloads row.
     */
    public void reloadList() {
        // Called from swipes, the reload button and onClick. Unlike the first load, it starts a
        // new task even if one is running, and it leaves the rows as they are until the result
        // arrives.
        if(user != null) {
            if (connectionAvailable()) {
                String email = user.getEmail();
                String iso = user.getIso();
                // The new task replaces the field. An earlier task that is still running is not
                // cancelled, and it too ends in handleFetchLayerResponse when it finishes.
                task = new FetchLayersTask(email, iso, iso);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/resource.php?process_id=1");
            } else {

                try {
                    dialogManager.createDialog(getString(R.string.connection_not_available_discovery),
                            R.string.ok, getString(R.string.network));
                } catch (WindowManager.BadTokenException ex) {

                }

                // The button is shown on the fragment held in the static instance, which is the
                // one whose view was created last. That may differ from this object if reloadList
                // is called on an older fragment.
                if (getInstance() != null) {
                    getInstance().mReloadButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(getContext());
            getActivity().finish();
        }
    }

    /**
     * Hands the raw text to SearchResultsActivity under the "Query" extra. An empty string is
     * passed on as it is; no trimming or check happens here.
     */
    private void search(String query) {
        Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
        intent.putExtra("Query", query);
        startActivity(intent);
    }

    /**
     * Draws cached layers on the UI thread, using the same position-to-row mapping as
     * handleFetchLayerResponse. Each layer has its own NullPointerException catch, so a layer
     * whose expected array is null leaves only that row unfinished. A failure outside the loop,
     * such as in the genre strip or the downloads block, is caught by the outer catch.
     */
    private void restoreViews(List<Layer> layers, List<Genre> genres) {
        try {
            // With more than 5 genres, the first list passed is subList(0, 4), the first four
            // genres. So 6 genres give 4 and 6, while exactly 5 genres give all 5 in both lists.
            mAdapter = new GenreListAdapter(getContext(), genres.size() > 5 ? genres.subList(0, 4) : genres, genres);
            mRecyclerView.setAdapter(mAdapter);

            Log.e(TAG, "Layers: " + layers.size() + " " + Arrays.toString(layers.toArray()));
            if (!layers.isEmpty()) {
                if (SharedPref.get(getContext(), "Home_Load_FirstTime", true)) {
                    SharedPref.set(getContext(), "Home_Load_FirstTime", false);
                }

                for (Layer layer : layers) {

                    try {
                        // Positions are compared as strings "1" to "20". Any other value, such as
                        // "21", "01" or an empty string, matches no case, and that layer is not
                        // drawn.
                        switch (layer.getPosition()) {
                            // Row 1 takes songs, playlists or, for every other content type,
                            // albums. A "user" or "artist" layer here reaches getAlbums(), whose
                            // slot was built as null for those types, and the per-layer catch
                            // below skips it.
                            case "1":
                                layer1.setVisibility(View.VISIBLE);
                                layer1Title.setText(layer.getTitle());
                                layer1SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        // Example: 12 songs give a first list of 9 (indexes 0 to
                                        // 8), the full 12 as the second list, and true for the
                                        // flag. 10 songs give 10, 10 and false.
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter1 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView1.setAdapter(mAdapter1);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter1 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView1.setAdapter(mAdapter1);

                                        break;
                                    // "album" and any type other than "single" and "playlist" take
                                    // this branch.
                                    default:
                                        Album[] albums = layer.getAlbums();

                                        mAdapter1 = new LayerContentAdapter(getContext(),
                                                albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                Arrays.asList(albums), "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView1.setAdapter(mAdapter1);

                                        break;
                                }
                                break;
                            // Rows 2, 4 and 8 are the only rows that pass an ad layout from
                            // getAds; every other row passes an empty int array.
                            case "2":
                                layer2.setVisibility(View.VISIBLE);
                                layer2Title.setText(layer.getTitle());
                                layer2SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();
                                        // The cast to Object[] lets Arrays.asList return a
                                        // List<Object>, the type getAds accepts. Arrays are
                                        // covariant, and Arrays.asList wraps the array without
                                        // copying it.
                                        List<Object> trackList = Arrays.asList((Object[]) tracks);
                                        // With 11 or more tracks, only indexes 0 to 8 are kept
                                        // here; with 10 or fewer, the whole list is kept.
                                        List<Object> shownTracks = tracks.length > 10 ? trackList.subList(0, 9) : trackList;

                                        // getAds receives the trimmed list, so the ad array has
                                        // one entry per item in the first list: 9 entries for a
                                        // trimmed row and 7 for a row of 7.
                                        mAdapter2 = new LayerContentAdapter(getContext(),
                                                shownTracks,
                                                trackList, "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), getAds(shownTracks));
                                        mRecyclerView2.setAdapter(mAdapter2);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();
                                        List<Object> playlistList = Arrays.asList((Object[]) playlists);
                                        List<Object> shownPlaylists = playlists.length > 10 ? playlistList.subList(0, 9) : playlistList;

                                        mAdapter2 = new LayerContentAdapter(getContext(),
                                                shownPlaylists,
                                                playlistList, "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), getAds(shownPlaylists));
                                        mRecyclerView2.setAdapter(mAdapter2);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();
                                        List<Object> albumList = Arrays.asList((Object[]) albums);
                                        List<Object> shownAlbums = albums.length > 10 ? albumList.subList(0, 9) : albumList;

                                        mAdapter2 = new LayerContentAdapter(getContext(),
                                                shownAlbums,
                                                albumList, "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), getAds(shownAlbums));
                                        mRecyclerView2.setAdapter(mAdapter2);

                                        break;
                                }
                                break;
                            // Row 3 follows row 1: songs, playlists or albums, with no ad slots.
                            case "3":
                                layer3.setVisibility(View.VISIBLE);
                                layer3Title.setText(layer.getTitle());
                                layer3SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter3 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView3.setAdapter(mAdapter3);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter3 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView3.setAdapter(mAdapter3);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();

                                        mAdapter3 = new LayerContentAdapter(getContext(),
                                                albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                Arrays.asList(albums), "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView3.setAdapter(mAdapter3);

                                        break;
                                }
                                break;
                            // Row 4 carries ads like row 2. For a free plan, a row of exactly 10
                            // albums gets ad markers at indexes 2 and 8.
                            case "4":
                                layer4.setVisibility(View.VISIBLE);
                                layer4Title.setText(layer.getTitle());
                                layer4SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();
                                        List<Object> trackList = Arrays.asList((Object[]) tracks);
                                        List<Object> shownTracks = tracks.length > 10 ? trackList.subList(0, 9) : trackList;

                                        mAdapter4 = new LayerContentAdapter(getContext(),
                                                shownTracks,
                                                trackList, "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), getAds(shownTracks));
                                        mRecyclerView4.setAdapter(mAdapter4);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();
                                        List<Object> playlistList = Arrays.asList((Object[]) playlists);
                                        List<Object> shownPlaylists = playlists.length > 10 ? playlistList.subList(0, 9) : playlistList;

                                        mAdapter4 = new LayerContentAdapter(getContext(),
                                                shownPlaylists,
                                                playlistList, "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), getAds(shownPlaylists));
                                        mRecyclerView4.setAdapter(mAdapter4);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();
                                        List<Object> albumList = Arrays.asList((Object[]) albums);
                                        List<Object> shownAlbums = albums.length > 10 ? albumList.subList(0, 9) : albumList;

                                        mAdapter4 = new LayerContentAdapter(getContext(),
                                                shownAlbums,
                                                albumList, "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), getAds(shownAlbums));
                                        mRecyclerView4.setAdapter(mAdapter4);

                                        break;
                                }
                                break;
                            // Row 5 also takes the three basic types and passes an empty ad array,
                            // whatever the plan.
                            case "5":
                                layer5.setVisibility(View.VISIBLE);
                                layer5Title.setText(layer.getTitle());
                                layer5SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter5 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView5.setAdapter(mAdapter5);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter5 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView5.setAdapter(mAdapter5);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();

                                        mAdapter5 = new LayerContentAdapter(getContext(),
                                                albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                Arrays.asList(albums), "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView5.setAdapter(mAdapter5);

                                        break;
                                }
                                break;
                            // Row 6 is drawn from the layer first. For any plan other than "free",
                            // the downloads block after the loop then retitles the row and, when
                            // downloads exist, replaces mAdapter6.
                            case "6":
                                layer6.setVisibility(View.VISIBLE);
                                layer6Title.setText(layer.getTitle());
                                layer6SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter6 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView6.setAdapter(mAdapter6);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter6 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView6.setAdapter(mAdapter6);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();

                                        mAdapter6 = new LayerContentAdapter(getContext(),
                                                albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                Arrays.asList(albums), "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView6.setAdapter(mAdapter6);

                                        break;
                                }
                                break;
                            // Rows 7 and 10 are the only rows that accept "user" and "artist"
                            // layers; the other rows send those types to the album branch.
                            case "7":
                                layer7.setVisibility(View.VISIBLE);
                                layer7Title.setText(layer.getTitle());
                                layer7SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {

                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter7 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView7.setAdapter(mAdapter7);

                                        break;
                                    // Users use the same trimming as the other types: 3 users give
                                    // 3, 3 and false, while 11 give 9, 11 and true.
                                    case "user":
                                        User[] users = layer.getUsers();

                                        mAdapter7 = new LayerContentAdapter(getContext(),
                                                users.length > 10 ? Arrays.asList(users).subList(0, 9) : Arrays.asList(users),
                                                Arrays.asList(users), "user", layer.getTitle(),
                                                users.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView7.setAdapter(mAdapter7);

                                        break;
                                    case "artist":
                                        Artist[] artists = layer.getArtists();

                                        mAdapter7 = new LayerContentAdapter(getContext(),
                                                artists.length > 10 ? Arrays.asList(artists).subList(0, 9) : Arrays.asList(artists),
                                                Arrays.asList(artists), "artist", layer.getTitle(),
                                                artists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView7.setAdapter(mAdapter7);

                                        break;
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter7 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView7.setAdapter(mAdapter7);

                                        break;
                                    // Any remaining type falls back to albums, so this switch has
                                    // a branch for every type the parser produces.
                                    default:
                                        Album[] alb = layer.getAlbums();

                                        mAdapter7 = new LayerContentAdapter(getContext(),
                                                alb.length > 10 ? Arrays.asList(alb).subList(0, 9) : Arrays.asList(alb),
                                                Arrays.asList(alb), "album", layer.getTitle(),
                                                alb.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView7.setAdapter(mAdapter7);

                                        break;
                                }
                                break;
                            // Row 8 is the third row with ads. For a free plan, a row of 4
                            // playlists gets CONTENT at all four indexes, since index 2 becomes an
                            // ad only when the list holds exactly 10 items.
                            case "8":
                                layer8.setVisibility(View.VISIBLE);
                                layer8Title.setText(layer.getTitle());
                                layer8SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();
                                        List<Object> trackList = Arrays.asList((Object[]) tracks);
                                        List<Object> shownTracks = tracks.length > 10 ? trackList.subList(0, 9) : trackList;

                                        mAdapter8 = new LayerContentAdapter(getContext(),
                                                shownTracks,
                                                trackList, "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), getAds(shownTracks));
                                        mRecyclerView8.setAdapter(mAdapter8);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();
                                        List<Object> playlistList = Arrays.asList((Object[]) playlists);
                                        List<Object> shownPlaylists = playlists.length > 10 ? playlistList.subList(0, 9) : playlistList;

                                        mAdapter8 = new LayerContentAdapter(getContext(),
                                                shownPlaylists,
                                                playlistList, "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), getAds(shownPlaylists));
                                        mRecyclerView8.setAdapter(mAdapter8);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();
                                        List<Object> albumList = Arrays.asList((Object[]) albums);
                                        List<Object> shownAlbums = albums.length > 10 ? albumList.subList(0, 9) : albumList;

                                        mAdapter8 = new LayerContentAdapter(getContext(),
                                                shownAlbums,
                                                albumList, "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), getAds(shownAlbums));
                                        mRecyclerView8.setAdapter(mAdapter8);

                                        break;
                                }
                                break;
                            // Row 9 takes songs, playlists or albums with no ad slots.
                            case "9":
                                layer9.setVisibility(View.VISIBLE);
                                layer9Title.setText(layer.getTitle());
                                layer9SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter9 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView9.setAdapter(mAdapter9);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter9 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView9.setAdapter(mAdapter9);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();

                                        mAdapter9 = new LayerContentAdapter(getContext(),
                                                albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                Arrays.asList(albums), "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView9.setAdapter(mAdapter9);

                                        break;
                                }
                                break;
                            // Row 10 accepts the same five content types as row 7.
                            case "10":
                                layer10.setVisibility(View.VISIBLE);
                                layer10Title.setText(layer.getTitle());
                                layer10SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {

                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter10 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView10.setAdapter(mAdapter10);

                                        break;
                                    case "user":
                                        User[] users = layer.getUsers();

                                        mAdapter10 = new LayerContentAdapter(getContext(),
                                                users.length > 10 ? Arrays.asList(users).subList(0, 9) : Arrays.asList(users),
                                                Arrays.asList(users), "user", layer.getTitle(),
                                                users.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView10.setAdapter(mAdapter10);

                                        break;
                                    case "artist":
                                        Artist[] artists = layer.getArtists();

                                        mAdapter10 = new LayerContentAdapter(getContext(),
                                                artists.length > 10 ? Arrays.asList(artists).subList(0, 9) : Arrays.asList(artists),
                                                Arrays.asList(artists), "artist", layer.getTitle(),
                                                artists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView10.setAdapter(mAdapter10);

                                        break;
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter10 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView10.setAdapter(mAdapter10);

                                        break;
                                    default:
                                        Album[] alb = layer.getAlbums();

                                        // In this restore path, row 10 checks the album array for
                                        // null. Without albums, the row stays visible with its
                                        // title but keeps whatever adapter it had.
                                        if (alb != null) {
                                            mAdapter10 = new LayerContentAdapter(getContext(),
                                                    alb.length > 10 ? Arrays.asList(alb).subList(0, 9) : Arrays.asList(alb),
                                                    Arrays.asList(alb), "album", layer.getTitle(),
                                                    alb.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView10.setAdapter(mAdapter10);
                                        }

                                        break;
                                }
                                break;
                            // Rows 11 to 20 accept songs, playlists and albums; any other type
                            // goes to the album branch.
                            case "11":
                                layer11.setVisibility(View.VISIBLE);
                                layer11Title.setText(layer.getTitle());
                                layer11SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter11 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView11.setAdapter(mAdapter11);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter11 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView11.setAdapter(mAdapter11);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();

                                        mAdapter11 = new LayerContentAdapter(getContext(),
                                                albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                Arrays.asList(albums), "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView11.setAdapter(mAdapter11);

                                        break;
                                }
                                break;
                            case "12":
                                layer12.setVisibility(View.VISIBLE);
                                layer12Title.setText(layer.getTitle());
                                layer12SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter12 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView12.setAdapter(mAdapter12);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter12 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView12.setAdapter(mAdapter12);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();

                                        mAdapter12 = new LayerContentAdapter(getContext(),
                                                albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                Arrays.asList(albums), "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView12.setAdapter(mAdapter12);

                                        break;
                                }
                                break;
                            case "13":
                                layer13.setVisibility(View.VISIBLE);
                                layer13Title.setText(layer.getTitle());
                                layer13SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter13 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView13.setAdapter(mAdapter13);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter13 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView13.setAdapter(mAdapter13);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();

                                        mAdapter13 = new LayerContentAdapter(getContext(),
                                                albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                Arrays.asList(albums), "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView13.setAdapter(mAdapter13);

                                        break;
                                }
                                break;
                            case "14":
                                layer14.setVisibility(View.VISIBLE);
                                layer14Title.setText(layer.getTitle());
                                layer14SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks = layer.getSongs();

                                        mAdapter14 = new LayerContentAdapter(getContext(),
                                                tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                Arrays.asList(tracks), "single", layer.getTitle(),
                                                tracks.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView14.setAdapter(mAdapter14);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists = layer.getPlaylists();

                                        mAdapter14 = new LayerContentAdapter(getContext(),
                                                playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                playlists.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView14.setAdapter(mAdapter14);

                                        break;
                                    default:
                                        Album[] albums = layer.getAlbums();

                                        mAdapter14 = new LayerContentAdapter(getContext(),
                                                albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                Arrays.asList(albums), "album", layer.getTitle(),
                                                albums.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView14.setAdapter(mAdapter14);

                                        break;
                                }
                                break;
                            // Row 15 is the row that ACTION_SONG_SAVED refreshes, whatever content
                            // type it holds; the receiver only calls notifyDataSetChanged on the
                            // adapter set here.
                            case "15":
                                layer15.setVisibility(View.VISIBLE);
                                layer15Title.setText(layer.getTitle());
                                layer15SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "playlist":
                                        Playlist[] playlist_1 = layer.getPlaylists();

                                        mAdapter15 = new LayerContentAdapter(getContext(),
                                                playlist_1.length > 10 ? Arrays.asList(playlist_1).subList(0, 9) : Arrays.asList(playlist_1),
                                                Arrays.asList(playlist_1), "playlist", layer.getTitle(),
                                                playlist_1.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView15.setAdapter(mAdapter15);

                                        break;
                                    case "single":
                                        SongData[] tracks1 = layer.getSongs();

                                        mAdapter15 = new LayerContentAdapter(getContext(),
                                                tracks1.length > 10 ? Arrays.asList(tracks1).subList(0, 9) : Arrays.asList(tracks1),
                                                Arrays.asList(tracks1), "single", layer.getTitle(),
                                                tracks1.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView15.setAdapter(mAdapter15);

                                        break;
                                    default:
                                        Album[] alb_1 = layer.getAlbums();

                                        mAdapter15 = new LayerContentAdapter(getContext(),
                                                alb_1.length > 10 ? Arrays.asList(alb_1).subList(0, 9) : Arrays.asList(alb_1),
                                                Arrays.asList(alb_1), "album", layer.getTitle(),
                                                alb_1.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView15.setAdapter(mAdapter15);

                                        break;
                                }

                                break;
                            case "16":
                                layer16.setVisibility(View.VISIBLE);
                                layer16Title.setText(layer.getTitle());
                                layer16SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] songs_2 = layer.getSongs();

                                        mAdapter16 = new LayerContentAdapter(getContext(),
                                                songs_2.length > 10 ? Arrays.asList(songs_2).subList(0, 9) : Arrays.asList(songs_2),
                                                Arrays.asList(songs_2), "single", layer.getTitle(),
                                                songs_2.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView16.setAdapter(mAdapter16);

                                        break;
                                    case "playlist":
                                        Playlist[] playlists_2 = layer.getPlaylists();

                                        mAdapter16 = new LayerContentAdapter(getContext(),
                                                playlists_2.length > 10 ? Arrays.asList(playlists_2).subList(0, 9) : Arrays.asList(playlists_2),
                                                Arrays.asList(playlists_2), "playlist", layer.getTitle(),
                                                playlists_2.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView16.setAdapter(mAdapter16);

                                        break;
                                    default:
                                        Album[] alb_2 = layer.getAlbums();

                                        mAdapter16 = new LayerContentAdapter(getContext(),
                                                alb_2.length > 10 ? Arrays.asList(alb_2).subList(0, 9) : Arrays.asList(alb_2),
                                                Arrays.asList(alb_2), "album", layer.getTitle(),
                                                alb_2.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView16.setAdapter(mAdapter16);

                                        break;
                                }

                                break;
                            case "17":
                                layer17.setVisibility(View.VISIBLE);
                                layer17Title.setText(layer.getTitle());
                                layer17SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks_2 = layer.getSongs();

                                        mAdapter17 = new LayerContentAdapter(getContext(),
                                                tracks_2.length > 10 ? Arrays.asList(tracks_2).subList(0, 9) : Arrays.asList(tracks_2),
                                                Arrays.asList(tracks_2), "single", layer.getTitle(),
                                                tracks_2.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView17.setAdapter(mAdapter17);

                                        break;
                                    case "playlist":
                                        Playlist[] playlist_2 = layer.getPlaylists();

                                        mAdapter17 = new LayerContentAdapter(getContext(),
                                                playlist_2.length > 10 ? Arrays.asList(playlist_2).subList(0, 9) : Arrays.asList(playlist_2),
                                                Arrays.asList(playlist_2), "playlist", layer.getTitle(),
                                                playlist_2.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView17.setAdapter(mAdapter17);

                                        break;
                                    default:
                                        Album[] alb_3 = layer.getAlbums();

                                        mAdapter17 = new LayerContentAdapter(getContext(),
                                                alb_3.length > 10 ? Arrays.asList(alb_3).subList(0, 9) : Arrays.asList(alb_3),
                                                Arrays.asList(alb_3), "album", layer.getTitle(),
                                                alb_3.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView17.setAdapter(mAdapter17);

                                        break;
                                }


                                break;
                            // Restored rows hold at most 11 items, because the cache was cut to
                            // 11. A restored row of 11 therefore gets the 9-item first list and a
                            // true flag.
                            case "18":
                                layer18.setVisibility(View.VISIBLE);
                                layer18Title.setText(layer.getTitle());
                                layer18SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks_3 = layer.getSongs();

                                        mAdapter18 = new LayerContentAdapter(getContext(),
                                                tracks_3.length > 10 ? Arrays.asList(tracks_3).subList(0, 9) : Arrays.asList(tracks_3),
                                                Arrays.asList(tracks_3), "single", layer.getTitle(),
                                                tracks_3.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView18.setAdapter(mAdapter18);

                                        break;
                                    case "playlist":
                                        Playlist[] playlist_3 = layer.getPlaylists();

                                        mAdapter18 = new LayerContentAdapter(getContext(),
                                                playlist_3.length > 10 ? Arrays.asList(playlist_3).subList(0, 9) : Arrays.asList(playlist_3),
                                                Arrays.asList(playlist_3), "playlist", layer.getTitle(),
                                                playlist_3.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView18.setAdapter(mAdapter18);

                                        break;
                                    default:
                                        Album[] alb_4 = layer.getAlbums();

                                        mAdapter18 = new LayerContentAdapter(getContext(),
                                                alb_4.length > 10 ? Arrays.asList(alb_4).subList(0, 9) : Arrays.asList(alb_4),
                                                Arrays.asList(alb_4), "album", layer.getTitle(),
                                                alb_4.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView18.setAdapter(mAdapter18);

                                        break;
                                }


                                break;
                            case "19":
                                layer19.setVisibility(View.VISIBLE);
                                layer19Title.setText(layer.getTitle());
                                layer19SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks_4 = layer.getSongs();

                                        mAdapter19 = new LayerContentAdapter(getContext(),
                                                tracks_4.length > 10 ? Arrays.asList(tracks_4).subList(0, 9) : Arrays.asList(tracks_4),
                                                Arrays.asList(tracks_4), "single", layer.getTitle(),
                                                tracks_4.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView19.setAdapter(mAdapter19);

                                        break;
                                    case "playlist":
                                        Playlist[] playlist_4 = layer.getPlaylists();

                                        mAdapter19 = new LayerContentAdapter(getContext(),
                                                playlist_4.length > 10 ? Arrays.asList(playlist_4).subList(0, 9) : Arrays.asList(playlist_4),
                                                Arrays.asList(playlist_4), "playlist", layer.getTitle(),
                                                playlist_4.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView19.setAdapter(mAdapter19);

                                        break;
                                    default:
                                        Album[] alb_5 = layer.getAlbums();

                                        mAdapter19 = new LayerContentAdapter(getContext(),
                                                alb_5.length > 10 ? Arrays.asList(alb_5).subList(0, 9) : Arrays.asList(alb_5),
                                                Arrays.asList(alb_5), "album", layer.getTitle(),
                                                alb_5.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView19.setAdapter(mAdapter19);

                                        break;
                                }


                                break;
                            // Cached layers with positions above "20" are read from the database
                            // but not drawn anywhere.
                            case "20":
                                layer20.setVisibility(View.VISIBLE);
                                layer20Title.setText(layer.getTitle());
                                layer20SubTitle.setText(layer.getTitle());

                                switch (layer.getContentType()) {
                                    case "single":
                                        SongData[] tracks_5 = layer.getSongs();

                                        mAdapter20 = new LayerContentAdapter(getContext(),
                                                tracks_5.length > 10 ? Arrays.asList(tracks_5).subList(0, 9) : Arrays.asList(tracks_5),
                                                Arrays.asList(tracks_5), "single", layer.getTitle(),
                                                tracks_5.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView20.setAdapter(mAdapter20);

                                        break;
                                    case "playlist":
                                        Playlist[] playlist_5 = layer.getPlaylists();

                                        mAdapter20 = new LayerContentAdapter(getContext(),
                                                playlist_5.length > 10 ? Arrays.asList(playlist_5).subList(0, 9) : Arrays.asList(playlist_5),
                                                Arrays.asList(playlist_5), "playlist", layer.getTitle(),
                                                playlist_5.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView20.setAdapter(mAdapter20);

                                        break;
                                    default:
                                        Album[] alb_6 = layer.getAlbums();

                                        mAdapter20 = new LayerContentAdapter(getContext(),
                                                alb_6.length > 10 ? Arrays.asList(alb_6).subList(0, 9) : Arrays.asList(alb_6),
                                                Arrays.asList(alb_6), "album", layer.getTitle(),
                                                alb_6.length > 10, false, layer.getPosition(), new int[]{});
                                        mRecyclerView20.setAdapter(mAdapter20);

                                        break;
                                }


                                break;
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }

                }
            } else {
                // An empty cache leaves the rows as they are; the downloads block and the
                // dashboard call below still run.
                Log.e(TAG, "No layers available");
            }

            // Runs after all layers, so for a paid plan row 6 ends titled as downloads with an
            // empty subtitle. When there are no downloads, the adapter set from a position "6"
            // layer, if any, stays under that title.
            if (!user.getSubscriptionPlan().equals("free")) {
                layer6.setVisibility(View.VISIBLE);
                layer6Title.setText(getString(R.string.downloads));
                layer6SubTitle.setText("");
                List<SongData> downloads = DownloadModel.downloadsToTracks();
                SongData[] tracks = new SongData[downloads.size()];

                if (!downloads.isEmpty()) {
                    // newest downloads first
                    int i = downloads.size() - 1;
                    for (SongData tr : downloads) {
                        tracks[i] = tr;
                        i--;
                    }

                    mAdapter6 = new LayerContentAdapter(getContext(),
                            tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                            Arrays.asList(tracks), "single", getString(R.string.downloads),
                            tracks.length > 10, false, String.valueOf(6), new int[]{});
                    mRecyclerView6.setAdapter(mAdapter6);
                }
            }
            // DashboardActivity.loadSongs is called after the rows are drawn; any other host
            // activity is skipped by the instanceof check.
            if (getActivity() instanceof DashboardActivity) ((DashboardActivity) getActivity()).loadSongs();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Schedules NewContentCheckReceiver to fire at once and then about every minute.
     * stopNewContentCheck uses the same intent and request code 20, so both build an equal
     * PendingIntent and cancel finds the alarm.
     */
    private void startNewContentCheck() {
        Intent newContentCheck = new Intent(getContext(), NewContentCheckReceiver.class);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of creating another.
        // FLAG_IMMUTABLE gives the mutability flag that newer Android releases require when
        // creating one.
        PendingIntent pendingContentCheck = PendingIntent.getBroadcast(getContext(), 20, newContentCheck, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The first trigger is the current time, and the interval is 60000 ms. Setting an alarm
        // for a PendingIntent that already has one replaces it, so calling this from both
        // onCreateView and onStart leaves a single alarm. Repeating alarms are inexact on current
        // Android releases, so the minute is approximate.
        if (manager != null)
            manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, pendingContentCheck);
        else
            Log.e(TAG, "Alarm manger is null");
        Log.e(TAG, "Home New content check Alarm started");
    }

    /**
     * Cancels the alarm by rebuilding the identical PendingIntent. Without an equal intent and
     * request code, cancel would find nothing to remove.
     */
    private void stopNewContentCheck() {
        Intent newContentCheck = new Intent(getContext(), NewContentCheckReceiver.class);
        PendingIntent pendingContentCheck = PendingIntent.getBroadcast(getContext(), 20, newContentCheck, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (manager != null)
            manager.cancel(pendingContentCheck);
    }

    /**
     * Each return to the started state reschedules the alarm, whose first trigger is immediate.
     * Coming back to the screen therefore starts a fetch, unless the current task is still
     * RUNNING.
     */
    @Override
    public void onStart() {
        super.onStart();
        startNewContentCheck();
    }

    /**
     * Cancelling in onStop limits the periodic fetches to the time the fragment is started.
     */
    @Override
    public void onStop() {
        stopNewContentCheck();
        super.onStop();
    }

    /**
     * cancel(true) interrupts the background call and keeps onPostExecute from running for that
     * task. As a result, handleFetchLayerResponse does not run for it after the views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (task != null)
            task.cancel(true);

        if (broadcastReceiverIsRegistered) {
            // getContext() still returns the host here, because onDestroyView runs before the
            // fragment is detached.
            getContext().unregisterReceiver(broadcastReceiver);
            broadcastReceiverIsRegistered = false;
        }
    }

    /**
     * Dialog button presses trigger nothing here; this method only satisfies the listener that
     * DialogManager receives.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    /**
     * A fresh DataConnection is built for every check, so each call sees the network state at that
     * moment.
     */
    private boolean connectionAvailable() {
        return new DataConnection(getContext()).isConnected();
    }

    /**
     * Hides the button first, so it reappears only if reloadList finds no connection or the new
     * fetch fails.
     */
    @Override
    public void onClick(View v) {
        mReloadButton.setVisibility(View.GONE);
        reloadList();
    }

    /**
     * Runs on the UI thread from onPostExecute. When the JSON body has response_code 200, it
     * parses genres and layers, draws them into rows and caches them on background threads. A 403
     * removes the local user and returns to the landing screen, and a 201 only logs. Anything
     * else, including a null body from a failed request, shows the server-error dialog and the
     * reload button.
     */
    private void handleFetchLayerResponse(final JSONObject response) {
        try {
            // response_code is read from the JSON body, not the HTTP status, which doInBackground
            // has already required to be successful. A missing field reads as 0 and takes the
            // error branch.
            if (response != null && HttpURLConnection.HTTP_OK == response.optInt("response_code", 0)) {
                final List<Layer> layers = new ArrayList<>();
                final List<Genre> genres = new ArrayList<>();
                try {

                    JSONArray genreJSONArray = response.optJSONArray("pref_genres");

                    Set<String> catAlbumStrings = new HashSet<>();
                    Set<String> catTrackStrings = new HashSet<>();
                    // Without a pref_genres array, the method returns before any row is drawn or
                    // saved. onPostExecute has already hidden the overlay, and no reload button or
                    // dialog appears.
                    if (genreJSONArray == null) {
                        return;
                    }
                    for (int i = 0; i < genreJSONArray.length(); i++) {
                        // Each genre object is turned back into a string and parsed by Gson into
                        // Genre. A non-object element makes optJSONObject return null, and the
                        // resulting NullPointerException is caught at the end of the method.
                        Genre genre = (new Gson()).fromJson(genreJSONArray.optJSONObject(i).toString(), Genre.class);
                        genres.add(genre);
                    }

                    // getJSONArray throws JSONException when "layers" is missing. That exception
                    // is logged below, and nothing, not even the genre strip, is drawn.
                    JSONArray layersArray = response.getJSONArray("layers");

                    for (int i = 0; i < layersArray.length(); i++) {
                        // The duplicate set is rebuilt for each layer, so the same song can still
                        // appear in two different layers.
                        Set<String> songs = new HashSet<>();
                        JSONObject layerJsonObject = layersArray.optJSONObject(i);


                        // optString returns an empty string for a missing key. An empty position
                        // matches no row, and an empty content type falls to the album branch.
                        String title = layerJsonObject.optString("title");
                        String contentType = layerJsonObject.optString("content_type");
                        String contentCount = layerJsonObject.optString("content_count");
                        String position = layerJsonObject.optString("position");

                        if (contentType.equals("single")) {
                            SongData[] tracks = (new Gson()).fromJson(layerJsonObject.optJSONArray("contents").toString(), SongData[].class);
                            // drop repeated title/artist pairs
                            List<SongData> uniqueLayer = new ArrayList<>();
                            for (int j = 0; j < tracks.length; j++) {
                                // Set.add returns false for a key already present, so only the
                                // first occurrence is kept and the order is preserved. Title
                                // "Song" by artist "X" listed twice leaves one entry.
                                if (songs.add(tracks[j].getTitle() + tracks[j].getArtist())) {
                                    uniqueLayer.add(tracks[j]);
                                }
                            }
                            // The array is sized exactly, so toArray fills this array and returns
                            // it.
                            tracks = new SongData[uniqueLayer.size()];
                            layers.add(new Layer(title, contentType, contentCount, position, uniqueLayer.toArray(tracks), null, null, null, null));
                        } else if (contentType.equals("playlist")) {
                            // optJSONArray returns null when "contents" is absent. Calling
                            // toString on that null throws a NullPointerException, which the outer
                            // catch handles, ending the whole handler.
                            Playlist[] playlists = (new Gson()).fromJson(layerJsonObject.optJSONArray("contents").toString(), Playlist[].class);
                            layers.add(new Layer(title, contentType, contentCount, position, null, playlists, null, null, null));
                        } else if (contentType.equals("user")) {
                            User[] users = (new Gson()).fromJson(layerJsonObject.optJSONArray("contents").toString(), User[].class);
                            layers.add(new Layer(title, contentType, contentCount, position, null, null, null, users, null));
                        } else if (contentType.equals("artist")) {
                            Artist[] artists = (new Gson()).fromJson(layerJsonObject.optJSONArray("contents").toString(), Artist[].class);
                            layers.add(new Layer(title, contentType, contentCount, position, null, null, null, null, artists));
                        } else {
                            Album[] albums = (new Gson()).fromJson(layerJsonObject.optJSONArray("contents").toString(), Album[].class);
                            layers.add(new Layer(title, contentType, contentCount, position, null, null, albums, null, null));
                        }
                    }

                    // Genres are cached only when some arrived. The thread deletes all stored
                    // genres and saves the new ones with their colours, so an empty list leaves
                    // the old cache as it was.
                    if (!genres.isEmpty()) {
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                GenreModel.deleteGenres();
                                for (Genre genre : genres) {
                                    GenreModel.saveGenre(new GenreModel(genre.getName(), genre.getTextColor(), genre.getBackgroundColor()));
                                }
                            }
                        })).start();
                    }

                    // Draws the genre strip with the same more-than-5/first-4 rule as
                    // restoreViews; an empty genre array gives an empty strip.
                    mAdapter = new GenreListAdapter(getContext(), genres.size() > 5 ? genres.subList(0, 4) : genres, genres);
                    mRecyclerView.setAdapter(mAdapter);

                    Log.e(TAG, "Layers: " + layers.size() + " " + Arrays.toString(layers.toArray()));
                    if (!layers.isEmpty()) {

                        // Set on the UI thread before drawing, so a restore posted later finds it
                        // set and draws nothing.
                        layersFetched = true;

                        // Clearing the flag means the next launch restores rows from the cache,
                        // and FetchLayersTask no longer shows the overlay.
                        if (SharedPref.get(getContext(), "Home_Load_FirstTime", true)) {
                            SharedPref.set(getContext(), "Home_Load_FirstTime", false);
                        }

                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Old layers are deleted before saving, so the cache holds only
                                // this response. The thread reads the same Layer objects the UI
                                // thread draws from; cutArray copies, and Arrays.asList only
                                // wraps, so neither side changes them.
                                LayerModel.deleteLayers();
                                for (Layer layer : layers) {
                                    // saveLayer returns the stored model, which is passed to each
                                    // item save as the layer those items belong to.
                                    LayerModel layerModel = LayerModel.saveLayer(new LayerModel(layer.getTitle(), layer.getContentType(), layer.getContentCount(), layer.getPosition()));
                                    switch (layer.getContentType()) {
                                        case "single":
                                            // cutArray keeps at most 11 items and returns an array
                                            // of the concrete type, so this cast succeeds; 30
                                            // songs are saved as 11.
                                            SongModel[] songs = SongModel.songsToSongModels((SongData[]) cutArray(layer.getSongs(), layer.getContentType()), "layer", layerModel);
                                            Log.e(TAG, "Songs saved: " + songs.length);
                                            break;
                                        case "album":
                                            AlbumModel[] albums = AlbumModel.albumsToAlbumModels((Album[]) cutArray(layer.getAlbums(), layer.getContentType()), "layer", layerModel);
                                            Log.e(TAG, "Albums saved: " + albums.length);
                                            break;
                                        case "user":
                                            // Users and artists are saved one at a time, and the
                                            // counters exist only for the log line.
                                            int i = 0;
                                            for (User user : (User[]) cutArray(layer.getUsers(), layer.getContentType())) {
                                                UserModel.saveUserModel(user, layerModel);
                                                i++;
                                            }
                                            Log.e(TAG, "Users saved: " + i);
                                            break;
                                        case "artist":
                                            int j = 0;
                                            for (Artist artist : (Artist[]) cutArray(layer.getArtists(), layer.getContentType())) {
                                                ArtistModel.saveArtistModelFromArtist(artist, layerModel);
                                                j++;
                                            }
                                            Log.e(TAG, "Artists saved: " + j);
                                            break;
                                        default:
                                            // Playlists, and any type not listed above, go through
                                            // the playlist save. cutArray returns null after a
                                            // NullPointerException, hence the null check before
                                            // logging.
                                            PlaylistModel[] playlists = PlaylistModel.playlistsToPlaylistModels((Playlist[]) cutArray(layer.getPlaylists(), layer.getContentType()), "layer", layerModel);

                                            if (playlists != null)
                                                Log.e(TAG, "Playlists saved: " + playlists.length);
                                            break;
                                    }
                                }
                            }
                        })).start();

                        // Same position mapping as restoreViews, but without a per-layer catch. A
                        // NullPointerException here goes to the outer catch, which skips the
                        // remaining layers, the downloads row and the dashboard call.
                        for (Layer layer : layers) {
                            switch (layer.getPosition()) {
                                // Row 1 with playlists: 25 playlists give subList(0, 9), all 25
                                // and true, while 0 playlists give two empty lists and false.
                                case "1":
                                    layer1.setVisibility(View.VISIBLE);
                                    layer1Title.setText(layer.getTitle());
                                    layer1SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter1 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView1.setAdapter(mAdapter1);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter1 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView1.setAdapter(mAdapter1);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();

                                            mAdapter1 = new LayerContentAdapter(getContext(),
                                                    albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                    Arrays.asList(albums), "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView1.setAdapter(mAdapter1);

                                            break;
                                    }
                                    break;
                                // Ads are computed per trimmed list, as in restoreViews. For a
                                // paid plan, getAds returns an empty array whatever the list size.
                                case "2":
                                    layer2.setVisibility(View.VISIBLE);
                                    layer2Title.setText(layer.getTitle());
                                    layer2SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();
                                            List<Object> trackList = Arrays.asList((Object[]) tracks);
                                            List<Object> shownTracks = tracks.length > 10 ? trackList.subList(0, 9) : trackList;

                                            mAdapter2 = new LayerContentAdapter(getContext(),
                                                    shownTracks,
                                                    trackList, "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), getAds(shownTracks));
                                            mRecyclerView2.setAdapter(mAdapter2);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();
                                            List<Object> playlistList = Arrays.asList((Object[]) playlists);
                                            List<Object> shownPlaylists = playlists.length > 10 ? playlistList.subList(0, 9) : playlistList;

                                            mAdapter2 = new LayerContentAdapter(getContext(),
                                                    shownPlaylists,
                                                    playlistList, "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), getAds(shownPlaylists));
                                            mRecyclerView2.setAdapter(mAdapter2);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();
                                            List<Object> albumList = Arrays.asList((Object[]) albums);
                                            List<Object> shownAlbums = albums.length > 10 ? albumList.subList(0, 9) : albumList;

                                            mAdapter2 = new LayerContentAdapter(getContext(),
                                                    shownAlbums,
                                                    albumList, "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), getAds(shownAlbums));
                                            mRecyclerView2.setAdapter(mAdapter2);

                                            break;
                                    }
                                    break;
                                // Row 3 shows whichever of songs, playlists or albums the server
                                // assigns to position "3", with no ad slots.
                                case "3":
                                    layer3.setVisibility(View.VISIBLE);
                                    layer3Title.setText(layer.getTitle());
                                    layer3SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter3 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView3.setAdapter(mAdapter3);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter3 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView3.setAdapter(mAdapter3);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();

                                            mAdapter3 = new LayerContentAdapter(getContext(),
                                                    albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                    Arrays.asList(albums), "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView3.setAdapter(mAdapter3);

                                            break;
                                    }
                                    break;
                                // For a free plan, 15 albums trimmed to 9 give an ad marker only
                                // at index 8, because 8 is above 2 and divisible by 8.
                                case "4":
                                    layer4.setVisibility(View.VISIBLE);
                                    layer4Title.setText(layer.getTitle());
                                    layer4SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();
                                            List<Object> trackList = Arrays.asList((Object[]) tracks);
                                            List<Object> shownTracks = tracks.length > 10 ? trackList.subList(0, 9) : trackList;

                                            mAdapter4 = new LayerContentAdapter(getContext(),
                                                    shownTracks,
                                                    trackList, "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), getAds(shownTracks));
                                            mRecyclerView4.setAdapter(mAdapter4);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();
                                            List<Object> playlistList = Arrays.asList((Object[]) playlists);
                                            List<Object> shownPlaylists = playlists.length > 10 ? playlistList.subList(0, 9) : playlistList;

                                            mAdapter4 = new LayerContentAdapter(getContext(),
                                                    shownPlaylists,
                                                    playlistList, "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), getAds(shownPlaylists));
                                            mRecyclerView4.setAdapter(mAdapter4);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();
                                            List<Object> albumList = Arrays.asList((Object[]) albums);
                                            List<Object> shownAlbums = albums.length > 10 ? albumList.subList(0, 9) : albumList;

                                            mAdapter4 = new LayerContentAdapter(getContext(),
                                                    shownAlbums,
                                                    albumList, "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), getAds(shownAlbums));
                                            mRecyclerView4.setAdapter(mAdapter4);

                                            break;
                                    }
                                    break;
                                case "5":
                                    layer5.setVisibility(View.VISIBLE);
                                    layer5Title.setText(layer.getTitle());
                                    layer5SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter5 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView5.setAdapter(mAdapter5);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter5 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView5.setAdapter(mAdapter5);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();

                                            mAdapter5 = new LayerContentAdapter(getContext(),
                                                    albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                    Arrays.asList(albums), "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView5.setAdapter(mAdapter5);

                                            break;
                                    }
                                    break;
                                // A server layer at position "6" is drawn here first. For paid
                                // plans, the downloads block further down takes over the row's
                                // title.
                                case "6":
                                    layer6.setVisibility(View.VISIBLE);
                                    layer6Title.setText(layer.getTitle());
                                    layer6SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter6 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView6.setAdapter(mAdapter6);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter6 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView6.setAdapter(mAdapter6);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();

                                            mAdapter6 = new LayerContentAdapter(getContext(),
                                                    albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                    Arrays.asList(albums), "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView6.setAdapter(mAdapter6);

                                            break;
                                    }
                                    break;
                                // An artist layer at position "7" uses the artist branch; the same
                                // layer at position "3" would reach the album branch instead.
                                case "7":
                                    layer7.setVisibility(View.VISIBLE);
                                    layer7Title.setText(layer.getTitle());
                                    layer7SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {

                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter7 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView7.setAdapter(mAdapter7);

                                            break;
                                        case "user":
                                            User[] users = layer.getUsers();

                                            mAdapter7 = new LayerContentAdapter(getContext(),
                                                    users.length > 10 ? Arrays.asList(users).subList(0, 9) : Arrays.asList(users),
                                                    Arrays.asList(users), "user", layer.getTitle(),
                                                    users.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView7.setAdapter(mAdapter7);

                                            break;
                                        case "artist":
                                            Artist[] artists = layer.getArtists();

                                            mAdapter7 = new LayerContentAdapter(getContext(),
                                                    artists.length > 10 ? Arrays.asList(artists).subList(0, 9) : Arrays.asList(artists),
                                                    Arrays.asList(artists), "artist", layer.getTitle(),
                                                    artists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView7.setAdapter(mAdapter7);

                                            break;
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter7 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView7.setAdapter(mAdapter7);

                                            break;
                                        default:
                                            Album[] alb = layer.getAlbums();

                                            mAdapter7 = new LayerContentAdapter(getContext(),
                                                    alb.length > 10 ? Arrays.asList(alb).subList(0, 9) : Arrays.asList(alb),
                                                    Arrays.asList(alb), "album", layer.getTitle(),
                                                    alb.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView7.setAdapter(mAdapter7);

                                            break;
                                    }
                                    break;
                                // Row 8 on a free plan: a layer of exactly 10 songs gets markers
                                // at indexes 2 and 8 and CONTENT everywhere else.
                                case "8":
                                    layer8.setVisibility(View.VISIBLE);
                                    layer8Title.setText(layer.getTitle());
                                    layer8SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();
                                            List<Object> trackList = Arrays.asList((Object[]) tracks);
                                            List<Object> shownTracks = tracks.length > 10 ? trackList.subList(0, 9) : trackList;

                                            mAdapter8 = new LayerContentAdapter(getContext(),
                                                    shownTracks,
                                                    trackList, "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), getAds(shownTracks));
                                            mRecyclerView8.setAdapter(mAdapter8);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();
                                            List<Object> playlistList = Arrays.asList((Object[]) playlists);
                                            List<Object> shownPlaylists = playlists.length > 10 ? playlistList.subList(0, 9) : playlistList;

                                            mAdapter8 = new LayerContentAdapter(getContext(),
                                                    shownPlaylists,
                                                    playlistList, "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), getAds(shownPlaylists));
                                            mRecyclerView8.setAdapter(mAdapter8);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();
                                            List<Object> albumList = Arrays.asList((Object[]) albums);
                                            List<Object> shownAlbums = albums.length > 10 ? albumList.subList(0, 9) : albumList;

                                            mAdapter8 = new LayerContentAdapter(getContext(),
                                                    shownAlbums,
                                                    albumList, "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), getAds(shownAlbums));
                                            mRecyclerView8.setAdapter(mAdapter8);

                                            break;
                                    }
                                    break;
                                case "9":
                                    layer9.setVisibility(View.VISIBLE);
                                    layer9Title.setText(layer.getTitle());
                                    layer9SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter9 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView9.setAdapter(mAdapter9);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter9 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView9.setAdapter(mAdapter9);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();

                                            mAdapter9 = new LayerContentAdapter(getContext(),
                                                    albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                    Arrays.asList(albums), "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView9.setAdapter(mAdapter9);

                                            break;
                                    }
                                    break;
                                // Row 10 accepts playlists, users, artists, songs and albums.
                                case "10":
                                    layer10.setVisibility(View.VISIBLE);
                                    layer10Title.setText(layer.getTitle());
                                    layer10SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {

                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter10 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView10.setAdapter(mAdapter10);

                                            break;
                                        case "user":
                                            User[] users = layer.getUsers();

                                            mAdapter10 = new LayerContentAdapter(getContext(),
                                                    users.length > 10 ? Arrays.asList(users).subList(0, 9) : Arrays.asList(users),
                                                    Arrays.asList(users), "user", layer.getTitle(),
                                                    users.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView10.setAdapter(mAdapter10);

                                            break;
                                        case "artist":
                                            Artist[] artists = layer.getArtists();

                                            mAdapter10 = new LayerContentAdapter(getContext(),
                                                    artists.length > 10 ? Arrays.asList(artists).subList(0, 9) : Arrays.asList(artists),
                                                    Arrays.asList(artists), "artist", layer.getTitle(),
                                                    artists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView10.setAdapter(mAdapter10);

                                            break;
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter10 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView10.setAdapter(mAdapter10);

                                            break;
                                        default:
                                            Album[] alb = layer.getAlbums();

                                            mAdapter10 = new LayerContentAdapter(getContext(),
                                                    alb.length > 10 ? Arrays.asList(alb).subList(0, 9) : Arrays.asList(alb),
                                                    Arrays.asList(alb), "album", layer.getTitle(),
                                                    alb.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView10.setAdapter(mAdapter10);

                                            break;
                                    }
                                    break;
                                // Rows 11 to 20 take songs, playlists and albums only; a server
                                // layer of users or artists at these positions goes to the album
                                // branch.
                                case "11":
                                    layer11.setVisibility(View.VISIBLE);
                                    layer11Title.setText(layer.getTitle());
                                    layer11SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter11 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView11.setAdapter(mAdapter11);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter11 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView11.setAdapter(mAdapter11);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();

                                            mAdapter11 = new LayerContentAdapter(getContext(),
                                                    albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                    Arrays.asList(albums), "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView11.setAdapter(mAdapter11);

                                            break;
                                    }
                                    break;
                                case "12":
                                    layer12.setVisibility(View.VISIBLE);
                                    layer12Title.setText(layer.getTitle());
                                    layer12SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter12 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView12.setAdapter(mAdapter12);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter12 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView12.setAdapter(mAdapter12);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();

                                            mAdapter12 = new LayerContentAdapter(getContext(),
                                                    albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                    Arrays.asList(albums), "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView12.setAdapter(mAdapter12);

                                            break;
                                    }
                                    break;
                                case "13":
                                    layer13.setVisibility(View.VISIBLE);
                                    layer13Title.setText(layer.getTitle());
                                    layer13SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter13 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView13.setAdapter(mAdapter13);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter13 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView13.setAdapter(mAdapter13);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();

                                            mAdapter13 = new LayerContentAdapter(getContext(),
                                                    albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                    Arrays.asList(albums), "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView13.setAdapter(mAdapter13);

                                            break;
                                    }
                                    break;
                                case "14":
                                    layer14.setVisibility(View.VISIBLE);
                                    layer14Title.setText(layer.getTitle());
                                    layer14SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks = layer.getSongs();

                                            mAdapter14 = new LayerContentAdapter(getContext(),
                                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                                    Arrays.asList(tracks), "single", layer.getTitle(),
                                                    tracks.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView14.setAdapter(mAdapter14);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists = layer.getPlaylists();

                                            mAdapter14 = new LayerContentAdapter(getContext(),
                                                    playlists.length > 10 ? Arrays.asList(playlists).subList(0, 9) : Arrays.asList(playlists),
                                                    Arrays.asList(playlists), "playlist", layer.getTitle(),
                                                    playlists.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView14.setAdapter(mAdapter14);

                                            break;
                                        default:
                                            Album[] albums = layer.getAlbums();

                                            mAdapter14 = new LayerContentAdapter(getContext(),
                                                    albums.length > 10 ? Arrays.asList(albums).subList(0, 9) : Arrays.asList(albums),
                                                    Arrays.asList(albums), "album", layer.getTitle(),
                                                    albums.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView14.setAdapter(mAdapter14);

                                            break;
                                    }
                                    break;
                                // The adapter stored here is the one that later song-saved
                                // broadcasts refresh.
                                case "15":
                                    layer15.setVisibility(View.VISIBLE);
                                    layer15Title.setText(layer.getTitle());
                                    layer15SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "playlist":
                                            Playlist[] playlist_1 = layer.getPlaylists();

                                            mAdapter15 = new LayerContentAdapter(getContext(),
                                                    playlist_1.length > 10 ? Arrays.asList(playlist_1).subList(0, 9) : Arrays.asList(playlist_1),
                                                    Arrays.asList(playlist_1), "playlist", layer.getTitle(),
                                                    playlist_1.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView15.setAdapter(mAdapter15);

                                            break;
                                        case "single":
                                            SongData[] tracks1 = layer.getSongs();

                                            mAdapter15 = new LayerContentAdapter(getContext(),
                                                    tracks1.length > 10 ? Arrays.asList(tracks1).subList(0, 9) : Arrays.asList(tracks1),
                                                    Arrays.asList(tracks1), "single", layer.getTitle(),
                                                    tracks1.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView15.setAdapter(mAdapter15);

                                            break;
                                        default:
                                            Album[] alb_1 = layer.getAlbums();

                                            mAdapter15 = new LayerContentAdapter(getContext(),
                                                    alb_1.length > 10 ? Arrays.asList(alb_1).subList(0, 9) : Arrays.asList(alb_1),
                                                    Arrays.asList(alb_1), "album", layer.getTitle(),
                                                    alb_1.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView15.setAdapter(mAdapter15);

                                            break;
                                    }

                                    break;
                                case "16":
                                    layer16.setVisibility(View.VISIBLE);
                                    layer16Title.setText(layer.getTitle());
                                    layer16SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] songs_2 = layer.getSongs();

                                            mAdapter16 = new LayerContentAdapter(getContext(),
                                                    songs_2.length > 10 ? Arrays.asList(songs_2).subList(0, 9) : Arrays.asList(songs_2),
                                                    Arrays.asList(songs_2), "single", layer.getTitle(),
                                                    songs_2.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView16.setAdapter(mAdapter16);

                                            break;
                                        case "playlist":
                                            Playlist[] playlists_2 = layer.getPlaylists();

                                            mAdapter16 = new LayerContentAdapter(getContext(),
                                                    playlists_2.length > 10 ? Arrays.asList(playlists_2).subList(0, 9) : Arrays.asList(playlists_2),
                                                    Arrays.asList(playlists_2), "playlist", layer.getTitle(),
                                                    playlists_2.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView16.setAdapter(mAdapter16);

                                            break;
                                        default:
                                            Album[] alb_2 = layer.getAlbums();

                                            mAdapter16 = new LayerContentAdapter(getContext(),
                                                    alb_2.length > 10 ? Arrays.asList(alb_2).subList(0, 9) : Arrays.asList(alb_2),
                                                    Arrays.asList(alb_2), "album", layer.getTitle(),
                                                    alb_2.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView16.setAdapter(mAdapter16);

                                            break;
                                    }

                                    break;
                                // Row 17 example: a layer of 10 albums gives two equal lists of 10
                                // and false, because trimming starts only above 10.
                                case "17":
                                    layer17.setVisibility(View.VISIBLE);
                                    layer17Title.setText(layer.getTitle());
                                    layer17SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks_2 = layer.getSongs();

                                            mAdapter17 = new LayerContentAdapter(getContext(),
                                                    tracks_2.length > 10 ? Arrays.asList(tracks_2).subList(0, 9) : Arrays.asList(tracks_2),
                                                    Arrays.asList(tracks_2), "single", layer.getTitle(),
                                                    tracks_2.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView17.setAdapter(mAdapter17);

                                            break;
                                        case "playlist":
                                            Playlist[] playlist_2 = layer.getPlaylists();

                                            mAdapter17 = new LayerContentAdapter(getContext(),
                                                    playlist_2.length > 10 ? Arrays.asList(playlist_2).subList(0, 9) : Arrays.asList(playlist_2),
                                                    Arrays.asList(playlist_2), "playlist", layer.getTitle(),
                                                    playlist_2.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView17.setAdapter(mAdapter17);

                                            break;
                                        default:
                                            Album[] alb_3 = layer.getAlbums();

                                            mAdapter17 = new LayerContentAdapter(getContext(),
                                                    alb_3.length > 10 ? Arrays.asList(alb_3).subList(0, 9) : Arrays.asList(alb_3),
                                                    Arrays.asList(alb_3), "album", layer.getTitle(),
                                                    alb_3.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView17.setAdapter(mAdapter17);

                                            break;
                                    }


                                    break;
                                case "18":
                                    layer18.setVisibility(View.VISIBLE);
                                    layer18Title.setText(layer.getTitle());
                                    layer18SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks_3 = layer.getSongs();

                                            mAdapter18 = new LayerContentAdapter(getContext(),
                                                    tracks_3.length > 10 ? Arrays.asList(tracks_3).subList(0, 9) : Arrays.asList(tracks_3),
                                                    Arrays.asList(tracks_3), "single", layer.getTitle(),
                                                    tracks_3.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView18.setAdapter(mAdapter18);

                                            break;
                                        case "playlist":
                                            Playlist[] playlist_3 = layer.getPlaylists();

                                            mAdapter18 = new LayerContentAdapter(getContext(),
                                                    playlist_3.length > 10 ? Arrays.asList(playlist_3).subList(0, 9) : Arrays.asList(playlist_3),
                                                    Arrays.asList(playlist_3), "playlist", layer.getTitle(),
                                                    playlist_3.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView18.setAdapter(mAdapter18);

                                            break;
                                        default:
                                            Album[] alb_4 = layer.getAlbums();

                                            mAdapter18 = new LayerContentAdapter(getContext(),
                                                    alb_4.length > 10 ? Arrays.asList(alb_4).subList(0, 9) : Arrays.asList(alb_4),
                                                    Arrays.asList(alb_4), "album", layer.getTitle(),
                                                    alb_4.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView18.setAdapter(mAdapter18);

                                            break;
                                    }


                                    break;
                                case "19":
                                    layer19.setVisibility(View.VISIBLE);
                                    layer19Title.setText(layer.getTitle());
                                    layer19SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks_4 = layer.getSongs();

                                            mAdapter19 = new LayerContentAdapter(getContext(),
                                                    tracks_4.length > 10 ? Arrays.asList(tracks_4).subList(0, 9) : Arrays.asList(tracks_4),
                                                    Arrays.asList(tracks_4), "single", layer.getTitle(),
                                                    tracks_4.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView19.setAdapter(mAdapter19);

                                            break;
                                        case "playlist":
                                            Playlist[] playlist_4 = layer.getPlaylists();

                                            mAdapter19 = new LayerContentAdapter(getContext(),
                                                    playlist_4.length > 10 ? Arrays.asList(playlist_4).subList(0, 9) : Arrays.asList(playlist_4),
                                                    Arrays.asList(playlist_4), "playlist", layer.getTitle(),
                                                    playlist_4.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView19.setAdapter(mAdapter19);

                                            break;
                                        default:
                                            Album[] alb_5 = layer.getAlbums();

                                            mAdapter19 = new LayerContentAdapter(getContext(),
                                                    alb_5.length > 10 ? Arrays.asList(alb_5).subList(0, 9) : Arrays.asList(alb_5),
                                                    Arrays.asList(alb_5), "album", layer.getTitle(),
                                                    alb_5.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView19.setAdapter(mAdapter19);

                                            break;
                                    }


                                    break;
                                // Position "20" is the last row. A layer with a higher position is
                                // parsed and cached but never drawn.
                                case "20":
                                    layer20.setVisibility(View.VISIBLE);
                                    layer20Title.setText(layer.getTitle());
                                    layer20SubTitle.setText(layer.getTitle());

                                    switch (layer.getContentType()) {
                                        case "single":
                                            SongData[] tracks_5 = layer.getSongs();

                                            mAdapter20 = new LayerContentAdapter(getContext(),
                                                    tracks_5.length > 10 ? Arrays.asList(tracks_5).subList(0, 9) : Arrays.asList(tracks_5),
                                                    Arrays.asList(tracks_5), "single", layer.getTitle(),
                                                    tracks_5.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView20.setAdapter(mAdapter20);

                                            break;
                                        case "playlist":
                                            Playlist[] playlist_5 = layer.getPlaylists();

                                            mAdapter20 = new LayerContentAdapter(getContext(),
                                                    playlist_5.length > 10 ? Arrays.asList(playlist_5).subList(0, 9) : Arrays.asList(playlist_5),
                                                    Arrays.asList(playlist_5), "playlist", layer.getTitle(),
                                                    playlist_5.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView20.setAdapter(mAdapter20);

                                            break;
                                        default:
                                            Album[] alb_6 = layer.getAlbums();

                                            mAdapter20 = new LayerContentAdapter(getContext(),
                                                    alb_6.length > 10 ? Arrays.asList(alb_6).subList(0, 9) : Arrays.asList(alb_6),
                                                    Arrays.asList(alb_6), "album", layer.getTitle(),
                                                    alb_6.length > 10, false, layer.getPosition(), new int[]{});
                                            mRecyclerView20.setAdapter(mAdapter20);

                                            break;
                                    }


                                    break;
                            }
                        }
                    } else {
                        Log.e(TAG, "No layers available");
                    }

                    // Applied after the server rows, as in restoreViews, so row 6 belongs to
                    // downloads for every plan other than "free".
                    if (!user.getSubscriptionPlan().equals("free")) {
                        layer6.setVisibility(View.VISIBLE);
                        layer6Title.setText(getString(R.string.downloads));
                        layer6SubTitle.setText("");
                        List<SongData> downloads = DownloadModel.downloadsToTracks();
                        SongData[] tracks = new SongData[downloads.size()];

                        if (!downloads.isEmpty()) {
                            // newest downloads first
                            int i = downloads.size() - 1;
                            for (SongData tr : downloads) {
                                tracks[i] = tr;
                                i--;
                            }

                            mAdapter6 = new LayerContentAdapter(getContext(),
                                    tracks.length > 10 ? Arrays.asList(tracks).subList(0, 9) : Arrays.asList(tracks),
                                    Arrays.asList(tracks), "single", getString(R.string.downloads),
                                    tracks.length > 10, false, String.valueOf(6), new int[]{});
                            mRecyclerView6.setAdapter(mAdapter6);
                        }
                    }
                    // The dashboard's own lists then fill rows 1 to 3 over the layers drawn there.
                    if (getActivity() instanceof DashboardActivity) ((DashboardActivity) getActivity()).loadSongs();
                } catch (JSONException ex) {
                    // A malformed body is only logged. Any rows drawn before the exception stay as
                    // they are, and no reload button appears.
                    Log.e(TAG, String.valueOf(ex.getMessage()));
                }

            } else {
                // A 403 in the body means the server rejected this user. The local user with id 1
                // is deleted, the landing screen is opened and this activity is finished.
                if (response != null && HttpURLConnection.HTTP_FORBIDDEN == response.optInt("response_code", 0)) {
                    Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "user error observed");
                    UserModel.delete(UserModel.class, 1L);

                    startActivity(new Intent(getContext(), LandingActivity.class));
                    getActivity().finish();
                } else if (!(response != null && HttpURLConnection.HTTP_CREATED == response.optInt("response_code", 0))) {

                    // Any code other than 200, 201 or 403, and a null body, reach this dialog and
                    // then the reload button.
                    try {
                        dialogManager.createDialog(getString(R.string.network_server_error),
                                R.string.ok, getString(R.string.network));
                    } catch (WindowManager.BadTokenException ex) {

                    }
                    mReloadButton.setVisibility(View.VISIBLE);
                }

                // Logged for every result other than 200, including 201 and 403.
                Log.e(TAG, "failed to get layers");
            }
        } catch (OutOfMemoryError | IllegalStateException | NullPointerException ex) {
            // OutOfMemoryError, IllegalStateException and NullPointerException raised anywhere in
            // the handling are printed and ignored. IllegalStateException covers calls such as
            // getString or startActivity on a fragment that is no longer attached.
            ex.printStackTrace();
        }

    }

    /**
     * Builds one marker per item for free plans: GOOGLE_AD at index 2 when the list holds exactly
     * 10 items, and at every index above 2 that is divisible by 8; CONTENT everywhere else. A
     * 9-item list gets an ad only at index 8, a 17-item list gets ads at 8 and 16, and lists of 8
     * or fewer get none. Paid plans get an empty array.
     */
    private int[] getAds(List<Object> list) {
        int[] ads = new int[list.size()];

        // The plan is read from the database on every call, rather than from the user field.
        if (UserModel.getUser(1L).getSubscriptionPlan().equals("free")) {
            for (int i = 0; i < list.size(); i++) {
                if (list.size() == 10 && i == 2) {
                    ads[i] = LayerContentAdapter.GOOGLE_AD;
                } else if (i > 2 && i % 8 == 0) {
                    ads[i] = LayerContentAdapter.GOOGLE_AD;
                } else {
                    ads[i] = LayerContentAdapter.CONTENT;
                }
            }
            return ads;
        } else {
            return new int[]{};
        }
    }

    /**
     * Returns a copy of at most the first 11 items, as an array of the concrete class for the
     * content type, so the caller can cast it to Album[], Artist[], SongData[], User[] or
     * Playlist[]. Types other than album, artist, single and user are treated as playlists. A null
     * input array throws inside the method, which then returns null.
     */
    private Object[] cutArray(Object[] items, String contentType) {
        try {
            switch (contentType) {
                case "album":
                    // With fewer than 11 items, every element is copied: 7 albums give a 7-element
                    // Album[].
                    if (items.length < 11) {
                        Album[] cut = new Album[items.length];
                        for (int i = 0; i < items.length; i++) {
                            cut[i] = (Album) items[i];
                        }
                        return cut;
                    } else {
                        // With 11 or more, the first 11 are copied into a temporary Object[] and
                        // then into a typed array, so 40 albums give 11.
                        Object[] c = new Object[11];
                        for (int i = 0; i < 11; i++) {
                            c[i] = items[i];
                        }
                        // Casting an Object[] to Album[] would throw ClassCastException, so a new
                        // Album[] is filled element by element.
                        Album[] cut = new Album[c.length];
                        for (int i = 0; i < c.length; i++) {
                            cut[i] = (Album) c[i];
                        }
                        return cut;
                    }
                case "artist":
                    if (items.length < 11) {
                        Artist[] cut = new Artist[items.length];
                        for (int i = 0; i < items.length; i++) {
                            cut[i] = (Artist) items[i];
                        }
                        return cut;
                    } else {
                        Object[] c = new Object[11];
                        for (int i = 0; i < 11; i++) {
                            c[i] = items[i];
                        }
                        Artist[] cut = new Artist[c.length];
                        for (int i = 0; i < c.length; i++) {
                            cut[i] = (Artist) c[i];
                        }
                        return cut;
                    }
                case "single":
                    if (items.length < 11) {
                        SongData[] cut = new SongData[items.length];
                        for (int i = 0; i < items.length; i++) {
                            cut[i] = (SongData) items[i];
                        }
                        return cut;
                    } else {
                        Object[] c = new Object[11];
                        for (int i = 0; i < 11; i++) {
                            c[i] = items[i];
                        }
                        SongData[] cut = new SongData[c.length];
                        for (int i = 0; i < c.length; i++) {
                            cut[i] = (SongData) c[i];
                        }
                        return cut;
                    }
                case "user":
                    if (items.length < 11) {
                        User[] cut = new User[items.length];
                        for (int i = 0; i < items.length; i++) {
                            cut[i] = (User) items[i];
                        }
                        return cut;
                    } else {
                        Object[] c = new Object[11];
                        for (int i = 0; i < 11; i++) {
                            c[i] = items[i];
                        }
                        User[] cut = new User[c.length];
                        for (int i = 0; i < c.length; i++) {
                            cut[i] = (User) c[i];
                        }
                        return cut;
                    }
                default:
                    if (items.length < 11) {
                        Playlist[] cut = new Playlist[items.length];
                        for (int i = 0; i < items.length; i++) {
                            cut[i] = (Playlist) items[i];
                        }
                        return cut;
                    } else {
                        Object[] c = new Object[11];
                        for (int i = 0; i < 11; i++) {
                            c[i] = items[i];
                        }
                        Playlist[] cut = new Playlist[c.length];
                        for (int i = 0; i < c.length; i++) {
                            cut[i] = (Playlist) c[i];
                        }
                        return cut;
                    }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private List<Object> addAds(List<Object> contentItems, String contentType) {
        return contentItems;
    }

    /**
     * Posts the user's email and country to the URL given to execute and returns the parsed JSON
     * body, or null on any failure. onPreExecute and onPostExecute run on the UI thread around the
     * background call, and onPostExecute hands the result to handleFetchLayerResponse.
     */
    private class FetchLayersTask extends AsyncTask<String, Void, JSONObject> {
        private String email, country, iso;
        /**
         * Kept in a field so the finally block can close it whether parsing succeeded or failed.
         */
        private Response response;

        public FetchLayersTask(String email, String isoCountry, String networkIso) {
            this.email = email;
            this.country = isoCountry;
            // Keeps at most the first two characters: "USA" becomes "US", while "GB" stays "GB".
            this.iso = networkIso.length() > 2 ? networkIso.substring(0, 2) : networkIso;
        }

        /**
         * Runs on a pool thread through THREAD_POOL_EXECUTOR, so several tasks started by reloads
         * can run at the same time.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            // These are OkHttp's default timeouts, so a stalled server ends the task with an error
            // instead of keeping it RUNNING.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
            // The form fields are a fixed client code, the email, the full country value and the
            // trimmed network country.
            FormBody requestBody = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", iso)
                    .build();

            // The URL comes from the first execute argument. The Authorization header is supplied
            // by Util.getAuthorization(), and the body is sent as a form-encoded POST.
            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(requestBody)
                    .build();

            try {
                // execute() blocks this background thread until the response headers arrive or one
                // of the timeouts fires.
                response = client.newCall(request).execute();
                // A non-2xx HTTP status becomes an IOException, which the catch turns into a null
                // result.
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                // Get response body
                JSONObject responseJSONObject = new JSONObject(response.body().string());

                // The body string has been read in full, so closing here releases the connection
                // before returning.
                response.close();

                return responseJSONObject;

            } catch (OutOfMemoryError | Exception ex) {
                // Any exception or OutOfMemoryError, including a JSONException for a body that is
                // not JSON, is logged and yields null, which handleFetchLayerResponse treats as a
                // server error.
                ex.printStackTrace();
                Log.e(TAG, String.valueOf(ex.getMessage()));
                return null;
            } finally {
                if (response != null)
                    response.close();
            }
        }

        /**
         * Runs on the UI thread before the request is sent.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The overlay appears only while the first-load flag is still true, with a text from
            // Util.getRandomText. Later fetches update the rows without it.
            if (SharedPref.get(getContext(), "Home_Load_FirstTime", true)) {
                mProgressBar.setVisibility(View.VISIBLE);
                progressText.setText(Util.getRandomText(getContext()));
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            // The overlay is hidden for every finished task, including tasks that did not show it.
            mProgressBar.setVisibility(View.GONE);

            handleFetchLayerResponse(jsonObject);
        }
    }

    /**
     * Alarm target that starts a layer fetch on the live fragment. It is a static nested class
     * because the system creates such a receiver with a no-argument constructor, which an inner
     * class would not have.
     */
    public static class NewContentCheckReceiver extends BroadcastReceiver {

        /**
         * Stored so that connectionAvailable can build a DataConnection; it must be set before
         * that call.
         */
        Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                this.context = context;
                // The user is read fresh from the database on each alarm.
                UserModel user = UserModel.getUser(1L);

                if (user != null) {
                    Log.e(TAG, user.toString());
                    String email = user.getEmail();
                    // A null or empty email skips the fetch; TextUtils.isEmpty covers both cases.
                    if (!TextUtils.isEmpty(email)) {
                        if (connectionAvailable()) {
                            Log.e(TAG, user.toString());
                            String iso = user.getIso();
                            // A task that is PENDING or FINISHED is replaced, while a RUNNING one
                            // is left alone, so alarm ticks do not start a second fetch while one
                            // runs. If no fragment view has been created, getInstance() returns
                            // null and the NullPointerException is caught below.
                            if (getInstance().task == null || getInstance().task.getStatus() != AsyncTask.Status.RUNNING) {
                                // FetchLayersTask is an inner class, so it is created through the
                                // fragment instance with the qualified new syntax.
                                getInstance().task = getInstance().new FetchLayersTask(email, iso, iso);
                                getInstance().task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/resource.php?process_id=1");
                            }
                        }
                    } else {
                        Log.e(TAG, "empty email in HomeFragment NewContentCheckReceiver");
                    }
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Uses the context stored by onReceive, since a static receiver has no fragment context of
         * its own.
         */
        private boolean connectionAvailable() {
            return new DataConnection(context).isConnected();
        }

    }
}
