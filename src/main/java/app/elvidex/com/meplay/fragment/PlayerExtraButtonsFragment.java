/*
 * Drives the row of secondary player controls: shuffle, repeat, like, share and add-to-playlist.
 * On creation it reads the shared music player's shuffle and repeat state into button opacity and
 * the repeat badge. When online, it also asks the server whether the current song is liked. Taps
 * become broadcast intents for the player side to act on, and free-plan users are blocked from
 * shuffle and repeat. Share and like-status requests run as background tasks whose JSON replies
 * return to the main thread, where handlers update the like button or may log the user out.
 */
package app.elvidex.com.meplay.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;

import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Button opacity is the visible state: 1 means on and 0.5 means off, and the like handler reads
 * the alpha back to decide which intent to send.
 */
public class PlayerExtraButtonsFragment extends BaseFragment {

    public static final String TAG = "PlayerExtraButtonsFragment";

    @BindView(R.id.shuffle)
    ImageView shuffle;
    @BindView(R.id.repeat)
    ImageView repeat;
    @BindView(R.id.like)
    ImageView like;
    @BindView(R.id.share)
    ImageView share;
    @BindView(R.id.playlist)
    ImageView playlist;
    @BindView(R.id.repeat_badge)
    TextView repeatBadge;

    /**
     * A broadcast only reaches receivers registered for the same action string, so these values
     * must match the receiving side.
     */
    public static final String EXT_ACTION_SHUFFLE = "app.elvidex.com.meplay.SHUFFLE";
    public static final String EXT_ACTION_REPEAT = "app.elvidex.com.meplay.REPEAT";
    public static final String EXT_ACTION_LIKE = "app.elvidex.com.meplay.LIKE";
    public static final String EXT_ACTION_UNLIKE = "app.elvidex.com.meplay.UNLIKE";

    /**
     * Built once per view in onCreateView and reused on every tap; putExtra overwrites the same
     * keys each time, so only the latest mode or song id travels.
     */
    Intent shuffleIntent, repeatIntent, likeIntent, unlikeIntent;
    /**
     * Starts false, is flipped on each like tap, and is overwritten when the like-status reply
     * arrives.
     */
    boolean isLiked = false;

    /**
     * Held weakly so this fragment does not keep the player fragment alive; set through
     * setPlayerFragment.
     */
    WeakReference<PlayerFragment> playerFragment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_player_extras, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // Shuffle on shows full opacity; off shows half.
        if (MusicService.getInstance().getPlayer().getShuffleModeEnabled()) {
            shuffle.setAlpha(1f);
        } else {
            shuffle.setAlpha(0.5f);
        }

        // repeat modes: 0 = off, 1 = one, 2 = all
        if (MusicService.getInstance().getPlayer().getRepeatMode() == 0) {
            repeat.setAlpha(0.5f);
            repeatBadge.setVisibility(View.GONE);
        } else if (MusicService.getInstance().getPlayer().getRepeatMode() == 1) {
            repeat.setAlpha(1f);
            repeatBadge.setVisibility(View.VISIBLE);
            repeatBadge.setText(getString(R.string.num_one));
        } else if (MusicService.getInstance().getPlayer().getRepeatMode() == 2) {
            repeat.setAlpha(1f);
            repeatBadge.setVisibility(View.VISIBLE);
            repeatBadge.setText(getString(R.string.all));
        }

        // Get like status
        if (connectionAvailable()) {
            // The email comes from the stored user with id 1 and the song id from the activity's
            // current song, so the reply reflects the song playing when the view was built.
            UserModel userModel = UserModel.getUser(1L);

            // Runs on the thread-pool executor so it does not queue behind other tasks on the
            // default serial executor; the reply is applied in handleGetLikeStatusResponse.
            new GetLikeStatusTask(userModel.getEmail(), "song", PlayerActivity.getInstance().getCurrentSongData().getId())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=29");
        }


        // Created after the like-status request starts; no tap can arrive before onCreateView
        // returns, so these exist when the click handlers run.
        shuffleIntent = new Intent(EXT_ACTION_SHUFFLE);
        repeatIntent = new Intent(EXT_ACTION_REPEAT);
        likeIntent = new Intent(EXT_ACTION_LIKE);
        unlikeIntent = new Intent(EXT_ACTION_UNLIKE);

