/*
 * Shows the user's own playlists in a two-column grid, fetching them by POST from the app service
 * and caching them in the local database under source "own". The first load starts from
 * onCreateView through initList. Further loads come from swipes, the reload button, or each
 * broadcast of a one-minute repeating alarm. Every path builds a LoadPlaylistsTask whose
 * onPostExecute passes the JSON to handleLoadPlaylistsResponse. Once a successful load has cleared
 * a preference flag, onActivityCreated also restores the cached rows on a background thread. The
 * static sFragment lets the alarm receiver reach the live fragment's task field, and onDestroyView
 * cancels the task and the alarm and clears that reference.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SearchResultsActivity;
import app.elvidex.com.meplay.adapter.MyPlaylistsAdapter;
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

import butterknife.BindView;
import butterknife.ButterKnife;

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

/**
 * Acts as the reload button's click listener and as the dialog listener handed to DialogManager.
 */
public class MyPlaylistFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener {
    private static final String TAG = MyPlaylistFragment.class.getSimpleName();
    /**
     * Set in onCreateView and cleared in onDestroyView only while it still points to this
     * instance, so getInstance returns null before any view exists or after the last one is
     * destroyed.
     */
    private static MyPlaylistFragment sFragment;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.search)
    EditText search;
    RecyclerView.Adapter listAdapter;
    /**
     * Handle of the latest LoadPlaylistsTask; each new load overwrites it, onDestroyView cancels
     * it, and the receiver checks its status before starting another.
     */
    AsyncTask task;
    /**
     * Replaced, not appended to, on each reply with code 200.
     */
    List<Playlist> playlists = new ArrayList<>();
    private DialogManager dialogManager = null;
    private DialogInterface.OnClickListener dialogListener = this;
    /**
     * Read from the local user row with key 1 when the fragment object is built; initList and
     * reLoadDataSet call Util.shutdown and finish the activity when it is null.
     */
    UserModel user = UserModel.getUser(1);

    public MyPlaylistFragment() { }

    public static MyPlaylistFragment getInstance() {
        return sFragment;
    }

    public static MyPlaylistFragment newInstance() {
        return new MyPlaylistFragment();
    }

    /**
     * Looked up by id in onCreateView; the task callbacks switch their visibility.
     */
    public RelativeLayout mProgressBar;
    public TextView mIssueText;
    public ImageButton mReloadButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        unbinder = ButterKnife.bind(this, view);
        dialogManager = DialogManager.getInstance(view.getContext(), dialogListener);
        mProgressBar = view.findViewById(R.id.loading_screen);
        mIssueText = view.findViewById(R.id.issue_text);

        // Swiping right, left or down on the root view repeats the network load.
        view.setOnTouchListener(
                new OnSwipeTouchListener(getContext()) {
                    public void onSwipeRight() {
                        reLoadDataSet();
                    }
                    public void onSwipeLeft() {
                        reLoadDataSet();
                    }
                    public void onSwipeDown() {
                        reLoadDataSet();
                    }
                });

        mReloadButton = view.findViewById(R.id.reload_button);
        mReloadButton.setOnClickListener(this);

        // Must stay after the lookups above, because executeOnExecutor runs onPreExecute at once
        // on this thread and it touches list, mIssueText and mProgressBar.
        initList(view);
        // Runs on every view creation; the same receiver intent and request code 40 with
        // FLAG_UPDATE_CURRENT give an equal PendingIntent, so setRepeating replaces the earlier
        // alarm rather than adding one.
        startNewContentCheck();
        sFragment = this;
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final MyPlaylistFragment fragment = this;
        // The flag defaults to true and is cleared only after a non-empty reply has been cached,
        // so the cache is read only on later creations with a connection.
        if (connectionAvailable() && !SharedPref.get(getContext(), "MyPlaylist_Load_FirstTime", true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<Playlist> playlists = new ArrayList<>();
                    // The database query runs on a plain thread, off the main thread.
                    List<PlaylistModel> models = PlaylistModel.getNoneLayerPlaylistsBySource("own");

                    List<PlaylistModel> mainSearchPlaylist = new ArrayList<>();
                    // Keeps only rows whose layer key is null; any other row returned by the query
                    // is dropped.
                    for (PlaylistModel model : models) {
                        if (model.getLayerFk() == null) {
                            mainSearchPlaylist.add(model);
                        }
                    }
                    for (PlaylistModel model : mainSearchPlaylist) {
                        // Rebuilds each Playlist from its stored columns, converting the creator
                        // and song rows back into model objects.
                        Playlist playlist = new Playlist(model.getSongCount(),
                                UserModel.toUser(model.getCreator()),
                                SongModel.songModelsToSongs(model.getSongs()),
                                model.getLikeCount(),
                                model.getStreamCount(), model.getShareCount(), model.getArtWork(),
                                model.getIsAdminCreated(), model.getListNo(), model.getGenId(), model.getTitle(),
                                model.getCreationDate(), model.getNotificationDate());
                        playlists.add(playlist);
                    }
                    Log.e(TAG, "Tab Playlist restore size: " + playlists.size());
                    try {
                        // getActivity() is null once the fragment is detached; the resulting
                        // NullPointerException is caught and the restored list is dropped.
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.restoreViews(playlists);
                            }
                        });
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        final MyPlaylistFragment finalFragment = this;
        // A hardware Enter key arrives as IME_NULL twice, for key down and key up; the up event is
        // consumed here, so the search opens once, on the down event or on the search action.
        search.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_NULL && keyEvent != null
                    && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL)) {
                finalFragment.search(finalFragment.search.getText().toString());
                ContextUtils.hideKeyboard(finalFragment);
                return true;
            }
            return false;
        });
    }

    /**
     * Sends the same request as initList, but without a connection it only shows the connection
     * message; a null user ends the app in the same way.
     */
    public void reLoadDataSet() {
        if (user != null) {
            if (connectionAvailable()) {
                String email = user.getEmail();
                String country = user.getIso();
                String isoSource = country;
                String url = "https://api.example/app_service/user.php?process_id=9";
                task = new LoadPlaylistsTask(email, country, isoSource).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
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

    private void startNewContentCheck() {
        Intent checkContent = new Intent(getContext(), NewContentCheckReceiver.class);
        // The receiver class and request code 40 must match those in onDestroyView, or cancel
        // would not find this PendingIntent.
        PendingIntent recurringContentCheck = PendingIntent.getBroadcast(getContext(), 40, checkContent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            // The first broadcast fires at once, then every 60 * 1000 ms, one minute; RTC_WAKEUP
            // wakes the device for each.
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000, recurringContentCheck);
        } else {
            Log.e(TAG, "Alarm manger is null");
        }
        Log.e(TAG, "MyPlaylist New content check Alarm started");
    }

    /**
     * Static, so the system can create it without an enclosing fragment; it reaches the live
     * fragment only through getInstance.
     */
    public static class NewContentCheckReceiver extends BroadcastReceiver {
        Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                this.context = context;
                // Reads the same user row as the fragment; a request is sent only when the email
                // is non-empty and a connection exists.
                UserModel user = UserModel.getUser(1);
                if (user != null) {
                    Log.e(TAG, user.toString());
                    String email = user.getEmail();
                    if (TextUtils.isEmpty(email)) {
                        Log.e(TAG, "empty email in MyPlaylistFragment NewContentCheckReceiver");
                    } else {
                        if (connectionAvailable()) {
                            Log.e(TAG, user.toString());
                            String country = user.getIso();
                            String isoSource = country;
                            // Only start a new load when none is in progress
                            if (getInstance().task.getStatus() != AsyncTask.Status.RUNNING) {
                                // Created on the live fragment, so its callbacks update that
                                // fragment's views, and the new handle replaces the old one.
                                getInstance().task = getInstance().new LoadPlaylistsTask(email, country, isoSource)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=9");
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses the context saved in onReceive, since the receiver has no fragment context.
         */
        private boolean connectionAvailable() {
            DataConnection dataConnection;
            dataConnection = new DataConnection(context);
            return dataConnection.isConnected();
        }
    }

    /**
     * Sets up an empty grid; the adapter is attached later, by restoreViews or a successful reply.
     */
    private void initList(View view) {
        list = view.findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new GridLayoutManager(getContext(), 2));
        if (user != null) {
            String email = user.getEmail();
            String country = user.getIso();
            String isoSource = country;
            String url = "https://api.example/app_service/user.php?process_id=9";
            task = new LoadPlaylistsTask(email, country, isoSource).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(getContext());
            getActivity().finish();
        }
    }

    /**
     * Shows the cached playlists; the catch covers a call after the view is gone, when list or the
     * context can be null.
     */
    private void restoreViews(List<Playlist> playlists) {
        try {
            list.setVisibility(View.VISIBLE);
            listAdapter = new MyPlaylistsAdapter(getContext(), playlists);
            list.setAdapter(listAdapter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the raw text, even if empty, to the search screen under the extra key Query.
     */
    private void search(String query) {
        Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
        intent.putExtra("Query", query);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the reply never
        // reaches views that are being released.
        if (task != null) {
            task.cancel(true);
        }
        AlarmManager alarms = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            // Rebuilds an equal PendingIntent, with the same receiver and request code 40, to
            // cancel the alarm started in startNewContentCheck.
            alarms.cancel(PendingIntent.getBroadcast(getContext(), 40, new Intent(getContext(), NewContentCheckReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // A newer instance may already have replaced the reference; only this instance's own entry
        // is cleared.
        if (sFragment == this) {
            sFragment = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        reLoadDataSet();
    }

    /**
     * Required by the listener handed to DialogManager; dialog button clicks do nothing here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    private boolean connectionAvailable() {
        DataConnection dataConnection;
        dataConnection = new DataConnection(getContext());
        return dataConnection.isConnected();
    }

    /**
     * Posts the user's email and countries to the URL given as the first parameter and returns the
     * parsed JSON body, or null on any failure.
     */
    private class LoadPlaylistsTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private String country;
        private String networkCountry;
        private Response response;

        public LoadPlaylistsTask(String email, String country, String networkIsoSource) {
            this.email = email;
            this.country = country;
            // The network country is sent as a two-letter code
            this.networkCountry = networkIsoSource.length() > 2 ? networkIsoSource.substring(0, 2) : networkIsoSource;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // These are OkHttp's default timeouts, so a stalled server ends the task with an error
            // instead of keeping it RUNNING.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
            // With the shown callers, country and network_country come from the same ISO field and
            // differ only by the two-character cut.
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", networkCountry)
                    .build();
            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();
            try {
                response = httpClient.newCall(request).execute();
                // A non-2xx status becomes an exception, so it takes the same null-result path as
                // network and JSON errors.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }
                // body().string() reads the whole body; the finally block closes the response on
                // every path, including exceptions.
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the calling thread before the request, hiding the grid and any old message
            // while the overlay shows.
            list.setVisibility(View.GONE);
            mIssueText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // list is a bound view field; when it is null the view is gone and the reply is
            // dropped.
            if (list == null) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            MyPlaylistFragment.this.handleLoadPlaylistsResponse(result);
        }
    }
    /**
     * Code 200 fills the grid and replaces the cache, 403 shows the server message and ends the
     * app, and any other code or a null result shows the network error. For example, a reply with
     * response_code 201 matches neither inner branch, so only the log runs and the screen stays
     * empty with the overlay hidden.
     */
    private void handleLoadPlaylistsResponse(JSONObject result) {
        // optInt defaults to 0, so a reply without response_code counts as a failure.
        if (result == null || 200 != result.optInt("response_code", 0)) {
            try {
                if (result != null && 403 == result.optInt("response_code", 0)) {
                    Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
                    Util.shutdown(getContext());
                    getActivity().finish();
                } else if (result == null || 201 != result.optInt("response_code", 0)) {
                    mIssueText.setVisibility(View.VISIBLE);
                    mIssueText.setText(getString(R.string.network_error_message));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "failed to get data");
        } else {
            JSONArray jsonArray = result.optJSONArray("playlists");
            playlists = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is turned back into JSON text and mapped onto Playlist by Gson
                // through its field names.
                playlists.add(new Gson().fromJson(jsonArray.optJSONObject(i).toString(), Playlist.class));
            }
            try {
                if (playlists.isEmpty()) {
                    mIssueText.setVisibility(View.VISIBLE);
                    mIssueText.setText(getString(R.string.no_playlists_yet));
                } else {
                    list.setVisibility(View.VISIBLE);
                    listAdapter = new MyPlaylistsAdapter(getContext(), playlists);
                    list.setAdapter(listAdapter);
                    // Clearing the flag only after a non-empty list is what enables the cache
                    // restore in onActivityCreated on later creations.
                    if (SharedPref.get(getContext(), "MyPlaylist_Load_FirstTime", true)) {
                        SharedPref.set(getContext(), "MyPlaylist_Load_FirstTime", false);
                    }
                    // Snapshot taken on the main thread, so the database thread works on its own
                    // list even if the field is reassigned by a later reply.
                    final List<Playlist> playlists = new ArrayList<>(this.playlists);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // All rows with source own are deleted before the new set is inserted,
                            // so the cache holds only the latest reply.
                            PlaylistModel.deletePlaylistsBySource("own");
                            // Copied into an array because playlistsToPlaylistModels takes
                            // Playlist[].
                            Playlist[] playlistArray = new Playlist[playlists.size()];
                            int i = 0;
                            for (Playlist playlist : playlists) {
                                playlistArray[i] = playlist;
                                i++;
                            }
                            PlaylistModel.playlistsToPlaylistModels(playlistArray, "own", null);
                        }
                    }).start();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
