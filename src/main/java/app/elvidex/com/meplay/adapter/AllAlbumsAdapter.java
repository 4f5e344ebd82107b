/*
 * Shows a list of albums in a RecyclerView, one row per album, reusing the playlist row layout and
 * hiding its user, follower, date and text fields. Each row's overflow menu sends like/unlike,
 * share and follow/unfollow as broadcasts with the action strings below, or opens an
 * add-to-playlist dialog or the artist profile. Tapping a row opens the song info dialog and
 * long-pressing starts PlayerActivity directly; both first check MusicService's skip state and
 * show the upgrade dialog when the album is blocked. The like and follow menu titles double as row
 * state: binding sets them from stored LikeModel and FollowModel records, and the menu handler
 * reads the current title to choose which broadcast to send.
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

public class AllAlbumsAdapter extends RecyclerView.Adapter<AllAlbumsAdapter.AllAlbumHolder>  {

    public static final String TAG = "AllAlbumsAdapter";

    /**
     * Action strings of the broadcasts sent from the row menu; they are public so receivers can
     * register for the same values.
     */
    public static final String EXT_ACTION_LIKE = "app.elvidex.com.meplay.LIKE";
    public static final String EXT_ACTION_UNLIKE = "app.elvidex.com.meplay.UNLIKE";
    public static final String EXT_ACTION_SHARE= "app.elvidex.com.meplay.SHARE";
    public static final String EXT_ACTION_FOLLOW_ARTIST = "app.elvidex.com.meplay.FOLLOW_ARTIST";
    public static final String EXT_ACTION_UNFOLLOW_ARTIST  = "app.elvidex.com.meplay.UNFOLLOW_ARTIST";


    List<Album> albums = new ArrayList<>();

    private Context context;
    /**
     * One Intent per action, created once per adapter and shared by every row and click; putExtra
     * replaces the value under the same key, so each send carries the extras of the latest click.
     */
    private Intent likeIntent;
    private Intent unlikeIntent;
    private Intent shareIntent;
    private Intent followIntent;
    private Intent unfollowIntent;

    private boolean isArtistList;

    /**
     * The list is kept by reference, not copied. The context must be an AppCompatActivity, because
     * the share and add-to-playlist menu actions cast it to Activity and AppCompatActivity.
     */
    public AllAlbumsAdapter(Context context, List<Album> albums){
        this.albums = albums;
        this.context = context;
        // Instantiate intents ::
        likeIntent = new Intent(EXT_ACTION_LIKE);
        unlikeIntent = new Intent(EXT_ACTION_UNLIKE);
        shareIntent = new Intent(EXT_ACTION_SHARE);
        followIntent = new Intent(EXT_ACTION_FOLLOW_ARTIST);
        unfollowIntent = new Intent(EXT_ACTION_UNFOLLOW_ARTIST);
    }

    @NonNull
    @Override
    public AllAlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the playlist row layout; bindAllAlbum hides the views that don't apply to an
        // album.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new AllAlbumHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull AllAlbumHolder holder, int position) {
        holder.bindAllAlbum(albums.get(position));
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public class AllAlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
            OnClickListener, View.OnLongClickListener{

        public TextView title;
        public TextView userName;
        public TextView likeCount;
        public ImageView likeIcon;
        public TextView followerCount;
        public TextView creationDate;
        public TextView notificationDate;
        public TextView artist;
        // ImageViews
        public ImageView itemIcon;
        public ImageView userIcon;
        public ImageView background;
        public ImageView overflow;

        public TextView textual;

        private View item;
        private Context context;
        private PopupMenu popupMenu;
        private int popupMenuId = R.menu.album_menu;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;


        public AllAlbumHolder(Context context, View view){
            super(view);
            this.context = context;
            this.title = view.findViewById(R.id.title);
            this.userName = view.findViewById(R.id.user_name);
            this.likeCount = view.findViewById(R.id.likes);
            this.likeIcon = view.findViewById(R.id.like_icon);
            this.followerCount = view.findViewById(R.id.follower_count);
            this.creationDate = view.findViewById(R.id.creation_date);
            this.notificationDate = view.findViewById(R.id.notification_date);
            this.artist = view.findViewById(R.id.tv_artist);
            // ImageViews
            this.itemIcon = view.findViewById(R.id.item_icon);
            this.userIcon = view.findViewById(R.id.user_icon);
            this.background = view.findViewById(R.id.image);
            this.overflow = view.findViewById(R.id.overflow);
            this.textual = view.findViewById(R.id.textual);

            // The popup is built once per holder and anchored to the overflow icon; because
            // holders are recycled, bindAllAlbum rewrites the like and follow titles on every
            // bind.
            popupMenu = new PopupMenu(context, overflow);
            popupMenu.inflate(popupMenuId);
            popupMenu.setOnMenuItemClickListener(this);

            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });

            this.item = view;
            // The holder is its own click and long-click listener; the album is looked up with
            // getAdapterPosition() at click time, so it follows whichever album is currently
            // bound.
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }

        /**
         * Hides the unused views, fills title and artist, loads the cover, then shows the overflow
         * and the count, and sets the menu titles from the stored like and follow state.
         */
        private void bindAllAlbum(Album album){
            // Hide unnecessary elements when holding Album ::
            userIcon.setVisibility(View.GONE);
            itemIcon.setVisibility(View.GONE);
            followerCount.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
            likeCount.setVisibility(View.GONE);
            likeIcon.setVisibility(View.GONE);
            creationDate.setVisibility(View.GONE);
            notificationDate.setVisibility(View.GONE);
            textual.setVisibility(View.GONE);
            title.setText(album.getTitle());
            artist.setText(album.getArtistName());

                // The placeholder is loaded first so a recycled row doesn't keep the previous
                // album's cover while the new one downloads.
                Glide.with(context).load(R.drawable.list_item_placeholder).into(background);

                // The album art is the first song's cover image, so the album needs at least one
                // song; the download only starts when that path is non-empty, otherwise the
                // placeholder stays.
                if(!TextUtils.isEmpty(album.getSongs()[0].getCoverImage())) {
                    Util util = new Util();
                    util.downloadFromS3(context, album.getSongs()[0].getCoverImage(), background);
                }


            // Show hidden Views
            overflow.setVisibility(View.VISIBLE);
            likeIcon.setVisibility(View.VISIBLE);
            likeCount.setVisibility(View.VISIBLE);
            // Process Action title with ternary operators
            likeCount.setText(Util.formatNumber(album.getStreamCount()));
            // onMenuItemClick decides like versus unlike by comparing this title text, so the
            // title set here is the row's like state until the next bind.
            popupMenu.getMenu().findItem(R.id.action_like).setTitle(isLiked() ? R.string.unlike : R.string.like);
            popupMenu.getMenu().findItem(R.id.action_follow).setTitle(isFollowed() ? R.string.unfollow_artist : R.string.follow_artist);
        }

        /**
         * An album counts as liked when any LikeModel record exists under its id as a string.
         */
        private boolean isLiked(){
            LikeModel like = LikeModel.getLike(String.valueOf(albums.get(getAdapterPosition()).getId()));
            if(like != null){
                return true;
            }
            return false;
        }

        /**
         * Follow records are keyed by the filtered artist name, the same value the follow and
         * unfollow broadcasts carry, so lookups match what was sent.
         */
        private boolean isFollowed(){
            FollowModel follow = FollowModel.getFollow(Util.filterArtistName(albums.get(getAdapterPosition()).getArtistName()));
            if(follow != null){
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            // If the skip is cleared, any album opens the info dialog. Otherwise only an album
            // with at least three songs that is not the current album, compared by reference,
            // passes; for example, a two-song album goes straight to the upgrade dialog.
            Album clicked = albums.get(getAdapterPosition());
            if(MusicService.getInstance().isSkipCleared()){
                // The holder is passed as the dialog's click listener, so its play and close
                // buttons arrive in onClick(DialogPlus, View).
                CustomDialog.songInfoDialog(context, clicked, "Albums", this);
            }else{
                if(clicked.getSongs().length >= 3){
                    if(clicked != MusicService.getInstance().getCurrentAlbum()){
                        CustomDialog.songInfoDialog(context, clicked, "Albums", this);
                    }else{
                        displaySkipTimeLimitDialog();
                    }
                }else {
                    displaySkipTimeLimitDialog();
                }
            }

        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case R.id.action_like :
                    // The current title, compared with the localized "like" string, chooses the
                    // broadcast. The title is flipped right after sending, so the next tap sends
                    // the opposite action.
                    if(item.getTitle().equals(context.getString(R.string.like))) {

                        likeIntent.putExtra("What", "album");
                        likeIntent.putExtra("Title", albums.get(getAdapterPosition()).getTitle());
                        // The cast requires Album to implement Serializable, otherwise this throws
                        // ClassCastException.
                        likeIntent.putExtra("Album", (Serializable) albums.get(getAdapterPosition()));
                        likeIntent.putExtra("AlbumId", albums.get(getAdapterPosition()).getId());
                        // Broadcast Like intent ::
                        context.sendBroadcast(likeIntent);
                        item.setTitle(R.string.unlike);
                    }else{
                        unlikeIntent.putExtra("What", "album");
                        unlikeIntent.putExtra("Title", albums.get(getAdapterPosition()).getTitle());
                        unlikeIntent.putExtra("Album", (Serializable) albums.get(getAdapterPosition()));
                        unlikeIntent.putExtra("AlbumId", albums.get(getAdapterPosition()).getId());
                        // Broadcast Unlike intent ::
                        context.sendBroadcast(unlikeIntent);
                        item.setTitle(R.string.like);
                    }
                    break;
                case R.id.action_share :
                    // The share text is the album id appended to a fixed address, offered through
                    // the system share sheet.
                    Activity activity = (Activity) context;
                    Intent intent = ShareCompat.IntentBuilder.from(activity)
                            .setType("text/*")
                            .setText("https://share.example/album/" +
                                    albums.get(getAdapterPosition()).getId())
                            .getIntent();
                    // The share sheet and the share broadcast both run only when some app can
                    // handle the text; otherwise the menu item does nothing.
                    if(intent.resolveActivity(context.getPackageManager()) != null){
                        context.startActivity(intent);

                        shareIntent.putExtra("What", "album");
                        shareIntent.putExtra("Id", albums.get(getAdapterPosition()).getId());
                        // Broadcast Share intent ::
                        context.sendBroadcast(shareIntent);
                    }
                    break;

                case R.id.action_follow :
                    // Works like the like branch: the title text picks follow or unfollow, and the
                    // title is flipped after the broadcast.
                    if(item.getTitle().equals(context.getString(R.string.follow_artist))) {
                        followIntent.putExtra("Artist", Util.filterArtistName(albums.get(getAdapterPosition()).getArtistName()));
                        // Broadcast Follow intent
                        context.sendBroadcast(followIntent);
                        item.setTitle(R.string.unfollow_artist);
                    }else{
                        unfollowIntent.putExtra("Artist", Util.filterArtistName(albums.get(getAdapterPosition()).getArtistName()));
                        // Broadcast Unfollow intent
                        context.sendBroadcast(unfollowIntent);
                        item.setTitle(R.string.follow_artist);
                    }

                    // Rebinds every row, so each row's like and follow titles are recomputed
                    // through isLiked() and isFollowed(), including other rows by the same artist.
                    notifyDataSetChanged();
                    break;
                case R.id.action_add_playlist:
                    // The support fragment manager is needed to show the DialogFragment, hence the
                    // AppCompatActivity cast.
                    AppCompatActivity activityCompat = (AppCompatActivity)context;
                    AddSongToPlaylistDialog addSongToPlaylistDialog =
                            AddSongToPlaylistDialog.newInstance(false, albums.get(getAdapterPosition()));
                    addSongToPlaylistDialog.show(activityCompat.getSupportFragmentManager(), "AddToPlaylist");
                    break;
                case R.id.action_artist_profile:
                    if(!isArtistList) {
                        Intent profileIntent = new Intent(context, ArtistProfileActivity.class);
                        // The profile receives the raw artist name, while the follow broadcasts
                        // use the filtered name.
                        profileIntent.putExtra("artist", albums.get(getAdapterPosition()).getArtistName());
                        context.startActivity(profileIntent);
                    }
                    break;
            }
            return true;
        }

        @Override
        public void onClick(DialogPlus dialog, View view) {
            switch(view.getId()){
                case R.id.dialog_close :
                    dialog.dismiss();
                    break;
                case R.id.play_button:
                    Album album = albums.get(getAdapterPosition());

                    // The player gets only the row position, a start index of "0" as a string and
                    // the source "Albums", not the Album object.
                    Intent startPlayerIntent = new Intent(context, PlayerActivity.class)
                            .putExtra("Position", getAdapterPosition())
                            .putExtra("Index", "0");
                    startPlayerIntent.putExtra("From", "Albums");
                    context.startActivity(startPlayerIntent);

                    dialog.dismiss();
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            Album clicked = albums.get(getAdapterPosition());
            if(MusicService.getInstance().isSkipCleared()) {
                Intent startPlayerIntent = new Intent(context, PlayerActivity.class)
                        .putExtra("Position", getAdapterPosition())
                        .putExtra("Index", "0");
                startPlayerIntent.putExtra("From", "Albums");
                context.startActivity(startPlayerIntent);
            }else {

                if(clicked.getSongs().length >= 3){
                    if(clicked != MusicService.getInstance().getCurrentAlbum()) {
                        Intent startPlayerIntent = new Intent(context, PlayerActivity.class)
                                .putExtra("Position", getAdapterPosition())
                                .putExtra("Index", "0");
                        startPlayerIntent.putExtra("From", "Albums");
                        context.startActivity(startPlayerIntent);
                    }else {
                        displaySkipTimeLimitDialog();
                    }
                }else {
                    displaySkipTimeLimitDialog();
                }
            }
            return true;
        }
    }

    /**
     * Tells the user the skip time is up; the positive button opens SubscriptionUpgradeActivity.
     */
    private void displaySkipTimeLimitDialog(){
        DialogManager dialogManager = new DialogManager(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE :
                        context.startActivity(new Intent(context, SubscriptionUpgradeActivity.class));
                        break;
                }

                // Runs for every button, so the dialog closes whichever one is pressed.
                dialog.dismiss();
            }
        });

        dialogManager.createDialog(context.getString(R.string.skip_time_up),
                context.getString(R.string.ok),
                context.getString(R.string.upgrade),
                context.getString(R.string.account));
    }
}
