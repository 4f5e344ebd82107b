/*
 * Shows the user's own playlists as rows in a RecyclerView and lets each row start playback, share
 * the playlist or delete it. A tap opens an info dialog, and that dialog's play button loads the
 * playlist into the music service and starts PlayerActivity. A long tap does the same without the
 * dialog. Both paths check MusicService's skip state first. While skips are not cleared, only a
 * playlist of at least three songs that is not the service's current playlist may start; otherwise
 * an upgrade prompt appears. The holders share the adapter's playlists list and two reusable
 * broadcast intents, which announce shares and deletions to other receivers.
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
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyPlaylistsAdapter extends RecyclerView.Adapter<MyPlaylistsAdapter.MyPlaylistHolder> {


   /**
    * Same action string as PlayingListAdapter's share broadcast, so one receiver hears both; the
    * "What" extra ("playlist" here) tells them apart.
    */
   public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";
   public static final String TAG = MyPlaylistsAdapter.class.getSimpleName();
   /**
    * Broadcast after a row is removed locally; carries the playlist id under "Id".
    */
   public static final String EXT_ACTION_DELETE_PLAYLIST = "app.elvidex.com.meplay.DELETE_PLAYLIST";


    /**
     * The constructor replaces this with the caller's list reference, so deleting a row here also
     * removes it from the caller's list and from the pool handed to the music service.
     */
    List<Playlist> playlists = new ArrayList<>();
    private Context context;
    /**
     * Both intents are built once and reused; each broadcast overwrites the same extra keys, so
     * only the latest share or delete values are ever sent.
     */
    private Intent shareIntent;
    private Intent deleteIntent;

    public MyPlaylistsAdapter(Context context, List<Playlist> playlists) {
        this.playlists = playlists;
        this.context = context;

        shareIntent = new Intent(EXT_ACTION_SHARE);
        deleteIntent = new Intent(EXT_ACTION_DELETE_PLAYLIST);
    }


    @NonNull
    @Override
    public MyPlaylistsAdapter.MyPlaylistHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);

        // The adapter's context is passed rather than the parent's. The share action casts it to
        // Activity, and it is used to start activities, so it must be an Activity context.
        return new MyPlaylistHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyPlaylistsAdapter.MyPlaylistHolder myPlaylistHolder, int position) {

        myPlaylistHolder.bindMyPlaylist(playlists.get(position));
    }


    @Override
    public int getItemCount() {

        return playlists.size();

    }


    /**
     * One holder object serves as the row's click and long-click listener, the info dialog's
     * listener and the popup menu's listener. Every handler reads getAdapterPosition at event
     * time, so actions follow the row's current position, not its position at bind time.
     */
    public class MyPlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            OnClickListener,View.OnLongClickListener,PopupMenu.OnMenuItemClickListener{

        public ImageView background;
        public ImageView overflow,overflow1;
        public TextView title;
        public TextView artist;
        public TextView userName;
        public TextView followerCount;
        public TextView likeCount;
        public TextView creationDate;
        public ImageView userIcon;
        public ImageView itemIcon;
        public ImageView likeIcon;
        public TextView notificationDate;
        public TextView textual;
        private View item;
        private PopupMenu popupMenu;
        private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
        /**
         * The constructor hides the creator-profile, follow and like entries of this menu and
         * shows delete, so none of those three hidden actions can reach onMenuItemClick.
         */
        private int popupMenuId = R.menu.playlist_menu;
        private Context context;

        public MyPlaylistHolder(Context context, View item) {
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
            overflow1 = item.findViewById(R.id.overflow1);
            textual = item.findViewById(R.id.textual);
            // The popup is created once per holder and reused across rebinds. overflow1 is the
            // visible button that opens it, and overflow itself is hidden.
            popupMenu = new PopupMenu(context, overflow);
            popupMenu.inflate(popupMenuId);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.getMenu().findItem(R.id.action_creator_profile).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_follow).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_like).setVisible(false);
            popupMenu.getMenu().findItem(R.id.action_delete).setVisible(true);
            overflow.setVisibility(View.GONE);
            overflow1.setVisibility(View.VISIBLE);


            overflow1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    popupMenu.show();
                }
            });
            // hide here
            popupMenu.getMenu().findItem(R.id.action_like).setVisible(false);
            this.item = item;

            item.setOnClickListener(this);
            item.setOnLongClickListener(this);

        }

        /**
         * The like count is shown through the likes text, and the playlist title goes into the
         * followerCount view. A null notification date shows as "Today".
         */
        private void bindMyPlaylist(Playlist playlist) {

            // first layout elements.
            textual.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
            // The likes string resource is filled with the count formatted by Util.formatNumber.
            likeCount.setText(context.getString(R.string.likes, Util.formatNumber(playlist.getLikeCount())));
            likeIcon.setVisibility(View.VISIBLE);
            followerCount.setText(playlist.getTitle()); // playlist title
            creationDate.setText(playlist.getCreationDate());
            notificationDate.setText(playlist.getNotificationDate() == null ? "Today" : playlist.getNotificationDate());
            artist.setVisibility(View.GONE); // artist names
            itemIcon.setVisibility(View.GONE);
            userIcon.setVisibility(View.GONE);

            // The placeholder is loaded first, so a recycled row does not keep the previous
            // playlist's cover while the new one downloads. If the playlist has no artwork and no
            // songs, the placeholder stays.
            Glide.with(context)
                    .load(R.drawable.list_item_placeholder)
                    .into(background);

            // Playlist artwork takes priority. Only null or empty artwork falls back to the cover
            // of the first song.
            if (!TextUtils.isEmpty(playlist.getArtWork())) {

                //load image from server.
                new Util().downloadPlaylistCover(context, playlist.getArtWork(), background);

            } else {

                // load from one of the songs
                if (playlist.getSongs().length > 0) {

                    new Util().downloadFromS3(context, playlist.getSongs()[0].getCoverImage(), background);

                }

            }

        }

        /**
         * Chooses between the info dialog, the upgrade prompt and a toast. Example: while skips
         * are not cleared, a 2-song playlist gets the upgrade prompt, while a 3-song playlist that
         * is not the current one gets the dialog. A playlist with 0 songs always gets the toast.
         */
        @Override
        public void onClick(View view) {


            // make sure the playlist has a song before launching it.

            Playlist playlist = playlists.get(getAdapterPosition());


            if (playlist.getSongs().length > 0) {

                // With skips cleared, there is no song-count or current-playlist check.
                if(MusicService.getInstance().isSkipCleared()) {
                    CustomDialog.songInfoDialog(context,playlist,"UserList Playlists",this);
                }else{


                    if(playlist.getSongs().length >= 3){

                        // This is a reference comparison, so only the exact Playlist object the
                        // service holds counts as current. An equal object built elsewhere passes.
                        if(playlist != MusicService.getInstance().getCurrentPlaylist()){
                            CustomDialog.songInfoDialog(context,playlist,"UserList Playlists",this);

                        }else{

                            //skip limit !
                            displaySkipTimeLimitDialog();
                        }


                    }else{


                        //skip limit !
                        displaySkipTimeLimitDialog();
                    }

                }


            } else{

                Toast.makeText(context,context.getString(R.string.empty_playlist),Toast.LENGTH_LONG).show();
            }




        }

        //dialog play button
        @Override
        public void onClick(DialogPlus dialog, View view) {

            // Callback for the info dialog's views. dialog_close only dismisses, and play_button
            // starts playback; other view ids are ignored and leave the dialog open.
            if(view.getId() == R.id.dialog_close){

                dialog.dismiss();
            }else if(view.getId() == R.id.play_button){

                Playlist playlist = playlists.get(getAdapterPosition());


                // "Index" is passed as the String "0", not as an int, so the reader must fetch it
                // as a String.
                Intent intent = new Intent(context, PlayerActivity.class)
                        .putExtra("Position", getAdapterPosition())
                        .putExtra("Index",  "0");

                DashboardActivity dashboardActivity = DashboardActivity.getInstance();
                // The service is loaded in this order: songs, then pool, then current playlist. If
                // DashboardActivity has no bound service yet, this is skipped, but PlayerActivity
                // still starts.
                if(dashboardActivity.musicService != null){

                    //first set songs to play
                    dashboardActivity.musicService.setSongList(Arrays.asList(playlist.getSongs()));
                    // The adapter's own list is handed over as the pool, so the service and this
                    // adapter share one list.
                    dashboardActivity.musicService.setCurrentPool(playlists);
                    dashboardActivity.musicService.setCurrentPlaylist(playlist);

                }


                intent.putExtra("From","UserList Playlists");

                context.startActivity(intent);
                dialog.dismiss();
            }



        }


        /**
         * Applies the same skip rules as onClick but starts PlayerActivity directly, with the same
         * extras and service set-up as the dialog's play button.
         */
        @Override
        public boolean onLongClick(View view) {


            //play directly without the info dialog
            Playlist playlist = playlists.get(getAdapterPosition());

            if (playlist.getSongs().length > 0) {

                if(MusicService.getInstance().isSkipCleared()) {

                    Intent intent = new Intent(context, PlayerActivity.class)
                            .putExtra("Position", getAdapterPosition())
                            .putExtra("Index",  "0");

                    DashboardActivity dashboardActivity = DashboardActivity.getInstance();
                    if(dashboardActivity.musicService != null){

                        //first set songs to play
                        dashboardActivity.musicService.setSongList(Arrays.asList(playlist.getSongs()));
                        dashboardActivity.musicService.setCurrentPool(playlists);
                        dashboardActivity.musicService.setCurrentPlaylist(playlist);

                    }


                    intent.putExtra("From","UserList Playlists");

                    context.startActivity(intent);
                }else{


                    if(playlist.getSongs().length >= 3){

                        if(playlist != MusicService.getInstance().getCurrentPlaylist()){

                            Intent intent = new Intent(context, PlayerActivity.class)
                                    .putExtra("Position", getAdapterPosition())
                                    .putExtra("Index", "0");

                            DashboardActivity dashboardActivity = DashboardActivity.getInstance();
                            if (dashboardActivity.musicService != null) {

                                //first set songs to play
                                dashboardActivity.musicService.setSongList(Arrays.asList(playlist.getSongs()));
                                dashboardActivity.musicService.setCurrentPool(playlists);
                                dashboardActivity.musicService.setCurrentPlaylist(playlist);

                            }


                            intent.putExtra("From", "UserList Playlists");

                            context.startActivity(intent);

                        }else{

                            //skip limit !
                            displaySkipTimeLimitDialog();
                        }
                    }else{


                        //skip limit !
                        displaySkipTimeLimitDialog();
                    }

                }


            }else{

                Toast.makeText(context,context.getString(R.string.empty_playlist),Toast.LENGTH_LONG).show();
            }

            return true;  // so that click will not be called
        }


        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {

                case R.id.action_share:
                    // The share text is a fixed address followed by the playlist id. The cast
                    // requires context to be an Activity.
                    Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) context)
                            .setType("text/*")
                            .setText("https://app.example/playlist/" + playlists.get(getAdapterPosition()).getPlaylistId())
                            .getIntent();
                    // If no installed app accepts text, nothing starts and no share broadcast is
                    // sent.
                    if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(shareIntent);

                        //broadcast that the playlist was shared
                        MyPlaylistsAdapter.this.shareIntent.putExtra("What", "playlist");
                        MyPlaylistsAdapter.this.shareIntent.putExtra("Id", playlists.get(getAdapterPosition()).getPlaylistId());
                        context.sendBroadcast(MyPlaylistsAdapter.this.shareIntent);
                    }


                    break;

                case R.id.action_delete:

                    // The id is read before the removal. After the removal, the position refers to
                    // the next playlist, or is out of range for the last row.
                    deleteIntent.putExtra("Id", playlists.get(getAdapterPosition()).getPlaylistId());

                    //delete from list
                    playlists.remove(getAdapterPosition());
                    notifyItemRemoved(getAdapterPosition());

                    //broadcast the deletion
                    context.sendBroadcast(deleteIntent);


                    break;



            }
            // Returns true for every item id, including ids no case handles.
            return true;
        }

    }


    /**
     * Upgrade prompt shared by tap and long tap. Only the positive button does something, opening
     * SubscriptionUpgradeActivity; every button press dismisses the dialog.
     */
    private void displaySkipTimeLimitDialog(){
        DialogManager d = new DialogManager(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){

                    case DialogInterface.BUTTON_POSITIVE:
                        context.startActivity(new Intent(context, SubscriptionUpgradeActivity.class));
                        break;
                }
                dialog.dismiss();
            }
        });

        d.createDialog(context.getString(R.string.skip_time_up),context.getString(R.string.ok),context.getString(R.string.upgrade),context.getString(R.string.account));

    }

}
