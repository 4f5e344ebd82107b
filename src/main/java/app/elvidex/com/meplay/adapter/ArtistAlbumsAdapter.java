/*
 * Shows an artist's albums as RecyclerView rows and turns taps, long presses and overflow-menu
 * choices into actions. Each holder builds its popup menu once, in its constructor, and each bind
 * refreshes the row's views and the like/unlike menu title. The music service's skip state gates
 * taps and long presses. When allowed, a tap opens an info dialog whose play button hands the
 * album's songs to the music service and starts the player; a long press does the same directly.
 * Otherwise a dialog offers the upgrade screen. Like, unlike and share choices also send
 * broadcasts built on three intents shared by all rows.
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

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.fragment.AddSongToPlaylistDialog;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArtistAlbumsAdapter extends RecyclerView.Adapter<ArtistAlbumsAdapter.ArtistAlbumHolder> {
    public static final String EXT_ACTION_LIKE = "app.elvidex.com.meplay.LIKE";
    public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";
    public static final String EXT_ACTION_UNLIKE = "app.elvidex.com.meplay.UNLIKE";
    public static final String TAG = "ArtistAlbumsAdapter";
    /**
     * Holds the caller's list by reference, not a copy; every row action reads its album from here
     * by adapter position.
     */
    List<Album> albums = new ArrayList<>();
    private Context context;
    /**
     * One intent per broadcast action, created once and reused by every row; each send puts its
     * extras again, replacing the previous row's values under the same keys.
     */
    private Intent likeIntent;
    private Intent shareIntent;
    private Intent unlikeIntent;

    public ArtistAlbumsAdapter(Context context, List<Album> albums) {
        this.albums = albums;
        this.context = context;
        this.likeIntent = new Intent(EXT_ACTION_LIKE);
        this.unlikeIntent = new Intent("app.elvidex.com.meplay.UNLIKE");
        this.shareIntent = new Intent("app.elvidex.com.meplay.SHARE");
    }

    @Override
    @NonNull
    public ArtistAlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A shared row layout is used; bind hides the parts an album row does not show.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_fill_parent, parent, false);
        // The adapter's context, not the parent's, goes to the holder, because later casts to
        // Activity and AppCompatActivity rely on it.
        return new ArtistAlbumHolder(this.context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArtistAlbumHolder holder, int position) {
        holder.bindArtistAlbum(this.albums.get(position));
    }

    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    public class ArtistAlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, OnClickListener, View.OnLongClickListener {
        private Context context;
        private View item;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
        private PopupMenu popupMenu;
        public ImageView background;
        public TextView followerCount;
        public ImageView likeIcon;
        public ImageView overflow;
        public ImageView userIcon;
        public TextView textual = null;
        public TextView title = null;
        public TextView likeCount = null;
        public TextView userName = null;
        public TextView trackCount = null;
        /**
         * Inflated once per holder, so a menu title changed later stays on that holder until the
         * next bind resets it.
         */
        private int popupMenuId = R.menu.album_menu;

        public ArtistAlbumHolder(Context context, View item) {
            super(item);
            this.context = context;
            this.title = item.findViewById(R.id.title);
            this.userName = item.findViewById(R.id.user_name);
            this.likeCount = item.findViewById(R.id.likes);
            this.likeIcon = item.findViewById(R.id.like_icon);
            this.followerCount = item.findViewById(R.id.follower_count);
            this.trackCount = item.findViewById(R.id.track_count);
            this.userIcon = item.findViewById(R.id.user_icon);
            this.background = item.findViewById(R.id.image);
            this.overflow = item.findViewById(R.id.overflow);
            this.textual = item.findViewById(R.id.textual);
            // The popup is anchored to the overflow icon and reused for every album this holder
            // shows; the artist-profile entry is hidden for all rows.
            this.popupMenu = new PopupMenu(context, this.overflow);
            this.popupMenu.inflate(this.popupMenuId);
            this.popupMenu.setOnMenuItemClickListener(this);
            this.popupMenu.getMenu().findItem(R.id.action_artist_profile).setVisible(false);
            this.overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArtistAlbumHolder.this.popupMenu.show();
                }
            });
            this.item = item;
            // The row takes both tap and long press; taps on the overflow icon go to its own
            // listener and only open the menu.
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }

        /**
         * Sets every visibility on each bind. This way a recycled row never carries a state from
         * another layout use.
         */
        private void bindArtistAlbum(Album album) {
            this.userIcon.setVisibility(View.GONE);
            this.followerCount.setVisibility(View.GONE);
            this.likeCount.setVisibility(View.VISIBLE);
            this.likeIcon.setVisibility(View.VISIBLE);
            this.trackCount.setVisibility(View.VISIBLE);
            this.userName.setVisibility(View.VISIBLE);
            this.title.setVisibility(View.GONE);
            this.textual.setVisibility(View.GONE);
            this.userName.setText(album.getTitle());
            // The song count becomes a string before formatting, so 12 songs fills the _tracks
            // string with "12".
            this.trackCount.setText(this.context.getString(R.string._tracks, String.valueOf(album.getSongCount())));
            // The stream count, not a like count, is what fills the likes field.
            this.likeCount.setText(Util.formatNumber(album.getStreamCount()));
            // The placeholder is loaded first so a recycled row never keeps the previous album's
            // cover when this album has none.
            Glide.with(this.context).load(R.drawable.list_item_placeholder).into(this.background);
            // The cover comes from the first song only, so each album needs at least one song or
            // this index throws; the download runs only for a non-empty path.
            if (!TextUtils.isEmpty(album.getSongs()[0].getCoverImage())) {
                new Util().downloadFromS3(this.context, album.getSongs()[0].getCoverImage(), this.background);
            }
            this.overflow.setVisibility(View.VISIBLE);
            // The title follows whether LikeModel has a record for this album id; onMenuItemClick
            // later reads this title to pick like or unlike.
            this.popupMenu.getMenu().findItem(R.id.action_like).setTitle(LikeModel.getLike(String.valueOf(album.getId())) != null ? R.string.unlike : R.string.like);
        }

        private boolean isLiked() {
            return LikeModel.getLike(String.valueOf(ArtistAlbumsAdapter.this.albums.get(getAdapterPosition()).getId())) != null;
        }

        @Override
        public void onClick(View view) {
            // With skip cleared the info dialog always opens; otherwise the album needs at least 3
            // songs and must not be the service's current album, compared by reference. Example:
            // skip not cleared, 5 songs, another album current gives the info dialog; 2 songs
            // gives the skip-limit dialog.
            Album album = ArtistAlbumsAdapter.this.albums.get(getAdapterPosition());
            if (MusicService.getInstance().isSkipCleared()) {
                // This holder is the dialog's listener, so its buttons come back to
                // onClick(DialogPlus, View) below.
                CustomDialog.songInfoDialog(this.context, album, "ArtistList Albums", this);
            } else if (album.getSongs().length >= 3) {
                if (album != MusicService.getInstance().getCurrentAlbum()) {
                    CustomDialog.songInfoDialog(this.context, album, "ArtistList Albums", this);
                } else {
                    ArtistAlbumsAdapter.this.displaySkipTimeLimitDialog();
                }
            } else {
                ArtistAlbumsAdapter.this.displaySkipTimeLimitDialog();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            // Add-to-playlist is the outer else at the bottom, like/unlike the middle branches,
            // and share the innermost one.
            if (id != R.id.action_add_playlist) {
                if (id != R.id.action_like) {
                    if (id == R.id.action_share) {
                        // The share text is built from the album id; the context is cast to
                        // Activity, so the adapter must be created with an Activity.
                        Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) this.context).setType("text/*").setText("https://share.example/album/" + ArtistAlbumsAdapter.this.albums.get(getAdapterPosition()).getId()).getIntent();
                        // The share sheet and the share broadcast both happen only when some app
                        // can handle the intent.
                        if (shareIntent.resolveActivity(this.context.getPackageManager()) != null) {
                            this.context.startActivity(shareIntent);
                            ArtistAlbumsAdapter.this.shareIntent.putExtra("What", "album");
                            ArtistAlbumsAdapter.this.shareIntent.putExtra("Id", ArtistAlbumsAdapter.this.albums.get(getAdapterPosition()).getId());
                            this.context.sendBroadcast(ArtistAlbumsAdapter.this.shareIntent);
                        }
                    }
                } else if (item.getTitle().equals(this.context.getString(R.string.like))) {
                    // Like versus unlike is decided by the item's current title, not by LikeModel;
                    // after the broadcast the title flips, so a second choice on the same row
                    // sends the unlike broadcast.
                    ArtistAlbumsAdapter.this.likeIntent.putExtra("What", "album");
                    ArtistAlbumsAdapter.this.likeIntent.putExtra("Title", ArtistAlbumsAdapter.this.albums.get(getAdapterPosition()).getTitle());
                    // The cast needs Album to be Serializable, otherwise it throws at runtime.
                    ArtistAlbumsAdapter.this.likeIntent.putExtra("Album", (Serializable) ArtistAlbumsAdapter.this.albums.get(getAdapterPosition()));
                    ArtistAlbumsAdapter.this.likeIntent.putExtra("AlbumId", ArtistAlbumsAdapter.this.albums.get(getAdapterPosition()).getId());
                    this.context.sendBroadcast(ArtistAlbumsAdapter.this.likeIntent);
                    item.setTitle(R.string.unlike);
                } else {
                    // Same four extras as the like branch, sent on the unlike action, then the
                    // title flips back to like.
                    ArtistAlbumsAdapter.this.unlikeIntent.putExtra("What", "album");
                    ArtistAlbumsAdapter.this.unlikeIntent.putExtra("Title", ArtistAlbumsAdapter.this.albums.get(getAdapterPosition()).getTitle());
                    ArtistAlbumsAdapter.this.unlikeIntent.putExtra("Album", (Serializable) ArtistAlbumsAdapter.this.albums.get(getAdapterPosition()));
                    ArtistAlbumsAdapter.this.unlikeIntent.putExtra("AlbumId", ArtistAlbumsAdapter.this.albums.get(getAdapterPosition()).getId());
                    this.context.sendBroadcast(ArtistAlbumsAdapter.this.unlikeIntent);
                    item.setTitle(R.string.like);
                }
            } else {
                // The context must be an AppCompatActivity; the whole album goes to the playlist
                // dialog, shown under the tag AddToPlaylist.
                AppCompatActivity activity = (AppCompatActivity) this.context;
                AddSongToPlaylistDialog.newInstance(false, ArtistAlbumsAdapter.this.albums.get(getAdapterPosition())).show(activity.getSupportFragmentManager(), "AddToPlaylist");
            }
            // Every item, handled or not, is reported as consumed.
            return true;
        }

        @Override
        public void onClick(DialogPlus dialog, View view) {
            // Only the close and play buttons are handled; other dialog views do nothing here.
            if (view.getId() == R.id.dialog_close) {
                dialog.dismiss();
            } else if (view.getId() == R.id.play_button) {
                Album album = ArtistAlbumsAdapter.this.albums.get(getAdapterPosition());
                // Position is this row's index in the album list, which is also the pool given to
                // the service; Index is the string "0".
                Intent intent = new Intent(this.context, PlayerActivity.class).putExtra("Position", getAdapterPosition()).putExtra("Index", "0");
                DashboardActivity dashboardActivity = DashboardActivity.getInstance();
                // When the service is null the player still starts, but the song list, pool and
                // current album are not updated.
                if (dashboardActivity.musicService != null) {
                    // The album's song array becomes the queue, the full album list the pool, and
                    // this album the current one.
                    dashboardActivity.musicService.setSongList(Arrays.asList(album.getSongs()));
                    dashboardActivity.musicService.setCurrentPool(ArtistAlbumsAdapter.this.albums);
                    dashboardActivity.musicService.setCurrentAlbum(album);
                }
                intent.putExtra("From", "ArtistList Albums");
                this.context.startActivity(intent);
                dialog.dismiss();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Same gating as onClick, but an allowed long press skips the info dialog and starts
            // playback with the same service setup as the play button.
            Album album = ArtistAlbumsAdapter.this.albums.get(getAdapterPosition());
            if (MusicService.getInstance().isSkipCleared()) {
                Intent intent = new Intent(this.context, PlayerActivity.class).putExtra("Position", getAdapterPosition()).putExtra("Index", "0");
                DashboardActivity dashboardActivity = DashboardActivity.getInstance();
                if (dashboardActivity.musicService != null) {
                    dashboardActivity.musicService.setSongList(Arrays.asList(album.getSongs()));
                    dashboardActivity.musicService.setCurrentPool(ArtistAlbumsAdapter.this.albums);
                    dashboardActivity.musicService.setCurrentAlbum(album);
                }
                intent.putExtra("From", "ArtistList Albums");
                this.context.startActivity(intent);
            } else if (album.getSongs().length >= 3) {
                if (album != MusicService.getInstance().getCurrentAlbum()) {
                    Intent intent2 = new Intent(this.context, PlayerActivity.class).putExtra("Position", getAdapterPosition()).putExtra("Index", "0");
                    DashboardActivity dashboardActivity2 = DashboardActivity.getInstance();
                    if (dashboardActivity2.musicService != null) {
                        dashboardActivity2.musicService.setSongList(Arrays.asList(album.getSongs()));
                        dashboardActivity2.musicService.setCurrentPool(ArtistAlbumsAdapter.this.albums);
                        dashboardActivity2.musicService.setCurrentAlbum(album);
                    }
                    intent2.putExtra("From", "ArtistList Albums");
                    this.context.startActivity(intent2);
                } else {
                    ArtistAlbumsAdapter.this.displaySkipTimeLimitDialog();
                }
            } else {
                ArtistAlbumsAdapter.this.displaySkipTimeLimitDialog();
            }
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }

    // Tells the user the skip time is used up; the positive button opens the upgrade screen
    private void displaySkipTimeLimitDialog() {
        new DialogManager(this.context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE; any other button only dismisses.
                switch (which) {
                    case -1:
                        ArtistAlbumsAdapter.this.context.startActivity(new Intent(ArtistAlbumsAdapter.this.context, SubscriptionUpgradeActivity.class));
                        break;
                }
                dialog.dismiss();
            }
        }).createDialog(this.context.getString(R.string.skip_time_up), this.context.getString(R.string.ok), this.context.getString(R.string.upgrade), this.context.getString(R.string.account));
    }
}
