/*
 * Shows a mixed activity feed (new singles, albums and playlists, friends, followers, ads and push
 * messages) in one card layout, turning each card's views on or off by feed type. Each holder
 * reads its entry from the adapter's list at the moment of an event, so taps, long presses, the
 * overflow menu and the close button all act on the entry currently at that position. Playback
 * honours the skip limit kept by the MusicService singleton: a tap opens an info dialog, a long
 * press opens the player directly, and a blocked request shows the upgrade dialog instead. Likes,
 * follows, shares and push clicks are sent as broadcasts built from the action strings below. The
 * context must be an Activity, since several paths cast it and finish it.
 */
package app.elvidex.com.meplay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import app.elvidex.com.meplay.DeepLinkHandlerActivity;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.UserProfileActivity;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.fragment.AddSongToPlaylistDialog;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Feed;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.FeedModel;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holders never cache the Feed they were bound with; every listener calls
 * feeds.get(getAdapterPosition()) again, so removing or reordering entries changes what a later
 * click acts on.
 */
public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.FeedHolder> {

    /**
     * Shared by the adapter, its holders and the network task, so all their log lines filter under
     * one tag.
     */
    public static final String TAG = "FeedListAdapter";
    /**
     * Each action string names a broadcast sent through context.sendBroadcast; the matching Intent
     * field below carries it, and the extras added before sending describe the song, album,
     * playlist, artist or user involved.
     */
    public static final String EXT_ACTION_LIKE = "app.elvidex.com.meplay.LIKE";
    public static final String EXT_ACTION_UNLIKE = "app.elvidex.com.meplay.UNLIKE";
    public static final String EXT_ACTION_UNFOLLOW_USER = "app.elvidex.com.meplay.UNFOLLOW_USER";
    public static final String EXT_ACTION_FOLLOW_USER = "app.elvidex.com.meplay.FOLLOW_USER";
    public static final String EXT_ACTION_FOLLOW_ARTIST = "app.elvidex.com.meplay.FOLLOW_ARTIST";
    public static final String EXT_ACTION_UNFOLLOW_ARTIST = "app.elvidex.com.meplay.UNFOLLOW_ARTIST";
    public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";
    public static final String EXT_ACTION_PUSH_CLICK = "app.elvidex.com.meplay.PUSH_CLICK";

    /**
     * The constructor replaces this empty list with the caller's list, which is then changed in
     * place (close button, friend and follower clicks) and handed to MusicService.setCurrentPool,
     * so the caller and the service see the same removals.
     */
    private List<Feed> feeds = new ArrayList<>();
    /**
     * Must be an Activity: initUser, the share methods, getArtist and handleArtistProfileResponse
     * cast it to Activity, and add-to-playlist casts it to AppCompatActivity.
     */
    private Context context;
    /**
     * Null when no stored user row exists; in that case initUser has already finished the
     * activity. Only getArtist reads it.
     */
    private UserModel user;
    /**
     * The broadcast Intents are built once and reused for every send; putExtra overwrites a key
     * that is already there, but keys added by an earlier send stay on the Intent, so a like sent
     * for an album still carries any playlist extras from an earlier playlist like.
     */
    private Intent likeIntent;
    private Intent unlikeIntent;
    private Intent followArtist;
    private Intent unfollowArtist;
    private Intent followUser;
    private Intent unfollowUser;
    private Intent shareIntent;
    private Intent pushClickIntent;

    @Override
    @NonNull
    public FeedHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The holder gets the
        // adapter's context rather than the parent's, and it later casts that context to Activity.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed, parent, false);

        return new FeedHolder(context, v);
    }

    /**
     * The context is stored before initUser runs, because initUser needs it for the toast, the
     * shutdown call and finish().
     */
    public FeedListAdapter(Context context, List<Feed> feeds) {
        this.feeds = feeds;
        this.context = context;
        // initUser also assigns the field directly, so the assignment here only repeats its
        // result.
        user = initUser();
        // All eight broadcast Intents are created here, so every holder of this adapter sends
        // through the same instances.
        likeIntent = new Intent(EXT_ACTION_LIKE);
        unlikeIntent = new Intent(EXT_ACTION_UNLIKE);
        followArtist = new Intent(EXT_ACTION_FOLLOW_ARTIST);
        unfollowArtist = new Intent(EXT_ACTION_UNFOLLOW_ARTIST);
        followUser = new Intent(EXT_ACTION_FOLLOW_USER);
        unfollowUser = new Intent(EXT_ACTION_UNFOLLOW_USER);
        shareIntent = new Intent(EXT_ACTION_SHARE);
        pushClickIntent = new Intent(EXT_ACTION_PUSH_CLICK);
    }

    /**
     * Loads the user stored under id 1. When there is none, it shows a long toast, logs the error,
     * calls Util.shutdown, finishes the hosting activity and returns null; construction still
     * completes, leaving the adapter with a null user.
     */
    private UserModel initUser() {
        user = UserModel.getUser(1L);

        if (user == null) {
            Toast.makeText(context, context.getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(context);
            ((Activity) context).finish();
            return null;
        } else {
            return user;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FeedHolder holder, int position) {
        // All type-specific work happens in FeedHolder.bindFeed, which reads the current position
        // again for its follow and like lookups.
        holder.bindFeed(feeds.get(position));
    }

    @Override
    public int getItemCount() {
        // Follows the live list, so removals made by the close button or profile clicks are
        // counted as soon as they happen.
        return feeds.size();
    }

    /**
     * Shown wherever playback is blocked by the skip limit. The positive button opens
     * SubscriptionUpgradeActivity; any button, positive or not, dismisses the dialog.
     */
    private void displaySkipTimeLimitDialog() {
        new DialogManager(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts the upgrade screen; the other buttons just close
                // the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    context.startActivity(new Intent(context, SubscriptionUpgradeActivity.class));
                }
                dialog.dismiss();
            }
        })
                .createDialog(context.getString(R.string.skip_time_up), context.getString(R.string.ok),
                        context.getString(R.string.upgrade), context.getString(R.string.account));
    }

    /**
     * An inner (non-static) class, so each holder reaches the adapter's list, broadcast Intents,
     * user and skip-limit dialog. The holder is itself the listener for row taps, popup items, the
     * DialogPlus song-info dialog and long presses.
     */
    public class FeedHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            PopupMenu.OnMenuItemClickListener, OnClickListener, View.OnLongClickListener {

        private ImageView background;
        private ImageView userIcon;
        private ImageView profileImage;
        private ImageView close;
        private ImageView likeIcon;
        private ImageView overflow;
        private TextView feedMessage;
        private TextView likes;
        private TextView action;
        private TextView subMessage;

        /**
         * Copy of the adapter's context passed in by onCreateViewHolder; it shadows the adapter
         * field inside the holder.
         */
        private Context context;

        /**
         * One popup per holder, anchored to the overflow icon; bindFeed clears it and inflates the
         * matching menu on every bind.
         */
        private PopupMenu popupMenu;
        /**
         * The playlist menu is inflated only for playlist cards; single and album cards both use
         * the singles menu.
         */
        private int playlistMenuId = R.menu.playlist_menu;
        private int singlesMenuId = R.menu.singles_menu;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;

        /**
         * Root view of the card; it receives both the tap and the long-press listeners.
         */
        private View item;

        /**
         * Posts a form to the URL given as the first execute() argument, parses the reply body as
         * JSON on a pool thread, and passes the object (or null on any failure) to
         * handleArtistProfileResponse on the main thread.
         */
        private class LoadArtistProfileTask extends AsyncTask<String, Void, JSONObject> {

            private String email;
            private String networkCountry;
            private String artist;
            private String upc;
            /**
             * Kept as a field so the catch block can close a response that was received before the
             * failure.
             */
            private Response response;

            public LoadArtistProfileTask(String email, String networkCountry, String artist, String upc) {
                this.email = email;
                // Only the first two characters of the country are sent, e.g. "ABC" becomes "AB"
                // while "US" stays as it is; a null country throws NullPointerException here in
                // the constructor.
                this.networkCountry = networkCountry.length() > 2 ? networkCountry.substring(0, 2) : networkCountry;
                this.artist = artist;
                this.upc = upc;
            }

            @Override
            protected JSONObject doInBackground(String... params) {

                JSONObject responseJSON;

                // A timeout of zero turns off OkHttp's connect, read and write limits, so a
                // stalled call waits without any time limit on its pool thread.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(0, TimeUnit.SECONDS)
                        .readTimeout(0, TimeUnit.SECONDS)
                        .writeTimeout(0, TimeUnit.SECONDS)
                        .build();

                // All form values come from the constructor; the country has already been cut to
                // at most two characters.
                FormBody formBody = new FormBody.Builder()
                        .add("api_client_code", "YOUR_API_CLIENT_CODE")
                        .add("email", email)
                        .add("network_country", networkCountry)
                        .add("artist_name", artist)
                        .add("upc", upc)
                        .build();

                // params[0] is the endpoint URL passed to executeOnExecutor; the Authorization
                // header value comes from Util.
                Request request = new Request.Builder().url(params[0])
                        .addHeader("Authorization", Util.getAuthorization())
                        .post(formBody)
                        .build();

                try {
                    // execute() blocks the background thread until the reply arrives or the call
                    // fails.
                    response = client.newCall(request).execute();

                    // Any non-2xx status is turned into an IOException so it takes the same catch
                    // path and yields null.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }

                    // string() reads the whole body into memory; a body that is not valid JSON
                    // throws JSONException, which the catch block also handles.
                    String jsonData = response.body().string();
                    responseJSON = new JSONObject(jsonData);
                    // Closed only after the body has been read, since the body cannot be read once
                    // the response is closed.
                    response.close();

                    return responseJSON;

                } catch (Exception e) {
                    // Still null when execute() itself threw, so it is closed only when a response
                    // was actually received.
                    if (response != null)
                        response.close();
                    e.printStackTrace();
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }

                // Null is the only failure signal; handleArtistProfileResponse treats it as a
                // failed lookup.
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(JSONObject responseJSON) {
                super.onPostExecute(responseJSON);
                // Runs on the main thread, so the handler may finish the activity.
                handleArtistProfileResponse(responseJSON);
            }
        }

        /**
         * Listeners are attached once per holder here, not per bind; each one looks up the entry
         * at the current adapter position when it fires.
         */
        public FeedHolder(Context context, @NonNull View itemView) {
            super(itemView);

            this.context = context;

            background = itemView.findViewById(R.id.image);
            userIcon = itemView.findViewById(R.id.user_icon);
            close = itemView.findViewById(R.id.ic_close);
            likeIcon = itemView.findViewById(R.id.like_icon);

            overflow = itemView.findViewById(R.id.overflow);
            profileImage = itemView.findViewById(R.id.profile_image);
            feedMessage = itemView.findViewById(R.id.feed_message);
            subMessage = itemView.findViewById(R.id.feed_sub_message);
            likes = itemView.findViewById(R.id.likes);
            action = itemView.findViewById(R.id.action);

            // Anchored to the overflow icon so the menu opens beside it; item clicks go to
            // onMenuItemClick.
            popupMenu = new PopupMenu(context, overflow);
            popupMenu.setOnMenuItemClickListener(this);

            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });

            // The author icon opens the artist profile for singles and albums and the creator's
            // user profile for playlists; other types do nothing.
            userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read at click time, so the tap acts on whatever entry now sits at this
                    // holder's position.
                    Feed feed = feeds.get(getAdapterPosition());
                    // author action
                    if (feed.getType().equals("single") || feed.getType().equals("album")) {
                        Intent intent = new Intent(context, ArtistProfileActivity.class);

                        if (feed.getType().equals("single")) {
                            intent.putExtra("artist", feed.getNewSong().getArtist());
                        } else {
                            intent.putExtra("artist", feed.getNewAlbum().getArtistName());
                        }

                        context.startActivity(intent);
                    } else if (feed.getType().equals("playlist")) {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("gen_id", feed.getNewPlaylist().getCreator().getGenid());
                        intent.putExtra("user_name", feed.getNewPlaylist().getCreator().getUserName());
                        context.startActivity(intent);
                    }
                }
            });

            // Toggles following for friend and follower cards. The current state is read from the
            // button text, which bindFeed set from isFollowed; the broadcast is sent first and the
            // text is flipped after it.
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Feed feed = feeds.get(getAdapterPosition());

                    if (feed.getType().equals("friend")) {
                        // Comparing against the follow string means any other text, unfollow
                        // included, takes the unfollow branch.
                        if (action.getText().equals(context.getString(R.string.follow))) {
                            followCreator(feed.getFriend().getGenid());
                            action.setText(context.getString(R.string.unfollow));
                        } else {
                            unFollowCreator(feed.getFriend().getGenid());
                            action.setText(context.getString(R.string.follow));
                        }
                    } else if (feed.getType().equals("follower")) {

                        if (action.getText().equals(context.getString(R.string.follow))) {
                            followCreator(feed.getNewFollower().getGenid());
                            action.setText(context.getString(R.string.unfollow));
                        } else {
                            unFollowCreator(feed.getNewFollower().getGenid());
                            action.setText(context.getString(R.string.follow));
                        }
                    }
                }
            });

            // Deletes the stored FeedModel row for the entry, keyed by its type and an id (song or
            // album id turned into a string, playlist id, user genid, or the first push id), then
            // removes the card. Types with no case, such as ad or artist, skip the deletion but
            // the card is still removed.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Feed feed = feeds.get(getAdapterPosition());

                    switch (feed.getType()) {
                        case "single": {
                            // Numeric ids are looked up in their string form, e.g. song id 42 is
                            // stored under "42".
                            FeedModel feedModel = FeedModel.getFeed("single", String.valueOf(feed.getNewSong().getId()));
                            // A missing row is skipped, so closing a card that was never stored
                            // only removes it from the screen.
                            if (feedModel != null)
                                feedModel.delete();
                            break;
                        }

                        case "album": {
                            FeedModel feedModel = FeedModel.getFeed("album", String.valueOf(feed.getNewAlbum().getId()));
                            if (feedModel != null)
                                feedModel.delete();
                            break;
                        }

                        case "playlist": {
                            FeedModel feedModel = FeedModel.getFeed("playlist", feed.getNewPlaylist().getPlaylistId());
                            if (feedModel != null)
                                feedModel.delete();
                            break;
                        }

                        case "friend": {
                            FeedModel feedModel = FeedModel.getFeed("friend", feed.getFriend().getGenid());
                            if (feedModel != null)
                                feedModel.delete();
                            break;
                        }

                        case "follower": {
                            FeedModel feedModel = FeedModel.getFeed("follower", feed.getNewFollower().getGenid());
                            if (feedModel != null)
                                feedModel.delete();
                            break;
                        }

                        case "push": {
                            // Push feeds are keyed by the first entry of their push array, which
                            // must hold at least one element.
                            FeedModel feedModel = FeedModel.getFeed("push", feed.getNewPush()[0].getId());
                            if (feedModel != null)
                                feedModel.delete();
                            break;
                        }
                    }
                    // Only the adapter's list changes here; MusicService's feed list is left as it
                    // is, unlike the friend and follower tap paths.
                    feeds.remove(getAdapterPosition());
                    notifyItemRemoved(getAdapterPosition());
                }
            });

            // The root view gets both listeners; onLongClick returns true, so a long press does
            // not also trigger onClick.
            item = itemView;
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }

        /**
         * Renders one entry by type. The popup menu and the two message views are reset first, and
         * each branch then sets the rest of the views it uses.
         */
        private void bindFeed(Feed feed) {

            // inflate() adds items to the existing menu, so without this clear a recycled holder
            // would show the items of every earlier bind.
            popupMenu.getMenu().clear();
            feedMessage.setVisibility(View.VISIBLE);
            subMessage.setVisibility(View.VISIBLE);

            // The menu and message views are reset above. Every branch sets the visibility of
            // every other view it uses because holders are recycled
            // across feed types. A view left hidden or shown by the previous type would otherwise
            // leak into this card. "friend" has its own if, and none of the else-if branches below
            // match it, so no card runs two branches.
            if (feed.getType().equals("friend")) {
                userIcon.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
                likes.setVisibility(View.GONE);
                overflow.setVisibility(View.GONE);
                action.setVisibility(View.VISIBLE);
                profileImage.setVisibility(View.VISIBLE);
                // Both strings come from resources; the full name is built as first name, a space,
                // then last name.
                feedMessage.setText(context.getString(R.string.your_facebook_friend));
                subMessage.setText(context.getString(R.string.is_on_elvidex,
                        feed.getFriend().getFirstName() + " " + feed.getFriend().getLastName()));

                // The placeholder background is cached on disk by Glide because it is the same
                // image for every friend and follower card.
                Glide.with(context)
                        .load(R.drawable.profile_placeholder_background)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(background);
                // The avatar placeholder is drawn first, and the profile download replaces it only
                // when an image URL is present.
                Glide.with(context)
                        .load(R.drawable.user_avatar)
                        .into(profileImage);
                if (!TextUtils.isEmpty(feed.getFriend().getProfileImage())) {
                    new Util().downloadProfileImageBitmap(context, feed.getFriend().getProfileImage(), 4, profileImage);
                }
                // isFollowed looks up the entry at the adapter position, not the feed argument
                // passed to bindFeed.
                action.setText(isFollowed() ? context.getString(R.string.unfollow) : context.getString(R.string.follow));
            }

            if (feed.getType().equals("follower")) {
                userIcon.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
                likes.setVisibility(View.GONE);
                overflow.setVisibility(View.GONE);
                action.setVisibility(View.VISIBLE);
                profileImage.setVisibility(View.VISIBLE);

                String userName = feed.getNewFollower().getUserName();

                // An empty user name falls back to "User-" plus the genid, e.g. genid "abc" shows
                // "User-abc".
                feedMessage.setText(userName.isEmpty() ? "User-" + feed.getNewFollower().getGenid() : userName);
                // The follow message is formatted with an empty argument, so only its fixed text
                // is shown.
                subMessage.setText(context.getString(R.string.followed_you, ""));

                Glide.with(context)
                        .load(R.drawable.profile_placeholder_background)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(background);
                Glide.with(context)
                        .load(R.drawable.user_avatar)
                        .into(profileImage);
                if (!TextUtils.isEmpty(feed.getNewFollower().getProfileImage())) {
                    new Util().downloadProfileImageBitmap(context, feed.getNewFollower().getProfileImage(), 4, profileImage);
                }
                action.setText(isFollowed() ? context.getString(R.string.unfollow) : context.getString(R.string.follow));
            } else if (feed.getType().equals("single")) {
                // likeIcon and likes are hidden here and shown again further down, so their final
                // state on a single card is visible.
                action.setVisibility(View.GONE);
                profileImage.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
                likes.setVisibility(View.GONE);
                userIcon.setVisibility(View.VISIBLE);
                overflow.setVisibility(View.VISIBLE);
                feedMessage.setText(context.getString(R.string.new_single));
                // The sub message is formatted with two values in this order: the song title, then
                // the artist.
                subMessage.setText(context.getString(R.string._by_, feed.getNewSong().getTitle(), feed.getNewSong().getArtist()));
                Glide.with(context).load(R.drawable.list_item_placeholder).into(background);
                // With an empty cover URL no download runs and the list placeholder stays in
                // place.
                if (!TextUtils.isEmpty(feed.getNewSong().getCoverImage())) {
                    new Util().downloadFromS3(context, feed.getNewSong().getCoverImage(), background);
                }
                // Inflated after the clear in bindFeed, so the menu holds exactly the singles
                // items.
                popupMenu.inflate(singlesMenuId);
                likeIcon.setVisibility(View.VISIBLE);
                likes.setVisibility(View.VISIBLE);
                likes.setText(Util.formatNumber(feed.getNewSong().getStreamCount()));

                // findItem returns null when the inflated menu has no such item; the guard skips
                // the retitling in that case.
                MenuItem like = popupMenu.getMenu().findItem(R.id.action_like);
                if (like != null)
                    like.setTitle(isLiked() ? R.string.unlike : R.string.like);
                MenuItem follow = popupMenu.getMenu().findItem(R.id.action_follow);
                if (follow != null)
                    follow.setTitle(isFollowed() ? R.string.unfollow_artist : R.string.follow_artist);
            } else if (feed.getType().equals("album")) {
                action.setVisibility(View.GONE);
                profileImage.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
                likes.setVisibility(View.GONE);
                userIcon.setVisibility(View.VISIBLE);
                overflow.setVisibility(View.VISIBLE);
                feedMessage.setText(context.getString(R.string.new_album));
                subMessage.setText(context.getString(R.string._by_, feed.getNewAlbum().getTitle(), feed.getNewAlbum().getArtistName()));
                Glide.with(context).load(R.drawable.list_item_placeholder).into(background);
                // The album cover is taken from its first song, so an album with an empty song
                // array throws ArrayIndexOutOfBoundsException here.
                if (!TextUtils.isEmpty(feed.getNewAlbum().getSongs()[0].getCoverImage())) {
                    new Util().downloadFromS3(context, feed.getNewAlbum().getSongs()[0].getCoverImage(), background);
                }
                popupMenu.inflate(singlesMenuId);
                likeIcon.setVisibility(View.VISIBLE);
                likes.setVisibility(View.VISIBLE);
                likes.setText(Util.formatNumber(feed.getNewAlbum().getStreamCount()));

                MenuItem like = popupMenu.getMenu().findItem(R.id.action_like);
                if (like != null)
                    like.setTitle(isLiked() ? R.string.unlike : R.string.like);
                MenuItem follow = popupMenu.getMenu().findItem(R.id.action_follow);
                if (follow != null)
                    follow.setTitle(isFollowed() ? R.string.unfollow_artist : R.string.follow_artist);
            } else if (feed.getType().equals("playlist")) {
                action.setVisibility(View.GONE);
                profileImage.setVisibility(View.GONE);
                likeIcon.setVisibility(View.VISIBLE);
                likes.setVisibility(View.VISIBLE);
                userIcon.setVisibility(View.VISIBLE);
                overflow.setVisibility(View.VISIBLE);
                feedMessage.setText(context.getString(R.string.new_playlist));

                String userName = feed.getNewPlaylist().getCreator().getUserName();

                // Logs the whole creator object at error level on every playlist bind.
                Log.e(TAG, "Creator: " + feed.getNewPlaylist().getCreator().toString());

                // An empty creator name is shown as the anonymous string instead of a blank.
                subMessage.setText(context.getString(R.string._by_, feed.getNewPlaylist().getTitle(), userName.isEmpty() ? context.getString(R.string.anon) : userName));
                Glide.with(context).load(R.drawable.list_item_placeholder).into(background);
                // Playlists with no artwork fall back to the first song's cover, which needs at
                // least one song in the playlist.
                if (!TextUtils.isEmpty(feed.getNewPlaylist().getArtWork())) {
                    new Util().downloadPlaylistCover(context, feed.getNewPlaylist().getArtWork(), background);
                } else {
                    new Util().downloadFromS3(context, feed.getNewPlaylist().getSongs()[0].getCoverImage(), background);
                }
                popupMenu.inflate(playlistMenuId);
                likeIcon.setVisibility(View.VISIBLE);
                likes.setVisibility(View.VISIBLE);
                likes.setText(Util.formatNumber(feed.getNewPlaylist().getStreamCount()));

                MenuItem like = popupMenu.getMenu().findItem(R.id.action_like);
                if (like != null)
                    like.setTitle(isLiked() ? R.string.unlike : R.string.like);
                MenuItem follow = popupMenu.getMenu().findItem(R.id.action_follow);
                if (follow != null)
                    follow.setTitle(isFollowed() ? R.string.unfollow_creator : R.string.follow_creator);
            } else if (feed.getType().equals("artist")
                    || feed.getType().equals("listening to")) {
                // nothing to bind for these feed types
            } else if (feed.getType().equals("ad")) {
                // Ad cards hide every view except the background.
                action.setVisibility(View.GONE);
                profileImage.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
                likes.setVisibility(View.GONE);
                userIcon.setVisibility(View.GONE);
                overflow.setVisibility(View.GONE);
                feedMessage.setVisibility(View.GONE);
                subMessage.setVisibility(View.GONE);
                // The ad image is loaded straight from the song's cover URL through Glide, not
                // through the Util download helpers.
                Glide.with(context)
                        .load(feed.getNewSong().getCoverImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(background);
            } else if (feed.getType().equals("push")) {
                action.setVisibility(View.GONE);
                profileImage.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
                userIcon.setVisibility(View.GONE);
                overflow.setVisibility(View.GONE);
                // Push cards show the push title and message, and reuse the likes view to show the
                // creation time.
                feedMessage.setVisibility(View.VISIBLE);
                feedMessage.setText(feed.getNewPush()[0].getTitle());
                subMessage.setVisibility(View.VISIBLE);
                subMessage.setText(feed.getNewPush()[0].getMessage());
                Glide.with(context).load(R.drawable.list_item_placeholder).into(background);
                if (!TextUtils.isEmpty(feed.getNewPush()[0].getBannerUrl())) {
                    new Util().downloadPushBanner(context, feed.getNewPush()[0].getBannerUrl(), 4, background);
                }
                likes.setVisibility(View.VISIBLE);
                // getDateCreated must hold epoch milliseconds as digits; any other text throws
                // NumberFormatException out of bindFeed.
                likes.setText(parseDate(new Timestamp(Long.parseLong(feed.getNewPush()[0].getDateCreated()))));
            }
        }

        /**
         * Likes are looked up by playlist id for playlists and by album id for albums; every other
         * type uses 0, so a single checks the key "0". String.valueOf turns either kind of id into
         * the lookup key.
         */
        private boolean isLiked() {

            Feed feed = feeds.get(getAdapterPosition());

            LikeModel liked = LikeModel.getLike(String.valueOf(feed.getType().equals("playlist") ?
                    feed.getNewPlaylist().getPlaylistId() : feed.getType().equals("album") ?
                    feed.getNewAlbum().getId() : 0));

            return liked != null;
        }

        /**
         * Artists are matched by artist name, singles and albums by the filtered artist name, and
         * playlists (by their creator), friends and followers by genid. Every other type returns
         * false.
         */
        private boolean isFollowed() {
            // Each branch reads feeds.get(getAdapterPosition()) again, so the answer reflects the
            // entry at the holder's current position.
            boolean followed = false;
            if (feeds.get(getAdapterPosition()).getType().equals("artist")) {
                followed = FollowModel.getFollow(feeds.get(getAdapterPosition())
                        .getNewArtist().getArtistName()) != null;
            } else if (feeds.get(getAdapterPosition()).getType().equals("friend")) {
                followed = FollowModel.getFollow(feeds.get(getAdapterPosition())
                        .getFriend().getGenid()) != null;
            } else if (feeds.get(getAdapterPosition()).getType().equals("follower")) {
                followed = FollowModel.getFollow(feeds.get(getAdapterPosition())
                        .getNewFollower().getGenid()) != null;
            } else if (feeds.get(getAdapterPosition()).getType().equals("single")) {
                followed = FollowModel.getFollow(Util.filterArtistName(feeds.get(getAdapterPosition())
                        .getNewSong().getArtist())) != null;
            } else if (feeds.get(getAdapterPosition()).getType().equals("album")) {
                followed = FollowModel.getFollow(Util.filterArtistName(feeds.get(getAdapterPosition())
                        .getNewAlbum().getArtistName())) != null;
            } else if (feeds.get(getAdapterPosition()).getType().equals("playlist")) {
                followed = FollowModel.getFollow(feeds.get(getAdapterPosition())
                        .getNewPlaylist().getCreator().getGenid()) != null;
            }
            return followed;
        }

        // formats a timestamp as "yyyy-mm-dd h:mmAM/PM"
        private String parseDate(Timestamp timestamp) {
            // Both parts start empty; an hour that matches none of the cases leaves the time
            // blank.
            String time = "";
            String date = "";

            try {
                // Timestamp.toString gives a date part, a space, then a time like "13:05:00.0", in
                // the device's local time zone.
                String[] dateTime = timestamp.toString().split(" ");
                String fullTime = dateTime[1];
                date = dateTime[0];
                String[] parsedTime = fullTime.split(":");

                // Hour 0 becomes 12 AM, e.g. "00:15" gives "12:15AM".
                if (Integer.parseInt(parsedTime[0]) == 0) {
                    time = "12:" + parsedTime[1] + "AM";
                } else if (Integer.parseInt(parsedTime[0]) >= 1 && Integer.parseInt(parsedTime[0]) <= 11) {
                    time = parsedTime[0] + ":" + parsedTime[1] + "AM";
                } else if (Integer.parseInt(parsedTime[0]) == 12) {
                    time = "12:" + parsedTime[1] + "PM";
                } else if (Integer.parseInt(parsedTime[0]) >= 13) {
                    time = Integer.parseInt(parsedTime[0]) - 12 + ":" + parsedTime[1] + "PM";
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error parsing date from timestamp");
                return "";
            }

            return date + " " + time;
        }

        @Override
        public void onClick(View v) {
            try {
                switch (feeds.get(getAdapterPosition()).getType()) {
                    case "album":
                        Album album = feeds.get(getAdapterPosition()).getNewAlbum();
                        // With skips cleared, the album becomes the service's song list and the
                        // info dialog opens; its play button is handled by onClick(DialogPlus,
                        // View).
                        if (MusicService.getInstance().isSkipCleared()) {
                            MusicService.getInstance().setSongList(Arrays.asList(album.getSongs()));
                            CustomDialog.songInfoDialog(context, album, "FeedList", this);
                        } else {
                            // When skips are not cleared, playback is still allowed for an album
                            // of at least three songs that is not the same object as the service's
                            // current album. For example, a two-song album, or the album already
                            // playing, shows the limit dialog.
                            if (album.getSongs().length >= 3) {

                                // This compares references, not contents, so an equal album loaded
                                // as a separate object counts as different.
                                if (album != MusicService.getInstance().getCurrentAlbum()) {
                                    MusicService.getInstance().setSongList(Arrays.asList(album.getSongs()));
                                    CustomDialog.songInfoDialog(context, album, "FeedList", this);
                                } else {
                                    displaySkipTimeLimitDialog();
                                }
                            } else {
                                displaySkipTimeLimitDialog();
                            }
                        }
                        break;

                    case "single":
                        // Singles skip the info dialog and open the player directly with a
                        // one-song list.
                        if (MusicService.getInstance().isSkipCleared()) {
                            List<SongData> list = new ArrayList<>();
                            list.add(feeds.get(getAdapterPosition()).getNewSong());
                            MusicService.getInstance().setSongList(list);
                            Intent i = new Intent(context, PlayerActivity.class);
                            i.putExtra("From", "FeedList");
                            i.putExtra("Type", PlayerActivity.SINGLE);
                            context.startActivity(i);
                            // The pool is set after startActivity returns; the player starts later
                            // on the main thread, so it sees this pool.
                            MusicService.getInstance().setCurrentPool(feeds);
                        } else {
                            displaySkipTimeLimitDialog();
                        }
                        break;

                    case "playlist":
                        Playlist playlist = feeds.get(getAdapterPosition()).getNewPlaylist();
                        if (MusicService.getInstance().isSkipCleared()) {
                            MusicService.getInstance().setSongList(Arrays.asList(playlist.getSongs()));
                            CustomDialog.songInfoDialog(context, playlist, "FeedList", this);
                        } else {
                            if (playlist.getSongs().length >= 3) {

                                if (playlist != MusicService.getInstance().getCurrentPlaylist()) {
                                    MusicService.getInstance().setSongList(Arrays.asList(playlist.getSongs()));
                                    CustomDialog.songInfoDialog(context, playlist, "FeedList", this);
                                } else {
                                    displaySkipTimeLimitDialog();
                                }
                            } else {
                                displaySkipTimeLimitDialog();
                            }
                        }
                        break;

                    case "ad":
                        // The target URI is taken from the feed entry; when no app can handle
                        // ACTION_VIEW for it, nothing happens.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feeds.get(getAdapterPosition())
                                .getFriend().getProfileImage()));

                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }
                        break;

                    case "artist":
                        // This case runs only for artist entries, so the extras come from the
                        // artist object and the upc extra is null.
                        Intent artistProfileActivity = new Intent(context, ArtistProfileActivity.class);
                        Feed feed = feeds.get(getAdapterPosition());

                        artistProfileActivity.putExtra("artist", feed.getType().equals("single") ? feed.getNewSong().getArtist() :
                                feed.getNewArtist().getArtistName());
                        artistProfileActivity.putExtra("upc", feed.getType().equals("single") ? feed.getNewSong().getUpc() :
                                null);

                        context.startActivity(artistProfileActivity);
                        break;
                    case "friend":
                        Intent userProfileActivity = new Intent(context, UserProfileActivity.class);
                        userProfileActivity.putExtra("gen_id", feeds.get(getAdapterPosition()).getFriend().getGenid());
                        userProfileActivity.putExtra("user_name", feeds.get(getAdapterPosition()).getFriend().getUserName());
                        context.startActivity(userProfileActivity);
                        // The position is read once so the adapter removal, the notification and
                        // the service-list removal all use the same index; the service removal
                        // assumes its feed list is ordered like the adapter's.
                        int friendPosition = getAdapterPosition();
                        feeds.remove(friendPosition);
                        notifyItemRemoved(friendPosition);
                        MusicService.getInstance().getFeedList().remove(friendPosition);
                        break;
                    case "follower":
                        Intent followerProfileActivity = new Intent(context, UserProfileActivity.class);
                        followerProfileActivity.putExtra("gen_id", feeds.get(getAdapterPosition()).getNewFollower().getGenid());
                        followerProfileActivity.putExtra("user_name", feeds.get(getAdapterPosition()).getNewFollower().getUserName());
                        context.startActivity(followerProfileActivity);
                        int followerPosition = getAdapterPosition();
                        feeds.remove(followerPosition);
                        notifyItemRemoved(followerPosition);
                        MusicService.getInstance().getFeedList().remove(followerPosition);
                        break;
                    case "push":
                        Feed pushFeed = feeds.get(getAdapterPosition());

                        // Destination URLs are checked against the single, album and playlist
                        // deep-link paths in that order; a match goes to DeepLinkHandlerActivity
                        // marked as coming from a push, and the push click is reported after the
                        // activity starts.
                        if (pushFeed.getNewPush()[0].getClickDestUrl().contains("app.tunefeed.example/single")) {
                            Intent intentPush = new Intent(context, DeepLinkHandlerActivity.class);
                            intentPush.setAction(Intent.ACTION_VIEW);
                            intentPush.setData(Uri.parse(pushFeed.getNewPush()[0].getClickDestUrl()));
                            intentPush.putExtra("From", "PushNot");
                            context.startActivity(intentPush);
                            pushClick(pushFeed.getNewPush()[0].getId());
                        } else if (pushFeed.getNewPush()[0].getClickDestUrl().contains("app.tunefeed.example/album")) {
                            Intent intentPush = new Intent(context, DeepLinkHandlerActivity.class);
                            intentPush.setAction(Intent.ACTION_VIEW);
                            intentPush.setData(Uri.parse(pushFeed.getNewPush()[0].getClickDestUrl()));
                            intentPush.putExtra("From", "PushNot");
                            context.startActivity(intentPush);
                            pushClick(pushFeed.getNewPush()[0].getId());
                        } else if (pushFeed.getNewPush()[0].getClickDestUrl().contains("app.tunefeed.example/playlist")) {
                            Intent intentPush = new Intent(context, DeepLinkHandlerActivity.class);
                            intentPush.setAction(Intent.ACTION_VIEW);
                            intentPush.setData(Uri.parse(pushFeed.getNewPush()[0].getClickDestUrl()));
                            intentPush.putExtra("From", "PushNot");
                            context.startActivity(intentPush);
                            pushClick(pushFeed.getNewPush()[0].getId());
                        } else {
                            String url = pushFeed.getNewPush()[0].getClickDestUrl();

                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://" + url;

                            Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                            browseIntent.setData(Uri.parse(url));
                            context.startActivity(browseIntent);
                            pushClick(pushFeed.getNewPush()[0].getId());
                        }

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Always returns true, marking every item click as handled.
            switch (item.getItemId()) {
                case R.id.action_add_playlist:
                    AppCompatActivity activity = (AppCompatActivity) context;
                    Feed feed = feeds.get(getAdapterPosition());

                    // Singles pass the song id and albums pass the album object; other types open
                    // no dialog.
                    if (feed.getType().equals("single")) {
                        AddSongToPlaylistDialog.newInstance(
                                false,
                                feed.getNewSong().getId()
                        ).show(activity.getSupportFragmentManager(), "AddToPlaylist");
                    } else if (feed.getType().equals("album")) {
                        AddSongToPlaylistDialog.newInstance(
                                false,
                                feed.getNewAlbum()
                        ).show(activity.getSupportFragmentManager(), "AddToPlaylist");
                    }
                    break;
                case R.id.action_like:
                    Feed feeda = feeds.get(getAdapterPosition());

                    if (feeda.getType().equals("playlist")) {
                        // The like state is read from the item's title, which bindFeed set from
                        // isLiked; the broadcast goes out first and the title is then flipped.
                        if (item.getTitle().equals(context.getString(R.string.like))) {
                            likeIntent.putExtra("What", "playlist");
                            likeIntent.putExtra("Title", feeda.getNewPlaylist().getTitle());
                            likeIntent.putExtra("Playlist", (Serializable) feeda.getNewPlaylist());
                            likeIntent.putExtra("PlaylistId", feeda.getNewPlaylist().getPlaylistId());
                            context.sendBroadcast(likeIntent);
                            item.setTitle(R.string.unlike);
                        } else {
                            unlikeIntent.putExtra("What", "playlist");
                            unlikeIntent.putExtra("Title", feeda.getNewPlaylist().getTitle());
                            unlikeIntent.putExtra("Playlist", (Serializable) feeda.getNewPlaylist());
                            unlikeIntent.putExtra("PlaylistId", feeda.getNewPlaylist().getPlaylistId());
                            context.sendBroadcast(unlikeIntent);
                            item.setTitle(R.string.like);
                        }
                    }

                    // Uses its own if rather than else-if; single entries match neither block and
                    // send no like broadcast.
                    if (feeda.getType().equals("album")) {
                        if (item.getTitle().equals(context.getString(R.string.like))) {
                            likeIntent.putExtra("What", "album");
                            likeIntent.putExtra("Title", feeda.getNewAlbum().getTitle());
                            likeIntent.putExtra("Album", (Serializable) feeda.getNewAlbum());
                            likeIntent.putExtra("AlbumId", feeda.getNewAlbum().getId());
                            context.sendBroadcast(likeIntent);
                            item.setTitle(R.string.unlike);
                        } else {
                            unlikeIntent.putExtra("What", "album");
                            unlikeIntent.putExtra("Title", feeda.getNewAlbum().getTitle());
                            unlikeIntent.putExtra("Album", (Serializable) feeda.getNewAlbum());
                            unlikeIntent.putExtra("AlbumId", feeda.getNewAlbum().getId());
                            context.sendBroadcast(unlikeIntent);
                            item.setTitle(R.string.like);
                        }
                    }
                    break;

                case R.id.action_share:
                    Feed feedp = feeds.get(getAdapterPosition());
                    // Each share goes through the matching share method, which broadcasts only
                    // when some app can take the share intent.
                    if (feedp.getType().equals("single")) {
                        shareSong(feedp.getNewSong().getId());
                    } else if (feedp.getType().equals("album")) {
                        shareAlbum(feedp.getNewAlbum().getId());
                    } else if (feedp.getType().equals("playlist")) {
                        sharePlaylist(feedp.getNewPlaylist().getPlaylistId());
                    }
                    break;

                case R.id.action_artist_profile:
                    Intent intent = new Intent(context, ArtistProfileActivity.class);
                    Feed feedart = feeds.get(getAdapterPosition());

                    // Only singles use the song's artist; every other type reads the album, so
                    // this item assumes the entry is a single or an album.
                    intent.putExtra("artist", feedart.getType().equals("single") ? feedart.getNewSong().getArtist() :
                            feedart.getNewAlbum().getArtistName());

                    context.startActivity(intent);
                    break;

                case R.id.action_follow:
                    Feed feed1 = feeds.get(getAdapterPosition());

                    // Artist names go through Util.filterArtistName, the same form isFollowed
                    // looks up; playlists follow the creator by genid.
                    if (feed1.getType().equals("single")) {
                        followArtist(
                                Util.filterArtistName(feed1.getNewSong().getArtist()),
                                item
                        );
                    } else if (feed1.getType().equals("album")) {
                        followArtist(
                                Util.filterArtistName(feed1.getNewAlbum().getArtistName()),
                                item
                        );
                    } else if (feed1.getType().equals("playlist")) {
                        followCreator(
                                feed1.getNewPlaylist().getCreator().getGenid(),
                                item
                        );
                    }
                    break;

                case R.id.action_creator_profile:
                    Intent userProfileIntent = new Intent(context, UserProfileActivity.class);
                    // Reads the creator of the entry's playlist, so this item is used only on
                    // playlist cards.
                    userProfileIntent.putExtra("gen_id", feeds.get(getAdapterPosition()).getNewPlaylist().getCreator().getGenid());
                    userProfileIntent.putExtra("user_name", feeds.get(getAdapterPosition()).getNewPlaylist().getCreator().getUserName());
                    context.startActivity(userProfileIntent);
                    break;
            }
            return true;
        }

        /**
         * Builds an ACTION_SEND text intent holding the song's public link; the share broadcast is
         * sent only when an app resolves that intent, so a share with no receiving app is not
         * counted.
         */
        private void shareSong(long songId) {
            Intent share = ShareCompat.IntentBuilder.from((Activity) context)
                    .setType("text/*")
                    .setText("https://app.tunefeed.example/single/" + songId)
                    .getIntent();

            if (share.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(share);
                shareIntent.putExtra("What", "song");
                shareIntent.putExtra("Id", String.valueOf(songId));
                context.sendBroadcast(shareIntent);
            }
        }

        /**
         * Same flow as shareSong, with the album path and "album" as the What extra.
         */
        private void shareAlbum(long albumId) {
            Intent share = ShareCompat.IntentBuilder.from((Activity) context)
                    .setType("text/*")
                    .setText("https://app.tunefeed.example/album/" + albumId)
                    .getIntent();

            if (share.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(share);
                shareIntent.putExtra("What", "album");
                shareIntent.putExtra("Id", String.valueOf(albumId));
                context.sendBroadcast(shareIntent);
            }
        }

        /**
         * Same flow as shareSong; the playlist id is already a string, so it is sent as it is.
         */
        private void sharePlaylist(String playlistId) {
            Intent share = ShareCompat.IntentBuilder.from((Activity) context)
                    .setType("text/*")
                    .setText("https://app.tunefeed.example/playlist/" + playlistId)
                    .getIntent();

            if (share.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(share);
                shareIntent.putExtra("What", "playlist");
                shareIntent.putExtra("Id", playlistId);
                context.sendBroadcast(shareIntent);
            }
        }

        /**
         * Follows or unfollows depending on whether the item currently reads follow_artist; it
         * broadcasts the name given by the caller, flips the title, then shows a long toast naming
         * the artist.
         */
        private void followArtist(String artistName, MenuItem item) {
            Feed feed = feeds.get(getAdapterPosition());

            if (item.getTitle().equals(context.getString(R.string.follow_artist))) {
                followArtist.putExtra("Artist", artistName);
                context.sendBroadcast(followArtist);
                item.setTitle(R.string.unfollow_artist);

                Toast.makeText(context, context.getString(R.string.you_now_follow, artistName), Toast.LENGTH_LONG).show();
            } else {
                unfollowArtist.putExtra("Artist", artistName);
                context.sendBroadcast(unfollowArtist);
                item.setTitle(R.string.follow_artist);

                Toast.makeText(context, context.getString(R.string.you_un_followed, artistName), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Playlist-creator version of the toggle: it compares against follow_creator, broadcasts
         * the genid, flips the title, and names the playlist creator in the toast.
         */
        private void followCreator(String genId, MenuItem item) {
            Feed feed = feeds.get(getAdapterPosition());

            if (item.getTitle().equals(context.getString(R.string.follow_creator))) {
                followUser.putExtra("GenID", genId);
                context.sendBroadcast(followUser);
                item.setTitle(R.string.unfollow_creator);

                Toast.makeText(context, context.getString(R.string.you_now_follow, feed.getNewPlaylist().getCreator().getUserName()), Toast.LENGTH_LONG).show();
            } else {
                unfollowUser.putExtra("GenID", genId);
                context.sendBroadcast(unfollowUser);
                item.setTitle(R.string.follow_creator);

                Toast.makeText(context, context.getString(R.string.you_un_followed, feed.getNewPlaylist().getCreator().getUserName()), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Used by the action button on friend and follower cards. It sends the follow broadcast,
         * shows a toast whose name depends on the type, then removes the entry at this position
         * from the service's feed list.
         */
        private void followCreator(String genId) {
            Feed feed = feeds.get(getAdapterPosition());

            followUser.putExtra("GenID", genId);
            context.sendBroadcast(followUser);

            if (feed.getType().equals("friend")) {
                Toast.makeText(context, context.getString(R.string.you_now_follow, feed.getFriend().getUserName()), Toast.LENGTH_LONG).show();
            } else if (feed.getType().equals("follower")) {
                // Uses the same "User-" plus genid fallback as bindFeed when the follower has no
                // user name.
                Toast.makeText(context, context.getString(R.string.you_now_follow, feed.getNewFollower().getUserName()
                        .isEmpty() ? "User-" + feed.getNewFollower().getGenid() : feed.getNewFollower().getUserName()), Toast.LENGTH_LONG).show();
            }

            try {
                // Skipped when the service list is empty; an out-of-range index is caught and only
                // printed, so the follow still stands.
                if (MusicService.getInstance().getFeedList().size() != 0)
                    MusicService.getInstance().getFeedList().remove(getAdapterPosition());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        /**
         * Mirror of followCreator(String) with the unfollow broadcast and message; it also removes
         * the service-list entry at this position.
         */
        private void unFollowCreator(String genId) {
            Feed feed = feeds.get(getAdapterPosition());

            unfollowUser.putExtra("GenID", genId);
            context.sendBroadcast(unfollowUser);

            if (feed.getType().equals("friend")) {
                Toast.makeText(context, context.getString(R.string.you_un_followed, feed.getFriend().getUserName()), Toast.LENGTH_LONG).show();
            } else if (feed.getType().equals("follower")) {
                Toast.makeText(context, context.getString(R.string.you_un_followed, feed.getNewFollower().getUserName()
                        .isEmpty() ? "User-" + feed.getNewFollower().getGenid() : feed.getNewFollower().getUserName()), Toast.LENGTH_LONG).show();
            }

            try {
                if (MusicService.getInstance().getFeedList().size() != 0)
                    MusicService.getInstance().getFeedList().remove(getAdapterPosition());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports a push click by its notification id; the same reused Intent carries each id in
         * turn.
         */
        private void pushClick(String notId) {
            pushClickIntent.putExtra("NotID", notId);
            context.sendBroadcast(pushClickIntent);
        }

        /**
         * An empty email shuts the app down and finishes the activity; with no network nothing
         * happens; otherwise the profile lookup starts. The thread-pool executor lets it run
         * alongside other AsyncTasks instead of waiting in the default serial queue.
         */
        private void getArtist(String artistName, String upc, @NonNull ImageView imageView) {
            String email = user.getEmail();

            // must have a valid email to proceed
            if (TextUtils.isEmpty(email)) {
                Log.e(TAG, "empty email in " + TAG);
                Util.shutdown(context);
                ((Activity) context).finish();
            } else {
                String networkCountry = user.getCountryCode();
                if (connectionAvailable()) {
                    String url = "https://service.tunefeed.example/app_service/resource.php?process_id=7";
                    new LoadArtistProfileTask(email, networkCountry, artistName, upc)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
            }
        }

        /**
         * Creates a new DataConnection on every call, so the check reflects the state at that
         * moment.
         */
        private boolean connectionAvailable() {
            return new DataConnection(context).isConnected();
        }

        @Override
        public boolean onLongClick(View v) {
            Intent intent = new Intent(context, PlayerActivity.class);

            switch (feeds.get(getAdapterPosition()).getType()) {
                case "album":
                    Album album = feeds.get(getAdapterPosition()).getNewAlbum();
                    if (MusicService.getInstance().isSkipCleared()) {
                        MusicService.getInstance().setSongList(Arrays.asList(album.getSongs()));
                        intent.putExtra("From", "FeedList");
                        intent.putExtra("Type", PlayerActivity.ALBUM)
                                .putExtra("Index", "0");
                        // Recording the current album is what lets a later request for this same
                        // album be refused while skips are not cleared.
                        MusicService.getInstance().setCurrentAlbum(album);
                        MusicService.getInstance().setCurrentPool(feeds);
                    } else {
                        if (album.getSongs().length >= 3) {

                            if (album != MusicService.getInstance().getCurrentAlbum()) {
                                MusicService.getInstance().setSongList(Arrays.asList(album.getSongs()));
                                intent.putExtra("From", "FeedList");
                                intent.putExtra("Type", PlayerActivity.ALBUM)
                                        .putExtra("Index", "0");
                                MusicService.getInstance().setCurrentAlbum(album);
                                MusicService.getInstance().setCurrentPool(feeds);
                            } else {
                                displaySkipTimeLimitDialog();
                            }
                        } else {
                            displaySkipTimeLimitDialog();
                        }
                    }
                    break;

                case "single":
                    if (MusicService.getInstance().isSkipCleared()) {
                        List<SongData> list = new ArrayList<>();
                        list.add(feeds.get(getAdapterPosition()).getNewSong());
                        MusicService.getInstance().setSongList(list);
                        intent.putExtra("From", "FeedList");
                        intent.putExtra("Type", PlayerActivity.SINGLE)
                                .putExtra("Index", "0");
                        MusicService.getInstance().setCurrentPool(feeds);
                    } else {
                        displaySkipTimeLimitDialog();
                    }
                    break;

                case "playlist":
                    Playlist playlist = feeds.get(getAdapterPosition()).getNewPlaylist();
                    if (MusicService.getInstance().isSkipCleared()) {
                        MusicService.getInstance().setSongList(Arrays.asList(playlist.getSongs()));
                        intent.putExtra("From", "FeedList");
                        intent.putExtra("Type", PlayerActivity.PLAYLIST)
                                .putExtra("Index", "0");
                        MusicService.getInstance().setCurrentPlaylist(playlist);
                        MusicService.getInstance().setCurrentPool(feeds);
                    } else {
                        if (playlist.getSongs().length >= 3) {

                            if (playlist != MusicService.getInstance().getCurrentPlaylist()) {
                                MusicService.getInstance().setSongList(Arrays.asList(playlist.getSongs()));
                                intent.putExtra("From", "FeedList");
                                intent.putExtra("Type", PlayerActivity.PLAYLIST)
                                        .putExtra("Index", "0");
                                MusicService.getInstance().setCurrentPlaylist(playlist);
                                MusicService.getInstance().setCurrentPool(feeds);
                            } else {
                                displaySkipTimeLimitDialog();
                            }
                        } else {
                            displaySkipTimeLimitDialog();
                        }
                    }
                    break;

                case "push":
                    Feed feed = feeds.get(getAdapterPosition());

                    // Matching is broader than on tap: the URL only has to contain the domain and
                    // the word anywhere. The push click is reported even when the limit dialog is
                    // shown instead.
                    if (feed.getNewPush()[0].getClickDestUrl().contains("app.tunefeed.example")
                            && feed.getNewPush()[0].getClickDestUrl().contains("single")) {
                        if (MusicService.getInstance().isSkipCleared()) {
                            Intent intentPush = new Intent(context, DeepLinkHandlerActivity.class);
                            intentPush.setAction(Intent.ACTION_VIEW);
                            intentPush.setData(Uri.parse(feed.getNewPush()[0].getClickDestUrl()));
                            intentPush.putExtra("From", "PushNot");
                            context.startActivity(intentPush);
                        } else {
                            displaySkipTimeLimitDialog();
                        }
                        pushClick(feed.getNewPush()[0].getId());
                    } else if (feed.getNewPush()[0].getClickDestUrl().contains("app.tunefeed.example")
                            && feed.getNewPush()[0].getClickDestUrl().contains("album")) {
                        if (MusicService.getInstance().isSkipCleared()) {
                            Intent intentPush = new Intent(context, DeepLinkHandlerActivity.class);
                            intentPush.setAction(Intent.ACTION_VIEW);
                            intentPush.setData(Uri.parse(feed.getNewPush()[0].getClickDestUrl()));
                            intentPush.putExtra("From", "PushNot");
                            context.startActivity(intentPush);
                        } else {
                            displaySkipTimeLimitDialog();
                        }
                        pushClick(feed.getNewPush()[0].getId());
                    } else if (feed.getNewPush()[0].getClickDestUrl().contains("app.tunefeed.example")
                            && feed.getNewPush()[0].getClickDestUrl().contains("playlist")) {
                        if (MusicService.getInstance().isSkipCleared()) {
                            Intent intentPush = new Intent(context, DeepLinkHandlerActivity.class);
                            intentPush.setAction(Intent.ACTION_VIEW);
                            intentPush.setData(Uri.parse(feed.getNewPush()[0].getClickDestUrl()));
                            intentPush.putExtra("From", "PushNot");
                            context.startActivity(intentPush);
                        } else {
                            displaySkipTimeLimitDialog();
                        }
                        pushClick(feed.getNewPush()[0].getId());
                    } else {
                        String url = feed.getNewPush()[0].getClickDestUrl();

                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;

                        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(browseIntent);
                        pushClick(feed.getNewPush()[0].getId());
                    }
                    break;
            }
            // Only the playback branches add "From", so a blocked request, a push or any other
            // type leaves the player closed.
            if (intent.hasExtra("From"))
                context.startActivity(intent);
            // Returning true consumes the long press, so the row's onClick does not also run.
            return true;
        }

        @Override
        public void onClick(DialogPlus dialog, View view) {
            if (view.getId() == R.id.dialog_close) {
                dialog.dismiss();
            } else if (view.getId() == R.id.play_button) {
                Intent intent = new Intent(context, PlayerActivity.class);
                // The pool is set before the type-specific song list, for every type.
                MusicService.getInstance().setCurrentPool(feeds);

                if (feeds.get(getAdapterPosition()).getType().equals("single")) {
                    List<SongData> list = new ArrayList<>();
                    list.add(feeds.get(getAdapterPosition()).getNewSong());
                    MusicService.getInstance().setSongList(list);
                    // The index is passed as the string "0", the same as on the long-press path.
                    intent.putExtra("Type", PlayerActivity.SINGLE)
                            .putExtra("Index", "0");
                } else if (feeds.get(getAdapterPosition()).getType().equals("album")) {
                    MusicService.getInstance().setSongList(Arrays.asList(feeds.get(getAdapterPosition()).getNewAlbum().getSongs()));
                    MusicService.getInstance().setCurrentAlbum(feeds.get(getAdapterPosition()).getNewAlbum());
                    intent.putExtra("Type", PlayerActivity.ALBUM)
                            .putExtra("Index", "0");
                } else if (feeds.get(getAdapterPosition()).getType().equals("playlist")) {
                    MusicService.getInstance().setSongList(Arrays.asList(feeds.get(getAdapterPosition()).getNewPlaylist().getSongs()));
                    MusicService.getInstance().setCurrentPlaylist(feeds.get(getAdapterPosition()).getNewPlaylist());
                    intent.putExtra("Type", PlayerActivity.PLAYLIST)
                            .putExtra("Index", "0");
                }

                intent.putExtra("From", "FeedList");
                context.startActivity(intent);
                dialog.dismiss();
            }
        }

        /**
         * A 200 reply is checked only for an "artist" object, which is read and then dropped; the
         * whole reply is logged, and a missing object logs the JSONException. A 403 reply shuts
         * the app down and finishes the activity.
         */
        private void handleArtistProfileResponse(JSONObject response) {
            // optInt falls back to 0 when the code is missing or not a number, so such replies
            // take the failure branch.
            if (null != response && 200 == response.optInt("response_code", 0)) {
                try {
                    response.getJSONObject("artist");
                    Log.d(TAG, "Data in JSON: " + response.toString());
                } catch (JSONException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
            } else {
                if (null != response && 403 == response.optInt("response_code", 0)) {
                    Util.shutdown(context);
                    ((Activity) context).finish();
                }
                // Logged for every non-200 outcome, including null and 403 replies.
                Log.e(TAG, "failed to get profile data");
            }
        }
    }
}
