/*
 * Lists the songs of a genre, one row per song, showing title, artist, cover image and stream
 * count. Tapping a row opens a song-info dialog, and that dialog's play button loads this list
 * into the music service and opens PlayerActivity at the row's position. A long press skips the
 * dialog and starts playback directly. Both paths first require MusicService to report the skip
 * check cleared; otherwise an upgrade prompt is shown. Each row's overflow menu adds the song to a
 * playlist, opens the artist profile, follows or unfollows the artist, or shares the song, with
 * follow and share reported through custom broadcasts.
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

import app.elvidex.com.meplay.ArtistProfileActivity;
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
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;

import java.util.List;

public class GenreSongsAdapter extends RecyclerView.Adapter<GenreSongsAdapter.GenreSongHolder> {
    public static final String TAG = "GenreSongsAdapter";
    /**
     * Actions of the broadcasts sent after a share and after a follow or unfollow.
     */
    public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";
    public static final String EXT_ACTION_FOLLOW_ARTIST = "app.elvidex.com.meplay.FOLLOW_ARTIST";
    public static final String EXT_ACTION_UNFOLLOW_ARTIST = "app.elvidex.com.meplay.UNFOLLOW_ARTIST";
    private Context context;
    private List<SongData> songs;
    /**
     * Each intent is created once and reused by every row, and putExtra overwrites the previous
     * "Artist", "What" or "Id" value, so each broadcast carries only the latest values.
     */
    private Intent shareIntent, followIntent, unfollowIntent;

    public GenreSongsAdapter(Context context, List<SongData> songs) {
        this.context = context;
        this.songs = songs;
        this.shareIntent =  new Intent(EXT_ACTION_SHARE);
        this.followIntent =  new Intent(EXT_ACTION_FOLLOW_ARTIST);
        this.unfollowIntent =  new Intent(EXT_ACTION_UNFOLLOW_ARTIST);
    }

    @NonNull
    @Override
    public GenreSongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new GenreSongHolder(context,view);
    }

    @Override
    public void onBindViewHolder(@NonNull GenreSongHolder holder, int position) {
        holder.bindGenreSong(songs.get(position));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Shown when the skip check fails. Only the positive button does anything, opening
     * SubscriptionUpgradeActivity, and every button then dismisses the dialog.
     */
    private void displaySkipTimeLimitDialog() {
        new DialogManager(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        context.startActivity(new Intent(context, SubscriptionUpgradeActivity.class));
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                dialog.dismiss();
            }
        }).createDialog(context.getString(R.string.skip_time_up), context.getString(R.string.ok),
                context.getString(R.string.upgrade), context.getString(R.string.account));
    }

    public class GenreSongHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, PopupMenu.OnMenuItemClickListener, OnClickListener, View.OnLongClickListener {
        public TextView title;
        public TextView userName;
        public TextView likeCount;
        public TextView followerCount;
        public TextView creationDate;
        public TextView notificationDate;
        public TextView artist;
        public ImageView itemIcon;
        public ImageView userIcon;
        public ImageView background;
        public TextView textual;
        public ImageView overflow;
        public ImageView likeIcon;

        private Context context;
        private View item;
        private int popupMenuId = R.menu.singles_menu;
        private PopupMenu popupMenu;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;

        public GenreSongHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            title = itemView.findViewById(R.id.title);
            userName = itemView.findViewById(R.id.user_name);
            likeCount = itemView.findViewById(R.id.likes);
            likeIcon = itemView.findViewById(R.id.like_icon);
            followerCount = itemView.findViewById(R.id.follower_count);
            creationDate = itemView.findViewById(R.id.creation_date);
            notificationDate = itemView.findViewById(R.id.notification_date);
            artist = itemView.findViewById(R.id.tv_artist);
            itemIcon = itemView.findViewById(R.id.item_icon);
            userIcon = itemView.findViewById(R.id.user_icon);
            background = itemView.findViewById(R.id.image);
            overflow = itemView.findViewById(R.id.overflow);
            textual = itemView.findViewById(R.id.textual);
            // Each holder builds one PopupMenu, anchored to its overflow icon, when the holder is
            // created. Binding only updates the follow item's title, so the menu is reused across
            // recycled rows.
            popupMenu = new PopupMenu(context, overflow);
            popupMenu.inflate(popupMenuId);
            popupMenu.setOnMenuItemClickListener(this);
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupMenu.show();
                }
            });
            this.item = itemView;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * The item_playlist layout is shared with other lists, so every optional view is hidden
         * first and only the ones this row needs are shown. Holders are recycled, so this reset on
         * each bind keeps no state from a previous song.
         */
        private void bindGenreSong(SongData song) {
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
            userName.setText(song.getArtist());
            // The placeholder is loaded first so a recycled row never shows the previous song's
            // cover. The S3 download replaces it only when the song has a non-empty cover key.
            Glide.with(context).load(R.drawable.list_item_placeholder).into(background);
            if (!TextUtils.isEmpty(song.getCoverImage())) {
                new Util().downloadFromS3(context, song.getCoverImage(), background);
            }
            overflow.setVisibility(View.VISIBLE);
            likeIcon.setVisibility(View.VISIBLE);
            likeCount.setVisibility(View.VISIBLE);
            // The like area displays the stream count, formatted by Util.formatNumber.
            likeCount.setText(Util.formatNumber(song.getStreamCount()));
            // The follow item's label comes from the stored follow state at bind time.
            // onMenuItemClick later reads this label to decide which action to take.
            popupMenu.getMenu().findItem(R.id.action_follow).setTitle(isFollowed()? R.string.unfollow_artist : R.string.follow_artist);
        }

        private boolean isFollowed() {
            // Looks up the song at the holder's current adapter position by its filtered artist
            // name. Any stored follow record counts as followed.
            return FollowModel.getFollow(Util.filterArtistName(songs.get(getAdapterPosition()).getArtist())) !=  null;
        }

        @Override
        public void onClick(View v) {
            // The holder itself is passed as the DialogPlus listener, so the dialog's buttons are
            // handled by onClick(DialogPlus, View) below.
            if (MusicService.getInstance().isSkipCleared()) {
                SongData song  = songs.get(getAdapterPosition());
                CustomDialog.songInfoDialog(context, song, this);
            } else {
                displaySkipTimeLimitDialog();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_add_playlist:
                    AppCompatActivity activity = (AppCompatActivity)context;
                    // The context is cast to AppCompatActivity to reach its fragment manager, so
                    // this adapter must be created with an AppCompatActivity.
                    AddSongToPlaylistDialog dialog = AddSongToPlaylistDialog.newInstance(false, songs.get(getAdapterPosition()).getId());
                    dialog.show(activity.getSupportFragmentManager(), "AddToPlaylist");
                    break;
                case R.id.action_artist_profile:
                    Intent intent = new Intent(context, ArtistProfileActivity.class);
                    intent.putExtra("artist", songs.get(getAdapterPosition()).getArtist());
                    context.startActivity(intent);
                    break;
                case R.id.action_follow:
                    // The current menu title serves as the follow state. If it shows the follow
                    // label, a follow broadcast is sent; otherwise an unfollow broadcast is sent.
                    // The title is then flipped so the next tap does the opposite.
                    if (menuItem.getTitle().equals(context.getString(R.string.follow_artist))) {
                        followIntent.putExtra("Artist", Util.filterArtistName(songs.get(getAdapterPosition()).getArtist()));
                        context.sendBroadcast(followIntent);
                        menuItem.setTitle(R.string.unfollow_artist);
                    } else {
                        unfollowIntent.putExtra("Artist", Util.filterArtistName(songs.get(getAdapterPosition()).getArtist()));
                        context.sendBroadcast(unfollowIntent);
                        menuItem.setTitle(R.string.follow_artist);
                    }
                    // Rebinds every row so that other rows by the same artist refresh their follow
                    // labels from FollowModel.
                    notifyDataSetChanged();
                    break;
                case R.id.action_share:
                    shareSong();
                    break;
            }
            // Returns true for every item id, so the click is always reported as handled.
            return true;
        }

        /**
         * Builds a plain-text share intent whose text is the song's share URL. The context is cast
         * to Activity for ShareCompat.
         */
        private void shareSong() {
            String mimeType = "text/*";
            String url = "https://share.example/single/" + songs.get(getAdapterPosition()).getId();
            Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) context)
                    .setType(mimeType)
                    .setText(url)
                    .getIntent();
            // The share broadcast is sent only when some app can handle the share intent. It is
            // sent right after the chooser starts, so it records the attempt, not a completed
            // share.
            if(shareIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(shareIntent);
                GenreSongsAdapter.this.shareIntent.putExtra("What", "song");
                GenreSongsAdapter.this.shareIntent.putExtra("Id", songs.get(getAdapterPosition()).getId());
                context.sendBroadcast(GenreSongsAdapter.this.shareIntent);
            }
        }

        /**
         * The close button only dismisses the dialog. The play button makes this adapter's list
         * both the service's song list and its current pool, then opens PlayerActivity with the
         * row position and "From" set to "GenreList".
         */
        @Override
        public void onClick(DialogPlus dialog, View view) {
            if (view.getId() == R.id.dialog_close) {
                dialog.dismiss();
            } else if (view.getId() == R.id.play_button) {
                try {
                    SongData song = songs.get(getAdapterPosition());
                    Intent intent = new Intent(context, PlayerActivity.class)
                            .putExtra("Position", getAdapterPosition());
                    DashboardActivity dashboardActivity = DashboardActivity.getInstance();
                    // When the service is not bound, the list is not handed over, but the player
                    // is still launched with the position.
                    if (dashboardActivity.musicService!= null) {
                        dashboardActivity.musicService.setSongList(songs);
                        dashboardActivity.musicService.setCurrentPool(songs);
                    }
                    intent.putExtra("From", "GenreList");
                    context.startActivity(intent);
                    // The dialog is dismissed only after startActivity returns. If an earlier step
                    // throws, the exception is caught and the dialog stays open.
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (MusicService.getInstance().isSkipCleared()) {
                SongData song = songs.get(getAdapterPosition());
                Intent intent = new Intent(context, PlayerActivity.class).putExtra("Position", getAdapterPosition());
                DashboardActivity dashboardActivity = DashboardActivity.getInstance();
                if (dashboardActivity.musicService!= null) {
                    dashboardActivity.musicService.setSongList(songs);
                    dashboardActivity.musicService.setCurrentPool(songs);
                }
                intent.putExtra("From", "GenreList");
                context.startActivity(intent);
            } else {
                displaySkipTimeLimitDialog();
            }
            return true;
        }
    }
}
