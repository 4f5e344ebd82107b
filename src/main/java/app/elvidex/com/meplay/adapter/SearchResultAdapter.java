/*
 * Lists one kind of search result, chosen by the tag string, as rows with an image, title,
 * subtitle and counters. A tap opens a profile screen or starts playback. The adapter holds four
 * result lists but reads only the one matching the tag, both for counting and for binding.
 * Playback taps give songs to the MusicService singleton and open PlayerActivity. If the service
 * is absent the user gets a toast, and if skipping is not cleared they get an upgrade dialog.
 */
package app.elvidex.com.meplay.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.ArtistProfileActivity;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.UserProfileActivity;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.Profile;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder>{

    public static final String TAG = "SearchResultAdapter";

    /**
     * These empty lists are replaced by the constructor arguments, which may be null; only the
     * list named by tag is read.
     */
    private List<Playlist> playlists = new ArrayList<>();
    private List<Profile> profiles = new ArrayList<>();
    private List<SongData> tracks = new ArrayList<>();
    private List<Album> albums = new ArrayList<>();

    /**
     * Expected to be "playlist", "profile", "track" or "album"; it decides how every row is
     * counted, bound and handled on click.
     */
    private String tag;
    private Context context;

    public SearchResultAdapter(Context context,
                               @Nullable List<Playlist> playlists,
                               @Nullable List<Profile> profiles,
                               @Nullable List<SongData> tracks,
                               @Nullable List<Album> albums,
                               String tag) {

        this.playlists = playlists;
        this.profiles = profiles;
        this.tracks = tracks;
        this.albums = albums;
        this.tag = tag;
        this.context = context;
    }

    @NonNull
    @Override
    public SearchResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent,false);
        return new SearchResultHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultHolder holder, int position)
    {
        // A tag outside the four known values binds nothing, so the row stays as the layout
        // inflated it.
        switch (tag) {

            case "playlist":
                holder.bindPlaylist(playlists.get(position));
                break;
            case "profile":
                holder.bindProfile(profiles.get(position));
                break;
            case "track":
                holder.bindTrack(tracks.get(position));
                break;
            case "album":
                holder.bindAlbum(albums.get(position));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        // Any tag other than the first three counts albums, so "album" and any unknown tag share
        // this branch.
        switch (tag) {

            case "playlist":
                return playlists.size();
            case "profile":
                return profiles.size();
            case "track":
                return tracks.size();
            default:
                return albums.size();
        }
    }

    /**
     * Only the plain view click is registered on the row; the DialogPlus click and long click
     * methods here do nothing.
     */
    public class SearchResultHolder extends RecyclerView.ViewHolder implements OnClickListener, View.OnClickListener, View.OnLongClickListener
    {
        private ImageView imageView;

        private TextView title, subTitle;
        private TextView likes, follows;

        private Context context;

        public SearchResultHolder(Context context, View itemView)
        {
            super(itemView);

            this.context = context;

            imageView = itemView.findViewById(R.id.image);
            title =  itemView.findViewById(R.id.title);
            subTitle = itemView.findViewById(R.id.subtitle);
            likes = itemView.findViewById(R.id.likes);
            follows = itemView.findViewById(R.id.follows);

            itemView.setOnClickListener(this);
        }

        private void bindPlaylist(Playlist playlist) {

            // The placeholder goes in first so a reused row does not keep its old picture. When
            // the playlist has no artwork, the first song's cover is used, which needs at least
            // one song.
            Glide.with(context).load(R.drawable.list_item_placeholder).into(imageView);
            if(!TextUtils.isEmpty(playlist.getArtWork()))
                new Util().downloadPlaylistCover(context, playlist.getArtWork(), imageView);
            else
                new Util().downloadFromS3(context, playlist.getSongs()[0].getCoverImage(),imageView);


            title.setText(playlist.getTitle());

            // The middle argument is always empty. The last one is empty for a blank city;
            // otherwise it is the comma string followed by the city, e.g. city "Lima" gives comma
            // + "Lima".
            subTitle.setText(context.getString(R.string.playlist_by, playlist.getCreator().getUserName(), "",
                    (playlist.getCreator().getCity().isEmpty() ? "" :
                            context.getString(R.string.comma) + playlist.getCreator().getCity())));

            // Visibility is set to VISIBLE in this adapter, except that a user profile row hides
            // likes. Nothing here hides follows again.
            likes.setVisibility(View.VISIBLE);
            likes.setText(Util.formatNumber(playlist.getStreamCount()));
        }

        private void bindProfile (Profile profile) {

            // Any type other than "user" is treated as an artist profile and read through
            // getArtist().
            if(profile.getType().equals("user")) {

                Glide.with(context).load(R.drawable.list_item_placeholder).into(imageView);
                if(!TextUtils.isEmpty(profile.getUser().getProfileImage()))
                    new Util().downloadProfileImageBitmap(context, profile.getUser().getProfileImage(), 4 ,imageView);
                title.setText(profile.getUser().getUserName());

                String city = profile.getUser().getCity();
                String country = profile.getUser().getCountry();

                // Example: city "Oslo" with an empty country gives "Oslo, " and "World"; an empty
                // city gives "" with the country unchanged.
                subTitle.setText(context.getString(R.string.profile_info, (city.isEmpty() ? "" : city + ", "),
                        (country.isEmpty() ? "World" : country)));

                follows.setVisibility(View.VISIBLE);
                follows.setText(Util.formatNumber(profile.getUser().getFollowerCount()));
                likes.setVisibility(View.GONE);
            }
            else {

                Glide.with(context).load(R.drawable.list_item_placeholder).into(imageView);
                // The else-if belongs to the inner check. S3-hosted images go through Util, the
                // second host is loaded by Glide with DiskCacheStrategy.ALL, and any other URL
                // leaves the placeholder.
                if(!TextUtils.isEmpty(profile.getArtist().getArtistImage()))
                    if(profile.getArtist().getArtistImage().contains("s3.amazonaws"))
                        new Util().downloadArtistImage(context, profile.getArtist().getArtistImage(), imageView);
                    else if(profile.getArtist().getArtistImage().contains("music-host.example"))
                        Glide.with(context).load(profile.getArtist().getArtistImage()).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);

                title.setText(profile.getArtist().getArtistName());
                // Artist rows pass the country first and an empty second argument, unlike user
                // rows, which put the city first.
                subTitle.setText(context.getString(R.string.profile_info, profile.getArtist().getCountry(), ""));

                likes.setVisibility(View.VISIBLE);
                likes.setText(Util.formatNumber(profile.getArtist().getLikeCount()));

                follows.setVisibility(View.VISIBLE);
                follows.setText(Util.formatNumber(profile.getArtist().getFollowerCount()));
            }
        }

        private void bindTrack(SongData songData) {

            Glide.with(context).load(R.drawable.list_item_placeholder).into(imageView);
            if(!TextUtils.isEmpty(songData.getCoverImage()))
                new Util().downloadFromS3(context, songData.getCoverImage(),imageView);

            title.setText(songData.getTitle());
            subTitle.setText(context.getString(R.string.track_by_artist_album,
                    songData.getArtist(), songData.getAlbumName()));

            likes.setVisibility(View.VISIBLE);
            likes.setText(Util.formatNumber(songData.getStreamCount()));
        }

        private void bindAlbum(Album album) {

            Glide.with(context).load(R.drawable.list_item_placeholder).into(imageView);
            // The album cover comes from the first song, so the album needs at least one song even
            // to test for an empty cover.
            if(!TextUtils.isEmpty(album.getSongs()[0].getCoverImage()))
                new Util().downloadFromS3(context, album.getSongs()[0].getCoverImage(),imageView);

            title.setText(album.getTitle());
            // Example: an album of 12 songs passes " - 12 " followed by the songs string as the
            // second argument.
            subTitle.setText(context.getString(R.string.track_by_artist_album,
                    album.getArtistName(),
                    " - " + album.getSongs().length + " " + context.getString(R.string.songs)));

            likes.setVisibility(View.VISIBLE);
            likes.setText(Util.formatNumber(album.getStreamCount()));
        }

        @Override
        public void onClick(DialogPlus dialog, View view) {

        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        @Override
        public void onClick(View v) {

            // Fetched once per click. The profile branch works without it; the three playback
            // branches stop with a toast when it is null.
            MusicService musicService = MusicService.getInstance();

            switch (tag) {

                case "playlist":

                    if(musicService == null) {
                        Toast.makeText(context, context.getString(R.string.search_again), Toast.LENGTH_LONG).show();
                        break;
                    }

                    // If skipping is not cleared, the skip limit dialog is shown instead of
                    // playback.
                    if(musicService.isSkipCleared()) {

                        // The song list is set before PlayerActivity starts, and the activity is
                        // told to begin at index "0", passed as a string. The current playlist and
                        // the pool of all playlist results are set afterwards in the same click.
                        musicService.setSongList(Arrays.asList(playlists.get(getAdapterPosition()).getSongs()));

                        Intent intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("From", "SearchResultList");
                        intent.putExtra("Type", PlayerActivity.PLAYLIST);
                        intent.putExtra("Index", String.valueOf(0));
                        context.startActivity(intent);

                        musicService.setCurrentPlaylist(playlists.get(getAdapterPosition()));
                        musicService.setCurrentPool(playlists);
                    } else
                        displaySkipTimeLimitDialog();
                    break;

                case "profile":

                    // User profiles open with the gen id and user name; artist profiles open with
                    // the artist name only.
                    Profile profile = profiles.get(getAdapterPosition());

                    if(profile.getType().equals("user"))
                    {
                        Intent profileIntent = new Intent(context, UserProfileActivity.class);
                        profileIntent.putExtra("gen_id", profile.getUser().getGenid());
                        profileIntent.putExtra("user_name", profile.getUser().getUserName());
                        context.startActivity(profileIntent);
                    }
                    else {
                        Intent profileIntent = new Intent(context, ArtistProfileActivity.class);
                        profileIntent.putExtra("artist", profile.getArtist().getArtistName());
                        context.startActivity(profileIntent);
                    }
                    break;

                case "track":

                    if(musicService == null) {
                        Toast.makeText(context, context.getString(R.string.search_again), Toast.LENGTH_LONG).show();
                        break;
                    }

                    if(musicService.isSkipCleared()) {

                        // A single track plays as a one-song list, while the pool still holds all
                        // track results.
                        List<SongData> songs = new ArrayList<>();
                        songs.add(tracks.get(getAdapterPosition()));

                        MusicService.getInstance().setSongList(songs);

                        Intent playerIntent = new Intent(context, PlayerActivity.class);
                        playerIntent.putExtra("From", "SearchResultList");
                        playerIntent.putExtra("Type", PlayerActivity.SINGLE);
                        playerIntent.putExtra("Index", String.valueOf(0));
                        context.startActivity(playerIntent);

                        musicService.setCurrentPool(tracks);
                    } else
                        displaySkipTimeLimitDialog();
                    break;

                case "album":

                    if(musicService == null) {
                        Toast.makeText(context, context.getString(R.string.search_again), Toast.LENGTH_LONG).show();
                        break;
                    }

                    if(musicService.isSkipCleared()) {

                        // Same order as the playlist branch, with the album as the current item
                        // and all album results as the pool.
                        musicService.setSongList(Arrays.asList(albums.get(getAdapterPosition()).getSongs()));

                        Intent intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("From", "SearchResultList");
                        intent.putExtra("Type", PlayerActivity.ALBUM);
                        intent.putExtra("Index", String.valueOf(0));
                        context.startActivity(intent);

                        musicService.setCurrentAlbum(albums.get(getAdapterPosition()));
                        musicService.setCurrentPool(albums);
                    } else
                        displaySkipTimeLimitDialog();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Used by the three playback branches. Only the positive button opens
     * SubscriptionUpgradeActivity, and every button press dismisses the dialog. Which passed
     * string becomes which button is decided by DialogManager.
     */
    private void displaySkipTimeLimitDialog() {

        new DialogManager(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        context.startActivity(new Intent(context, SubscriptionUpgradeActivity.class));
                        break;
                }
                dialog.dismiss();
            }
        }).createDialog(context.getString(R.string.skip_time_up),
                context.getString(R.string.ok), context.getString(R.string.upgrade), context.getString(R.string.account));
    }
}
