/*
 * Backs a RecyclerView of new singles, each row showing a title, artist and cover, with an
 * optional trailing link row that opens the full list. The constructor may append that link row as
 * a SongData whose title is the view-all string, and each holder handler compares the bound title
 * with that string to choose between opening AllLayerContentActivity and acting on a real song. A
 * tap opens a song info dialog whose play button, like a long press, starts PlayerActivity with
 * the row position. The overflow menu shares the song, adds it to a playlist, opens the artist
 * profile or posts a follow request on a background task.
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

import app.elvidex.com.meplay.AllLayerContentActivity;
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

public class WhatsNewListAdapter extends RecyclerView.Adapter<WhatsNewListAdapter.WhatsNewHolder>
{
    public static final String TAG = "WhatsNewListAdapter";
    /**
     * Read directly by the inner holders through the adapter position, so every handler sees the
     * same list, including any appended link row.
     */
    List<SongData> songs;
    private Context context;

    /**
     * When isHomepage is true the link row is appended to the caller's own list, so the list
     * passed in grows by one and getItemCount counts it.
     */
    public WhatsNewListAdapter(Context c, List<SongData> songs, boolean isHomepage)
    {
        this.songs = songs;
        if (isHomepage)
        {
            // The marker row carries only a title, so any row whose title equals the view-all
            // string is later treated as the link, not as a song.
            this.songs.add(new SongData(c.getString(R.string.view_all)));
        }
        this.context = c;
    }

    @Override
    public @NonNull
    WhatsNewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_playlist, viewGroup, false);

        // The holder gets the adapter's context rather than the parent's, and later casts it to
        // Activity and AppCompatActivity, so the adapter must be built with an activity context.
        return new WhatsNewHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull WhatsNewHolder holder, int i)
    {
        holder.bindWhatsNew(songs.get(i));
    }

    @Override
    public int getItemCount()
    {
        return songs.size();
    }

    /**
     * Serves as its own listener for row taps, long presses, popup menu items and the song info
     * dialog buttons, so each handler looks up the current song by adapter position when it fires.
     */
    public class WhatsNewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
            OnClickListener, View.OnLongClickListener
    {
        public TextView artist;
        public TextView title, userName, likeCount, followerCount, creationDate, notificationDate;
        public ImageView userIcon, itemIcon, likeIcon, background, overflow;
        public TextView textual;
        private Context context;
        private View item;
        private PopupMenu popupMenu;
        private int popupMenuId = R.menu.singles_menu;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
        private String followedArtist;

        public WhatsNewHolder(Context context, View view)
        {
            super(view);
            this.context = context;

            title = view.findViewById(R.id.title);
            userName = view.findViewById(R.id.user_name);
            likeCount = view.findViewById(R.id.likes);
            likeIcon = view.findViewById(R.id.like_icon);
            followerCount = view.findViewById(R.id.follower_count);
            creationDate = view.findViewById(R.id.creation_date);
            notificationDate = view.findViewById(R.id.notification_date);
            artist = view.findViewById(R.id.tv_artist);
            itemIcon = view.findViewById(R.id.item_icon);
            userIcon = view.findViewById(R.id.user_icon);
            background = view.findViewById(R.id.image);
            overflow = view.findViewById(R.id.overflow);
            textual = view.findViewById(R.id.textual);

            // The popup is built and inflated once per holder and reused across rebinds, since
            // menu actions resolve the song at click time rather than binding it here.
            popupMenu = new PopupMenu(context, overflow);
            popupMenu.inflate(this.popupMenuId);
            popupMenu.setOnMenuItemClickListener(this);
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    popupMenu.show();
                }
            });

            item = view;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * Every optional view is hidden first so a recycled holder never keeps visibility from the
         * row it showed before, then one of two layouts is switched on.
         */
        private void bindWhatsNew(SongData song)
        {
            userIcon.setVisibility(View.GONE);
            itemIcon.setVisibility(View.GONE);
            followerCount.setVisibility(View.GONE);
            artist.setVisibility(View.GONE);
            likeCount.setVisibility(View.GONE);
            likeIcon.setVisibility(View.GONE);
            creationDate.setVisibility(View.GONE);
            notificationDate.setVisibility(View.GONE);

            // Link row: only the centred text is shown, and the overflow is hidden so no song menu
            // opens on it.
            if (song.getTitle().equals(context.getString(R.string.view_all)))
            {
                textual.setVisibility(View.VISIBLE);
                textual.setText(context.getString(R.string.view_all));
                overflow.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
                userName.setVisibility(View.GONE);
            }
            else
            {
                textual.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
                title.setText(song.getTitle());
                userName.setVisibility(View.VISIBLE);
                userName.setText(song.getArtist());
                // The placeholder is loaded first so a recycled row never keeps an old cover; when
                // the song has a cover name it is then replaced by the S3 download into the same
                // view.
                Glide.with(context)
                        .load(R.drawable.list_item_placeholder)
                        .into(background);

                String coverImage = song.getCoverImage();
                if(!TextUtils.isEmpty(coverImage))
                {
                    Util util = new Util();
                    util.downloadFromS3(context, coverImage, background);
                }

                overflow.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at click time, so the song matches the row as currently laid
            // out, not as it was when bound.
            SongData song = songs.get(this.getAdapterPosition());

            if(song.getTitle().equals(context.getString(R.string.view_all)))
            {
                Intent i = new Intent(context, AllLayerContentActivity.class);
                i.putExtra(AllLayerContentActivity.TAG, song.getTitle());
                // Opens the full list as singles under the what's new title; Position travels here
                // as the string "1", while PlayerActivity later receives an int.
                i.putExtra("ContentType", "single").putExtra("Position", "1").putExtra("Title", context.getString(R.string.whats_new));
                context.startActivity(i);
            }
            else
            {
                // Call CustomDialog
                CustomDialog.songInfoDialog(context, song, this);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem)
        {
            switch (menuItem.getItemId())
            {
                case R.id.action_share:
                    shareSong();
                    break;
                case R.id.action_add_playlist:
                    // Requires the context to be an AppCompatActivity, because the playlist dialog
                    // is shown through its support fragment manager.
                    AppCompatActivity appCompatActivity = (AppCompatActivity) context;
                    AddSongToPlaylistDialog d = AddSongToPlaylistDialog.newInstance(false, songs.get(this.getAdapterPosition()).getId());
                    d.show(appCompatActivity.getSupportFragmentManager(), "AddToPlaylist");
                    break;
                case R.id.action_follow:
                    followArtist();
                    break;
                case R.id.action_artist_profile:
                    Intent intent = new Intent(context, ArtistProfileActivity.class);
                    intent.putExtra("artist", songs.get(this.getAdapterPosition()).getArtist());
                    intent.putExtra("upc", songs.get(this.getAdapterPosition()).getUpc());
                    context.startActivity(intent);
                    break;
            }

            // Returns true for every item id, including ids not matched above, so the click counts
            // as handled either way.
            return true;
        }

        private void shareSong()
        {
            // The share link is the song id appended to a fixed web path, sent as plain text.
            String shareURL = "https://app.music-share.example/single/" + songs.get(this.getAdapterPosition()).getId();
            String mimeType = "text/*";

            Intent intent = ShareCompat.IntentBuilder.from((Activity) context)
                    .setType(mimeType)
                    .setText(shareURL)
                    .getIntent();

            // Starts the chooser target only when some app can handle the intent, so a device with
            // no share target does nothing instead of throwing.
            if (intent.resolveActivity(context.getPackageManager()) != null)
            {
                context.startActivity(intent);
            }
        }

        private boolean connectionAvailable()
        {
            return new DataConnection(context).isConnected();
        }

        /**
         * Checks in order: the song has a UPC, a connection exists, a stored user exists, and that
         * user has an email; only then is the request sent.
         */
        private void followArtist()
        {
            // A song with an empty UPC is skipped silently, with no toast.
            if (!songs.get(this.getAdapterPosition()).getUpc().isEmpty())
            {
                if (connectionAvailable())
                {
                    // The signed-in user is read from the local row with id 1; a missing user or
                    // missing email shuts the app down and finishes the activity.
                    UserModel u = UserModel.getUser(1L);
                    if (u != null)
                    {
                        String email = u.getEmail();
                        if (TextUtils.isEmpty(email))
                        {
                            Log.e(TAG, "empty email in WhatsNewAdapter");
                            Util.shutdown(context);
                            ((Activity) context).finish();
                        }
                        else
                        {
                            String country = u.getCountryCode();
                            // The user's country is passed both as country and as network country;
                            // the task trims the second to two characters.
                            FollowArtistTask followArtistTask = new FollowArtistTask(
                                    email, country, country, songs.get(this.getAdapterPosition()).getArtist(),
                                    songs.get(this.getAdapterPosition()).getUpc());
                            // Run on the thread pool executor so the request does not wait behind
                            // other AsyncTasks on the default serial executor; the URL goes in as
                            // the single parameter.
                            followArtistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.music-share.example/app_service/user.php?process_id=11");
                        }
                    }
                    else
                    {
                        Toast.makeText(context, context.getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                        Log.e(TAG, "null user observed");
                        Util.shutdown(context);
                        ((Activity) context).finish();
                    }
                }
                else
                {
                    Toast.makeText(context, context.getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onClick(DialogPlus dialog, View view)
        {
            if (view.getId() == R.id.dialog_close)
            {
                dialog.dismiss();
            }
            else if (view.getId() == R.id.play_button)
            {
                SongData song = songs.get(this.getAdapterPosition());
                if(song.getTitle().equals(context.getString(R.string.view_all)))
                {
                    Intent i = new Intent(context, AllLayerContentActivity.class);
                    i.putExtra(AllLayerContentActivity.TAG, song.getTitle());
                    i.putExtra("ContentType", "single").putExtra("Position", "1").putExtra("Title", context.getString(R.string.whats_new));
                    context.startActivity(i);
                }
                else
                {
                    Intent playSinglesIntent = new Intent(context, PlayerActivity.class)
                            .putExtra("Position", this.getAdapterPosition());
                    playSinglesIntent.putExtra("From", "WhatsNew");
                    context.startActivity(playSinglesIntent);
                }
                dialog.dismiss();
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            SongData song = songs.get(this.getAdapterPosition());
            if(song.getTitle().equals(context.getString(R.string.view_all)))
            {
                Intent intent = new Intent(context, AllLayerContentActivity.class);
                intent.putExtra(AllLayerContentActivity.TAG, song.getTitle());
                intent.putExtra("ContentType", "single").putExtra("Position", "1").putExtra("Title", context.getString(R.string.whats_new));
                context.startActivity(intent);
            }
            else
            {
                Intent playSinglesIntent = new Intent(context, PlayerActivity.class)
                        .putExtra("Position", this.getAdapterPosition());
                playSinglesIntent.putExtra("From", "WhatsNew");
                context.startActivity(playSinglesIntent);
            }

            return true;
        }

        /**
         * Posts the follow form off the main thread and hands the parsed JSON, or null on any
         * failure, back to handleFollowArtistResponse on the main thread.
         */
        private class FollowArtistTask extends AsyncTask<String, Void, JSONObject>
        {
            private String email, country, artist, networkCountry, upc;
            private Response response;

            public FollowArtistTask(String email, String country, String networkCountry, String artist, String upc)
            {
                this.email = email;
                this.country = country;
                // Keeps at most the first two characters, e.g. "USA" becomes "US", while "U" or
                // "US" pass through unchanged.
                this.networkCountry = ((networkCountry.length() > 2) ? networkCountry.substring(0, 2) : networkCountry);
                this.artist = artist;
                this.upc = upc;
            }

            @Override
            protected JSONObject doInBackground(String... strings)
            {
                // In OkHttp a timeout of zero means no timeout, so connect, read and write may
                // each wait indefinitely.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(0, TimeUnit.SECONDS)
                        .readTimeout(0, TimeUnit.SECONDS)
                        .writeTimeout(0, TimeUnit.SECONDS)
                        .build();

                FormBody body = new FormBody.Builder()
                        .add("api_client_code", "YOUR_API_CLIENT_CODE")
                        .add("email", email)
                        .add("country", country)
                        .add("network_country", networkCountry)
                        .add("artist_name", artist)
                        .add("upc", upc)
                        .build();

                // The target URL comes from the first execute argument, and the Authorization
                // header from Util.getAuthorization.
                Request request = new Request.Builder()
                        .url(strings[0])
                        .addHeader("Authorization", Util.getAuthorization())
                        .post(body)
                        .build();
                try
                {
                    response = client.newCall(request).execute();

                    // A non-2xx status is thrown so it lands in the catch below, and the task then
                    // returns null.
                    if (!response.isSuccessful())
                    {
                        throw new IOException("Unexpected code " + response);
                    }
                    else
                    {
                        // The body is parsed as a JSON object; a body that is not valid JSON also
                        // falls to the catch and yields null.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        response.close();
                        return jsonObject;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
                finally
                {
                    // Closes the response on every path that obtained one, whether it succeeded,
                    // failed the status check or failed to parse.
                    if (response != null)
                    {
                        response.close();
                    }
                }

                // Null tells the response handler that no usable reply arrived, which it reports
                // as a network error.
                return null;
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Shown on the main thread before the request starts, so the user sees feedback
                // while the call runs.
                Toast.makeText(context, context.getString(R.string.processing), Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject)
            {
                super.onPostExecute(jsonObject);
                // Stored on the holder before handling so the success and failure toasts can name
                // the artist.
                followedArtist = artist;
                handleFollowArtistResponse(jsonObject);
            }
        }

        /**
         * Branches on response_code in the JSON: 200 confirms, 403 shuts the app down and finishes
         * the activity, 201 reports the follow could not be done, and anything else, including
         * null or a missing code read as 0, shows the network error.
         */
        private void handleFollowArtistResponse(JSONObject response)
        {
            if (response != null && 200 == response.optInt("response_code", 0))
            {
                Toast.makeText(context, context.getString(R.string.artist_followed, followedArtist), Toast.LENGTH_LONG).show();
            }
            else
            {
                if (response != null && 403 == response.optInt("response_code", 0))
                {
                    // Authorization Failed
                    Util.shutdown(context);
                    ((Activity) context).finish();
                }
                else if ((response != null && 201 == response.optInt("response_code", 0)))
                {
                    Toast.makeText(context, context.getString(R.string.could_not_follow, followedArtist), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(context, context.getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
                }

                // Logged for every outcome other than 200, including the 403 shutdown path.
                Log.e(TAG, "failed to follow artist");
            }
        }
    }
}
