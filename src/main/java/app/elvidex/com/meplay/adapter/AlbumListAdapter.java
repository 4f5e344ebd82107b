/*
 * Shows albums as RecyclerView rows, optionally followed by a "View All" entry that opens the full
 * album list. Each AlbumHolder binds one row: it loads a placeholder and then the cover art, and
 * sets its popup menu labels from like and follow records in the local database. Taps and long
 * presses pass through a gate. Unless the music service reports skips cleared, an album with fewer
 * than three songs, or the album object currently playing, gets the skip-limit dialog instead.
 * Menu actions broadcast like, unlike, share, follow and unfollow intents, or open the sharing,
 * add-to-playlist and artist-profile screens.
 */
package app.elvidex.com.meplay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.AllAlbumsActivity;
import app.elvidex.com.meplay.ArtistProfileActivity;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.fragment.AddSongToPlaylistDialog;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumHolder> {
    public static final String TAG = "AlbumListAdapter";
    /**
     * Action strings for the broadcasts sent from the popup menu; receivers must filter on these
     * exact values.
     */
    public static final String EXT_ACTION_LIKE = "app.elvidex.com.meplay.LIKE";
    public static final String EXT_ACTION_UNLIKE = "app.elvidex.com.meplay.UNLIKE";
    public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";
    public static final String EXT_ACTION_FOLLOW_ARTIST = "app.elvidex.com.meplay.FOLLOW_ARTIST";
    public static final String EXT_ACTION_UNFOLLOW_ARTIST = "app.elvidex.com.meplay.UNFOLLOW_ARTIST";

    /**
     * Title of the sentinel Album appended for category lists; every handler treats any album
     * whose title equals this string as the link row, not as a real album.
     */
    private static final String VIEW_ALL = "View All";

    /**
     * One Intent per action, built once and reused; extras are overwritten on each send, so every
     * broadcast carries the values of the album just acted on.
     */
    private Intent likeIntent, unlikeIntent, shareIntent, followIntent, unfollowIntent;

    private Context context;
    private List<Album> albums = new ArrayList<>();

    /**
     * The list is kept by reference, so with isCategory the sentinel is appended to the caller's
     * own list, e.g. 5 albums become 6 rows.
     */
    public AlbumListAdapter(Context context, List<Album> albums, boolean isCategory) {
        this.albums = albums;
        if (isCategory) {
            this.albums.add(new Album(VIEW_ALL));
        }
        this.context = context;

        likeIntent = new Intent(EXT_ACTION_LIKE);
        unlikeIntent = new Intent(EXT_ACTION_UNLIKE);
        shareIntent = new Intent(EXT_ACTION_SHARE);
        followIntent = new Intent(EXT_ACTION_FOLLOW_ARTIST);
        unfollowIntent = new Intent(EXT_ACTION_UNFOLLOW_ARTIST);
    }

    @NonNull
    @Override
    public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout whatever the viewType; bindAlbum hides the views a row
        // does not use.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        // The holder gets the adapter's context, not the parent's, because it starts activities
        // and casts it to Activity for sharing and AppCompatActivity for the playlist dialog, so
        // it must be such an activity.
        return new AlbumHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
        holder.bindAlbum(albums.get(position));
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Display an alert dialog:- to notify relevant message to user.
     */
    private void displaySkipTimeLimitDialog() {
        // Only the positive button does something (it opens the upgrade screen); any other button
        // just falls through, and the dialog is dismissed in every case.
        new DialogManager(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        context.startActivity(new Intent(context, SubscriptionUpgradeActivity.class));
                        break;
                }
                dialog.dismiss();
            }
        }).createDialog(context.getString(R.string.skip_time_up), context.getString(R.string.ok),
                context.getString(R.string.upgrade), context.getString(R.string.account));
    }

    /**
     * One object serves as four listeners: row tap, row long press, popup item click, and clicks
     * inside the song-info DialogPlus, to which it passes itself.
     */
    public class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            PopupMenu.OnMenuItemClickListener, OnClickListener, View.OnLongClickListener {

        TextView title, userName, likeCount, followerCount, creationDate, notificationDate, artist, textual;
        ImageView itemIcon, userIcon, overflow, likeIcon, background;
        private View item;
        /**
         * The menu is inflated once per holder and the same PopupMenu is reused across rebinds, so
         * bindAlbum must reset the like and follow titles on every bind.
         */
        private int popupMenuId = R.menu.album_menu;
        private PopupMenu popupMenu;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
        private Context context;

        public AlbumHolder(Context context, View item) {
            super(item);
            this.context = context;
            title = item.findViewById(R.id.title);
            userName = (TextView) item.findViewById(R.id.user_name);
            likeCount = (TextView) item.findViewById(R.id.likes);
            likeIcon = (ImageView) item.findViewById(R.id.like_icon);
            followerCount = (TextView) item.findViewById(R.id.follower_count);
            creationDate = (TextView) item.findViewById(R.id.creation_date);
            notificationDate = (TextView) item.findViewById(R.id.notification_date);
            artist = (TextView) item.findViewById(R.id.tv_artist);
            itemIcon = item.findViewById(R.id.item_icon);
            userIcon = (ImageView) item.findViewById(R.id.user_icon);
            background = (ImageView) item.findViewById(R.id.image);
            overflow = (ImageView) item.findViewById(R.id.overflow);
            textual = (TextView) item.findViewById(R.id.textual);

            // PopupMenu initialization and listener
            popupMenu = new PopupMenu(context, overflow);
            popupMenu.inflate(popupMenuId);
            popupMenu.setOnMenuItemClickListener(this);
            // The overflow icon only shows the prebuilt popup; bindAlbum hides that icon on the
            // View All row, so that row never offers the menu.
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });

            this.item = item;
            // Listeners are attached once; each handler looks the album up by getAdapterPosition
            // when the event fires, so it follows whatever album the recycled row now shows.
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }

        private void bindAlbum(Album album) {
            // Recycled holders keep the previous row's visibility, so every optional view is reset
            // to GONE first and only the needed ones are turned back on below.
            userIcon.setVisibility(View.GONE);
            itemIcon.setVisibility(View.GONE);
            followerCount.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
            likeCount.setVisibility(View.GONE);
            likeIcon.setVisibility(View.GONE);
            creationDate.setVisibility(View.GONE);
            notificationDate.setVisibility(View.GONE);

            if (album.getTitle().equals(VIEW_ALL)) {
                textual.setVisibility(View.VISIBLE);
                textual.setText(VIEW_ALL);
                title.setVisibility(View.GONE);
                artist.setVisibility(View.GONE);
                overflow.setVisibility(View.GONE);
                Glide.with(context).load(R.drawable.list_item_placeholder).into(background);
            } else {
                textual.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
                artist.setVisibility(View.VISIBLE);
                title.setText(album.getTitle());
                artist.setText(album.getArtistName());

                // The placeholder is loaded before the download starts so a recycled row does not
                // keep showing the previous album's cover meanwhile.
                Glide.with(context).load(R.drawable.list_item_placeholder).into(background);
                // The cover comes from the first song only, so a real album is expected to have at
                // least one song; a blank path leaves the placeholder.
                if (!TextUtils.isEmpty(album.getSongs()[0].getCoverImage())) {
                    new Util().downloadFromS3(context, album.getSongs()[0].getCoverImage(), background);
                }
                overflow.setVisibility(View.VISIBLE);
                likeIcon.setVisibility(View.VISIBLE);
                likeCount.setVisibility(View.VISIBLE);
                likeCount.setText(Util.formatNumber(album.getLikeCount()));
                // The menu titles double as state: onMenuItemClick compares the current title with
                // the like and follow strings to choose which broadcast to send.
                popupMenu.getMenu().findItem(R.id.action_like).setTitle(isLiked() ? R.string.unlike : R.string.like);
                popupMenu.getMenu().findItem(R.id.action_follow).setTitle(isFollowed() ? R.string.unfollow_artist : R.string.follow_artist);
            }
        }

        @Override
        public void onClick(View v) {
            Album album = albums.get(this.getAdapterPosition());
            if (album.getTitle().equals(VIEW_ALL)) {
                context.startActivity(new Intent(context, AllAlbumsActivity.class).putExtra(AllAlbumsActivity.TAG, album.getTitle()));
            } else {
                // Cleared skips bypass the gate. Otherwise, e.g. a 2-song album shows the limit
                // dialog; a 5-song album that is the same object as the service's current album
                // also shows it; any other 5-song album opens the info dialog. The check is by
                // reference, so an equal but separate Album instance counts as different.
                if (MusicService.getInstance().isSkipCleared()) {
                    // Passing this routes the dialog's close and play buttons to
                    // onClick(DialogPlus, View) below.
                    CustomDialog.songInfoDialog(context, album, "Albums", this);
                } else {
                    if (album.getSongs().length >= 3) {
                        if (album != MusicService.getInstance().getCurrentAlbum()) { // Not same playlist, Allow him
                            CustomDialog.songInfoDialog(context, album, "Albums", this);
                        } else {
                            displaySkipTimeLimitDialog(); // Not allowed to play, it's same playlist or have less than 3 songs
                        }
                    } else {
                        displaySkipTimeLimitDialog(); // Not allowed to play, it's same playlist or have less than 3 songs
                    }
                }
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_like:
                    // The title was set from the database at bind time and is flipped after each
                    // send, so repeated taps alternate like and unlike without rereading the
                    // database.
                    if (item.getTitle().equals(context.getString(R.string.like))) {
                        likeIntent.putExtra("What", "album");
                        likeIntent.putExtra("Title", albums.get(this.getAdapterPosition()).getTitle());
                        // The Album is cast to Serializable for the extra, so the cast throws
                        // ClassCastException unless Album implements that interface.
                        likeIntent.putExtra("Album", (Serializable) albums.get(this.getAdapterPosition()));
                        likeIntent.putExtra("AlbumId", albums.get(this.getAdapterPosition()).getId());
                        context.sendBroadcast(likeIntent);
                        item.setTitle(R.string.unlike);
                    } else {
                        unlikeIntent.putExtra("What", "album");
                        unlikeIntent.putExtra("Title", albums.get(this.getAdapterPosition()).getTitle());
                        unlikeIntent.putExtra("Album", (Serializable) albums.get(this.getAdapterPosition()));
                        unlikeIntent.putExtra("AlbumId", albums.get(this.getAdapterPosition()).getId());
                        context.sendBroadcast(unlikeIntent);
                        item.setTitle(R.string.like);
                    }
                    break;

                case R.id.action_share:
                    // The shared text is a fixed address prefix plus the album id; building it
                    // needs the context to be an Activity.
                    Intent intent = ShareCompat.IntentBuilder.from((Activity) context)
                            .setType("text/*")
                            .setText("https://albums.example/album/" + albums.get(getAdapterPosition()).getId())
                            .getIntent();

                    // If no installed app can take the share intent, nothing is started and no
                    // share broadcast is sent.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);

                        shareIntent.putExtra("What", "album");
                        shareIntent.putExtra("Id", albums.get(getAdapterPosition()).getId());
                        context.sendBroadcast(shareIntent);
                    }
                    break;

                case R.id.action_follow:
                    if (item.getTitle().equals(context.getString(R.string.follow_artist))) {
                        // The artist name goes through the same filterArtistName as isFollowed, so
                        // the broadcast value matches the key used for the follow lookup.
                        followIntent.putExtra("Artist", Util.filterArtistName(albums.get(this.getAdapterPosition()).getArtistName()));
                        context.sendBroadcast(followIntent);
                        item.setTitle(R.string.unfollow_artist);
                    } else {
                        unfollowIntent.putExtra("Artist", Util.filterArtistName(albums.get(this.getAdapterPosition()).getArtistName()));
                        context.sendBroadcast(unfollowIntent);
                        item.setTitle(R.string.follow_artist);
                    }
                    // Rebinds every row, so each one reruns isFollowed and resets its follow
                    // label, which also affects other rows by the same artist.
                    notifyDataSetChanged();
                    break;

                case R.id.action_add_playlist:
                    // Throws ClassCastException unless the adapter's context is an
                    // AppCompatActivity, which is needed for its fragment manager.
                    AppCompatActivity activity = (AppCompatActivity) context;
                    AddSongToPlaylistDialog.newInstance(false,
                            albums.get(this.getAdapterPosition()))
                            .show(activity.getSupportFragmentManager(), "AddToPlaylist");
                    break;

                case R.id.action_artist_profile:
                    Intent intent2 = new Intent(context, ArtistProfileActivity.class);
                    // Passes the raw artist name, unlike the follow actions, which filter it
                    // first.
                    intent2.putExtra("artist", albums.get(this.getAdapterPosition()).getArtistName());
                    context.startActivity(intent2);
                    break;
            }
            return true;
        }

        @Override
        public void onClick(DialogPlus dialog, View dialogView) {
            if (dialogView.getId() == R.id.dialog_close) {
                dialog.dismiss();
            } else if (dialogView.getId() == R.id.play_button) {
                Album album = albums.get(this.getAdapterPosition());
                if (album.getTitle().equals(VIEW_ALL)) {
                    context.startActivity(new Intent(context, AllAlbumsActivity.class).putExtra(AllAlbumsActivity.TAG, album.getTitle()));
                } else {
                    // The player receives this adapter's row position rather than an album id,
                    // plus the start index "0" as a String and the source tag "Albums".
                    context.startActivity(new Intent(context, PlayerActivity.class)
                            .putExtra("Position", this.getAdapterPosition())
                            .putExtra("Index", "0").putExtra("From", "Albums"));
                }
                dialog.dismiss();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press skips the info dialog and opens the player directly, behind the same
            // skip gate as onClick.
            Album album = albums.get(this.getAdapterPosition());
            if (album.getTitle().equals(VIEW_ALL)) {
                context.startActivity(new Intent(context, AllAlbumsActivity.class).putExtra(AllAlbumsActivity.TAG, album.getTitle()));
            } else {
                if (MusicService.getInstance().isSkipCleared()) {
                    context.startActivity(new Intent(context, PlayerActivity.class)
                            .putExtra("Position", this.getAdapterPosition())
                            .putExtra("Index", "0").putExtra("From", "Albums"));
                } else {
                    if (album.getSongs().length >= 3) {
                        if (album != MusicService.getInstance().getCurrentAlbum()) { // Not same playlist, Allow him
                            context.startActivity(new Intent(context, PlayerActivity.class)
                                    .putExtra("Position", this.getAdapterPosition())
                                    .putExtra("Index", "0").putExtra("From", "Albums"));
                        } else {
                            displaySkipTimeLimitDialog(); // Not allowed to play, it's same playlist or have less than 3 songs
                        }
                    } else {
                        displaySkipTimeLimitDialog(); // Not allowed to play, it's same playlist or have less than 3 songs
                    }
                }
            }
            // Returning true consumes the long press, so the normal click handler does not also
            // run.
            return true;
        }

        /**
         * Check liked status inside db. Return true if liked otherwise false.
         */
        private boolean isLiked() {
            // The album id is turned into a String as the like key; a non-null record means liked.
            // The result depends on getAdapterPosition at bind time.
            return LikeModel.getLike(String.valueOf(albums.get(this.getAdapterPosition()).getId())) != null;
        }

        /**
         * Check followed status inside db. Return true if followed otherwise false.
         */
        private boolean isFollowed() {
            // A non-null follow record for the filtered artist name means the artist is followed.
            return FollowModel.getFollow(Util.filterArtistName(albums.get(this.getAdapterPosition()).getArtistName())) != null;
        }
    }
}