        return rootView;
    }

    /**
     * Builds a fresh DataConnection on each call; used only to decide whether to request the like
     * status.
     */
    private boolean connectionAvailable() {
        return new DataConnection(getContext()).isConnected();
    }

    @OnClick({R.id.shuffle, R.id.repeat})
    public void onShuffleOrRepeatClicked(View view) {
        // A free-plan user gets an upgrade prompt and nothing else changes; the positive button
        // opens the upgrade screen, and any button dismisses the dialog.
        if (UserModel.getUser(1L).getSubscriptionPlan().equals("free")) {
            new DialogManager(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            startActivity(new Intent(getContext(), SubscriptionUpgradeActivity.class));
                            break;
                    }
                    dialog.dismiss();
                }
            }).createDialog(getString(R.string.feature_for_paid_user), getString(R.string.ok), getString(R.string.upgrade), getString(R.string.account));

        } else {
            switch (view.getId()) {
                case R.id.shuffle:
                    // Sets full opacity and broadcasts without reading the current shuffle state.
                    shuffle.setAlpha(1f);
                    getContext().sendBroadcast(shuffleIntent);
                    break;
                case R.id.repeat:
                    // Repeat cycles 0 to 1 to 2 and back to 0. The next mode is derived from the
                    // player's current one, the UI is updated at once, and the new mode goes out
                    // as the Mode extra. For example, from mode 1 the badge text becomes all and
                    // Mode 2 is sent, while opacity and visibility stay as mode 1 left them.
                    if (MusicService.getInstance().getPlayer().getRepeatMode() == 0) {
                        repeat.setAlpha(1f);
                        repeatBadge.setVisibility(View.VISIBLE);
                        repeatBadge.setText(getString(R.string.num_one));
                        repeatIntent.putExtra("Mode", 1);
                        getContext().sendBroadcast(repeatIntent);
                    } else if (MusicService.getInstance().getPlayer().getRepeatMode() == 1) {
                        repeatBadge.setText(getString(R.string.all));
                        repeatIntent.putExtra("Mode", 2);
                        getContext().sendBroadcast(repeatIntent);
                    } else if (MusicService.getInstance().getPlayer().getRepeatMode() == 2) {
                        repeat.setAlpha(0.5f);
                        repeatBadge.setVisibility(View.GONE);
                        repeatIntent.putExtra("Mode", 0);
                        getContext().sendBroadcast(repeatIntent);
                    }
                    break;
            }
        }

    }

    @OnClick({R.id.like, R.id.share, R.id.playlist})
    public void clickActions(View view) {
        switch (view.getId()) {
            case R.id.like:
                // The flag is flipped first and the opacity applied next, so the alpha check below
                // sees the new state. A song that is not liked becomes liked, gets alpha 1, and
                // the like intent is sent; tapping again sets alpha 0.5 and sends unlike.
                isLiked = !isLiked;
                setPressed(like, isLiked);
                if (like.getAlpha() != 1f) {
                    unlikeIntent.putExtra("What", "song");
                    unlikeIntent.putExtra("SongId", PlayerActivity.getInstance().getCurrentSongData().getId());
                    getContext().sendBroadcast(unlikeIntent);
                } else {
                    likeIntent.putExtra("What", "song");
                    likeIntent.putExtra("SongId", PlayerActivity.getInstance().getCurrentSongData().getId());
                    getContext().sendBroadcast(likeIntent);
                }
                break;
            case R.id.share:
                // Builds a send intent carrying a link with the current song id; the cast requires
                // the fragment to be attached to an Activity.
                Intent intent = ShareCompat.IntentBuilder.from((Activity) getContext())
                        .setType("text/*")
                        .setText("https://share.example/single/" + PlayerActivity.getInstance().getCurrentSongData().getId())
                        .getIntent();

                // Only when some app can handle the send is it started and the share recorded on
                // the server; otherwise the tap does nothing.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);

                    // record share
                    UserModel userModel = UserModel.getUser(1L);
                    new NewShareTask(userModel.getEmail(), "song", PlayerActivity.getInstance().getCurrentSongData().getId())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.example/app_service/user.php?process_id=28");
                }
                break;
            case R.id.playlist:
                // Opens the add-to-playlist dialog for the current song under the tag
                // AddToPlaylist.
                AddSongToPlaylistDialog addSongToPlaylistDialog = AddSongToPlaylistDialog.newInstance(false, PlayerActivity.getInstance().getCurrentSongData().getId());
                addSongToPlaylistDialog.show(getFragmentManager(), "AddToPlaylist");
                break;
        }
    }

    /**
     * Maps the pressed flag to opacity: 1 when pressed, 0.5 otherwise.
     */
    private void setPressed(ImageView img, boolean isPressed) {

        img.setAlpha(isPressed ? 1f : 0.5f);
    }

    public void setPlayerFragment(PlayerFragment fragment) {
        playerFragment = new WeakReference<>(fragment);
    }

    private void handleGetLikeStatusResponse(JSONObject response) {
        // A reply that lands after the player has closed is dropped.
        if (!isAdded()) return;
        // optInt defaults to 0, so a reply without response_code is treated as a failure. A code
        // of 200 sets the like state from like_status, and only the exact value liked counts as
        // liked.
        if (response != null && 200 == response.optInt("response_code", 0)) {
            if (response.optString("like_status").equals("liked")) {
                like.setAlpha(1f);
                isLiked = true;
            } else {
                like.setAlpha(0.5f);
                isLiked = false;
            }
        } else {
            // A 403 shows the server's message, logs out and closes the activity. A 201 shows
            // nothing. A null reply or any other code shows the network error toast. Every non-200
            // path is logged.
            if (response != null && 403 == response.optInt("response_code", 0)) {
                Toast.makeText(getContext(), response.optString("response_message"), Toast.LENGTH_LONG).show();
                // logout
                Util.shutdown(getContext());
                getActivity().finish();
            } else if (response == null || 201 != response.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "failed to get data");
        }
    }

    private void handleNewShareResponse(JSONObject response) {
        if (!isAdded()) return;

        // Only a failed share reply needs handling, and a 200 reply changes nothing on screen; the
        // other codes follow the same rules as the like-status handler.
        if (response == null || 200 != response.optInt("response_code", 0)) {
            if (response != null && 403 == response.optInt("response_code", 0)) {
                Toast.makeText(getContext(), response.optString("response_message"), Toast.LENGTH_LONG).show();
                // logout
                Util.shutdown(getContext());
                getActivity().finish();
            } else if (response == null || 201 != response.optInt("response_code", 0)) {
                Toast.makeText(getContext(), getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "failed to record share");
        }
    }

    /**
     * Posts one share record in the background. It is an inner class so it can call the fragment's
     * handler, which uses isAdded to drop late replies.
     */
    private class NewShareTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String what;
        private long songId;

        public NewShareTask(String _email, String _what, long _songId) {
            this.email = _email;
            this.what = _what;
            this.songId = _songId;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // Creates a new client for each request; OkHttp treats a zero duration as no timeout
            // for connect, read and write.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();
            // Form fields the server reads: the client code, the user email, the item kind and the
            // song id as text.
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("what", what)
                    .add("song_id", String.valueOf(songId))
                    .build();

            // The URL is the first argument given to execute; the authorization header is taken
            // from Util at call time.
            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            // Any failure, including a non-2xx status, a missing body or JSON that does not parse,
            // ends in the catch and returns null, which the handler reports as a network error.
            try {
                response = client.newCall(request).execute();
                // The response is closed before throwing so its connection is released.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                JSONObject result = new JSONObject(response.body().string());
                response.close();

                return result;
            } catch (Exception e) {

                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            handleNewShareResponse(jsonObject);
        }
    }

    /**
     * Uses the same request and error handling as NewShareTask; its reply sets the like button's
     * state.
     */
    private class GetLikeStatusTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String email;
        private String what;
        private long songId;

        public GetLikeStatusTask(String _email, String _what, long _songId) {
            this.email = _email;
            this.what = _what;
            this.songId = _songId;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();
            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("what", what)
                    .add("song_id", String.valueOf(songId))
                    .build();

            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                // The body is read once into a string before the response is closed.
                JSONObject result = new JSONObject(response.body().string());
                response.close();

                return result;
            } catch (Exception e) {

                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The handler drops the reply if the fragment is no longer attached.
            handleGetLikeStatusResponse(jsonObject);
        }
    }
}
