/*
 * Shows one horizontal layer of content cards (songs, playlists, albums, artists or users, chosen
 * by the contentType string) in a RecyclerView, optionally ending with a sentinel "view all" item
 * and drawing ad rows at the positions viewTypes marks. The constructor copies the limited list,
 * appends the sentinel, and builds one reusable broadcast Intent per action. Each
 * LayerContentHolder binds a card and is its own listener for taps, long presses, the overflow
 * menu and the info dialog's buttons. Taps open an info dialog or a profile or full-list screen,
 * and long presses start PlayerActivity directly. Before the player starts, the song list, current
 * album or playlist and the pool from originalList are set on the shared MusicService instance,
 * and free-plan users are checked against the skip limit first.
 */
package app.elvidex.com.meplay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.AllLayerContentActivity;
import app.elvidex.com.meplay.ArtistProfileActivity;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.UserProfileActivity;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.fragment.AddSongToPlaylistDialog;
import app.elvidex.com.meplay.image.de.hdodenhof.circleimageview.CircleImageView;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Artist;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.AlbumModel;
import app.elvidex.com.meplay.model.db.ArtistModel;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.PlaylistModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayerContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    public static final String TAG = "LayerContentAdapter";

    /**
     * Action strings for the broadcasts this adapter sends; receivers must register for these
     * exact values, and each string backs one of the reusable Intent fields below.
     */
    public static final String EXT_ACTION_LIKE = "app.elvidex.com.meplay.LIKE";
    public static final String EXT_ACTION_UNLIKE = "app.elvidex.com.meplay.UNLIKE";
    public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";
    public static final String EXT_ACTION_FOLLOW_ARTIST = "app.elvidex.com.meplay.FOLLOW_ARTIST";
    public static final String EXT_ACTION_UNFOLLOW_ARTIST = "app.elvidex.com.meplay.UNFOLLOW_ARTIST";
    public static final String EXT_ACTION_FOLLOW_USER = "app.elvidex.com.meplay.FOLLOW_USER";
    public static final String EXT_ACTION_UNFOLLOW_USER = "app.elvidex.com.meplay.UNFOLLOW_USER";
    public static final String EXT_ACTION_REDOWNLOAD_SONG = "app.elvidex.com.meplay.REDOWNLOAD_SONG";

    /**
     * One Intent per action, created once in the constructor and reused for every send; putExtra
     * overwrites a key of the same name, but extras under other keys from earlier sends stay on
     * the object.
     */
    private Intent likeIntent;
    private Intent unlikeIntent;
    private Intent shareIntent;
    private Intent followArtist;
    private Intent unfollowArtist;
    private Intent followUser;
    private Intent unfollowUser;
    private Intent reDownloadIntent;

    /**
     * Cast to Activity and AppCompatActivity in several places (finish, share builder, fragment
     * manager), so this must be an activity context, and an AppCompatActivity when the
     * add-to-playlist entry is used.
     */
    private Context context;
    /**
     * Drives binding, menu choice, click handling and playback; the values handled are single,
     * playlist, album, artist and user.
     */
    private String contentType;
    /**
     * Sent as the Title extra whenever the view-all sentinel opens AllLayerContentActivity.
     */
    private String layerTitle;
    /**
     * Sent as the Position extra with the view-all navigation so the full-list screen can find the
     * same layer.
     */
    private String layerPosition;
    /**
     * When true, the constructor appends one sentinel item whose title, name or email field equals
     * the view_all string.
     */
    private boolean viewAll;
    /**
     * Forwarded as the FavList extra to the player and to the full-list screen for the single,
     * user and artist types.
     */
    private boolean isFavList = false;
    /**
     * Per-position view-type overrides read by getItemViewType; positions past its end, or every
     * position when it is empty, render as CONTENT.
     */
    private int[] viewTypes;
    //Original List from the activity;
    private List<?> originalList;
    /**
     * The List of Objects to display based on the requirements
     * */
    private List<Object> list;
    //Google Ads Constants
    public static final int GOOGLE_AD = 1;
    /**
     * View type for regular cards; any other value found in viewTypes, GOOGLE_AD included,
     * inflates the banner ad layout instead.
     */
    public static final int CONTENT = 0;

    /**
     * Local user record with id 1, read once at construction; its subscription plan decides
     * whether song taps go through the skip-limit check.
     */
    private UserModel user;

    private List<Playlist> playlists = new ArrayList<>();
    private List<SongData> tracks = new ArrayList<>();
    private List<Album> albums = new ArrayList<>();


    /**
     * Minimal holder used only as the base class of the ad row holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);


        }
    }

    /**
     *
     * @param context The Activity Context</br>
     * @param limitedList List of Objects from Adapter, Not Original List</br>
     * @param originalList The Big list from All layers to Create Pool from Pool<br/>
     * @param contentType single, playlist, album, user or artist</br>
     * */
    public LayerContentAdapter(Context context, List<?> limitedList,
                               List<?> originalList, String contentType,
                               String title, boolean viewAll, boolean isFavList,
                               String layerPosition, int[] viewTypes) {
        // The displayed list is a new ArrayList, so removals done by the follow buttons change
        // only this adapter's rows, not the caller's limitedList.
        this.list = new ArrayList<>();
        this.context = context;
        // Runs while other fields are still unset; when no user is found it finishes the activity
        // and this field ends up null.
        user = initUser();

        // Kept as passed and handed to MusicService as the playback pool; the displayed list is
        // limitedList plus the optional sentinel.
        this.originalList = originalList;
        this.contentType = contentType;
        this.layerTitle = title;
        this.viewAll = viewAll;
        this.isFavList = isFavList;
        this.layerPosition = layerPosition;
        this.viewTypes = viewTypes;
        list.addAll(limitedList);

        // The sentinel is an ordinary model object whose title, name or email holds the view_all
        // string, and the bind and click methods spot it by comparing that field. For example,
        // three songs with viewAll true give getItemCount 4, and position 3 shows the view-all
        // tile.
        if(viewAll){
            switch (contentType) {
                case "single":
                {
                    list.add(new SongData(context.getString(R.string.view_all)));
                    break;
                }
                case "playlist":
                {
                    list.add(new Playlist(context.getString(R.string.view_all)));
                    break;
                }
                // album and any unrecognised type both get an Album sentinel; artist and user
                // still match their own labels even though they are written after default.
                case "album":
                default:
                {
                    list.add(new Album(context.getString(R.string.view_all)));
                    break;
                }
                case "artist":
                {
                    list.add(new Artist(context.getString(R.string.view_all)));
                    break;
                }
                case "user":
                {
                    list.add(new User(context.getString(R.string.view_all)));
                    break;
                }
            }
        }

        // Built once here so every holder shares the same eight Intent objects through the outer
        // instance.
        likeIntent = new Intent(EXT_ACTION_LIKE);
        unlikeIntent = new Intent(EXT_ACTION_UNLIKE);
        shareIntent = new Intent(EXT_ACTION_SHARE);
        followArtist = new Intent(EXT_ACTION_FOLLOW_ARTIST);
        unfollowArtist = new Intent(EXT_ACTION_UNFOLLOW_ARTIST);
        followUser = new Intent(EXT_ACTION_FOLLOW_USER);
        unfollowUser = new Intent(EXT_ACTION_UNFOLLOW_USER);
        reDownloadIntent = new Intent(EXT_ACTION_REDOWNLOAD_SONG);
    }

    /**
     * Looks up user id 1 and assigns the field as well as returning it. On a miss it shows a long
     * toast, logs, calls Util.shutdown and finishes the activity, then returns null.
     */
    private UserModel initUser() {
        user = UserModel.getUser(1L);
        if(user != null)
            return user;
        else{
            Toast.makeText(context, context.getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(context);
            ((Activity)context).finish();
            return null;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only CONTENT gets the item_playlist card; every other view type returns an ad holder
        // inflated from google_banner_ad.
        if(viewType == CONTENT){
            View playlistCard = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_playlist,parent,false);
            // The adapter's context, not the parent's, goes to the holder; its click handlers
            // start activities and send broadcasts from it.
            return new LayerContentHolder(context,playlistCard);
        }else{
            View googleAdCard = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.google_banner_ad,parent,false);
            return new LayerGoogleAdHolder(context,googleAdCard);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch uses the holder's view type from getItemViewType, so a slot marked as an ad in
        // viewTypes never has its list element cast to a model class.
        if(holder.getItemViewType() == CONTENT){
            LayerContentHolder contentHolder = (LayerContentHolder)holder;
            // The element at this position is cast to the class matching contentType, so list must
            // hold that class only; an unrecognised contentType leaves the card as inflated.
            switch (contentType) {
                case "single":
                {
                    contentHolder.bindSingle((SongData) list.get(position));
                    break;
                }
                case "playlist":
                {
                    contentHolder.bindPlaylist((Playlist) list.get(position));
                    break;
                }
                case "album":
                {
                    contentHolder.bindAlbum((Album) list.get(position));
                    break;
                }
                case "artist":
                {
                    contentHolder.bindArtist((Artist) list.get(position));
                    break;
                }
                case "user":
                {
                    contentHolder.bindUser((User) list.get(position));
                    break;
                }
            }
        }else{
            LayerGoogleAdHolder googleAdHolder = (LayerGoogleAdHolder)holder;
            // A fresh ad request is built and loaded on every bind, including each rebind of a
            // recycled ad row.
            AdRequest adRequest = new AdRequest.Builder().build();
            googleAdHolder.adView.loadAd(adRequest);
        }
    }

    @Override
    public int getItemCount() {
        // Ad rows take a slot in list too; viewTypes only decides how each slot is drawn, so the
        // count is limitedList size plus one when the sentinel was added.
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, viewTypes {0, 1, 0} makes position 1 GOOGLE_AD and positions 0 and 2
        // CONTENT, and position 5, past the array, is CONTENT as well.
        if(viewTypes.length != 0){
            if(position >= viewTypes.length){
                return CONTENT;
            }else{
                return viewTypes[position];
            }
        }else{
            return CONTENT;
        }
    }

    /**
     * Card holder for every content type. It reads the outer adapter's list, contentType, user and
     * broadcast intents, and serves as listener for item clicks, long clicks, popup menu items and
     * DialogPlus buttons.
     */
    public class LayerContentHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,PopupMenu.OnMenuItemClickListener,OnClickListener,View.OnLongClickListener {
        /**
         * Same context the adapter holds, given in by onCreateViewHolder.
         */
        private Context context;

        /**
         * Round avatar inside the profile pane, which only the artist and user binds show.
         */
        CircleImageView profileImage;
        public TextView title;
        public TextView userName;
        public TextView likeCount;
        public TextView follow;
        public TextView followerCount;
        public TextView textual;
        public ImageView likeIcon;
        public ImageView background;
        public ImageView overflow;
        /**
         * Name label inside the profile pane, filled for artist and user cards.
         */
        public TextView profileUsername;

        private View item;
        /**
         * One popup menu per holder, built once and relabelled on each bind, so its titles and
         * visibility follow the last item bound to this recycled holder.
         */
        private PopupMenu popupMenu;
        /**
         * Menu resource picked from contentType in the constructor; artist, user and unknown types
         * fall back to album_menu.
         */
        private int popupMenuId;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
        /**
         * Rows hidden by the artist and user binds so the profile pane takes over the card.
         */
        private RelativeLayout upper;
        private LinearLayout upper1;
        private LinearLayout lower;
        private LinearLayout profilePane;

        public LayerContentHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            title = itemView.findViewById(R.id.title);
            userName = itemView.findViewById(R.id.user_name);
            likeCount = itemView.findViewById(R.id.likes);
            likeIcon = itemView.findViewById(R.id.like_icon);
            followerCount = itemView.findViewById(R.id.follower_count);
            background = itemView.findViewById(R.id.image);
            overflow = itemView.findViewById(R.id.overflow);
            textual = itemView.findViewById(R.id.textual);

            upper = itemView.findViewById(R.id.upper);
            upper1 = itemView.findViewById(R.id.upper1);
            lower = itemView.findViewById(R.id.lower);
            profilePane = itemView.findViewById(R.id.profile_pane);
            profileImage = itemView.findViewById(R.id.profile_image);
            profileUsername = itemView.findViewById(R.id.profile_username);
            follow = itemView.findViewById(R.id.follow);

            // Anchored to the overflow icon so the menu opens next to it.
            popupMenu = new PopupMenu(context,overflow);

            switch (contentType) {
                case "single":
                {
                    popupMenuId = R.menu.singles_menu;
                    break;
                }
                case "album":
                {
                    popupMenuId = R.menu.album_menu;
                    break;
                }
                case "playlist":
                {
                    popupMenuId = R.menu.playlist_menu;
                    break;
                }
                default:
                    popupMenuId = R.menu.album_menu;
                    break;
            }
            // The menu is inflated once; later binds change item titles and visibility rather than
            // re-inflating it.
            popupMenu.inflate(popupMenuId);
            popupMenu.setOnMenuItemClickListener(this);
            // The overflow icon only shows the menu; item handling happens in onMenuItemClick.
            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });

            // Stored item view; clicks and long clicks on the whole card route to this holder.
            item = itemView;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Resets the stat views first because holders are recycled across positions, then draws
         * either the view-all tile or a song card. A song flagged isAd gets only these resets.
         */
        private void bindSingle(SongData song){
            try {
                followerCount.setVisibility(View.GONE);
                likeCount.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
                textual.setVisibility(View.GONE);

                if (!song.isAd()) {
                    // Sentinel check: the title is compared with the localised view_all string, so
                    // a real song with exactly that title would show as the tile.
                    if(song.getTitle().equals(context.getString(R.string.view_all))){
                        textual.setVisibility(View.VISIBLE);
                        textual.setText(context.getString(R.string.view_all));
                        title.setVisibility(View.GONE);
                        userName.setVisibility(View.GONE);
                        overflow.setVisibility(View.GONE);
                    }else {
                        // The placeholder is loaded first so a recycled card does not show the
                        // previous cover while the new one is fetched.
                        Glide.with(context)
                                .load(R.drawable.list_item_placeholder)
                                .into(background);

                        if (!TextUtils.isEmpty(song.getCoverImage())) {
                            // Covers whose URL contains the S3 host go through
                            // Util.downloadFromS3; any other URL loads straight through Glide with
                            // all disk caching enabled.
                            if (song.getCoverImage().contains("s3.amazonaws.com")) {
                                new Util().downloadFromS3(context, song.getCoverImage(), background);
                            } else {
                                Glide.with(context)
                                        .load(song.getCoverImage())
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(background);
                            }
                        }
                        title.setVisibility(View.VISIBLE);
                        title.setText(song.getTitle());
                        userName.setVisibility(View.VISIBLE);
                        userName.setText(song.getArtist());
                        likeCount.setVisibility(View.GONE);
                        likeIcon.setVisibility(View.GONE);
                        overflow.setVisibility(View.VISIBLE);
                        // The follow entry is labelled from FollowModel at bind time;
                        // onMenuItemClick later reads this title to decide whether to send follow
                        // or unfollow.
                        popupMenu.getMenu().findItem(R.id.action_follow)
                                .setTitle(isFollowed("single", song) ? R.string.unfollow_artist
                                        : R.string.follow_artist);
                    }

                }


            }catch (NullPointerException exception){
                Log.e(TAG, song.toString());
                exception.printStackTrace();
            }

        }

        /**
         * Same resets as bindSingle; a title of banner-ad marks a placeholder that gets only the
         * resets.
         */
        private void bindPlaylist(Playlist playlist){
            try{
                followerCount.setVisibility(View.GONE);
                likeCount.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
                textual.setVisibility(View.GONE);

                if(!playlist.getTitle().equals("banner-ad")) {
                    if(playlist.getTitle().equals(context.getString(R.string.view_all))){
                        textual.setVisibility(View.VISIBLE);
                        textual.setText(context.getString(R.string.view_all));
                        title.setVisibility(View.GONE);
                        userName.setVisibility(View.GONE);
                        overflow.setVisibility(View.GONE);
                    }else {
                        // Admin-made playlists hide the creator name and title and the
                        // creator-related menu entries. The other branch shows them again, since a
                        // recycled holder's menu may still have them hidden.
                        if(playlist.isAdminCreated()) {
                            userName.setVisibility(View.GONE);
                            title.setVisibility(View.GONE);

                            popupMenu.getMenu().findItem(R.id.action_creator_profile).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_follow).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_share).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_delete).setVisible(false);

                        }else {
                            userName.setVisibility(View.VISIBLE);
                            title.setVisibility(View.VISIBLE);
                            popupMenu.getMenu().findItem(R.id.action_creator_profile).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_follow).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.action_share).setVisible(true);
                        }
                        followerCount.setVisibility(View.VISIBLE);
                        likeCount.setVisibility(View.VISIBLE);
                        likeIcon.setVisibility(View.VISIBLE);
                        overflow.setVisibility(View.VISIBLE);

                        Glide.with(context)
                                .load(R.drawable.list_item_placeholder)
                                .into(background);

                        // The playlist's own artwork goes first; without it, the first song's
                        // cover is fetched, and an empty song array leaves the placeholder.
                        if(!TextUtils.isEmpty(playlist.getArtWork())){
                            new Util().downloadPlaylistCover(context,playlist.getArtWork(),background);
                        }else {
                            if (playlist.getSongs().length > 0) {
                                new Util().downloadFromS3(context, playlist.getSongs()[0].getCoverImage(), background);
                            }
                        }

                        User user = playlist.getCreator();
                        // The creator is shown by user name, or, when that is empty, by the part
                        // of the email before the @; e.g. an empty name and abc@host give abc. A
                        // null creator or email ends the bind through the catch.
                        String email = user.getEmail().split("@")[0];
                        userName.setText(context.getString(R.string.creator_name, !user.getUserName().isEmpty() ? user.getUserName() : email));
                        title.setText(context.getString(R.string.title, playlist.getTitle()));
                        // The number beside the like icon is the stream count, formatted by
                        // Util.formatNumber.
                        likeCount.setText(Util.formatNumber(playlist.getStreamCount()));

                        // The like entry title comes from LikeModel keyed by the playlist id as a
                        // string; onMenuItemClick relies on this title to choose like or unlike.
                        popupMenu.getMenu().findItem(R.id.action_like)
                                .setTitle(isLiked("playlist", playlist) ? R.string.unlike
                                        : R.string.like);

                        // Playlists follow their creator, so the entry reads follow_creator or
                        // unfollow_creator based on the creator's genid in FollowModel.
                        popupMenu.getMenu().findItem(R.id.action_follow)
                                .setTitle(isFollowed("playlist", playlist) ? R.string.unfollow_creator
                                        : R.string.follow_creator);
                    }
                }
            }catch (NullPointerException exception){
                exception.printStackTrace();
            }
        }

        /**
         * Album card: same reset, banner-ad and view-all handling as playlists, with every stat
         * and text view shown for a real album.
         */
        private void bindAlbum(Album album){
            try {
                followerCount.setVisibility(View.GONE);
                likeCount.setVisibility(View.GONE);
                likeIcon.setVisibility(View.GONE);
                textual.setVisibility(View.GONE);

                if(!album.getTitle().equals("banner-ad")) {
                    if(album.getTitle().equals(context.getString(R.string.view_all))){
                        textual.setVisibility(View.VISIBLE);
                        textual.setText(context.getString(R.string.view_all));
                        title.setVisibility(View.GONE);
                        userName.setVisibility(View.GONE);
                        overflow.setVisibility(View.GONE);
                    }else {
                        followerCount.setVisibility(View.VISIBLE);
                        likeCount.setVisibility(View.VISIBLE);
                        likeIcon.setVisibility(View.VISIBLE);
                        userName.setVisibility(View.VISIBLE);
                        title.setVisibility(View.VISIBLE);
                        overflow.setVisibility(View.VISIBLE);

                        Glide.with(context)
                                .load(R.drawable.list_item_placeholder)
                                .into(background);

                        // Albums have no separate artwork here; the cover is the first song's
                        // image, fetched only when the array is non-empty and that image is
                        // non-empty.
                        if (album.getSongs().length > 0) {
                            if (!TextUtils.isEmpty(album.getSongs()[0].getCoverImage())) {
                                new Util().downloadFromS3(context, album.getSongs()[0].getCoverImage(), background);
                            }
                        }

                        // The artist and title are formatted through string resources, and the
                        // stream count goes in the like-count slot.
                        userName.setText(context.getString(R.string.album_artist, album.getArtistName()));
                        title.setText(context.getString(R.string.title, album.getTitle()));
                        likeCount.setText(Util.formatNumber(album.getStreamCount()));

                        popupMenu.getMenu().findItem(R.id.action_like)
                                .setTitle(isLiked("album", album) ? R.string.unlike
                                        : R.string.like);

                        // Albums follow their artist, matched by the filtered artist name, which
                        // is the same key onMenuItemClick broadcasts.
                        popupMenu.getMenu().findItem(R.id.action_follow)
                                .setTitle(isFollowed("album", album) ? R.string.unfollow_artist
                                        : R.string.follow_artist);
                    }
                }

            }catch (NullPointerException exception){
                exception.printStackTrace();
            }
        }

        /**
         * Artists use the round profile pane instead of the cover card, so background, upper rows
         * and lower row are hidden in both branches; the view-all branch also hides the pane and
         * shows only the text.
         */
        private void bindArtist(Artist artist){
            try {
                if(!artist.getArtistName().equals("banner-ad")) {
                    if(artist.getArtistName().equals(context.getString(R.string.view_all))){
                        background.setVisibility(View.GONE);
                        upper.setVisibility(View.GONE);
                        upper1.setVisibility(View.GONE);
                        lower.setVisibility(View.GONE);

                        textual.setVisibility(View.VISIBLE);
                        textual.setText(context.getString(R.string.view_all));
                        profilePane.setVisibility(View.GONE);
                    }else {
                        background.setVisibility(View.GONE);
                        upper.setVisibility(View.GONE);
                        upper1.setVisibility(View.GONE);
                        lower.setVisibility(View.GONE);
                        textual.setVisibility(View.GONE);

                        profilePane.setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(R.drawable.user_avatar)
                                .into(profileImage);

                        // The alternate image is requested first; when a primary image is present
                        // it is then requested into the same avatar, through Util for S3 URLs and
                        // Glide otherwise.
                        new Util().downloadFromS3(context, artist.getAltImage(), profileImage);

                        if (artist.getArtistImage() != null) {
                            if (!TextUtils.isEmpty(artist.getArtistImage())) {
                                if (artist.getArtistImage().contains("s3.amazonaws.com")) {

                                    new Util().downloadArtistImage(context, artist.getArtistImage(), profileImage);
                                } else {

                                    Glide.with(context)
                                            .load(artist.getArtistImage())
                                            .placeholder(R.drawable.user_avatar)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(profileImage);
                                }


                            }
                        }
                        if (artist.getArtistName() != null) {
                            // The label shows the name after Util.filterArtistName, the same
                            // transform used as the follow key.
                            profileUsername.setText(Util.filterArtistName(artist.getArtistName()));
                        }

                        // The listener is set again on every bind so it captures the current
                        // artist. The broadcast direction comes from the button's text, and then
                        // the row is taken out of list and the artist deleted from ArtistModel.
                        follow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ignores taps while the holder has no adapter position, such as
                                // during a removal animation, so list.remove never gets
                                // NO_POSITION.
                                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                                followArtist(artist.getArtistName(), follow);
                                list.remove(getAdapterPosition());
                                ArtistModel.deleteArtist(artist);
                                notifyItemRemoved(getAdapterPosition());
                            }
                        });
                    }
                }

            }catch (NullPointerException exception){
                exception.printStackTrace();
            }
        }

        /**
         * User card: the email field carries the banner-ad and view-all markers, and the layout
         * switches to the profile pane just as bindArtist does.
         */
        private void bindUser(User user){
            try {
                if(!user.getEmail().equals("banner-ad")) {
                    if(user.getEmail().equals(context.getString(R.string.view_all))){
                        background.setVisibility(View.GONE);
                        upper.setVisibility(View.GONE);
                        upper1.setVisibility(View.GONE);
                        lower.setVisibility(View.GONE);

                        textual.setVisibility(View.VISIBLE);
                        textual.setText(context.getString(R.string.view_all));
                        profilePane.setVisibility(View.GONE);
                    }else {
                        background.setVisibility(View.GONE);
                        upper.setVisibility(View.GONE);
                        upper1.setVisibility(View.GONE);
                        lower.setVisibility(View.GONE);
                        textual.setVisibility(View.GONE);

                        profilePane.setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(R.drawable.user_avatar)
                                .into(profileImage);

                        // The default avatar stays unless a profile image URL is present, which is
                        // then fetched through Util.downloadProfileImage.
                        if(!TextUtils.isEmpty(user.getProfileImage())) {
                            new Util().downloadProfileImage(context, user.getProfileImage(), profileImage);
                        }

                        if (user.getUserName() != null) {
                            profileUsername.setText(user.getUserName());
                        }

                        // Broadcasts follow or unfollow for the user's genid by the button text,
                        // then removes the row from list and deletes the user from UserModel.
                        follow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                followCreator(user.getGenid(),follow);
                                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                                list.remove(getAdapterPosition());
                                UserModel.deleteUser(user);
                                notifyItemRemoved(getAdapterPosition());
                            }
                        });
                    }
                }
            }catch (NullPointerException exception){
                exception.printStackTrace();
            }
        }

        /**
         * Only playlist and album are checked, each by looking up a like record under the content
         * id as a string; any other type reports not liked.
         */
        private boolean isLiked(String contentType,Object content){
            switch (contentType) {
                case "playlist":
                    return LikeModel.getLike(String.valueOf(((Playlist) content).getPlaylistId())) != null;
                case "album":
                    return LikeModel.getLike(String.valueOf(((Album) content).getId())) != null;
            }
            return false;
        }

        /**
         * Playlists look up the creator's genid, albums the filtered artist name, and every other
         * type casts to SongData and uses its filtered artist, so callers must pass a SongData for
         * those.
         */
        private boolean isFollowed(String contentType, Object data){
            switch (contentType) {

                case "playlist":


                    return FollowModel.getFollow(String.valueOf(((Playlist) data).getCreator().getGenid())) != null;
                case "album":


                    return FollowModel.getFollow(Util.filterArtistName(((Album) data).getArtistName())) != null;
                default:


                    return FollowModel.getFollow(Util.filterArtistName(((SongData) data).getArtist())) != null;
            }
        }

        /**
         * Plain tap: the sentinel opens AllLayerContentActivity with the layer's type, position
         * and title; other items open their info dialog with this holder as listener, so the
         * dialog's play button reaches onClick(DialogPlus, View).
         */
        @Override
        public void onClick(View v) {
            switch (contentType) {
                case "single": {

                    if (!((SongData)list.get(getAdapterPosition())).isAd()){
                        if (((SongData)list.get(getAdapterPosition())).getTitle().equals(
                                context.getString(R.string.view_all))
                                ) {
                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                            .putExtra("ContentType","single")
                                    .putExtra("Position",layerPosition)
                                    .putExtra("Title",layerTitle)
                                    .putExtra("FavList",isFavList));
                        }
                        else {
                            // Paid users first check their offline copy: when a download record
                            // exists but the saved file is missing, a re-download prompt is shown,
                            // and the info dialog then opens in any case.
                            if (!user.getSubscriptionPlan().equals("free")) {
                                SongData song = (SongData) list.get(getAdapterPosition());
                                Log.e(TAG, "Song: " + song.toString());
                                if (DownloadModel.getDownload(String.valueOf(song.getId())) != null) {
                                    Log.e(TAG, "Download Data found for: " + song.toString());
                                    // The saved file name is the song id plus the extension of
                                    // songFile; e.g. id 42 with a songFile ending track.mp3 looks
                                    // for 42.mp3. A songFile without a dot throws
                                    // StringIndexOutOfBoundsException from substring(-1).
                                    if (!Util.getSavedTrackFile(context, song.getId() +
                                            song.getSongFile().substring(song.getSongFile()
                                                    .lastIndexOf('.'))).exists()) {
                                        Log.e(TAG, "Downloaded File not found for: " + song.toString());
                                        reDownloadDialog(song);
                                    }
                                }
                            CustomDialog.songInfoDialog(context, (SongData) list.get(getAdapterPosition()), this);
                            } else {
                                // Free users get the dialog only when MusicService reports skips
                                // cleared; otherwise the upgrade prompt appears.
                                if (MusicService.getInstance().isSkipCleared())
                                    CustomDialog.songInfoDialog(context, (SongData) list.get(getAdapterPosition()), this);
                                else
                                    displaySkipTimeLimitDialog();
                            }
                        }
                    }
                    break;
                }
                case "album":
                {
                    if (!((Album)list.get(getAdapterPosition())).getTitle().equals("banner-ad")){
                        if(((Album)list.get(getAdapterPosition())).getTitle().equals(
                                context.getString(R.string.view_all))
                                ) {
                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                                    .putExtra("ContentType", "album")
                                    .putExtra("Position", layerPosition)
                                    .putExtra("Title",layerTitle));
                        }
                        else {
                            // When skips are not cleared, an album still opens if it has at least
                            // three songs and is not the service's current album. The comparison
                            // is by reference, so an equal but separate Album instance counts as
                            // different.
                            Album albumList = (Album) list.get(getAdapterPosition());
                            if (MusicService.getInstance().isSkipCleared())

                            CustomDialog.songInfoDialog(context, (Album) list.get(getAdapterPosition()), "LayerList", this);
                            else {
                                if (albumList.getSongs().length >= 3) {
                                    if (albumList != MusicService.getInstance().getCurrentAlbum())
                                        CustomDialog.songInfoDialog(context, (Album) list.get(getAdapterPosition()), "LayerList", this);
                                    else
                                        displaySkipTimeLimitDialog();
                                } else {
                                    displaySkipTimeLimitDialog();
                                }
                            }
                        }
                    }

                    break;
                }
                case "playlist": {
                    if (!((Playlist)list.get(getAdapterPosition())).getTitle().equals("banner-ad")){
                        if(((Playlist)list.get(getAdapterPosition())).getTitle().equals(
                                context.getString(R.string.view_all))
                                ){
                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                                    .putExtra("ContentType","playlist")
                                    .putExtra("Position",layerPosition)
                                    .putExtra("Title",layerTitle));
                        }
                        else {
                            // Same gate as albums: with skips used up, a playlist of three or more
                            // songs opens only if it is not the object already set as current
                            // playlist.
                            Playlist playlist = (Playlist) list.get(getAdapterPosition());
                            if (MusicService.getInstance().isSkipCleared()) {

                                CustomDialog.songInfoDialog(context, (Playlist) list.get(getAdapterPosition()), "LayerList", this);
                            } else {
                                if (playlist.getSongs().length >= 3) {
                                    if (playlist != MusicService.getInstance().getCurrentPlaylist())
                                        CustomDialog.songInfoDialog(context, (Playlist) list.get(getAdapterPosition()), "LayerList", this);
                                    else
                                        displaySkipTimeLimitDialog();
                                } else {
                                    displaySkipTimeLimitDialog();
                                }
                            }
                        }
                    }

                    break;
                }
                case "user":
                {
                    if (!((User)list.get(getAdapterPosition())).getEmail().equals("banner-ad")){
                        if(((User)list.get(getAdapterPosition())).getEmail().equals(
                                context.getString(R.string.view_all))
                                ) {

                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                                    .putExtra("ContentType", "user")
                                    .putExtra("Position", layerPosition)
                                    .putExtra("Title",layerTitle)
                                    .putExtra("FavList",isFavList));
                        }
                        else {
                            // Other users open UserProfileActivity with their genid and user name
                            // as gen_id and user_name extras.
                            Intent userProfile = new Intent(context, UserProfileActivity.class);
                            userProfile.putExtra("gen_id", (((User) list.get(getAdapterPosition())).getGenid()));
                            userProfile.putExtra("user_name", (((User) list.get(getAdapterPosition())).getUserName()));
                            context.startActivity(userProfile);
                        }
                    }

                    break;
                }
                case "artist":
                {
                    if(!((Artist)list.get(getAdapterPosition())).getArtistName().equals("banner-ad")) {

                        if(((Artist)list.get(getAdapterPosition())).getArtistName().equals(
                                context.getString(R.string.view_all))
                                ){
                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                                    .putExtra("ContentType", "artist")
                                    .putExtra("Position", layerPosition)
                                    .putExtra("Title",layerTitle)
                                    .putExtra("FavList",isFavList));
                        }
                        else {
                            // Artists are passed to ArtistProfileActivity by their unfiltered name
                            // under the artist extra.
                            Intent artistProfile = new Intent(context, ArtistProfileActivity.class);

                            artistProfile.putExtra("artist", ((Artist) list.get(getAdapterPosition())).getArtistName());
                            context.startActivity(artistProfile);
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Handles popup menu entries for the row at this holder's position and returns true for
         * every item, marking the click as handled.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case R.id.action_add_playlist:
                {
                    // Casts the context to AppCompatActivity for its support fragment manager;
                    // singles pass only the song id, albums pass the Album, and other types add
                    // nothing.
                    AppCompatActivity activity = (AppCompatActivity) context;
                    if(contentType.equals("single")){
                        AddSongToPlaylistDialog dialog =
                                AddSongToPlaylistDialog.newInstance(false,((SongData)list.get(getAdapterPosition())).getId());
                        dialog.show(activity.getSupportFragmentManager(),"AddToPlaylist");
                    }else {
                        if(contentType.equals("album")) {
                            AddSongToPlaylistDialog dialog =
                                    AddSongToPlaylistDialog.newInstance(false, (Album) list.get(getAdapterPosition()));
                            dialog.show(activity.getSupportFragmentManager(),"AddToPlaylist");
                        }
                    }
                    break;
                }
                case R.id.action_artist_profile:
                {
                    Intent artistProfile = new Intent(this.context, ArtistProfileActivity.class);
                    // Any type other than single is cast to Album here, so the artist-profile
                    // entry works for the single and album menus only.
                    artistProfile.putExtra("artist",contentType.equals("single")
                            ? ((SongData)list.get(getAdapterPosition())).getArtist()
                            : ((Album)list.get(getAdapterPosition())).getArtistName());
                    this.context.startActivity(artistProfile);
                    break;
                }
                case R.id.action_creator_profile:
                {
                    Intent userProfile = new Intent(this.context, UserProfileActivity.class);
                    userProfile.putExtra("gen_id", ((Playlist)list.get(getAdapterPosition())).getCreator().getGenid());
                    userProfile.putExtra("user_name", ((Playlist)list.get(getAdapterPosition())).getCreator().getUserName());
                    this.context.startActivity(userProfile);
                    break;
                }
                // Singles and albums follow the filtered artist name and playlists the creator
                // genid; each helper flips the menu title itself, and notifyDataSetChanged then
                // rebinds all rows so each relabels its entries from the models.
                case R.id.action_follow:
                {
                    if(contentType.equals("single"))
                        followArtist(Util.filterArtistName(((SongData)list.get(getAdapterPosition())).getArtist()), item);
                    else if(contentType.equals("album"))
                        followArtist(Util.filterArtistName(((Album)list.get(getAdapterPosition())).getArtistName()),item);
                    else
                        followCreator(((Playlist)list.get(getAdapterPosition())).getCreator().getGenid(),item);
                    notifyDataSetChanged();
                    break;
                }
                // The direction comes from the item's current title: a title equal to like sends
                // the like broadcast with What, Title, the serialized object and its id, flips the
                // title to unlike and raises the local count; otherwise everything runs the other
                // way.
                case R.id.action_like:
                {
                    if (contentType.equals("album")) {
                        Album album = (Album) list.get(getAdapterPosition());
                        if (item.getTitle().equals(context.getString(R.string.like))) {

                            likeIntent.putExtra("What", "album");
                            likeIntent.putExtra("Title", album.getTitle());
                            likeIntent.putExtra("Album", (Serializable) album);
                            likeIntent.putExtra("AlbumId", album.getId());

                            context.sendBroadcast(likeIntent);
                            item.setTitle(R.string.unlike);
                            // Local like counts are changed right away, besides the broadcast, by
                            // album id.
                            AlbumModel.incAlbumLikeCount(album.getId());

                        } else {

                            unlikeIntent.putExtra("What", "album");
                            unlikeIntent.putExtra("Title", album.getTitle());
                            unlikeIntent.putExtra("Album", (Serializable) album);
                            unlikeIntent.putExtra("AlbumId", album.getId());

                            context.sendBroadcast(unlikeIntent);
                            item.setTitle(R.string.like);
                            AlbumModel.decAlbumLikeCount(album.getId());
                        }

                    } else if (contentType.equals("playlist")) {
                        // Playlist likes carry the same extras under Playlist and PlaylistId keys
                        // and change the count in PlaylistModel.
                        Playlist playlist = (Playlist) list.get(getAdapterPosition());
                        if (item.getTitle().equals(context.getString(R.string.like))) {

                            likeIntent.putExtra("What", "playlist");
                            likeIntent.putExtra("Title", ((Playlist) list.get(getAdapterPosition())).getTitle());
                            likeIntent.putExtra("Playlist", (Serializable) list.get(getAdapterPosition()));
                            likeIntent.putExtra("PlaylistId", ((Playlist) list.get(getAdapterPosition())).getPlaylistId());

                            context.sendBroadcast(likeIntent);
                            item.setTitle(R.string.unlike);
                            PlaylistModel.incPlaylistLikeCount(playlist.getPlaylistId());

                        } else {

                            unlikeIntent.putExtra("What", "playlist");
                            unlikeIntent.putExtra("Title", ((Playlist) list.get(getAdapterPosition())).getTitle());
                            unlikeIntent.putExtra("Playlist", (Serializable) list.get(getAdapterPosition()));
                            unlikeIntent.putExtra("PlaylistId", ((Playlist) list.get(getAdapterPosition())).getPlaylistId());

                            context.sendBroadcast(unlikeIntent);
                            item.setTitle(R.string.like);
                            PlaylistModel.decPlaylistLikeCount(playlist.getPlaylistId());
                        }
                    }
                    break;
                }
                // single shares a song link and album an album link; every other type is cast to
                // Playlist and shares a playlist link.
                case R.id.action_share:
                {
                    if (contentType.equals("single")) {
                        shareSong(((SongData) list.get(getAdapterPosition())).getId());
                    } else if (contentType.equals("album")) {
                        shareAlbum(((Album) list.get(getAdapterPosition())).getId());
                    } else {
                        sharePlaylist(((Playlist) list.get(getAdapterPosition())).getPlaylistId());
                    }
                    break;
                }
            }
            return true;
        }

        /**
         * Info-dialog listener: the close button dismisses, and the play button fills MusicService
         * and starts PlayerActivity for this row; other views are ignored.
         */
        @Override
        public void onClick(DialogPlus dialog, View view) {
            if (view.getId() == R.id.dialog_close) {
                dialog.dismiss();
            } else if (view.getId() == R.id.play_button) {
                try {
                    Intent playerActivity = new Intent(context, PlayerActivity.class);
                    // The pool is set before the type branches and again inside each one, so it is
                    // in place whichever branch runs.
                    MusicService.getInstance().setCurrentPool(originalList);
                    if (contentType.equals("single")) {

                        // Ad entries are dropped so Index matches the playable list; e.g. pool
                        // [s1, ad, s2] gives songs [s1, s2], and tapping s2 sends Index 1. indexOf
                        // gives -1 when the tapped song is not in the pool.
                        List<SongData> songs = new ArrayList<>();
                        for (Object song : originalList){
                            if(!((SongData)song).isAd()) {
                                songs.add((SongData) song);
                            }
                        }
                        MusicService.getInstance().setSongList(songs);
                        int index = songs.indexOf(list.get(getAdapterPosition()));
                        playerActivity.putExtra("Type", PlayerActivity.SINGLE)
                                .putExtra("Index", String.valueOf(index));
                        MusicService.getInstance().setCurrentPool(originalList);
                    } else if (contentType.equals("album")) {
                        // Albums and playlists always start at index 0 and are recorded as the
                        // service's current album or playlist, which the skip gate in onClick
                        // compares against.
                        MusicService.getInstance().setSongList(Arrays.asList(((Album) list.get(getAdapterPosition())).getSongs()));
                        playerActivity.putExtra("Type", PlayerActivity.ALBUM)
                                .putExtra("Index", String.valueOf(0));
                        MusicService.getInstance().setCurrentAlbum((Album) list.get(getAdapterPosition()));
                        MusicService.getInstance().setCurrentPool(originalList);
                    } else if (contentType.equals("playlist")) {
                        MusicService.getInstance().setSongList(Arrays.asList(((Playlist) list.get(getAdapterPosition())).getSongs()));
                        playerActivity.putExtra("Type", PlayerActivity.PLAYLIST)
                                .putExtra("Index", String.valueOf(0));
                        MusicService.getInstance().setCurrentPlaylist((Playlist) list.get(getAdapterPosition()));
                        MusicService.getInstance().setCurrentPool(originalList);
                    }
                    // From and FavList tell PlayerActivity which screen started it; the dialog is
                    // dismissed only after startActivity.
                    playerActivity.putExtra("From", "LayerList");
                    playerActivity.putExtra("FavList",isFavList);
                    context.startActivity(playerActivity);
                    dialog.dismiss();
                } catch (ArrayIndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                }
            }
        }

        /**
         * Long press skips the info dialog and starts the player directly, under the same view-all
         * navigation, offline-copy check and skip-limit rules as a tap; it returns true so no
         * click follows.
         */
        @Override
        public boolean onLongClick(View v) {
            switch (contentType) {
                case "single":
                {
                    if (!((SongData)list.get(getAdapterPosition())).isAd()) {
                        if (((SongData)list.get(getAdapterPosition())).getTitle().equals(
                                context.getString(R.string.view_all))
                                ) {
                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                                    .putExtra("ContentType", "single")
                                    .putExtra("Position", layerPosition)
                                    .putExtra("Title",layerTitle)
                                    .putExtra("FavList",isFavList));
                        } else {
                            if (!user.getSubscriptionPlan().equals("free")) {
                                SongData song = (SongData) list.get(getAdapterPosition());
                                if (DownloadModel.getDownload(String.valueOf(song.getId())) != null) {
                                    if (!Util.getSavedTrackFile(context, song.getId() +
                                            song.getSongFile().substring(song.getSongFile()
                                                    .lastIndexOf('.'))).exists()) {
                                        reDownloadDialog(song);
                                    }
                                }
                            }
                            // Here the song list is every element of originalList cast to
                            // SongData, with no ad filtering, so every pool element must be a
                            // SongData. Index is the tapped element's first position in the
                            // displayed list.
                            if (MusicService.getInstance().isSkipCleared()) {
                                List<SongData> copy = new ArrayList<>();
                                for (Object object : originalList)
                                    copy.add((SongData) object);

                                MusicService.getInstance().setSongList(copy);
                                Intent intent = new Intent(context, PlayerActivity.class);
                                intent.putExtra("From", "LayerList");
                                intent.putExtra("Type", PlayerActivity.SINGLE)
                                        .putExtra("Index", String.valueOf(list.indexOf(list.get(getAdapterPosition()))));
                                intent.putExtra("FavList",isFavList);
                                MusicService.getInstance().setCurrentPool(originalList);
                                context.startActivity(intent);
                            } else
                                displaySkipTimeLimitDialog();
                        }
                    }
                    break;
                }
                case "album":
                {
                    if (!((Album)list.get(getAdapterPosition())).getTitle().equals("banner-ad")) {
                        if (((Album)list.get(getAdapterPosition())).getTitle().equals(
                                context.getString(R.string.view_all))
                                ) {
                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                                    .putExtra("ContentType", "album")
                                    .putExtra("Position", layerPosition)
                                    .putExtra("Title",layerTitle));
                        } else {
                            Album albumList = (Album) list.get(getAdapterPosition());
                            // Same album flow as the dialog's play button, run straight from the
                            // long press; when skips are not cleared, the three-song and
                            // not-current checks apply first.
                            if (MusicService.getInstance().isSkipCleared()) {
                                MusicService.getInstance().setSongList(Arrays.asList(((Album) list.get(getAdapterPosition())).getSongs()));
                                Intent intent = new Intent(context, PlayerActivity.class);
                                intent.putExtra("From", "LayerList");
                                intent.putExtra("Type", PlayerActivity.ALBUM)
                                        .putExtra("Index", String.valueOf(0));
                                MusicService.getInstance().setCurrentAlbum((Album) list.get(getAdapterPosition()));
                                MusicService.getInstance().setCurrentPool(originalList);
                                context.startActivity(intent);
                            } else {
                                if (albumList.getSongs().length >= 3) {
                                    if (albumList != MusicService.getInstance().getCurrentAlbum()) {
                                        MusicService.getInstance().setSongList(Arrays.asList(((Album) list.get(getAdapterPosition())).getSongs()));
                                        Intent intent = new Intent(context, PlayerActivity.class);
                                        intent.putExtra("From", "LayerList");
                                        intent.putExtra("Type", PlayerActivity.ALBUM)
                                                .putExtra("Index", String.valueOf(0));
                                        MusicService.getInstance().setCurrentAlbum((Album) list.get(getAdapterPosition()));
                                        MusicService.getInstance().setCurrentPool(originalList);
                                        context.startActivity(intent);
                                    } else
                                        displaySkipTimeLimitDialog();
                                } else {
                                    displaySkipTimeLimitDialog();
                                }
                            }
                        }
                    }

                    break;
                }
                case "playlist":
                {
                    if (!((Playlist)list.get(getAdapterPosition())).getTitle().equals("banner-ad")) {
                        if (((Playlist)list.get(getAdapterPosition())).getTitle().equals(
                                context.getString(R.string.view_all))
                                ) {
                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                                    .putExtra("ContentType", "playlist")
                                    .putExtra("Position", layerPosition)
                                    .putExtra("Title",layerTitle));
                        } else {
                            // Playlist long press mirrors the album branch, recording the playlist
                            // as current so the next skip check can compare against it.
                            Playlist playlist = (Playlist) list.get(getAdapterPosition());
                            if (MusicService.getInstance().isSkipCleared()) {
                                MusicService.getInstance().setSongList(Arrays.asList(((Playlist) list.get(getAdapterPosition())).getSongs()));
                                Intent intent = new Intent(context, PlayerActivity.class);
                                intent.putExtra("From", "LayerList");
                                intent.putExtra("Type", PlayerActivity.PLAYLIST)
                                        .putExtra("Index", String.valueOf(0));
                                MusicService.getInstance().setCurrentPlaylist((Playlist) list.get(getAdapterPosition()));
                                MusicService.getInstance().setCurrentPool(originalList);
                                context.startActivity(intent);
                            } else {
                                if (playlist.getSongs().length >= 3) {
                                    if (playlist != MusicService.getInstance().getCurrentPlaylist()) {
                                        MusicService.getInstance().setSongList(Arrays.asList(((Playlist) list.get(getAdapterPosition())).getSongs()));
                                        Intent intent = new Intent(context, PlayerActivity.class);
                                        intent.putExtra("From", "LayerList");
                                        intent.putExtra("Type", PlayerActivity.PLAYLIST)
                                                .putExtra("Index", String.valueOf(0));
                                        MusicService.getInstance().setCurrentPlaylist((Playlist) list.get(getAdapterPosition()));
                                        MusicService.getInstance().setCurrentPool(originalList);
                                        context.startActivity(intent);
                                    } else
                                        displaySkipTimeLimitDialog();
                                } else {
                                    displaySkipTimeLimitDialog();
                                }
                            }
                        }
                    }
                    break;
                }
                case "user":
                {
                    if (!((User)list.get(getAdapterPosition())).getEmail().equals("banner-ad")) {
                        if (((User)list.get(getAdapterPosition())).getEmail().equals(
                                context.getString(R.string.view_all))
                                ) {
                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                                    .putExtra("ContentType", "user")
                                    .putExtra("Position", layerPosition)
                                    .putExtra("Title",layerTitle)
                                    .putExtra("FavList",isFavList));
                        } else {
                            // User and artist long presses behave the same as a tap and open the
                            // matching profile screen.
                            Intent userProfile = new Intent(context, UserProfileActivity.class);
                            userProfile.putExtra("gen_id", (((User) list.get(getAdapterPosition())).getGenid()));
                            userProfile.putExtra("user_name", (((User) list.get(getAdapterPosition())).getUserName()));
                            context.startActivity(userProfile);
                        }
                    }
                    break;
                }
                case "artist":
                {
                    if (!((Artist)list.get(getAdapterPosition())).getArtistName().equals("banner-ad")) {
                        if (((Artist)list.get(getAdapterPosition())).getArtistName().equals(
                                context.getString(R.string.view_all))
                                ) {
                            context.startActivity(new Intent(context, AllLayerContentActivity.class)
                                    .putExtra("ContentType", "artist")
                                    .putExtra("Position", layerPosition)
                                    .putExtra("Title",layerTitle)
                                    .putExtra("FavList",isFavList));
                        } else {
                            Intent artistProfile = new Intent(context, ArtistProfileActivity.class);

                            artistProfile.putExtra("artist", ((Artist) list.get(getAdapterPosition())).getArtistName());
                            context.startActivity(artistProfile);
                        }
                    }
                    break;
                }
            }
            return true;
        }

        /**
         * Opens the system share sheet with a text link built from the id. Only when some app can
         * handle it is the share action broadcast, with What and Id extras.
         */
        private void shareSong(long id) {
            Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) this.context)
                    .setType("text/*")
                    .setText("https://music.example/single/" + id)
                    .getIntent();
            if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(shareIntent);

                // The qualified name reaches the adapter's shared share Intent, which the local
                // variable of the same name otherwise hides.
                LayerContentAdapter.this.shareIntent.putExtra("What", "song");
                LayerContentAdapter.this.shareIntent.putExtra("Id", String.valueOf(id));

                context.sendBroadcast(LayerContentAdapter.this.shareIntent);
            }
        }

        /**
         * Album share mirrors shareSong, with album as the What extra.
         */
        private void shareAlbum(long id) {
            Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) this.context)
                    .setType("text/*")
                    .setText("https://music.example/album/" + id)
                    .getIntent();
            if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(shareIntent);

                LayerContentAdapter.this.shareIntent.putExtra("What", "album");
                LayerContentAdapter.this.shareIntent.putExtra("Id", String.valueOf(id));

                context.sendBroadcast(LayerContentAdapter.this.shareIntent);
            }
        }

        /**
         * Playlist ids are strings, so the id goes into the link and the Id extra as given.
         */
        private void sharePlaylist(String id) {
            Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) this.context)
                    .setType("text/*")
                    .setText("https://music.example/playlist/" + id)
                    .getIntent();
            if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(shareIntent);

                LayerContentAdapter.this.shareIntent.putExtra("What", "playlist");
                LayerContentAdapter.this.shareIntent.putExtra("Id", String.valueOf(id));

                context.sendBroadcast(LayerContentAdapter.this.shareIntent);
            }
        }

        /**
         * Overflow-menu variant: the direction is chosen by comparing the menu title with the
         * follow_artist string, and the title is flipped after broadcasting.
         */
        private void followArtist(String artist, MenuItem item) {

            if (item.getTitle().equals(context.getString(R.string.follow_artist))) {
                followArtist.putExtra("Artist", artist);
                context.sendBroadcast(followArtist);
                item.setTitle(R.string.unfollow_artist);
            } else {
                unfollowArtist.putExtra("Artist", artist);
                context.sendBroadcast(unfollowArtist);
                item.setTitle(R.string.follow_artist);
            }
        }

        /**
         * Button variant: compares the button text with the follow string and leaves the text
         * unchanged, since the caller removes the row right after.
         */
        private void followArtist(String artist, TextView follow) {

            if (follow.getText().equals(context.getString(R.string.follow))) {
                followArtist.putExtra("Artist", artist);
                context.sendBroadcast(followArtist);
            } else {
                unfollowArtist.putExtra("Artist", artist);
                context.sendBroadcast(unfollowArtist);
            }
        }

        /**
         * Creator follow from the overflow menu, keyed by genid under GenID; the menu title is
         * flipped to match the broadcast sent.
         */
        private void followCreator(String genId, MenuItem item) {

            if (item.getTitle().equals(context.getString(R.string.follow_creator))) {
                followUser.putExtra("GenID", genId);
                context.sendBroadcast(followUser);
                item.setTitle(R.string.unfollow_creator);
            } else {
                unfollowUser.putExtra("GenID", genId);
                context.sendBroadcast(unfollowUser);
                item.setTitle(R.string.follow_creator);
            }
        }

        /**
         * Button variant for user cards: the direction comes from the follow text and the button
         * is not relabelled.
         */
        private void followCreator(String genId, TextView follow) {

            if (follow.getText().equals(context.getString(R.string.follow))) {
                followUser.putExtra("GenID", genId);
                context.sendBroadcast(followUser);
            } else {
                unfollowUser.putExtra("GenID", genId);
                context.sendBroadcast(unfollowUser);
            }
        }

        /**
         * Asks before re-fetching a downloaded song whose file is gone; the positive button
         * broadcasts the re-download action with the song file, id, position 0 and the song
         * itself, and any other button only dismisses.
         */
        private void reDownloadDialog(SongData song) {
            CustomDialog.showMessageOKCancel(context,
                    context.getString(R.string.offline_access),
                    context.getString(R.string.redownload_saved),
                    context.getString(R.string.download),
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogPlus dialog, View v) {
                            if (v.getId() == R.id.dialog_positive) {
                                reDownloadIntent.putExtra("Song_Uri", song.getSongFile());
                                reDownloadIntent.putExtra("Song_Id", song.getId());
                                reDownloadIntent.putExtra("Song_Pos", 0);
                                reDownloadIntent.putExtra("Song_Downloaded", (Serializable) song);
                                context.sendBroadcast(reDownloadIntent);
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Ad row holder: finds the banner AdView and makes it visible; the ad itself is loaded in
     * onBindViewHolder.
     */
    class LayerGoogleAdHolder extends ViewHolder {

        AdView adView;
        public LayerGoogleAdHolder(Context context, View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adView);
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown whenever the skip limit blocks playback; the positive button opens
     * SubscriptionUpgradeActivity, and every button dismisses the dialog.
     */
    private void displaySkipTimeLimitDialog() {
        DialogManager manager = new DialogManager(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        context.startActivity(new Intent(context, SubscriptionUpgradeActivity.class));
                        break;
                }
                dialog.dismiss();
            }
        });

        // Arguments are the skip-time message followed by the ok, upgrade and account labels,
        // passed in that order to DialogManager.createDialog.
        manager.createDialog(context.getString(R.string.skip_time_up), context.getString(R.string.ok),
                context.getString(R.string.upgrade), context.getString(R.string.account));
    }

    /**
     * Glide Target whose lifecycle and load callbacks all have empty bodies; getSize never calls
     * its SizeReadyCallback, and getRequest always returns null because setRequest stores nothing.
     */
    public class ArtistImageTarget implements Target<Drawable>{

        @Override
        public void onLoadStarted(@Nullable Drawable placeholder) {

        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {

        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }

        @Override
        public void getSize(@NonNull SizeReadyCallback cb) {

        }

        @Override
        public void removeCallback(@NonNull SizeReadyCallback cb) {

        }

        @Override
        public void setRequest(@Nullable com.bumptech.glide.request.Request request) {

        }

        @Nullable
        @Override
        public com.bumptech.glide.request.Request getRequest() {
            return null;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onDestroy() {

        }
    }
}
