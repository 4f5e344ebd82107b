/*
 * Lists the player's queued songs, including ad rows, in a RecyclerView. Song rows show a cover, a
 * title and an action pane, and ad rows show only a banner image. Tapping an ad triggers
 * PlayerActivity's click-through. Tapping a song asks PlayerActivity to play from that row while
 * MusicService reports skips cleared, with the index shifted for an ad above. The overflow menu,
 * shown only for songs, opens the artist profile, toggles following, adds the song to a playlist
 * or shares it. Follow state lives in FollowModel and is also broadcast, and the menu title is
 * kept in step with it.
 */
package app.elvidex.com.meplay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.ArtistProfileActivity;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.fragment.AddSongToPlaylistDialog;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class PlayingListAdapter extends RecyclerView.Adapter<PlayingListAdapter.PlayingHolder> {


    /**
     * Same action as MyPlaylistsAdapter's share broadcast; here the "What" extra is "song".
     */
    public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";
    public static final String EXT_ACTION_FOLLOW_ARTIST = "app.elvidex.com.meplay.FOLLOW_ARTIST";
    public static final String EXT_ACTION_UNFOLLOW_ARTIST = "app.elvidex.com.meplay.UNFOLLOW_ARTIST";
    public static final String TAG = PlayingListAdapter.class.getSimpleName();
    /**
     * Replaced by the caller's list reference in the constructor.
     */
    List<SongData> songs = new ArrayList<>();

    private Context context;
    private Intent shareIntent;
    /**
     * Reused across calls; each follow or unfollow overwrites the "Artist" extra before sending.
     */
    private Intent followIntent;
    private Intent unfollowIntent;

    public PlayingListAdapter(Context context, List<SongData> songs) {
        this.songs = songs;
        this.context = context;
        shareIntent = new Intent(EXT_ACTION_SHARE);
        followIntent = new Intent(EXT_ACTION_FOLLOW_ARTIST);
        unfollowIntent = new Intent(EXT_ACTION_UNFOLLOW_ARTIST);
    }





    @NonNull
    @Override
    public PlayingListAdapter.PlayingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_player_playlist, parent, false);

        // The adapter context is passed because add-to-playlist casts it to AppCompatActivity and
        // share casts it to Activity.
        return new PlayingHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlayingListAdapter.PlayingHolder playingHolder, int position) {

        playingHolder.bindSong(songs.get(position));
    }


    @Override
    public int getItemCount() {

        return songs.size();

    }
    public class PlayingHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            PopupMenu.OnMenuItemClickListener{

            public ImageView imageView;
            public TextView textView;
            public ImageView overflow;
            public LinearLayout actionPane;
            private PopupMenu popupMenu;
            private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
            /**
             * One popup per holder survives rebinds, so bindSong must reset the follow title every
             * time a song row is bound.
             */
            private int popupMenuId = R.menu.singles_menu;
            private Context context;

        public PlayingHolder(Context context, View itemView) {
            super(itemView);

            this.context = context;

            imageView = itemView.findViewById(R.id.player_bottom_list_item_image);
            textView = itemView.findViewById(R.id.player_bottom_list_item_title);
            overflow = itemView.findViewById(R.id.player_bottom_list_item_overflow);
            actionPane = itemView.findViewById(R.id.player_bottom_list_action_pane);

            popupMenu = new PopupMenu(context, overflow);
            popupMenu.inflate(popupMenuId);
            popupMenu.setOnMenuItemClickListener(this);

            overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Ad rows never open the menu, so menu actions always act on a song.
                    if(!songs.get(getAdapterPosition()).isAd()){

                        popupMenu.show();
                    }




                }
            });

            itemView.setOnClickListener(this);
        }

        private void bindSong(SongData song) {

            if(song != null) {

                // The placeholder is loaded first, so a recycled row does not show an old cover. A
                // song with an empty cover keeps the placeholder.
                Glide.with(context)
                        .load(R.drawable.list_item_placeholder)
                        .into(imageView);


                // A song's cover goes through Util.downloadFromS3. An ad's cover string is parsed
                // as a URI and loaded by Glide with every disk cache level enabled.
                if(!song.isAd()) {

                    if (!TextUtils.isEmpty(song.getCoverImage())) {

                        new Util().downloadFromS3(context, song.getCoverImage(), imageView);

                    }


                    // change follow button to unfollow if the artist is followed;
                    String newTitle = isFollowed() ? context.getString(R.string.unfollow_artist) : context.getString(R.string.follow_artist);
                    // followArtist decides by this title, so the title must match FollowModel for
                    // the current artist.
                    popupMenu.getMenu().findItem(R.id.action_follow).setTitle(newTitle);

                }else{

                    //load ad banner
                    Glide.with(context).load(Uri.parse(song.getCoverImage())).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                }

                if(!song.isAd()) {

                    textView.setText(songs.get(getAdapterPosition()).getTitle());
                    actionPane.setVisibility(View.VISIBLE);

                }else{
                    // Ad rows hide the action pane.
                    actionPane.setVisibility(View.GONE);
                }




            }

        }

        private boolean isFollowed() {

            // Looks up by the filtered artist name, the same key followArtist saves and deletes
            // under. If the filtering differs between them, the title goes stale.
            return FollowModel.getFollow(Util.filterArtistName(songs.get(getAdapterPosition()).getArtist())) != null;
        }


        @Override
        public void onClick(View view) {

            // Ad rows ignore the skip check.
            if(songs.get(getAdapterPosition()).isAd()){

                PlayerActivity.getInstance().adClickThrough();

            }else {

                //prevent skipping too many time by not calling playback listener programmatically if the cap has been reached.
                if(MusicService.getInstance().isSkipCleared()) {

                    // Row 0 has no previous row to check. When an ad row is above, one less is
                    // passed; for example, row 5 under an ad at row 4 passes 4.
                    if (getAdapterPosition() != 0) {

                        // Checks every row above for an ad, not only the row directly above, and
                        // subtracts one no matter how many there are. Example: with ads at rows 1
                        // and 3, a tap on row 5 passes 4.
                        if (songs.subList(0, getAdapterPosition()).stream().anyMatch(SongData::isAd)) {

                            PlayerActivity.getInstance().playFromBottomList(getAdapterPosition() - 1);
                        } else {

                            PlayerActivity.getInstance().playFromBottomList(getAdapterPosition());
                        }


                    } else {

                        PlayerActivity.getInstance().playFromBottomList(getAdapterPosition());
                    }

                }
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
           switch (item.getItemId()) {




               case R.id.action_artist_profile:

                   Intent intent = new Intent(context, ArtistProfileActivity.class);
                   // The raw artist name is passed here, whereas following uses the filtered name.
                   intent.putExtra("artist", songs.get(getAdapterPosition()).getArtist());

                   context.startActivity(intent);

                   break;

               case R.id.action_follow:

                   followArtist(Util.filterArtistName(songs.get(getAdapterPosition()).getArtist()),item);


                   break;


               case R.id.action_add_playlist:

                   AppCompatActivity activity = (AppCompatActivity) context;
                   // Passes false and the song id; the fragment tag is "AddToPlaylist".
                   AddSongToPlaylistDialog dialog = AddSongToPlaylistDialog.newInstance(false,songs.get(getAdapterPosition()).getId());
                   dialog.show(activity.getSupportFragmentManager(), "AddToPlaylist");


                   break;




               case R.id.action_share:
                   // The share text is a fixed address followed by the song id.
                   Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) context)
                           .setType("text/*")
                           .setText("https://app.example/single/" + songs.get(getAdapterPosition()).getId())
                           .getIntent();
                   // If no app handles text, nothing starts and no broadcast is sent.
                   if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                       context.startActivity(shareIntent);


                       //broadcast that the song was shared
                       PlayingListAdapter.this.shareIntent.putExtra("What", "song");
                       PlayingListAdapter.this.shareIntent.putExtra("Id", songs.get(getAdapterPosition()).getId());
                       context.sendBroadcast(PlayingListAdapter.this.shareIntent);
                   }


                   break;

           }

            return true;
        }

        /**
         * The choice is made by comparing the menu title, so it depends on the title set at bind.
         * notifyDataSetChanged rebinds every row, so each one recomputes its follow title; the
         * follow is stored here first, since the rebind can come before MusicService gets the
         * broadcast.
         */
        private void followArtist(String artist, MenuItem item) {


            // Compares against the string resource in the current locale. Any other title, such as
            // the unfollow label, takes the unfollow branch.
            if(item.getTitle().equals(context.getString(R.string.follow_artist))){

                followIntent.putExtra("Artist", artist);
                context.sendBroadcast(followIntent);
                // The follow is stored with type "artist", keyed by the filtered name that
                // isFollowed looks up.
                FollowModel.saveFollow(new FollowModel(artist, "artist"));

                item.setTitle(R.string.unfollow_artist);
                notifyDataSetChanged();

            }else{

                unfollowIntent.putExtra("Artist", artist);
                context.sendBroadcast(unfollowIntent);
                // Deletes only if a record exists, so unfollowing an artist with no record only
                // broadcasts and updates the title.
                if (FollowModel.getFollow(artist) != null) FollowModel.getFollow(artist).delete();

                item.setTitle(R.string.follow_artist);
                notifyDataSetChanged();

            }

        }

    }
}
