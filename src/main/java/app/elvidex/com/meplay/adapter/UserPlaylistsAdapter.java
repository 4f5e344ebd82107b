/*
 * Shows a user's playlists in a RecyclerView as cards with title, track count and cover, and lets
 * the user open, play, like, unlike or share each one. onCreateViewHolder builds a
 * UserPlaylistHolder that wires its popup menu and click listeners once, and onBindViewHolder then
 * fills it from the playlist at that position. A tap opens a song-info dialog whose play button
 * starts PlayerActivity, while a long press starts it directly; both first hand the songs, the
 * whole list and the chosen playlist to the music service. When the service reports skips as not
 * cleared, only a playlist with at least three songs that is not the current playlist may start;
 * other cases show an upgrade dialog. Like, unlike and share events go out as broadcasts on three
 * intents built once in the constructor.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserPlaylistsAdapter extends RecyclerView.Adapter<UserPlaylistsAdapter.UserPlaylistHolder> {

    public static final String TAG = "UserPlaylistsAdapter";
    /**
     * Actions of the broadcasts sent from the popup menu; receivers must register for these exact
     * strings.
     */
    public static final String EXT_ACTION_LIKE = "app.elvidex.com.meplay.LIKE";
    public static final String EXT_ACTION_UNLIKE = "app.elvidex.com.meplay.UNLIKE";
    public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";

    private Context context;
    /**
     * Each intent is created once per adapter and reused by every row; every send puts the same
     * keys again, so only the latest row's values are carried.
     */
    private Intent likeIntent;
    private Intent unlikeIntent;
    private Intent shareIntent;
    /**
     * The constructor stores the caller's list itself, and the same list is later handed to the
     * music service as the current pool.
     */
    List<Playlist> playlists = new ArrayList<>();

    public UserPlaylistsAdapter(Context context, List<Playlist> playlists) {
        this.playlists = playlists;
        this.context = context;
        likeIntent = new Intent(EXT_ACTION_LIKE);
        unlikeIntent = new Intent(EXT_ACTION_UNLIKE);
        shareIntent = new Intent(EXT_ACTION_SHARE);
    }

    @NonNull
    @Override
    public UserPlaylistHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_fill_parent, parent, false);
        // The holder gets the adapter's context, not the parent's, and the share action casts it
        // to Activity, so the adapter must be built with an Activity context.
        return new UserPlaylistsAdapter.UserPlaylistHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserPlaylistHolder holder, int position) {
        holder.bindUserPlaylist(playlists.get(position));
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * Every button dismisses the dialog; only BUTTON_POSITIVE also opens
     * SubscriptionUpgradeActivity.
     */
    private void displaySkipTimeLimitDialog() {
        DialogManager manager = new DialogManager(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        context.startActivity(new Intent(context, SubscriptionUpgradeActivity.class));
                        break;
                }
                dialog.dismiss();
            }
        });
        manager.createDialog(context.getString(R.string.skip_time_up), context.getString(R.string.ok), context.getString(R.string.upgrade), context.getString(R.string.account));
    }

    /**
     * One holder serves four listener roles: row tap, row long press, clicks inside the song-info
     * DialogPlus (it passes itself as that dialog's listener), and popup menu items.
     */
    public class UserPlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener, OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        public TextView title, userName, trackCount, likeCount, followerCount, textual;
        public ImageView userIcon, likeIcon, background, overflow;
        private PopupMenu popupMenu;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
        private int popupMenuId = R.menu.playlist_menu;
        private Context context;
        private View item;

        public UserPlaylistHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            title = itemView.findViewById(R.id.title);
            userName = itemView.findViewById(R.id.user_name);
            likeCount = itemView.findViewById(R.id.likes);
            likeIcon = itemView.findViewById(R.id.like_icon);
            followerCount = itemView.findViewById(R.id.follower_count);
            trackCount = itemView.findViewById(R.id.track_count);
            userIcon = itemView.findViewById(R.id.user_icon);
            background = itemView.findViewById(R.id.image);
            overflow = itemView.findViewById(R.id.overflow);
            textual = itemView.findViewById(R.id.textual);
            // The popup is created once per holder and anchored to the overflow icon; it survives
            // recycling, so bindUserPlaylist must refresh its like title on every bind.
            popupMenu = new PopupMenu(context, overflow);
            popupMenu.inflate(popupMenuId);
            popupMenu.setOnMenuItemClickListener(this);
            // With follow hidden, onMenuItemClick only needs to handle action_like and
            // action_share.
            popupMenu.getMenu().findItem(R.id.action_follow).setVisible(false);
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupMenu.show();
                }
            });
            item = itemView;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * This card layout hides the textual, title, user icon and follower views and puts the
         * playlist title in userName. The cover is first reset to the placeholder so a recycled
         * row never shows the previous playlist's image, then replaced by the playlist artwork if
         * set, otherwise by the first song's cover; with no artwork and zero songs the placeholder
         * stays.
         */
        private void bindUserPlaylist(Playlist playlist) {
            textual.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            userIcon.setVisibility(View.GONE);
            likeIcon.setVisibility(View.VISIBLE);
            followerCount.setVisibility(View.GONE);
            overflow.setVisibility(View.VISIBLE);
            userName.setText(playlist.getTitle());
            trackCount.setText(context.getString(R.string._tracks, String.valueOf(playlist.getSongs().length)));
            Glide.with(context)
                    .load(R.drawable.list_item_placeholder)
                    .into(background);
            if (!TextUtils.isEmpty(playlist.getArtWork())) {
                new Util().downloadPlaylistCover(context, playlist.getArtWork(), background);
            } else if (playlist.getSongs().length > 0) {
                new Util().downloadFromS3(context, playlist.getSongs()[0].getCoverImage(), background);
            }
            // The title chosen here is what onMenuItemClick later compares against to decide
            // between like and unlike, so the two must stay in step.
            popupMenu.getMenu().findItem(R.id.action_like).setTitle(isLiked() ? R.string.unlike : R.string.like);
        }

        private boolean isLiked() {
            // A playlist counts as liked when any LikeModel record exists for its id in string
            // form.
            LikeModel model = LikeModel.getLike(String.valueOf(playlists.get(getAdapterPosition()).getPlaylistId()));
            return model != null;
        }

        @Override
        public void onClick(View view) {
            // With skips cleared, a non-empty playlist opens the dialog and an empty one shows a
            // toast. Otherwise the playlist needs at least three songs and must not be the current
            // one; for example a two-song playlist, or the playlist already playing, gets the
            // upgrade dialog.
            Playlist playlist = playlists.get(getAdapterPosition());
            if (MusicService.getInstance().isSkipCleared()) {
                if (playlist.getSongs().length > 0) {
                    CustomDialog.songInfoDialog(context, playlist, "UserList Playlists", this);
                } else {
                    Toast.makeText(context, context.getString(R.string.empty_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (playlist.getSongs().length >= 3) {
                // This is a reference comparison, so a different Playlist object holding the same
                // data counts as not current.
                if (playlist != MusicService.getInstance().getCurrentPlaylist()) {
                    CustomDialog.songInfoDialog(context, playlist, "UserList Playlists", this);
                } else {
                    displaySkipTimeLimitDialog();
                }
            } else {
                displaySkipTimeLimitDialog();
            }
        }

        @Override
        public void onClick(DialogPlus dialog, View view) {
            // Only the close and play buttons are handled; clicks on any other view in the dialog
            // are ignored.
            if (view.getId() == R.id.dialog_close) {
                dialog.dismiss();
            } else if (view.getId() == R.id.play_button) {
                Playlist playlist = playlists.get(getAdapterPosition());
                Intent intent = new Intent(context, PlayerActivity.class)
                        .putExtra("Position", getAdapterPosition())
                        .putExtra("Index", "0");
                DashboardActivity activity = DashboardActivity.getInstance();
                // The service is primed in the order song list, pool, current playlist only when
                // DashboardActivity holds a service; PlayerActivity is started either way.
                if (activity.musicService != null) {
                    activity.musicService.setSongList(Arrays.asList(playlist.getSongs()));
                    activity.musicService.setCurrentPool(playlists);
                    activity.musicService.setCurrentPlaylist(playlist);
                }
                intent.putExtra("From", "UserList Playlists");
                context.startActivity(intent);
                dialog.dismiss();
            }
        }

        /**
         * Applies the same gating as onClick but starts PlayerActivity directly instead of opening
         * the song-info dialog; returning true consumes the press so no tap follows.
         */
        @Override
        public boolean onLongClick(View view) {
            Playlist playlist = playlists.get(getAdapterPosition());
            if (MusicService.getInstance().isSkipCleared()) {
                if (playlist.getSongs().length > 0) {
                    Intent intent = new Intent(context, PlayerActivity.class)
                            .putExtra("Position", getAdapterPosition())
                            .putExtra("Index", "0");
                    DashboardActivity activity = DashboardActivity.getInstance();
                    if (activity.musicService != null) {
                        activity.musicService.setSongList(Arrays.asList(playlist.getSongs()));
                        activity.musicService.setCurrentPool(playlists);
                        activity.musicService.setCurrentPlaylist(playlist);
                    }
                    intent.putExtra("From", "UserList Playlists");
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.empty_playlist), Toast.LENGTH_LONG).show();
                }
            } else {
                if (playlist.getSongs().length >= 3) {
                    if (playlist != MusicService.getInstance().getCurrentPlaylist()) {
                        Intent intent = new Intent(context, PlayerActivity.class)
                                .putExtra("Position", getAdapterPosition())
                                .putExtra("Index", "0");
                        DashboardActivity activity = DashboardActivity.getInstance();
                        if (activity.musicService != null) {
                            activity.musicService.setSongList(Arrays.asList(playlist.getSongs()));
                            activity.musicService.setCurrentPool(playlists);
                            activity.musicService.setCurrentPlaylist(playlist);
                        }
                        intent.putExtra("From", "UserList Playlists");
                        context.startActivity(intent);
                    } else {
                        displaySkipTimeLimitDialog();
                    }
                } else {
                    displaySkipTimeLimitDialog();
                }
            }
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_like) {
                // Like versus unlike is chosen by matching the item's current title against the
                // localized like string, then the title is flipped so the next click does the
                // opposite.
                if (item.getTitle().equals(context.getString(R.string.like))) {
                    likeIntent.putExtra("What", "playlist");
                    likeIntent.putExtra("Title", playlists.get(getAdapterPosition()).getTitle());
                    // Playlist must implement Serializable, or this cast throws
                    // ClassCastException.
                    likeIntent.putExtra("Playlist", (Serializable) playlists.get(getAdapterPosition()));
                    likeIntent.putExtra("PlaylistId", playlists.get(getAdapterPosition()).getPlaylistId());
                    context.sendBroadcast(likeIntent);
                    item.setTitle(R.string.unlike);
                } else {
                    unlikeIntent.putExtra("What", "playlist");
                    unlikeIntent.putExtra("Title", playlists.get(getAdapterPosition()).getTitle());
                    unlikeIntent.putExtra("Playlist", (Serializable) playlists.get(getAdapterPosition()));
                    unlikeIntent.putExtra("PlaylistId", playlists.get(getAdapterPosition()).getPlaylistId());
                    context.sendBroadcast(unlikeIntent);
                    item.setTitle(R.string.like);
                }
            } else if (id == R.id.action_share) {
                // The local shareIntent shadows the adapter field, which is why the broadcast
                // below is reached through UserPlaylistsAdapter.this.
                Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) context)
                        .setType("text/*")
                        .setText("https://share.example/playlist/" + playlists.get(getAdapterPosition()).getPlaylistId())
                        .getIntent();
                // The chooser starts and the share broadcast goes out only when some app can
                // handle the text; otherwise nothing happens.
                if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(shareIntent);
                    UserPlaylistsAdapter.this.shareIntent.putExtra("What", "playlist");
                    UserPlaylistsAdapter.this.shareIntent.putExtra("Id", playlists.get(getAdapterPosition()).getPlaylistId());
                    context.sendBroadcast(UserPlaylistsAdapter.this.shareIntent);
                }
            }
            return true;
        }
    }

}
