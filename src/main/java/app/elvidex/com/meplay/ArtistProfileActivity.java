/*
 * Shows one artist's profile. onCreate checks the stored user and the artist extra, then sets the
 * follow label from the local follow table. When online, it starts LoadArtistProfileTask, which
 * posts a form to the profile service off the main thread. The JSON result comes back to the main
 * thread in handleArtistProfileResponse, which maps the artist object with Gson and passes it to
 * updateProfile to fill the header, bio, counts and the song and album lists. Follow and unfollow
 * are sent out as broadcasts, and the follower count on screen is adjusted locally from the loaded
 * value.
 */
package app.elvidex.com.meplay;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.adapter.ArtistAlbumsAdapter;
import app.elvidex.com.meplay.adapter.ArtistSongsAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Artist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtistProfileActivity extends BottomSheetableActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Intent extra key for the artist value; the same string is also the JSON key of the artist
     * object in the profile response.
     */
    public static final String ARTIST = "artist";
    public static final String UPC = "upc";
    @BindView(R.id.scrollView)
    NestedScrollView scrollView;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.list1)
    RecyclerView list1;
    @BindView(R.id.loading_screen)
    RelativeLayout mProgressBar;
    /**
     * Found with findViewById in onCreate rather than bound, so it is only set once the user and
     * artist checks have passed.
     */
    public TextView mIssueText;
    /**
     * Points at this activity, whose dialog onClick adds no handling of its own.
     */
    private DialogInterface.OnClickListener dialogListener = this;
    /**
     * Starts as the ARTIST extra and is replaced by the artist's gen id once the profile loads;
     * isFollowed and share both read it.
     */
    private String artistId;
    private DialogManager dialogManager;
    /**
     * Null until a successful profile response is handled; followArtist reads it without a null
     * check, so it depends on a completed load.
     */
    private Artist artist;
    private UserModel user;
    private RecyclerView.Adapter listAdapter, listAdapter1;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.follow)
    TextView follow;
    @BindView(R.id.bio)
    TextView bio;
    @BindView(R.id.bio_more)
    TextView bioMore;
    @BindView(R.id.more_less)
    TextView moreLess;
    @BindView(R.id.follower_count)
    TextView followerCount;
    @BindView(R.id.likes)
    TextView likes;
    @BindView(R.id.song_count)
    TextView songCount;
    /**
     * The optional "From" extra; whether it is present decides if the request sends the artist
     * value as artist_name or artist_id.
     */
    private String from;
    public static final String EXT_ACTION_FOLLOW_ARTIST = "app.elvidex.com.meplay.FOLLOW_ARTIST" ;
    public static final String EXT_ACTION_UNFOLLOW_ARTIST = "app.elvidex.com.meplay.UNFOLLOW_ARTIST" ;

    /**
     * Both intents are created once in onCreate and reused; each click overwrites the Artist extra
     * before broadcasting.
     */
    private Intent followIntent;
    private Intent unfollowIntent;

    /**
     * Reads the local user row with id 1. When it is absent, shows an error, calls Util.shutdown,
     * finishes the activity and returns null, so callers must stop on null.
     */
    private UserModel initUser() {
        user = UserModel.getUser(1L);
        if (user == null) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(this);
            finish();
            return null;
        }
        return user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_profile);
        // The user supplies the request's email and country, so nothing else runs without it.
        user = initUser();
        if (user == null) {
            return;
        }
        artistId = getIntent().getStringExtra(ARTIST);
        from = getIntent().getStringExtra("From");

        Log.e("ArtistProfileActivity","From: "+from);

        if (artistId == null) {
            Toast.makeText(this, getString(R.string.invalid_artist), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        dialogManager = DialogManager.getInstance(this, dialogListener);

        mIssueText = findViewById(R.id.issue_text);

        // The label is the only follow state this screen keeps; followArtist reads it back to
        // decide which broadcast to send.
        if (isFollowed()) {
            follow.setText(getString(R.string.unfollow_artist));
        } else {
            follow.setText(getString(R.string.follow_artist));
        }

        if (connectionAvailable()) {
            String email = user.getEmail();
            // An empty email is handled like a missing user: the app is shut down and the screen
            // closed without sending a request.
            if (TextUtils.isEmpty(email)) {
                Util.shutdown(this);
                Log.e(TAG, "empty email in " + TAG);
                finish();
            } else {
                String country = user.getCountryCode();
                // The user's country code is passed twice, as both the country and the network
                // country, and upc is an empty string.
                new LoadArtistProfileTask(
                        email,
                        country,
                        country,
                        artistId,
                        ""
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "https://music3.example/app_service/resource.php?process_id=7");
            }
        } else {
            // When offline, no request is made and only the dialog is shown.
            dialogManager.createDialog(getString(R.string.connection_not_available),
                    R.string.ok, getString(R.string.network));
        }
        list.setNestedScrollingEnabled(false);
        list1.setNestedScrollingEnabled(false);
        // Gives focus to the scroll view itself rather than to one of the lists inside it.
        scrollView.getParent().requestChildFocus(scrollView, scrollView);

        followIntent = new Intent(EXT_ACTION_FOLLOW_ARTIST);
        unfollowIntent = new Intent(EXT_ACTION_UNFOLLOW_ARTIST);


    }

    @OnClick(R.id.follow)
    public void followArtist() {
        // The branch depends on the current label. Both branches offset from the loaded
        // artist.getFollowerCount(), not from the number on screen: with 10 loaded, follow shows
        // 11 and unfollow shows 9.
        if (follow.getText().equals(getString(R.string.follow_artist))) {
            // The name goes through Util.filterArtistName before it is put into the broadcast.
            followIntent.putExtra("Artist", Util.filterArtistName(artist.getArtistName()));
            sendBroadcast(followIntent);
            follow.setText(R.string.unfollow_artist);
            followerCount.setText(Util.formatNumber(artist.getFollowerCount() + 1));
        } else {
            unfollowIntent.putExtra("Artist", Util.filterArtistName(artist.getArtistName()));
            sendBroadcast(unfollowIntent);
            follow.setText(R.string.follow_artist);
            followerCount.setText(Util.formatNumber(artist.getFollowerCount() - 1));
        }

    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Receives dialog button clicks from dialogManager and does nothing with them.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    @OnClick(R.id.back_button)
    public void onClick() {
        super.onBackPressed();
    }

    @OnClick(R.id.share)
    public void share() {
        // Shares a plain-text link built from artistId, which is the intent's value before the
        // load and the gen id after it.
        Intent shareIntent = ShareCompat.IntentBuilder.from(this).setType("text/*")
                .setText("https://app.music.example/artist/" + artistId)
                .getIntent();
        // Verify that the intent will resolve to an activity
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(shareIntent);
        }
    }

    @OnClick(R.id.more_less)
    public void moreLess() {
        // The label shows which bio view is visible: "More" means the short bio is showing, so the
        // full one is swapped in, and the label flips.
        if (moreLess.getText().toString().equals(getString(R.string.more))) {
            bio.setVisibility(View.GONE);
            bioMore.setVisibility(View.VISIBLE);
            moreLess.setText(getString(R.string.less));
        } else {
            bioMore.setVisibility(View.GONE);
            bio.setVisibility(View.VISIBLE);
            moreLess.setText(getString(R.string.more));
        }
    }

    private boolean isFollowed() {
        // An artist counts as followed when a local FollowModel row exists for artistId. This is
        // called in onCreate, before the load can change artistId.
        return (FollowModel.getFollow(artistId)) != null;
    }

    private boolean connectionAvailable() {
        return (new DataConnection(this)).isConnected();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadArtistProfileTask extends android.os.AsyncTask<String, Void, JSONObject> {
        /**
         * Kept as a field so the finally block can close it whether or not parsing succeeded.
         */
        private Response response;
        private String email, country, networkCountry, artist, upc;

        public LoadArtistProfileTask(String email, String country, String networkCountry, String artist, String upc) {
            this.email = email;
            this.country = country;
            this.networkCountry = networkCountry;
            this.artist = artist;
            this.upc = upc;
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            JSONObject jsonObject = null;
            // In OkHttp a zero timeout means no limit, so connect, read and write each wait until
            // the server answers or the connection fails.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            // Read from the activity when the task runs: without a From extra the artist value is
            // sent as a name, with one it is sent as an id.
            String artistIdentifier = (from == null? "artist_name" : "artist_id");

            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("email", email)
                    .add("country", country)
                    .add("network_country", networkCountry)
                    .add(artistIdentifier, artist)
                    .build();

            Request request = new Request.Builder()
                    .url(param[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();
            // Any failure, such as a non-2xx status turned into an IOException or a body that is
            // not JSON, is logged and leaves jsonObject null.
            try {
                response = client.newCall(request).execute();

                if (!response.isSuccessful())
                    throw new IOException("Unexpected code " + response);

                jsonObject = new JSONObject(response.body().string());
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the content and any earlier issue text while the loading screen shows.
            ArtistProfileActivity.this.scrollView.setVisibility(View.GONE);
            ArtistProfileActivity.this.mIssueText.setVisibility(View.GONE);
            ArtistProfileActivity.this.mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            // The loading screen is hidden for every result, including null.
            ArtistProfileActivity.this.mProgressBar.setVisibility(View.GONE);
            handleArtistProfileResponse(response);
        }
    }

    /**
     * Branches on response_code, which counts as 0 when it is absent. 200 parses and shows the
     * profile; 403 shuts down and closes; 201 leaves the content hidden with no message; anything
     * else, including a null response, shows the network error text.
     */
    private void handleArtistProfileResponse(JSONObject response) {
        if (response != null && 200 == response.optInt("response_code", 0)) {
            try {
                // A 200 reply without an artist object throws JSONException, which shows the
                // generic error.
                JSONObject artisJObject = response.getJSONObject(ARTIST);
                artist = (new Gson()).fromJson(artisJObject.toString(), Artist.class);
                scrollView.setVisibility(View.VISIBLE);
                // The scroll view is made visible before updateProfile, which hides it again when
                // the name is empty.
                updateProfile(artist);
                Log.d(TAG, "Data in JSON: " + response.toString());
            } catch (JSONException jsonException) {
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.error));
                Log.e(TAG, String.valueOf(jsonException.getMessage()));
            }
        } else {
            if (null != response && 403 == Integer.valueOf(response.optInt("response_code", 0))) {
                Util.shutdown(this);
                finish();
            }else if (response != null &&  201 == response.optInt("response_code", 0)){
                // 201 shows no error message
            }else {
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.network_error_message));
            }
            Log.e(TAG, "failed to get profile data");
        }
    }

    /**
     * Fills every view from the parsed artist. An IllegalArgumentException or
     * NullPointerException, for example from a null name or song array, stops it partway and
     * leaves whatever was already set.
     */
    private void updateProfile(Artist artist) {
        try {
            if (!(artist.getArtistName().isEmpty())) {
                if (artist.getArtistName().isEmpty()) {
                    title.setText(Util.filterArtistName(artistId));
                } else {
                    title.setText(artist.getArtistName());
                }
                // From here on, the share link uses the gen id instead of the id the screen was
                // opened with.
                artistId = artist.getGenId();
                // The avatar is requested first. Each later request targets the same ImageView in
                // turn: the first song's cover, otherwise the first album's first song cover, then
                // the artist image when its URL matches one of the two hosts.
                Glide.with(this).load(R.drawable.user_avatar).into(image);
                if (artist.getSongs().length > 0) {
                    new Util().downloadFromS3(this, artist.getSongs()[0].getCoverImage(), image);
                } else if (artist.getAlbums().length > 0 && artist.getAlbums()[0].getSongs().length > 0) {
                    new Util().downloadFromS3(this, artist.getAlbums()[0].getSongs()[0].getCoverImage(), image);
                }
                // An artist image on neither host is not loaded, so the cover or the avatar stays.
                if(!TextUtils.isEmpty(artist.getArtistImage())){
                    if (artist.getArtistImage().contains("s3.amazonaws")) {
                        new Util().downloadArtistImage(this, artist.getArtistImage(), image);
                    } else if (artist.getArtistImage().contains("artistimages.example")) {
                        Glide.with(this)
                                .load(artist.getArtistImage())
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(image);
                    }
                }
                // The More/Less toggle appears only when there is a bio, and it always starts on
                // "More".
                if(!artist.getArtistBio().isEmpty()) {
                    moreLess.setVisibility(View.VISIBLE);
                    moreLess.setText(getString(R.string.more));
                }else{
                    moreLess.setVisibility(View.GONE);
                }
                bio.setText(artist.getArtistBio());
                bioMore.setText(artist.getArtistBio());
                followerCount.setText(Util.formatNumber(artist.getFollowerCount()));
                likes.setText(Util.formatNumber(artist.getLikeCount()));

                list.setVisibility(View.VISIBLE);

                List<SongData> songList = new ArrayList<>();
                // Songs are deduplicated on title joined with artist, keeping the first match.
                // songCount shows the count after this step: three entries, two of which share
                // title and artist, show 2.
                Set<String> uniqueSongs = new HashSet<>();
                for (int i = 0; i < artist.getSongs().length; i++) {
                    if (uniqueSongs.add(artist.getSongs()[i].getTitle() + artist.getSongs()[i].getArtist())) {
                        songList.add(artist.getSongs()[i]);
                    }
                }
                listAdapter = new ArtistSongsAdapter(ArtistProfileActivity.this, songList);
                list.setAdapter(listAdapter);
                songCount.setText(String.valueOf(songList.size()));

                list1.setVisibility(View.VISIBLE);
                List<Album> albumList = new ArrayList<>();
                // Albums are deduplicated the same way, on title joined with artist name; no count
                // is shown for them.
                Set<String> uniqueAlbums = new HashSet<>();
                for (int i = 0; i < artist.getAlbums().length; i++) {
                    if (uniqueAlbums.add(artist.getAlbums()[i].getTitle() + artist.getAlbums()[i].getArtistName())) {
                        albumList.add(artist.getAlbums()[i]);
                    }
                }
                listAdapter1 = new ArtistAlbumsAdapter(ArtistProfileActivity.this, albumList);
                list1.setAdapter(listAdapter1);
            } else {
                // An empty name hides the profile and shows the issue text without setting new
                // text.
                scrollView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mIssueText.setVisibility(View.VISIBLE);
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }

    }
}
