/*
 * Shows the user's "tab" playlists in a RecyclerView by fetching them from a web service and
 * caching them in the local database, so later loads can draw the cached set first. onCreateView
 * builds the list, starts FetchTabPlaylistsTask and schedules a repeating alarm. onActivityCreated
 * restores the cached rows on a background thread once an earlier load has succeeded.
 * handleFetchTabPlaylistsResponse renders the result, adds ad slots for free-plan users through
 * getAds and replaces the cache. NewContentCheckReceiver reaches the live fragment through the
 * static sFragment to refetch, and onDestroyView cancels both the task and the alarm.
 */
package app.elvidex.com.meplay.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SearchResultsActivity;
import app.elvidex.com.meplay.adapter.TapPlaylistAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.Playlist;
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
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final String TAG = "PlaylistFragment";

    /**
     * Set at the end of onCreateView. The alarm receiver reaches the fragment only through this;
     * while it is null, the receiver's calls throw a NullPointerException that the receiver
     * catches.
     */
    private static PlaylistFragment sFragment;

    EditText search;

    public RelativeLayout mProgressBar;

    public TextView mIssueText;

    public ImageButton mReloadButton;

    RecyclerView list;

    RecyclerView.Adapter listAdapter;

    /**
     * User row with id 1, read once when the fragment object is constructed. If it is null,
     * initList and reLoadDataSet shut the app down and finish the activity instead of fetching.
     */
    UserModel user = UserModel.getUser(1L);

    /**
     * Holds the last parsed response and is then replaced by the creator-filtered list once
     * rendering succeeds.
     */
    private List<Playlist> playlists;

    /**
     * The fetch currently in flight or last started. onDestroyView cancels it, and the receiver
     * checks its status so two fetches never run at once from the alarm.
     */
    private AsyncTask task;

    private DialogManager dialogManager = null;

    private DialogInterface.OnClickListener dialogListener = this;

    public static PlaylistFragment getInstance() {
        return sFragment;
    }

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        search = view.findViewById(R.id.search);
        dialogManager = DialogManager.getInstance(view.getContext(), dialogListener);

        mProgressBar = view.findViewById(R.id.loading_screen);
        mIssueText = view.findViewById(R.id.issue_text);

        // Right, left and down swipes all trigger the same refetch; swipe up is not overridden
        // here.
        view.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeRight() {
                reLoadDataSet();
            }

            @Override
            public void onSwipeLeft() {
                reLoadDataSet();
            }

            @Override
            public void onSwipeDown() {
                reLoadDataSet();
            }
        });

        mReloadButton = view.findViewById(R.id.reload_button);
        mReloadButton.setOnClickListener(this);
        initList(view);
        // The alarm is scheduled on every view creation; onDestroyView removes it with a matching
        // PendingIntent.
        startNewContentCheck();
        sFragment = this;
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached rows are restored only when connected and after a successful non-empty load has
        // set the first-run flag to false. On a first run, the fetch started in initList is the
        // only source.
        if (connectionAvailable()) {
            if (!SharedPref.get(getContext(), "TabPlaylist_Load_FirstTime", true)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Playlist> playlists = new ArrayList<>();
                        List<PlaylistModel> models = PlaylistModel.getNoneLayerPlaylistsBySource("tab");
                        List<PlaylistModel> noLayerPlaylists = new ArrayList<>();
                        // Keeps only models whose layer foreign key is null before converting them
                        // to Playlist objects.
                        for (PlaylistModel model : models) {
                            if (model.getLayerFk() == null) {
                                noLayerPlaylists.add(model);
                            }
                        }

                        for (PlaylistModel model : noLayerPlaylists) {
                            Playlist playlist = new Playlist(model.getSongCount(),
                                    UserModel.toUser(model.getCreator()),
                                    SongModel.songModelsToSongs(model.getSongs()),
                                    model.getLikeCount(),
                                    model.getStreamCount(),
                                    model.getShareCount(),
                                    model.getArtWork(),
                                    model.getIsAdminCreated(),
                                    model.getListNo(),
                                    model.getGenId(),
                                    model.getTitle(),
                                    model.getCreationDate(),
                                    model.getNotificationDate());
                            playlists.add(playlist);
                        }
                        Log.e(TAG, "Tab Playlist restore size: " + playlists.size());
                        // getActivity() returns null once the fragment is detached. The
                        // NullPointerException is caught so the background thread ends instead of
                        // crashing the app.
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    restoreViews(playlists);
                                }
                            });
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        // A hardware Enter arrives as IME_NULL with both a key-down and a key-up event. Non-down
        // events are consumed without searching, so one press starts one search.
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_NULL && event != null
                    && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_NULL) {
                // Opens SearchResultsActivity with the typed text, then hides the keyboard and
                // empties the field.
                search(search.getText().toString());
                ContextUtils.hideKeyboard(PlaylistFragment.this);
                search.setText("");
                return true;
            }
            return false;
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute. Other tasks still reach
        // onPostExecute, which sees the null list set below and returns early.
        if (task != null) task.cancel(true);
        // A null list tells onPostExecute that the views are gone.
        list = null;
        // Rebuilt with the same request code, receiver class and flags as in startNewContentCheck,
        // so AlarmManager.cancel matches and removes the repeating alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 30, new Intent(getContext(), NewContentCheckReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(pendingIntent);
    }

    /**
     * Same fetch as in initList, without the list setup; used by swipes and the reload button. The
     * user's ISO code is passed as both country values, and the task constructor trims the second
     * to two characters.
     */
    private void reLoadDataSet() {
        if (user != null) {
            if (connectionAvailable()) {
                String email = user.getEmail();
                String country = user.getIso();
                String networkCountry = country;
                task = new FetchTabPlaylistsTask(email, country, networkCountry).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/resource.php?process_id=4");
            } else {
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.connection_not_available));
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            // Without a user row the app is shut down and the hosting activity finished, since the
            // request needs the user's email and country.
            Util.shutdown(getContext());
            getActivity().finish();
        }
    }

    private void initList(View view) {
        list = view.findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        if (user != null) {
            String email = user.getEmail();
            String country = user.getIso();
            String networkCountry = country;
            if (connectionAvailable()) {
                task = new FetchTabPlaylistsTask(email, country, networkCountry).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/resource.php?process_id=4");
            } else {
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.connection_not_available));
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(getContext());
            getActivity().finish();
        }
    }

    /**
     * Used only for the cached restore. If onDestroyView has already cleared list, the
     * NullPointerException is caught and nothing is shown.
     */
    private void restoreViews(List<Playlist> playlists) {
        try {
            list.setVisibility(View.VISIBLE);
            // getAds is given the same list so its slot array has one entry per adapter position.
            listAdapter = new TapPlaylistAdapter(getContext(), playlists, false, getAds(playlists));
            list.setAdapter(listAdapter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void startNewContentCheck() {
        Intent intent = new Intent(getContext(), NewContentCheckReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 30, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // First fires immediately, then repeats every 60,000 ms (one minute); RTC_WAKEUP wakes
            // the device for it.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, pendingIntent);
        } else {
            Log.e(TAG, "Alarm manger is null");
        }

        Log.e(TAG, "Playlist New content check Alarm started");
    }

    private void search(String query) {
        Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
        intent.putExtra("Query", query);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        reLoadDataSet();
    }

    /**
     * Builds a fresh DataConnection on each call, so the answer reflects connectivity at that
     * moment.
     */
    private boolean connectionAvailable() {
        DataConnection connection = new DataConnection(getContext());
        return connection.isConnected();
    }

    /**
     * Branches on response_code. 200 parses, filters, renders and re-caches; 403 shows the
     * server's message and shuts down; 201 only shows the list again; anything else, or null data
     * from a failed request, shows the network error text. Example: two playlist objects, one with
     * a null creator, give a one-row list.
     */
    private void handleFetchTabPlaylistsResponse(JSONObject data) {
        if (data != null && 200 == data.optInt("response_code", 0)) {
            JSONArray playlistsJsonArray = data.optJSONArray("playlists");
            playlists = new LinkedList<>();

            for (int i = 0; i < playlistsJsonArray.length(); ++i) {
                // Null array entries are skipped; each object is converted back to JSON text and
                // deserialized by Gson into a Playlist.
                if (playlistsJsonArray.optJSONObject(i) != null) {
                    playlists.add(new Gson().fromJson(playlistsJsonArray.optJSONObject(i).toString(), Playlist.class));
                }
            }

            List<Playlist> filteredList = new LinkedList<>();
            for (Playlist playlist : playlists) {
                // Playlists without a creator are dropped before both display and caching.
                if (playlist.getCreator() != null) filteredList.add(playlist);
            }
            final List<Playlist> finalFilteredList = filteredList;
            try {
                if (!finalFilteredList.isEmpty()) {
                    list.setVisibility(View.VISIBLE);
                    listAdapter = new TapPlaylistAdapter(getContext(), finalFilteredList, false, getAds(finalFilteredList));
                    list.setAdapter(listAdapter);
                    // Clearing the first-run flag enables the cached restore in onActivityCreated
                    // and stops onPreExecute from showing the spinner on later fetches.
                    if (SharedPref.get(getContext(), "TabPlaylist_Load_FirstTime", true)) {
                        SharedPref.set(getContext(), "TabPlaylist_Load_FirstTime", false);
                    }
                    // Replaces the cache off the main thread. All "tab" rows are deleted, then the
                    // new list is copied into the array form playlistsToPlaylistModels takes and
                    // written.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PlaylistModel.deletePlaylistsBySource("tab");
                            Playlist[] arrayFinalFilteredList = new Playlist[finalFilteredList.size()];
                            int i = 0;
                            for (Playlist playlist : finalFilteredList) {
                                arrayFinalFilteredList[i] = playlist;
                                ++i;
                            }
                            PlaylistModel.playlistsToPlaylistModels(arrayFinalFilteredList, "tab", null);
                        }
                    }).start();
                } else {
                    // An empty filtered list shows a message and leaves the cached rows untouched.
                    mIssueText.setVisibility(View.VISIBLE);
                    mIssueText.setText(getString(R.string.no_playlists_yet));
                }
                playlists = finalFilteredList;
            } catch (
                    NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // 403 shows response_message as a toast, then shuts the app down and finishes the
                // activity.
                if (data != null && 403 == data.optInt("response_code", 0)) {
                    Toast.makeText(getContext(), data.optString("response_message"), Toast.LENGTH_LONG).show();
                    Util.shutdown(getContext());
                    getActivity().finish();
                } else if (data == null || 201 != data.optInt("response_code", 0)) {
                    mIssueText.setVisibility(View.VISIBLE);
                    mIssueText.setText(getString(R.string.network_error_message));
                } else {
                    // 201 only makes the list visible again after onPreExecute hid it, keeping
                    // whatever adapter it already had.
                    list.setVisibility(View.VISIBLE);
                }
            } catch (
                    NullPointerException | IllegalStateException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "failed to get data");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Inner, not static, so its callbacks update this fragment's views and fields.
     */
    private class FetchTabPlaylistsTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email, country, networkCountry;

        public FetchTabPlaylistsTask(String email, String country, String networkCountry) {
            this.email = email;
            this.country = country;
            // Longer codes are cut to their first two characters, so "USA" becomes "US"; codes of
            // two or fewer characters pass unchanged.
            if (networkCountry.length() > 2) {
                this.networkCountry = networkCountry.substring(0, 2);
            } else {
                this.networkCountry = networkCountry;
            }

        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // These are OkHttp's default timeouts, so a stalled server ends the task with an error
            // instead of keeping it RUNNING.
            OkHttpClient okClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
            // The POST body carries a fixed client code, the user's email and both country values
            // as form fields.
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", networkCountry)
                    .build();


            // The URL is the first argument given to executeOnExecutor; the Authorization header
            // comes from Util.getAuthorization().
            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();


            try {
                // Runs synchronously on the pool thread. A non-2xx response is closed and thrown;
                // every exception, including network, body and JSON-parse errors, is logged and
                // becomes a null result.
                response = okClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                JSONObject jsonObject;
                jsonObject = new JSONObject(response.body().string());
                response.close();
                return jsonObject;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            list.setVisibility(View.GONE);
            mIssueText.setVisibility(View.GONE);
            // The spinner appears only before the first successful load; later fetches hide the
            // list without it.
            if (SharedPref.get(getContext(), "TabPlaylist_Load_FirstTime", true)) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            super.onPostExecute(data);
            // A null list means onDestroyView has run, so the views must not be touched.
            if (list == null) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            handleFetchTabPlaylistsResponse(data);
        }
    }

    /**
     * Static so the system can create it from the alarm broadcast without a fragment object; it
     * then works through getInstance().
     */
    public static class NewContentCheckReceiver extends BroadcastReceiver {
        Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                this.context = context;

                // Reads the user row itself, because a static receiver has no access to the
                // fragment's fields.
                UserModel user = UserModel.getUser(1L);
                if (user != null) {
                    Log.e(TAG, user.toString());
                    String email = user.getEmail();
                    if (!TextUtils.isEmpty(email)) {
                        if (connectionAvailable()) {
                            Log.e(TAG, user.toString());

                            String country = user.getIso();
                            String networkCountry = country;

                            // Starts a fetch only when no task exists or the last one is not
                            // RUNNING; a pending or finished task is simply replaced.
                            if (getInstance().task == null || getInstance().task.getStatus() != AsyncTask.Status.RUNNING) {
                                // The outer-instance form binds the new task to the live fragment,
                                // so its result updates that fragment's list.
                                getInstance().task = getInstance().new FetchTabPlaylistsTask(email, country, networkCountry).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.example/app_service/resource.php?process_id=4");
                            }

                        }
                    } else {
                        Log.e(TAG, "empty email in PlaylistFragment NewContentCheckReceiver");
                    }
                }
            } catch (
                    NullPointerException e) {
                e.printStackTrace();
            }

        }

        /**
         * Uses the context stored in onReceive, so it must be called after that assignment.
         */
        private boolean connectionAvailable() {
            DataConnection connection = new DataConnection(context);
            return connection.isConnected();
        }
    }

    /**
     * On the free plan returns a new LinkedList with the same elements; otherwise returns the
     * given list object itself.
     */
    private List<Playlist> addAds(List<Playlist> playlists) {
        if (UserModel.getUser(1L).getSubscriptionPlan().equals("free")) {
            List<Playlist> playlistsLocal = new LinkedList<>(playlists);
            return playlistsLocal;
        }
        return playlists;
    }

    // Marks the list positions that show an ad for users on the free plan
    private int[] getAds(List<Playlist> playlists) {
        // Free plan, size 10: positions 2 and 8 are ads. Size 20: positions 8 and 16. Position 0
        // never gets one because of the i > 2 test. Any other plan gets an empty array whatever
        // the list size.
        int[] ads = new int[playlists.size()];
        if (UserModel.getUser(1L).getSubscriptionPlan().equals("free")) {
            for (int i = 0; i < playlists.size(); i++) {
                if (playlists.size() == 10 && i == 2) {
                    ads[i] = TapPlaylistAdapter.GOOGLE_AD;
                } else if (i > 2 && i % 8 == 0) {
                    ads[i] = TapPlaylistAdapter.GOOGLE_AD;
                } else {
                    ads[i] = TapPlaylistAdapter.CONTENT;
                }
            }
        } else {
            return new int[0];
        }

        return ads;
    }
}
