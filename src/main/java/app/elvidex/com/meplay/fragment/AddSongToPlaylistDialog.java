/*
 * Shows the user's own playlists and posts the chosen song id, or an album's song ids, to the
 * server. The fragment arguments hold either a song id or a serialized Album, and wherever both
 * could apply the album is used: for the title, the new-playlist form and the ids sent.
 * onActivityCreated either jumps to createNewPlaylist or calls loadPlaylists, whose
 * LoadPlaylistsTask reply fills the playlists field and a PlaylistPickAdapter. A row tap calls
 * addToPlaylist, which starts AddToPlaylistTask. Both tasks are stored in the same task field, so
 * onDestroyView cancels whichever started last.
 */
package app.elvidex.com.meplay.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.dialogfragment.CreateNewPlaylistDialog;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.AppConfig;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Add to playlist" dialog of the song and album menus. It lists the user's own playlists; picking
 * one adds the song, or every song of the album, to it. The new-playlist control hands the same
 * song or album to CreateNewPlaylistDialog instead.
 */
public class AddSongToPlaylistDialog extends DialogFragment {
    public static final String TAG = "AddSongToPlaylistDialog";
    /**
     * Argument keys. Each newInstance sets CREATE_NEW and exactly one of SONG_ID or ALBUM.
     */
    public static final String CREATE_NEW = "create_new";
    public static final String SONG_ID = "song_id";
    public static final String ALBUM = "album";

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.loading_screen)
    RelativeLayout mProgressBar;
    @BindView(R.id.issue_text)
    TextView mIssueText;

    Unbinder unbinder;
    /**
     * Set only in loadPlaylists. addToPlaylist reads its email; the rows that call it exist only
     * after loadPlaylists found a user and a 200 reply arrived.
     */
    UserModel user;
    /**
     * Stays 0 for a dialog built from an album, since that overload never puts SONG_ID and getLong
     * defaults to 0.
     */
    private long songId;
    private Album album;
    /**
     * Replaced by a new list on each 200 reply; the adapter built from that reply holds that same
     * list.
     */
    private List<Playlist> playlists = new ArrayList<>();
    /**
     * Holds only the most recent task; starting an add overwrites the reference to the finished
     * load.
     */
    private AsyncTask task;

    /**
     * @param createNew true skips the playlist list and goes straight to the new-playlist form.
     */
    public static AddSongToPlaylistDialog newInstance(boolean createNew, long songId) {
        Bundle args = new Bundle();
        args.putBoolean(CREATE_NEW, createNew);
        args.putLong(SONG_ID, songId);
        AddSongToPlaylistDialog fragment = new AddSongToPlaylistDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param createNew true skips the playlist list and goes straight to the new-playlist form.
     */
    public static AddSongToPlaylistDialog newInstance(boolean createNew, Album album) {
        Bundle args = new Bundle();
        args.putBoolean(CREATE_NEW, createNew);
        args.putSerializable(ALBUM, album);
        AddSongToPlaylistDialog fragment = new AddSongToPlaylistDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_song_to_playlist, container, false);
        unbinder = ButterKnife.bind(this, view);

        Bundle args = getArguments();
        if (args != null) {
            // For the song overload ALBUM is absent, so album is null, and a null album means song
            // mode in every later branch.
            songId = args.getLong(SONG_ID, 0);
            album = (Album) args.getSerializable(ALBUM);
        }

        // The album title fills the format string; a single song gets the plain "add to playlist"
        // title.
        title.setText((album != null) ? getString(R.string.add_album_to_playlist, album.getTitle())
                : getString(R.string.add_to_playlist));
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // createNewPlaylist dismisses this dialog at once, and the return keeps loadPlaylists from
        // starting a request on a dialog that is closing.
        if (getArguments() != null && getArguments().getBoolean(CREATE_NEW, false)) {
            createNewPlaylist();
            return;
        }
        loadPlaylists();
    }

    @Override
    public void onDestroyView() {
        // A cancelled task skips onPostExecute, so nothing touches the views after unbind.
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Opens the new-playlist form for the same song or album, then closes this dialog.
     */
    @OnClick(R.id.new_playlist)
    public void createNewPlaylist() {
        // The manager is null when the fragment is not attached; then no form opens, but dismiss
        // still runs.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // The album is preferred over songId, matching the title picked in onCreateView.
            CreateNewPlaylistDialog dialog = (album != null) ? CreateNewPlaylistDialog.newInstance(album)
                    : CreateNewPlaylistDialog.newInstance(songId);
            // Shown through this fragment's manager while this fragment is still attached.
            dialog.show(fragmentManager, "createPlaylist");
        }
        dismiss();
    }

    /**
     * Requests the user's own playlists, the same call the my-playlist tab makes.
     */
    private void loadPlaylists() {
        // Only this path reads the stored user; the create-new path never needs one.
        user = UserModel.getUser(1L);
        if (user == null) {
            Toast.makeText(getContext(), getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(getContext());
            dismiss();
            return;
        }
        // Offline: the list is hidden, the message shown and no task started, so task stays null.
        if (!DataConnection.isConnected(getContext())) {
            list.setVisibility(View.GONE);
            mIssueText.setVisibility(View.VISIBLE);
            mIssueText.setText(getString(R.string.connection_not_available));
            return;
        }
        // The stored ISO code is sent as both country and network country; only the latter is cut
        // to two characters, so "NGA" goes out as country "NGA" and network_country "NG".
        String country = user.getIso();
        task = new LoadPlaylistsTask(user.getEmail(), country, country).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                AppConfig.SERVERENDPOINT + "user.php?process_id=9");
    }

    /**
     * Adds the song, or all of the album's songs in album order, to the picked playlist.
     */
    private void addToPlaylist(Playlist playlist) {
        if (!DataConnection.isConnected(getContext())) {
            Toast.makeText(getContext(), getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        long[] songIds;
        if (album != null) {
            // Ids are copied in the album's song order, so songs with ids 5, 8 and 9 give {5, 8,
            // 9}; an album with no songs gives an empty array, sent as "[]".
            songIds = new long[album.getSongs().length];
            for (int i = 0; i < album.getSongs().length; i++) {
                songIds[i] = album.getSongs()[i].getId();
            }
        } else {
            // A single song also goes out as a one-element array, so the request has one shape for
            // both modes.
            songIds = new long[]{songId};
        }
        task = new AddToPlaylistTask(user.getEmail(), playlist, songIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                AppConfig.SERVERENDPOINT + "resource.php?process_id=32");
    }

    private class LoadPlaylistsTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private String country;
        private String networkCountry;

        LoadPlaylistsTask(String email, String country, String networkIsoSource) {
            this.email = email;
            this.country = country;
            // The network country is sent as a two-letter code.
            this.networkCountry = networkIsoSource.length() > 2 ? networkIsoSource.substring(0, 2) : networkIsoSource;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list and the issue text are both hidden, so text from an earlier attempt does
            // not show under the spinner.
            list.setVisibility(View.GONE);
            mIssueText.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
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
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // unbind sets list to null, so this guard keeps the handler off released views.
            if (list == null) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            handleLoadPlaylistsResponse(result);
        }
    }

    private void handleLoadPlaylistsResponse(JSONObject result) {
        if (result != null && 200 == result.optInt("response_code", 0)) {
            // A 200 reply with no "playlists" array leaves the new list empty, which shows the
            // no-playlists message.
            playlists = new ArrayList<>();
            JSONArray array = result.optJSONArray("playlists");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Each array element is turned back into text and mapped onto Playlist with
                    // Gson, keeping the server's order.
                    playlists.add(new Gson().fromJson(array.optJSONObject(i).toString(), Playlist.class));
                }
            }
            if (playlists.isEmpty()) {
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.no_playlists_yet));
            } else {
                // The list was hidden in onPreExecute and is shown again only when there is at
                // least one playlist.
                list.setVisibility(View.VISIBLE);
                list.setAdapter(new PlaylistPickAdapter(getContext(), playlists));
            }
        } else if (result != null && 403 == result.optInt("response_code", 0)) {
            Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
            Util.shutdown(getContext());
            // A 403 ends the session: its message is shown, Util.shutdown runs and the host
            // activity finishes.
            getActivity().finish();
        } else {
            // Any other reply, a null one or a 201 included, shows the network error text while
            // the list stays hidden.
            mIssueText.setVisibility(View.VISIBLE);
            mIssueText.setText(getString(R.string.network_error_message));
            Log.e(TAG, "failed to get playlists");
        }
    }

    private class AddToPlaylistTask extends AsyncTask<String, Void, JSONObject> {
        private String email;
        private Playlist playlist;
        private long[] songIds;

        AddToPlaylistTask(String email, Playlist playlist, long[] songIds) {
            this.email = email;
            this.playlist = playlist;
            this.songIds = songIds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is hidden while the request runs, so a second pick cannot start another.
            list.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // song_ids has the form "[1, 2, 3]", as for a new playlist made from an album.
            return Util.post(params[0], new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("email", email)
                    .add("playlist_id", playlist.getPlaylistId())
                    .add("song_ids", Arrays.toString(songIds))
                    .build());
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (list == null) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            // The list comes back before the reply is handled, so after a 201 or an error another
            // pick is possible; on a 200 the handler dismisses.
            list.setVisibility(View.VISIBLE);
            handleAddToPlaylistResponse(result, playlist);
        }
    }

    /**
     * 200 confirms, refreshes the my-playlist tab and closes. 201 shows the server's message and
     * keeps the list open for another pick. 403 ends the session.
     */
    private void handleAddToPlaylistResponse(JSONObject result, Playlist playlist) {
        if (result != null && 200 == result.optInt("response_code", 0)) {
            // The title comes from the playlist the task carried, the one the user tapped.
            Toast.makeText(getContext(), getString(R.string.added_to_playlist, playlist.getTitle()), Toast.LENGTH_LONG).show();
            if (DashboardActivity.getInstance() != null) {
                // The dashboard's playlist tab is reloaded only if the dashboard instance is still
                // set.
                DashboardActivity.getInstance().reloadMyPlaylist();
            }
            dismiss();
        } else if (result != null && 403 == result.optInt("response_code", 0)) {
            Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
            Util.shutdown(getContext());
            getActivity().finish();
        } else if (result != null && 201 == result.optInt("response_code", 0)) {
            Toast.makeText(getContext(), result.optString("response_message"), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One row per own playlist: cover, title and track count. A tap adds to that playlist.
     */
    private class PlaylistPickAdapter extends RecyclerView.Adapter<PlaylistPickAdapter.PlaylistHolder> {
        private Context context;
        private List<Playlist> playlists;

        /**
         * The adapter keeps the list it is given; a later reply replaces the outer field with a
         * new list and a new adapter rather than changing this one.
         */
        PlaylistPickAdapter(Context context, List<Playlist> playlists) {
            this.context = context;
            this.playlists = playlists;
        }

        @NonNull
        @Override
        public PlaylistHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows use the search result item layout, which supplies the image, title and subtitle
            // ids read in PlaylistHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
            return new PlaylistHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PlaylistHolder holder, int position) {
            holder.bind(playlists.get(position));
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView image;
            private TextView title;
            private TextView subtitle;

            PlaylistHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                itemView.setOnClickListener(this);
            }

            void bind(Playlist playlist) {
                // The placeholder goes in first so a recycled row never shows another cover.
                Glide.with(context).load(R.drawable.list_item_placeholder).into(image);
                // Cover order: the playlist's artwork first, then the first song's cover, else the
                // placeholder stays. A playlist with no artwork whose first song has a cover shows
                // that song's cover.
                if (!TextUtils.isEmpty(playlist.getArtWork())) {
                    new Util().downloadPlaylistCover(context, playlist.getArtWork(), image);
                } else if (playlist.getSongs() != null && playlist.getSongs().length > 0
                        && !TextUtils.isEmpty(playlist.getSongs()[0].getCoverImage())) {
                    new Util().downloadFromS3(context, playlist.getSongs()[0].getCoverImage(), image);
                }
                title.setText(playlist.getTitle());
                // The count comes from getSongCount, not from the length of the songs array.
                subtitle.setText(context.getString(R.string._tracks, String.valueOf(playlist.getSongCount())));
            }

            @Override
            public void onClick(View v) {
                // The holder's current adapter position picks the playlist from this adapter's
                // list, and the tap goes to the outer addToPlaylist.
                addToPlaylist(playlists.get(getAdapterPosition()));
            }
        }
    }
}
