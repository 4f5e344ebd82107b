/*
 * Shows a list of songs as rows with a title, an artist name, a cover image and an overflow menu.
 * Each row holder opens a song info dialog on tap and starts the player on long press or from the
 * dialog's play button. The overflow menu follows the artist, opens the artist profile, shares the
 * song or adds it to a playlist. Following posts a form on a background task and reports the
 * server's response code through toasts, or shuts the app down for some codes. Every action looks
 * up its song by the holder's current adapter position when the event fires.
 */
package app.elvidex.com.meplay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.ArtistProfileActivity;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.fragment.AddSongToPlaylistDialog;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AllNewsAdapter extends RecyclerView.Adapter<AllNewsAdapter.AllNewsHolder> {

    public static final String TAG = "AllNewsAdapter";
    /**
     * The caller's list is kept by reference, so the caller must notify the adapter after changing
     * it; getItemCount reads its size on every call.
     */
    private List<SongData> songs;
    /**
     * Holders use this context, not the parent's, for the popup menu, Glide, starting activities
     * and casts to Activity and AppCompatActivity, so it must be an AppCompatActivity.
     */
    private Context context;

    public AllNewsAdapter(Context context, List<SongData> all){
        this.context = context;
        this.songs = all;
    }

    @NonNull
    @Override
    public AllNewsHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false for attachToRoot lets RecyclerView attach the row itself; attaching it
        // here would add it twice.
        final View group = inflater.inflate(R.layout.item_playlist, parent, false);
        return new AllNewsHolder(context, group);
    }

    @Override
    public void onBindViewHolder(@NonNull AllNewsHolder holder, final int position) {
        final SongData song = songs.get(position);
        holder.bindAllNews(song);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public class AllNewsHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, OnClickListener, View.OnLongClickListener {

        private Context context;
        private View item;
        public ImageView itemIcon;
        public TextView followerCount;
        public TextView title;
        public TextView artist;
        public ImageView likeIcon;
        public TextView userName;
        public ImageView userIcon;
        public TextView likeCount;
        public ImageView background;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
        private PopupMenu popupMenu;
        /**
         * Menu resource inflated once per holder; its item ids are the cases handled in
         * onMenuItemClick.
         */
        private int popupMenuId = R.menu.singles_menu;
        public TextView creationDate;
        public TextView textual;
        public ImageView overflow;
        public TextView notificationDate;
        public AllNewsHolder(Context context, View item) {
            super(item);
            this.context = context;
            title = item.findViewById(R.id.title);
            userName = item.findViewById(R.id.user_name);
            likeCount = item.findViewById(R.id.likes);
            likeIcon = item.findViewById(R.id.like_icon);
            followerCount = item.findViewById(R.id.follower_count);
            creationDate = item.findViewById(R.id.creation_date);
            notificationDate = item.findViewById(R.id.notification_date);
            artist = item.findViewById(R.id.tv_artist);
            itemIcon = item.findViewById(R.id.item_icon);
            userIcon = item.findViewById(R.id.user_icon);
            background = item.findViewById(R.id.image);
            overflow = item.findViewById(R.id.overflow);
            textual = item.findViewById(R.id.textual);

            // One popup is built per holder and reused across rebinds, since its handler reads the
            // song by position at click time rather than at bind time.
            popupMenu = new PopupMenu(context, overflow);
            popupMenu.inflate(popupMenuId);
            popupMenu.setOnMenuItemClickListener(AllNewsHolder.this);
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });

            this.item = item;
            // Both listeners go on the whole row; the overflow icon has its own listener above
            // that opens the menu instead.
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }

        private void bindAllNews(SongData song) {
            // Every optional view of the shared item_playlist layout is hidden on each bind, so a
            // recycled holder shows only the title, the artist line and the overflow.
            userIcon.setVisibility(View.GONE);
            itemIcon.setVisibility(View.GONE);
            followerCount.setVisibility(View.GONE);
            artist.setVisibility(View.GONE);
            likeCount.setVisibility(View.GONE);
            likeIcon.setVisibility(View.GONE);
            creationDate.setVisibility(View.GONE);
            notificationDate.setVisibility(View.GONE);
            textual.setVisibility(View.GONE);

            title.setVisibility(View.VISIBLE);
            title.setText(song.getTitle());

            userName.setVisibility(View.VISIBLE);
            // The artist is shown in the userName view, because the artist view stays hidden.
            userName.setText(song.getArtist());

            // The placeholder is loaded first on every bind so a recycled row drops the previous
            // song's cover, including when this song has no cover key.
            Glide.with(context)
                    .load(R.drawable.list_item_placeholder)
                    .into(background);

            if (!TextUtils.isEmpty(song.getCoverImage())){
                new Util().downloadFromS3(context, song.getCoverImage(), background);
            }

            overflow.setVisibility(View.VISIBLE);


        }

        @Override
        public void onClick(View v) {
            // The info dialog gets this holder as its click listener, so its close and play
            // buttons come back to onClick(DialogPlus, View).
            SongData song = songs.get(getAdapterPosition());
            CustomDialog.songInfoDialog(context, song, this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Unknown item ids fall through, yet the method still returns true, so every menu
            // click counts as handled.
            switch (item.getItemId()) {
                case R.id.action_follow:
                    followArtist();
                    break;

                case R.id.action_artist_profile:
                    Intent intent = new Intent(context, ArtistProfileActivity.class);
                    // The profile screen gets only the artist name and UPC of the row, not the
                    // whole song.
                    intent.putExtra("artist", songs.get(getAdapterPosition()).getArtist());
                    intent.putExtra("upc", songs.get(getAdapterPosition()).getUpc());
                    context.startActivity(intent);
                    break;
                case R.id.action_share:
                    shareSong();
                    break;
                case R.id.action_add_playlist:
                    // This cast fails unless the holder's context is an AppCompatActivity, which
                    // the dialog needs for its support fragment manager.
                    AppCompatActivity activity = (AppCompatActivity) context;
                    (AddSongToPlaylistDialog.newInstance(false, songs.get(getAdapterPosition()).getId())).show(activity.getSupportFragmentManager(), "AddToPlaylist");
                    break;
            }
            return true;
        }

        private void shareSong() {
            // The builder needs an Activity, so the holder's context must be one.
            Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) context)
                    .setType("text/*")
                    .setText("https://app.songshare.example/single/" + songs.get(getAdapterPosition()).getId())
                    .getIntent();
            // Starting the intent only when some app resolves it avoids an
            // ActivityNotFoundException when nothing can handle a text share.
            if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(shareIntent);
            }
        }

        private boolean connectionAvailable() {
            DataConnection connection = new DataConnection(context);
            return connection.isConnected();
        }

        /**
         * The checks run in order: songs with an empty UPC are skipped silently, then a missing
         * connection gets a toast, and only after that is the stored user read.
         */
        private void followArtist() {

            if (songs.get(getAdapterPosition()).getUpc().isEmpty()){
                return;
            }

            if (!connectionAvailable()) {
                Toast.makeText(context, context.getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
                return;
            }

            // Only the user row with id 1 is read; a missing user or an empty email shuts the app
            // down and finishes the activity rather than sending the request.
            UserModel userModel = UserModel.getUser(1L);
            if (userModel != null) {
                String email = userModel.getEmail();
                if (!TextUtils.isEmpty(email)){
                    String country = userModel.getCountryCode();
                    // The user's country code is passed as both country and network country; the
                    // task cuts the second one down to two characters.
                    new FollowArtistTask(email, country, country, songs.get(getAdapterPosition()).getArtist(), songs.get(getAdapterPosition()).getUpc())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://service.songshare.example/app_service/user.php?process_id=11");
                } else {
                    Log.e(TAG, "empty email in WhatsNewAdapter");
                    Util.shutdown(context);
                    ((Activity)context).finish();
                }

            } else {
                Toast.makeText(context, context.getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, "null user observed");
                Util.shutdown(context);
                ((Activity)context).finish();
            }
        }

        /**
         * Runs the follow request off the main thread and hands the parsed reply, or null on any
         * failure, back to the holder on the main thread.
         */
        private class FollowArtistTask extends AsyncTask<String, Void, JSONObject> {

            private String email;
            private String country;
            private String networkCountry;
            private String artist;
            private String upc;
            /**
             * Kept in a field so the finally block can close it whatever path the try block takes.
             */
            private Response response;

            public FollowArtistTask(String email, String country, String networkCountry, String artist, String upc) {
                this.email = email;
                this.country = country;
                // Only the first two characters are kept, so "GBR" becomes "GB", while "US" or ""
                // pass through unchanged.
                if (networkCountry.length() > 2) {
                    this.networkCountry = networkCountry.substring(0, 2);
                } else {
                    this.networkCountry = networkCountry;
                }
                this.artist = artist;
                this.upc = upc;
            }

            @Override
            protected JSONObject doInBackground(String... urls) {
                // Connect, read and write each use OkHttp's default timeout of 10 seconds.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build();

                // All six values go into a form-encoded POST body.
                FormBody.Builder formBuilder = new FormBody.Builder()
                        .add("api_client_code", "YOUR_API_CLIENT_CODE")
                        .add("email", email)
                        .add("country", country)
                        .add("network_country", networkCountry)
                        .add("artist_name", artist)
                        .add("upc", upc);

                FormBody formBody = formBuilder.build();

                // Only the first URL passed to executeOnExecutor is used; the Authorization header
                // value comes from Util.
                Request request = new Request.Builder()
                        .url(urls[0])
                        .addHeader("Authorization", Util.getAuthorization())
                        .post(formBody)
                        .build();

                try {
                    response = okHttpClient.newCall(request).execute();
                    // A non-2xx status is turned into an exception, so it ends in the same catch
                    // branch and null result as network and JSON parse errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    String reply = response.body().string();
                    JSONObject jsonObject = new JSONObject(reply);
                    response.close();
                    return jsonObject;

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, String.valueOf(e.getMessage()));
                } finally {
                    // Close runs on success and failure alike, which releases the connection even
                    // when reading the body or parsing throws.
                    if (response != null) {
                        response.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground, so the toast shows while the
                // request is in flight.
                Toast.makeText(context, context.getString(R.string.processing), Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(JSONObject reply) {
                super.onPostExecute(reply);
                // onPostExecute runs on the main thread, so the handler can show toasts and finish
                // the activity directly.
                handleFollowArtistResponse(reply);
            }
        }

        @Override
        public void onClick(DialogPlus dialog, View view) {
            // Only the close and play buttons are handled; clicks on any other dialog view are
            // ignored and leave the dialog open.
            if (view.getId() == R.id.dialog_close) {
                dialog.dismiss();
            } else if (view.getId() == R.id.play_button) {
                SongData song = songs.get(getAdapterPosition());
                // The player receives only the row index and the source tag "WhatsNew", not the
                // song, so it must resolve the song from that index.
                Intent songIntent = new Intent(context, PlayerActivity.class).putExtra("Position", getAdapterPosition());
                songIntent.putExtra("From", "WhatsNew");
                context.startActivity(songIntent);
                dialog.dismiss();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            SongData song = songs.get(getAdapterPosition());
            Intent songIntent = new Intent(context, PlayerActivity.class).putExtra("Position", getAdapterPosition());
            songIntent.putExtra("From", "WhatsNew");
            context.startActivity(songIntent);
            // Returning true consumes the long press, so the row's plain click listener does not
            // also open the info dialog.
            return true;
        }

        private void handleFollowArtistResponse(JSONObject reply) {
            int position = getAdapterPosition();
            // A holder no longer bound to a row reports NO_POSITION, and the name falls back to an
            // empty string instead of indexing the list with -1.
            String artistName = position == RecyclerView.NO_POSITION ? "" : songs.get(position).getArtist();
            if (reply != null && 200 == reply.optInt("response_code", 0)){
                // The artist name is read from whatever row this holder shows when the reply
                // arrives, not from the name that was sent, and is empty when it shows none.
                Toast.makeText(context, context.getString(R.string.artist_followed, artistName), Toast.LENGTH_LONG).show();
            } else {
                // optInt returns 0 for a missing code, so replies without one reach the final
                // branch with the network error message, as does a null reply.
                if (reply != null && 403 == reply.optInt("response_code", 0)){
                    Util.shutdown(context);
                    ((Activity)context).finish();
                } else if (reply != null && 201 == reply.optInt("response_code", 0)){
                    Toast.makeText(context, context.getString(R.string.could_not_follow, artistName), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
                }
                // Every outcome other than 200 is logged, including the 403 shutdown and the 201
                // could-not-follow cases.
                Log.e(TAG, "failed to follow artist");
            }
        }
    }
}
