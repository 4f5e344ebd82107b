/*
 * Lists an artist's single songs as RecyclerView rows and handles tap, long press and
 * overflow-menu actions per row. Each holder builds its popup menu once and each bind refreshes
 * title, stream count and cover. Only the music service's skip state gates taps and long presses:
 * when cleared, a tap opens the song info dialog and a long press plays at once; otherwise a
 * dialog offers the upgrade screen. Playing gives the whole song list to the music service as both
 * queue and pool and starts the player at the tapped row.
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
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;

import java.util.List;

public class ArtistSongsAdapter extends RecyclerView.Adapter<ArtistSongsAdapter.ArtistSongHolder> {
    public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";
    public static final String TAG = "ArtistSongsAdapter";
    private Context context;
    /**
     * Created once and reused for every share; each send replaces the previous row's "What" and
     * "Id" extras.
     */
    private Intent shareIntent;
    /**
     * Held by reference; rows read from it by adapter position, and the same list becomes the
     * service's queue when playback starts.
     */
    private List<SongData> songs;

    public ArtistSongsAdapter(Context context, List<SongData> songs) {
        this.context = context;
        this.songs = songs;
        this.shareIntent = new Intent(EXT_ACTION_SHARE);
    }

    @Override
    @NonNull
    public ArtistSongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_fill_parent, parent, false);
        return new ArtistSongHolder(this.context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArtistSongHolder holder, int position) {
        holder.bindArtistSong(this.songs.get(position));
    }

    @Override
    public int getItemCount() {
        return this.songs.size();
    }

    public class ArtistSongHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, OnClickListener, View.OnLongClickListener {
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
        /**
         * Inflated once per holder; the artist-profile and follow entries are hidden for every
         * row.
         */
        private int popupMenuId = R.menu.singles_menu;

        public ArtistSongHolder(Context context, View item) {
            super(item);
            this.context = context;
            this.title = item.findViewById(R.id.title);
            this.userName = item.findViewById(R.id.user_name);
            this.likeCount = item.findViewById(R.id.likes);
            this.likeIcon = item.findViewById(R.id.like_icon);
            this.followerCount = item.findViewById(R.id.follower_count);
            this.userIcon = item.findViewById(R.id.user_icon);
            this.background = item.findViewById(R.id.image);
            this.overflow = item.findViewById(R.id.overflow);
            this.textual = item.findViewById(R.id.textual);
            this.popupMenu = new PopupMenu(context, this.overflow);
            this.popupMenu.inflate(this.popupMenuId);
            this.popupMenu.setOnMenuItemClickListener(this);
            this.popupMenu.getMenu().findItem(R.id.action_artist_profile).setVisible(false);
            this.popupMenu.getMenu().findItem(R.id.action_follow).setVisible(false);
            // Taps on the overflow icon only open the menu; the row's own tap and long press are
            // set just below.
            this.overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArtistSongHolder.this.popupMenu.show();
                }
            });
            this.item = item;
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }

        /**
         * Visibilities are reset on each bind so recycled rows start clean. Songs have no track
         * count line.
         */
        private void bindArtistSong(SongData song) {
            // Unlike album rows, the track-count view is not touched here.
            this.userIcon.setVisibility(View.GONE);
            this.followerCount.setVisibility(View.GONE);
            this.likeCount.setVisibility(View.VISIBLE);
            this.likeIcon.setVisibility(View.VISIBLE);
            this.textual.setVisibility(View.GONE);
            this.title.setVisibility(View.GONE);
            this.userName.setVisibility(View.VISIBLE);
            this.userName.setText(song.getTitle());
            // The stream count is what fills the likes field.
            this.likeCount.setText(Util.formatNumber(song.getStreamCount()));
            // The placeholder goes in first so a recycled row does not keep another song's cover
            // when this one has none.
            Glide.with(this.context).load(R.drawable.list_item_placeholder).into(this.background);
            // The download runs only for a non-empty cover path; otherwise the placeholder stays.
            if (!TextUtils.isEmpty(song.getCoverImage())) {
                new Util().downloadFromS3(this.context, song.getCoverImage(), this.background);
            }
            this.overflow.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            // There is no song-count or current-item check here: the skip state alone decides
            // between the info dialog and the skip-limit dialog.
            if (MusicService.getInstance().isSkipCleared()) {
                SongData song = ArtistSongsAdapter.this.songs.get(getAdapterPosition());
                // This holder is the dialog's listener, so its buttons come back to
                // onClick(DialogPlus, View).
                CustomDialog.songInfoDialog(this.context, song, this);
                return;
            }
            ArtistSongsAdapter.this.displaySkipTimeLimitDialog();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            // Only add-to-playlist and share act; any other item id falls through and still
            // returns true.
            if (id != R.id.action_add_playlist) {
                if (id == R.id.action_share) {
                    shareSong();
                }
            } else {
                AppCompatActivity activity = (AppCompatActivity) this.context;
                // The playlist dialog gets only the song id; the context must be an
                // AppCompatActivity.
                AddSongToPlaylistDialog.newInstance(false, ArtistSongsAdapter.this.songs.get(getAdapterPosition()).getId()).show(activity.getSupportFragmentManager(), "AddToPlaylist");
            }
            return true;
        }

        private void shareSong() {
            // The context is cast to Activity, so the adapter must be created with an Activity;
            // the share text is built from the song id.
            Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) this.context).setType("text/*").setText("https://share.example/single/" + ArtistSongsAdapter.this.songs.get(getAdapterPosition()).getId()).getIntent();
            // The share sheet and the broadcast both happen only when some app can handle the
            // intent.
            if (shareIntent.resolveActivity(this.context.getPackageManager()) != null) {
                this.context.startActivity(shareIntent);
                // "What" is "song" here and "album" in the album adapter, which sends on the same
                // action string.
                ArtistSongsAdapter.this.shareIntent.putExtra("What", "song");
                ArtistSongsAdapter.this.shareIntent.putExtra("Id", ArtistSongsAdapter.this.songs.get(getAdapterPosition()).getId());
                this.context.sendBroadcast(ArtistSongsAdapter.this.shareIntent);
            }
        }

        @Override
        public void onClick(DialogPlus dialog, View view) {
            // Only the close and play buttons are handled; other dialog views do nothing.
            if (view.getId() == R.id.dialog_close) {
                dialog.dismiss();
            } else if (view.getId() == R.id.play_button) {
                SongData song = ArtistSongsAdapter.this.songs.get(getAdapterPosition());
                // Position is the row index, which is also the index into the song list handed to
                // the service below; no Index extra is added.
                Intent intent = new Intent(this.context, PlayerActivity.class).putExtra("Position", getAdapterPosition());
                DashboardActivity dashboardActivity = DashboardActivity.getInstance();
                // When the service is null the player still starts, but the queue and pool are not
                // updated.
                if (dashboardActivity.musicService != null) {
                    // The whole list is both queue and pool, so the player can move to
                    // neighbouring songs of the same artist list.
                    dashboardActivity.musicService.setSongList(ArtistSongsAdapter.this.songs);
                    dashboardActivity.musicService.setCurrentPool(ArtistSongsAdapter.this.songs);
                }
                intent.putExtra("From", "ArtistList");
                this.context.startActivity(intent);
                dialog.dismiss();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // An allowed long press skips the info dialog and repeats the play button's service
            // setup and player start.
            if (MusicService.getInstance().isSkipCleared()) {
                SongData song = ArtistSongsAdapter.this.songs.get(getAdapterPosition());
                Intent intent = new Intent(this.context, PlayerActivity.class).putExtra("Position", getAdapterPosition());
                DashboardActivity dashboardActivity = DashboardActivity.getInstance();
                if (dashboardActivity.musicService != null) {
                    dashboardActivity.musicService.setSongList(ArtistSongsAdapter.this.songs);
                    dashboardActivity.musicService.setCurrentPool(ArtistSongsAdapter.this.songs);
                }
                intent.putExtra("From", "ArtistList");
                this.context.startActivity(intent);
            } else {
                ArtistSongsAdapter.this.displaySkipTimeLimitDialog();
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
                        ArtistSongsAdapter.this.context.startActivity(new Intent(ArtistSongsAdapter.this.context, SubscriptionUpgradeActivity.class));
                        break;
                }
                dialog.dismiss();
            }
        }).createDialog(this.context.getString(R.string.skip_time_up), this.context.getString(R.string.ok), this.context.getString(R.string.upgrade), this.context.getString(R.string.account));
    }
}
