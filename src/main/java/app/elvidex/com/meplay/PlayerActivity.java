/*
 * Full-screen player screen that mirrors and drives a separate music service. On the first resume
 * it turns the launching intent's "From" extra into a play-playlist broadcast. The service answers
 * with broadcasts that a receiver, registered from onResume to onPause, passes to handlers; these
 * copy the current, previous and next songs into fields and redraw the views through initViews.
 * User actions go the other way, as EXT_ACTION broadcasts or as direct calls on
 * MusicService.getInstance(). A CountDownTimer copies the service position into the SeekArc every
 * 500 ms, and the arc's listener turns the rotor dial and seeks when the user drags it.
 */
package app.elvidex.com.meplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.adapter.PlayingListAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.fragment.AddSongToPlaylistDialog;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.SettingsModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.LogHelper;
import app.elvidex.com.meplay.util.SeekArc;
import app.elvidex.com.meplay.util.StringUtil;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.Player;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Other components reach the live instance through getInstance, which returns the sActivity field
 * set at the end of onCreate. Free-plan users get an upgrade dialog instead of repeat, shuffle and
 * offline saving.
 */
public class PlayerActivity extends BottomSheetableActivity implements View.OnClickListener {

    /**
     * Actions this screen listens for. Each one is added to the IntentFilter in onResume and
     * handled by one case of broadcastReceiver's switch.
     */
    public static final String ACTION_PAUSED = "app.elvidex.com.meplay.PAUSED";
    public static final String ACTION_PLAYED = "app.elvidex.com.meplay.PLAYED";
    public static final String ACTION_PREVED = "app.elvidex.com.meplay.PREVIOUSED";
    public static final String ACTION_NEXTED = "app.elvidex.com.meplay.NEXTED";
    public static final String ACTION_LATEST = "app.elvidex.com.meplay.LATEST";
    public static final String ACTION_RENEWED_PLAYLIST = "app.elvidex.com.meplay.RENEWED_PLAYLIST";
    public static final String ACTION_SKIP_TIME_UP = "app.elvidex.com.meplay.SKIP_TIME_UP";
    public static final String ACTION_SKIP_TIME_RENEWED = "app.elvidex.com.meplay.SKIP_RENEWED";
    public static final String ACTION_CONNECTION_STATUS = "app.elvidex.com.meplay.CONNECTION_STATUS";
    public static final String ACTION_AD_PLAYING = "app.elvidex.com.meplay.AD_PLAYING";
    public static final String ACTION_AD_FINISHED = "app.elvidex.com.meplay.AD_FINISHED";
    public static final String ACTION_SONG_SAVED = "app.elvidex.com.meplay.SONG_SAVED";
    public static final String ACTION_SAVE_ERROR = "app.elvidex.com.meplay.SAVE_ERROR";

    /**
     * Actions this screen sends to request playback or library changes. The matching Intent
     * objects are built once and reused, so extras put on them stay on them for later sends unless
     * they are overwritten.
     */
    public static final String EXT_ACTION_LIKE = "app.elvidex.com.meplay.LIKE";
    public static final String EXT_ACTION_NEXT = "app.elvidex.com.meplay.EXT_NEXT";
    public static final String EXT_ACTION_PAUSE = "app.elvidex.com.meplay.EXT_PAUSE";
    public static final String EXT_ACTION_PAUSE_PLAY = "app.elvidex.com.meplay.EXT_PAUSE_PLAY";
    public static final String EXT_ACTION_PLAY_INDEX = "app.elvidex.com.meplay.EXT_PLAY_INDEX";
    public static final String EXT_ACTION_PLAY_PLAYLIST = "app.elvidex.com.meplay.EXT_PLAY_PLAYLIST";
    public static final String EXT_ACTION_PREV = "app.elvidex.com.meplay.EXT_PREVIOUS";
    public static final String EXT_ACTION_REFRESH = "app.elvidex.com.meplay.EXT_REFRESH";
    public static final String EXT_ACTION_REMOVE_SAVED = "app.elvidex.com.meplay.REMOVE_SAVED";
    public static final String EXT_ACTION_REPEAT = "app.elvidex.com.meplay.REPEAT";
    public static final String EXT_ACTION_REPLAY = "app.elvidex.com.meplay.EXT_REPLAY";
    public static final String EXT_ACTION_SAVE_SONG = "app.elvidex.com.meplay.SAVE_SONG";
    public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";
    public static final String EXT_ACTION_SHUFFLE = "app.elvidex.com.meplay.SHUFFLE";
    public static final String EXT_ACTION_UNLIKE = "app.elvidex.com.meplay.UNLIKE";

    private static final String TAG = PlayerActivity.class.getSimpleName();

    CoordinatorLayout playerRoot;
    private TextView title;
    private TextView playlistTitle;
    private TextView creatorName;
    private TextView trackCount;
    private TextView genre;
    private ImageView profileImage;
    private ImageView network_ind;
    /**
     * Starts as "unknown"; changeConnectionInd sets it to "poor", "moderate" or "excellent", and
     * showConnectionStatusDialog picks its dialog from it.
     */
    public String connectionStatus = "unknown";
    public DialogManager dialogManager = null;
    /**
     * Shared listener for the DialogManager singleton: it dismisses on the positive button and
     * does nothing on any other button. The preview-limit dialog in initRotor uses it.
     */
    public DialogInterface.OnClickListener dialogListener = (dialog, which) -> handleDialogEvent(dialog, which);

    //header
    private TextView actionBarTitle;
    private TextView playingNow;
    private RecyclerView playingList;
    ImageView playlist;

    private TextView artist;      //song detail
    private ImageView artwork;      //song image loaded here
    private TextView previousTrack;   //previous song title
    private TextView previousTrackArtist; //previous song artist
    private TextView nextTrack;   //next song title
    private TextView nextTrackArtist;     //next song artist

    private ImageView minimize;
    private ImageView back;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView playPause;

    private TextView currentTime, totalTime;
    private SeekArc seekArc;
    public ProgressBar progressBar;
    private FrameLayout rotor;    //rotating player dial
    private ImageView playerHead, playerProgress;

    private ImageView exit; //x cancel button

    //whether the progress timer is running
    private boolean isTiming;
    /**
     * Polling timer built by getTimer. setPause, resetRotor and onStop cancel it, and isTiming
     * records whether it is meant to be running.
     */
    CountDownTimer timer;

    private BitmapDrawable playBitmap, pauseBitmap;
    /**
     * Built once in onCreate and reused on every send. putExtra adds to the same object, so an
     * extra set by an earlier initData branch or click stays on the intent for later sends.
     */
    private Intent pausePlayIntent, pauseIntent, replayIntent,
            nextSongIntent, previousSongIntent, playPlaylistIntent, refreshIntent, playIndexIntent;
    /**
     * Song list behind the bottom playing list before an ad is inserted; showBannerAds copies it
     * and adds the ad entry to the copy.
     */
    private List<SongData> currentList;

    private SongData currentSong;
    private SongData previousSong, nextSong;
    private Playlist currentPlaylist;
    /**
     * Holds SINGLE, PLAYLIST or ALBUM when set from a broadcast. initViews sends any other value,
     * such as the 3 passed after next or previous, to its last branch, which needs no intent.
     */
    private int currentPlayType;
    public static final int SINGLE = 0;
    public static final int PLAYLIST = 1;
    public static final int ALBUM = 2;

    private FrameLayout contentFrame;

    /**
     * Flipped at once by the like button to set the icon's alpha; initViews resets it from the
     * stored LikeModel each time it redraws.
     */
    boolean isLiked=false;  //is the song liked or not
    ImageView like;
    Intent likeIntent, unlikeIntent, shuffleIntent,repeatIntent;
    ImageView shuffle;
    ImageView repeat;
    TextView repeatBadge;

    private Intent saveSongIntent;
    private Intent removeSongIntent;
    private Intent shareIntent;

    ImageView saveImage;
    TextView saveText;
    ImageView share; FrameLayout saveCont;

    /**
     * The rotor turns through 280 degrees, from INITIAL_ANGLE -100 to FINAL_ANGLE 180.
     * rotorAngleSteps is degrees per unit of position, recomputed from the song duration in
     * initRotor and resetRotor. For a duration of 200000 it is 0.0014, so a position of 100000
     * gives 0.0014 * 100000 - 100 = 40 degrees.
     */
    long duration = 0;
    float rotorAngleSteps = 280F / duration;//0-280
    private static final float INITIAL_ANGLE = -100F;
    private static final float FINAL_ANGLE = 180F;  //total rotatables = 280

    /**
     * Read in onCreate (a deep-link preview may have none), and again on each later resume.
     */
    UserModel user;

    /**
     * Chooses between initData and a refresh in onResume. setUpdateNext also reads it to decide
     * whether the rotor listener still needs attaching.
     */
    private boolean firstTime = true;   //used to setup spinner once the activity is alive

    /**
     * True between ACTION_AD_PLAYING and ACTION_AD_FINISHED; onBackPressed ignores Back while it
     * is set.
     */
    private boolean playingAd = false;
    /**
     * Offset for the ad entry in showBannerAds, which inserts it at adIndex + 3, that is at index
     * 3 while this stays 0.
     */
    private int adIndex =0;

    private static PlayerActivity sActivity;
    /**
     * Loads the user with id 1. If there is none, it shows a toast, calls Util.shutdown, finishes
     * the activity and returns null, so callers must handle a null user.
     */
    private UserModel initUser(){
        user = UserModel.getUser(1);
        if(user==null){
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG,"null user observed");
            Util.shutdown(this);
            finish();
            return null;
        }
        return user;
    }

    public static PlayerActivity getInstance(){
        return sActivity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A deep-link launch reads the user without enforcing one, so user may be null here.
        // initData later turns that case into the preview-only mode (unSignedInDeepLink); any
        // other launch goes through initUser.
        user = "DeepLink".equals(getIntent().getStringExtra("From")) ? UserModel.getUser(1) : initUser();
        dialogManager = DialogManager.getInstance(this, dialogListener);

        try {
            // Screens at most 1280 pixels tall get the compact layout, scrolled to its bottom. An
            // OutOfMemoryError while inflating is caught and printed rather than crashing
            // onCreate.
            if (Util.getScreenHeightInPixels(this) <= 1280) {
                setContentView(R.layout.activity_player_small);
                ScrollView scrollView = findViewById(R.id.scrollview);
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
            else setContentView(R.layout.activity_player);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        playerRoot = findViewById(R.id.player_root);
        title = findViewById(R.id.title);
        actionBarTitle = findViewById(R.id.action_bar_title);
        playlistTitle = findViewById(R.id.title2);
        creatorName = findViewById(R.id.subtitle1);
        creatorName.setOnClickListener(this);
        trackCount = findViewById(R.id.subtitle2);
        profileImage = findViewById(R.id.user_image2);
        profileImage.setOnClickListener(this);
        network_ind = findViewById(R.id.network_indicator);network_ind.setOnClickListener(this);

        //header view contents
        playingNow = findViewById(R.id.playing_now);
        findViewById(R.id.playing_now_ind);
        playingList = findViewById(R.id.list);
        playingList.setHasFixedSize(true);

        artist = findViewById(R.id.tv_artist);
        artist.setOnClickListener(this);
        genre = findViewById(R.id.tv_genre);
        previousTrack = findViewById(R.id.previous_track);previousTrack.setOnClickListener(this);
        previousTrackArtist = findViewById(R.id.previous_track_artist);previousTrackArtist.setOnClickListener(this);
        nextTrack = findViewById(R.id.next_track);nextTrack.setOnClickListener(this);
        nextTrackArtist = findViewById(R.id.next_track_artist);nextTrackArtist.setOnClickListener(this);

        //content view contents

        artwork = findViewById(R.id.image);
        minimize = findViewById(R.id.bottom_down_arrow);minimize.setOnClickListener(this);
        back = findViewById(R.id.back_button); back.setOnClickListener(this);
        previousButton = findViewById(R.id.player_backward);previousButton.setOnClickListener(this);
        nextButton = findViewById(R.id.player_forward);nextButton.setOnClickListener(this);
        // exit points at the same back-button view as back; adPlaying and adFinished toggle it.
        exit = findViewById(R.id.back_button);
        contentFrame = findViewById(R.id.content_frame);
        adBanner = findViewById(R.id.ad_banner_full_screen_image);
        adBannerCont = findViewById(R.id.ad_banner_full_screen);
        seekArc = findViewById(R.id.seekArc);
        progressBar = findViewById(R.id.buffering_progress_bar);
        playPause = findViewById(R.id.rotor_player_pause); playPause.setOnClickListener(this);
        currentTime = findViewById(R.id.current_time);
        totalTime = findViewById(R.id.total_time);
        rotor = findViewById(R.id.rotor);
        playerHead = findViewById(R.id.player_head_finder);
        playerProgress = findViewById(R.id.player_progress);

        //initialize intents
        playBitmap = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.player_play));
        pauseBitmap = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.player_pause));
        pausePlayIntent = new Intent(EXT_ACTION_PAUSE_PLAY);
        pauseIntent = new Intent(EXT_ACTION_PAUSE);
        replayIntent = new Intent(EXT_ACTION_REPLAY);
        nextSongIntent = new Intent(EXT_ACTION_NEXT);
        previousSongIntent = new Intent(EXT_ACTION_PREV);
        playPlaylistIntent = new Intent(EXT_ACTION_PLAY_PLAYLIST);
        refreshIntent = new Intent(EXT_ACTION_REFRESH);
        playIndexIntent = new Intent(EXT_ACTION_PLAY_INDEX);

        saveSongIntent = new Intent(EXT_ACTION_SAVE_SONG);
        removeSongIntent = new Intent(EXT_ACTION_REMOVE_SAVED);
        shareIntent = new Intent(EXT_ACTION_SHARE);

        shuffle=findViewById(R.id.shuffle); shuffle.setOnClickListener(this);
        repeat=findViewById(R.id.repeat); repeat.setOnClickListener(this);
        like = findViewById(R.id.like); like.setOnClickListener(this);
        share = findViewById(R.id.share);share.setOnClickListener(this);
        playlist = findViewById(R.id.playlist);playlist.setOnClickListener(this);
        repeatBadge=findViewById(R.id.repeat_badge);

        saveImage = findViewById(R.id.save_offline_image);saveImage.setOnClickListener(this);
        saveText = findViewById(R.id.save_offline_text);saveText.setOnClickListener(this);
        saveCont = findViewById(R.id.save_offline_container); saveCont.setOnClickListener(this);

        // Sets the shuffle and repeat icons from the service player's current modes before any
        // broadcast arrives; any exception inside is caught and printed.
        updatePlayerIcons();

        shuffleIntent = new Intent(EXT_ACTION_SHUFFLE);
        repeatIntent = new Intent(EXT_ACTION_REPEAT);
        likeIntent = new Intent(EXT_ACTION_LIKE);
        unlikeIntent = new Intent(EXT_ACTION_UNLIKE);
        // Published last, so getInstance returns null until this point.
        sActivity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * These flags keep the receiver from being registered twice or unregistered while not
     * registered; Android throws IllegalArgumentException when an unregistered receiver is
     * unregistered.
     */
    private boolean broadcastReceiverIsRegistered = false;
    private boolean isShowingNetworkErrorDialog = false;
    @Override
    protected void onResume() {
        // The first resume starts playback from the launch extras. Later resumes ask the service
        // to resend its state (refreshData), reset the shuffle and repeat icons and reload the
        // user, which may finish the activity if no user exists.
        if(firstTime) {
            initData();
            firstTime = false;
        }
        else{
            refreshData();
            updatePlayerIcons();
            user = initUser();
        }
        if (!broadcastReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXTED);
            filter.addAction(ACTION_PAUSED);
            filter.addAction(ACTION_PLAYED);
            filter.addAction(ACTION_PREVED);
            filter.addAction(ACTION_LATEST);
            filter.addAction(ACTION_RENEWED_PLAYLIST);
            filter.addAction(ACTION_SKIP_TIME_UP);
            filter.addAction(ACTION_SKIP_TIME_RENEWED);
            filter.addAction(ACTION_CONNECTION_STATUS);
            filter.addAction(ACTION_AD_PLAYING);
            filter.addAction(ACTION_AD_FINISHED);
            filter.addAction(ACTION_SONG_SAVED);
            filter.addAction(ACTION_SAVE_ERROR);
            // RECEIVER_NOT_EXPORTED stops other apps from sending these actions to the receiver.
            // It is registered before super.onResume.
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            broadcastReceiverIsRegistered = true;
        }
        super.onResume();
    }
    @Override
    protected void onPause() {
        // Broadcasts sent while the screen is paused are missed; the refresh in the next onResume
        // catches the state up.
        if (broadcastReceiverIsRegistered) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiverIsRegistered = false;
        }
        super.onPause();
    }

    /**
     * Stopping the timer halts position polling. Clearing active makes updateAfterNext skip
     * redrawing the views until the screen is active again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(timer!=null) timer.cancel();
        isTiming = false;
        active = false;
    }

    @Override
    public void onBackPressed() {
        if(!playingAd) super.onBackPressed();
    }

    /**
     * Maps each incoming action to one handler. Actions not listed are only logged.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action){
                case ACTION_AD_PLAYING:
                    adPlaying();
                    break;
                case ACTION_AD_FINISHED:
                    adFinished();
                    break;
                case ACTION_NEXTED:
                    setUpdateNext(intent);
                    break;
                case ACTION_PREVED:
                    setUpdatePrevious(intent);
                    break;
                case ACTION_PLAYED:
                    setPlay();
                    break;
                case ACTION_PAUSED:
                    setPause();
                    break;
                case ACTION_LATEST:
                    updateData(intent);
                    break;
                case ACTION_RENEWED_PLAYLIST:
                    updatePlaylistData(intent);
                    break;
                case ACTION_SKIP_TIME_UP:
                    skipTimeUp();
                    break;
                case ACTION_SKIP_TIME_RENEWED:
                    skipTimeRenewed();
                    break;
                case ACTION_CONNECTION_STATUS:
                    changeConnectionInd(intent);
                    break;
                case ACTION_SONG_SAVED:
                    songSaved(intent);
                    break;
                case ACTION_SAVE_ERROR:
                    saveError(intent);
                    break;
                default:
                    LogHelper.w(TAG,"Unknown intent ignored. Action=",action);
            }
        }
    };

    /**
     * Several views share one handler: the previous and next buttons plus the neighbouring track
     * title and artist views each map to the same skip action.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.player_backward:
            case R.id.previous_track:
            case R.id.previous_track_artist:
                addPreviousSong();
                break;
            case R.id.player_forward:
            case R.id.next_track:
            case R.id.next_track_artist:
                addNextSong();
                break;
            case R.id.rotor_player_pause:
                togglePlayPause();
                break;
            case R.id.repeat:
                // Free-plan users get an upgrade dialog; its positive button opens
                // SubscriptionUpgradeActivity and every button dismisses it.
                if(user.getSubscriptionPlan().equals("free")){
                    new DialogManager(this,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    startActivity(new Intent(PlayerActivity.this, SubscriptionUpgradeActivity.class));
                                    break;
                                default: break;
                            }
                            dialog.dismiss();
                        }
                    }).createDialog(getString(R.string.feature_for_paid_user),getString(R.string.ok),getString(R.string.upgrade),getString(R.string.account));
                }else{
                    // Cycles the repeat mode OFF to ONE to ALL and back to OFF. It reads the
                    // current mode from the service player and broadcasts the next one in the
                    // "Mode" extra. The icon and badge change at once, without waiting for the
                    // service to confirm.
                    if(MusicService.getInstance().getPlayer().getRepeatMode()== Player.REPEAT_MODE_OFF){
                        repeat.setAlpha(1.0f);
                        repeatBadge.setVisibility(View.VISIBLE);
                        repeatBadge.setText(getString(R.string.num_one));
                        repeatIntent.putExtra("Mode",Player.REPEAT_MODE_ONE);
                        sendBroadcast(repeatIntent);
                    }else if(MusicService.getInstance().getPlayer().getRepeatMode()==Player.REPEAT_MODE_ONE) {
                        repeatBadge.setText(getString(R.string.all));
                        repeatIntent.putExtra("Mode",Player.REPEAT_MODE_ALL);
                        sendBroadcast(repeatIntent);
                    }else if(MusicService.getInstance().getPlayer().getRepeatMode()==Player.REPEAT_MODE_ALL){
                        repeat.setAlpha(0.5f);
                        repeatBadge.setVisibility(View.GONE);
                        repeatIntent.putExtra("Mode",Player.REPEAT_MODE_OFF);
                        sendBroadcast(repeatIntent);
                    }
                }
                break;
            case R.id.like:
                // The flag and icon flip first. Whether to send like or unlike is then decided by
                // the stored LikeModel record, not by the flag.
                isLiked = !isLiked;
                setPressed(like,isLiked);
                if(currentSong!=null) {
                    if (isLiked(currentSong)) {
                        SongData song = currentSong;
                        unlikeIntent.putExtra("What","song");
                        unlikeIntent.putExtra("Title",song.getTitle());
                        unlikeIntent.putExtra("SongId",song.getId());
                        sendBroadcast(unlikeIntent);
                        // When the screen was opened with FavList set, unliking also removes the
                        // song from playback. A return of 0 finishes the activity; otherwise the
                        // bottom list is rebuilt from the service's songs and a refresh is
                        // requested.
                        if (getIntent().getBooleanExtra("FavList", false)) {
                            if (MusicService.getInstance().removeSongFromPlayback(song) == 0)
                                finish();
                            playingList.setAdapter(new PlayingListAdapter(this, MusicService.getInstance().getSongList()));
                            refreshData();
                        }
                    } else {
                        SongData song = currentSong;
                        likeIntent.putExtra("What","song");
                        likeIntent.putExtra("Title",song.getTitle());
                        likeIntent.putExtra("SongId",song.getId());
                        sendBroadcast(likeIntent);
                    }
                }
                break;
            case R.id.shuffle:
                if(user.getSubscriptionPlan().equals("free")){
                    new DialogManager(this,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    startActivity(new Intent(PlayerActivity.this, SubscriptionUpgradeActivity.class));
                                    break;
                                default: break;
                            }
                            dialog.dismiss();
                        }
                    }).createDialog(getString(R.string.feature_for_paid_user),getString(R.string.ok),getString(R.string.upgrade),getString(R.string.account));
                }
                else {
                    // Turning shuffle off goes straight to the service player; turning it on is
                    // requested by broadcast.
                    if(MusicService.getInstance().getPlayer().getShuffleModeEnabled()){
                        shuffle.setAlpha(0.5f);
                        MusicService.getInstance().getPlayer().setShuffleModeEnabled(false);
                    }
                    else{
                        shuffle.setAlpha(1.0f);
                        sendBroadcast(shuffleIntent);
                    }
                }
                break;
            case R.id.bottom_down_arrow:
            case R.id.back_button:
                closePlayerView();
                break;
            case R.id.playlist:
                // Takes the song id from the service's current song rather than from the
                // currentSong field.
                AddSongToPlaylistDialog addSongToPlaylistDialog = AddSongToPlaylistDialog.newInstance(false,
                        MusicService.getInstance().getCurrentSong().getId());
                addSongToPlaylistDialog.show(getSupportFragmentManager(), "AddToPlaylist");
                break;
            case R.id.subtitle1:
                Intent intent1 = new Intent(this, UserProfileActivity.class);
                Playlist mPlaylist = currentPlaylist;
                // The creator name opens a profile only for playlist playback with a known
                // playlist; in other modes the tap does nothing.
                if (currentPlayType == PLAYLIST && mPlaylist != null) {
                    intent1.putExtra("gen_id", mPlaylist.getCreator().getGenid());
                    intent1.putExtra("user_name", mPlaylist.getCreator().getUserName());
                    startActivity(intent1);
                }
                break;

            case R.id.user_image2:
                // For single or album playback the avatar opens the current song's artist, passing
                // artist and upc. For playlists it opens the playlist creator's profile.
                if (currentPlayType == SINGLE||currentPlayType==ALBUM) {
                    Intent intent = new Intent(this, ArtistProfileActivity.class);
                    intent.putExtra("artist", currentSong.getArtist());
                    intent.putExtra("upc",currentSong.getUpc());
                    startActivity(intent);
                }
                else if(currentPlayType==PLAYLIST) {
                    if (currentPlaylist!=null) {
                        Intent intent = new Intent(this, UserProfileActivity.class);
                        intent.putExtra("gen_id", currentPlaylist.getCreator().getGenid());
                        intent.putExtra("user_name", currentPlaylist.getCreator().getUserName());
                        startActivity(intent);
                    }
                }
                break;
            case R.id.share:
                // Builds a plain-text share of a link containing the current song id. The share is
                // started and reported to the service only when some installed app can handle it.
                Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                        .setType("text/*")
                        .setText("https://player.example/single/" + PlayerActivity.getInstance().getCurrentSongData().getId())
                        .getIntent();
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(shareIntent);
                    this.shareIntent.putExtra("What","song");
                    this.shareIntent.putExtra("Id",currentSong.getId());
                    sendBroadcast(this.shareIntent);
                }
                break;
            case R.id.network_indicator:
                showConnectionStatusDialog();
                break;
            case R.id.tv_artist:
                Intent intent = new Intent(this, ArtistProfileActivity.class);
                // Util.filterArtistName cleans the displayed artist text before it is passed to
                // ArtistProfileActivity.
                intent.putExtra("artist",Util.filterArtistName(artist.getText().toString()));
                startActivity(intent);
                break;
            case R.id.save_offline_image:
            case R.id.save_offline_text: case R.id.save_offline_container:
                // The save state is read from the label text. The download label starts a save,
                // the remove label asks to confirm removal, and any other label, such as the
                // saving text, makes the tap do nothing.
                if (saveText.getText().equals(getString(R.string.download))) {
                    saveMusicOffline();
                } else if (saveText.getText().equals(getString(R.string.remove))) {
                    new DialogManager(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                // -1 is the value of DialogInterface.BUTTON_POSITIVE, which here
                                // is the "yes" button.
                                case -1:
                                    // If removal succeeds, the icon and label go back to the
                                    // download state and the song id is broadcast; if it fails,
                                    // only an error toast is shown.
                                    if(Util.removeOffline(PlayerActivity.this,currentSong.getId(),currentSong.getCoverImage())){
                                        saveImage.setImageResource(R.drawable.ic_action_save_offline_gray);
                                        saveText.setText(getString(R.string.download));
                                        removeSongIntent.putExtra("Song_Id",currentSong.getId());
                                        sendBroadcast(removeSongIntent);
                                    }else Toast.makeText(PlayerActivity.this,getString(R.string.delete_error),Toast.LENGTH_LONG).show();
                                    break;
                                default: break;
                            }
                            dialog.dismiss();
                        }
                    }).createDialog(getString(R.string.about_to_remove_downloaded),getString(R.string.no),getString(R.string.yes),getString(R.string.download));
                }
                break;
            default:break;
        }
    }

    /**
     * Set by initData for a deep-link launch with no signed-in user. It blocks skipping and
     * saving, dims the playing list and limits playback to the preview.
     */
    private boolean unSignedInDeepLink = false;
    /**
     * Reads the user again rather than using the field. A missing user gets the same shutdown as
     * in initUser.
     */
    private void saveMusicOffline() {
        UserModel user = UserModel.getUser(1);
        if(user!=null) {
            if (user.getSubscriptionPlan().equals("free")) {
                new DialogManager(PlayerActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startActivity(new Intent(PlayerActivity.this, SubscriptionUpgradeActivity.class));
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                }).createDialog(getString(R.string.feature_for_paid_user), getString(R.string.ok), getString(R.string.upgrade), getString(R.string.account));
            } else {
                // Sends the service's current window index as Song_Pos and shows the saving label
                // until songSaved or saveError replaces it.
                if (!unSignedInDeepLink) {
                    saveSongIntent.putExtra("Current_Song", true);
                    saveSongIntent.putExtra("Song_Pos", MusicService.getInstance().getPlayer().getCurrentWindowIndex());
                    sendBroadcast(saveSongIntent);
                    saveText.setText(getString(R.string.saving_ellipsis));
                }
            }
        }else{
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG,"null user observed");
            Util.shutdown(this);
            finish();
        }
    }

    /**
     * Pressed state is shown only through alpha: 1.0 when on, 0.5 when off.
     */
    private void setPressed(ImageView v, boolean isPressed){
        if(isPressed)
            v.setAlpha(1.0f);
        else v.setAlpha(0.5f);
    }

    public void togglePlayPause(){
        if(MusicService.getInstance()!=null) {
            // 29000 ms is the preview limit. A position at or past it restarts the track; any
            // other position just toggles play/pause.
            if (unSignedInDeepLink && MusicService.getInstance().getCurrentPosition()>=29000) {
                resetRotor();//restart the preview once it has reached its limit
                MusicService.getInstance().reStartCurrentTrack();
            } else sendBroadcast(pausePlayIntent);
        }
    }

    /**
     * Shows the play icon and stops polling, so the seek arc and rotor stay where they are while
     * paused.
     */
    private void setPause(){
        playPause.setImageDrawable(playBitmap);
        if(timer!=null)timer.cancel();
        isTiming = false;
    }

    /**
     * Starts the polling timer only if it is not already running, so repeated PLAYED broadcasts do
     * not stack timers. It then copies the playlist, play type and current song from the service.
     */
    private void setPlay(){
        playPause.setImageDrawable(pauseBitmap);
        if(!isTiming) getTimer().start();   //start spinner only if not currently timing
        isTiming = true;
        //update data here
        MusicService musicService = MusicService.getInstance();
        if(musicService !=null) {
            currentPlaylist = musicService.getCurrentPlaylist();
            currentPlayType = musicService.getCurrentPlayType();
            currentSong = musicService.getCurrentSong();
        }
    }

    /**
     * Reads the three songs from the broadcast extras. The first time, the seek listener is
     * attached; after that, only the rotor is reset and the timer restarted.
     */
    private void setUpdateNext(Intent intent) {
        currentSong = (SongData) intent.getSerializableExtra("Current Song");
        previousSong = (SongData) intent.getSerializableExtra("Previous Song");
        nextSong = (SongData) intent.getSerializableExtra("Next Song");
        //init rotor variables here
        if (firstTime){
            initRotor();
            firstTime = false;
        }else {
            resetRotor();
        }
        // 3 matches none of SINGLE, PLAYLIST or ALBUM, so initViews takes its last branch, which
        // never reads the null intent.
        initViews(3, null);
    }

    private void setUpdatePrevious(Intent intent) {
        currentSong = (SongData) intent.getSerializableExtra("Current Song");
        previousSong = (SongData) intent.getSerializableExtra("Previous Song");
        nextSong = (SongData) intent.getSerializableExtra("Next Song");
        //reset rotor variables here
        resetRotor();
        initViews(3, null);
    }

    /**
     * Full update for ACTION_LATEST: it takes the play type and playlist from the broadcast,
     * reattaches the seek listener, restarts the rotor and redraws with the intent so initViews
     * can read the playlist or album extra.
     */
    private void updateData(Intent intent){
        currentPlayType = intent.getIntExtra("Play Type",SINGLE);
        currentPlaylist = (Playlist) intent.getSerializableExtra("New Playlist");
        currentSong = (SongData) intent.getSerializableExtra("Current Song");
        previousSong = (SongData) intent.getSerializableExtra("Previous Song");
        nextSong = (SongData) intent.getSerializableExtra("Next Song");
        //reset rotor variables here
        initRotor();
        resetRotor();
        initViews(currentPlayType,intent);
    }

    /**
     * Same as updateData except that currentPlaylist is left unchanged.
     */
    private void updatePlaylistData(Intent intent) {
        currentPlayType = intent.getIntExtra("Play Type",SINGLE);
        currentSong = (SongData) intent.getSerializableExtra("Current Song");
        previousSong = (SongData) intent.getSerializableExtra("Previous Song");
        nextSong = (SongData) intent.getSerializableExtra("Next Song");
        //reset rotor variables here
        initRotor();
        resetRotor();
        initViews(currentPlayType,intent);
    }

    /**
     * Shown when the skip allowance runs out: an upgrade dialog, and the playing list dimmed and
     * made unclickable until skipTimeRenewed.
     */
    private void skipTimeUp() {
        new DialogManager(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(new Intent(PlayerActivity.this, SubscriptionUpgradeActivity.class));
                }
                dialog.dismiss();
            }
        }).createDialog(getString(R.string.skip_time_up), getString(R.string.ok), getString(R.string.upgrade),getString(R.string.account));

        playingList.setAlpha(0.5f);
        playingList.setEnabled(false);
        playingList.setClickable(false);
    }

    private void skipTimeRenewed() {
        playingList.setAlpha(1);
        playingList.setEnabled(true);
        playingList.setClickable(true);
    }

    /**
     * While an ad plays, the back button, avatar, seek arc, play/pause, skip buttons and list are
     * disabled.
     */
    private void adPlaying(){
        playingAd = true;
        exit.setEnabled(false);
        profileImage.setEnabled(false);
        seekArc.setEnabled(false);
        playPause.setEnabled(false);
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        playingList.setEnabled(false);
    }

    private void adFinished(){
        playingAd = false;
        exit.setEnabled(true);
        profileImage.setEnabled(true);
        seekArc.setEnabled(true);
        playPause.setEnabled(true);
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
        playingList.setEnabled(true);
        // The full-screen banner is cleared and hidden only if it is showing.
        if(adBannerCont.getVisibility() == View.VISIBLE) {
            adBanner.setImageDrawable(null);
            adBannerCont.setVisibility(View.GONE);
        }
    }


    /**
     * Skipping is blocked in preview mode; otherwise the request goes to the service by broadcast.
     */
    public void addNextSong(){
        if(!unSignedInDeepLink)sendBroadcast(nextSongIntent);
    }

    public void addPreviousSong(){
        if(!unSignedInDeepLink)sendBroadcast(previousSongIntent);
    }

    private void closePlayerView() {
        finish();
    }

    /**
     * Uses reflection to call Display.getRealSize, then takes the diagonal with Pythagoras on
     * pixels divided by dpi. For example, 1080 by 1920 pixels at 420 dpi gives 2.571 and 4.571
     * inches, so sqrt(6.612 + 20.898) is about 5.245, printed as "5.25". If anything throws, both
     * squares stay 0 and the result is 0.0.
     */
    private double getScreenSizeInInches() {
        // Compute screen size
        double screenWidthInches = 0;
        double screenHeightInches = 0;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealSize", Point.class);
            Point realSize = new Point();
            method.invoke(display, realSize);
            int widthPixels = realSize.x;
            int heightPixels = realSize.y;
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float x = (float) widthPixels / dm.xdpi;
            float y = (float) heightPixels / dm.ydpi;
            screenWidthInches = Math.pow(x, 2);
            screenHeightInches = Math.pow(y, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Formatting with Locale.US puts a dot in the two-decimal text, so Double.parseDouble can
        // read it back on any device locale.
        String format = String.format(Locale.US,"%.2f", Math.sqrt(screenWidthInches + screenHeightInches));
        double screenSize = Double.parseDouble(format);
        Log.e(TAG,"Screen Size: " + screenSize);
        return screenSize;
    }


    /**
     * A missing Song_ID extra reads as 0. If the saved id is the current song, the save control
     * switches to remove and the toast names the song; otherwise only a general saved toast is
     * shown.
     */
    private void songSaved(Intent intent) {
        long songId = intent.getLongExtra("Song_ID",0);
        if(songId == currentSong.getId()){
            saveImage.setImageResource(R.drawable.ic_action_save_offline_green);
            saveText.setText(getString(R.string.remove));
            Toast.makeText(this,getString(R.string._song_saved, currentSong.getTitle(), currentSong.getArtist()),Toast.LENGTH_LONG).show();
        }else Toast.makeText(this, getString(R.string.song_saved),Toast.LENGTH_LONG).show();
    }

    /**
     * Resets the save control to the download state so the user can try again.
     */
    private void saveError(Intent intent) {
        Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_LONG).show();
        saveImage.setImageResource(R.drawable.ic_action_save_offline_gray);
        saveText.setText(getString(R.string.download));
    }

    private void removeSavedSong(long songId) {
    }

    public void sendCachedToPlayer(Uri uri) {
    }

    /**
     * Asks the service to resend its current state; the result arrives as the broadcasts handled
     * above.
     */
    private void refreshData(){
        sendBroadcast(refreshIntent);
    }

    /**
     * Shuffle is dimmed only when it is off and the user is not on the free plan. In the other
     * cases it is drawn on, and free users also get a snackbar about shuffle being on for their
     * tier. Any exception, such as a missing service, is caught and printed.
     */
    private void updatePlayerIcons() {
        try{
            if (!MusicService.getInstance().getPlayer().getShuffleModeEnabled()
                    && !user.getSubscriptionPlan().equals("free")) {
                shuffle.setAlpha(0.5f);
            }
            else {
                shuffle.setAlpha(1.0f);
                if (user!=null && user.getSubscriptionPlan().equals("free")) {
                    Snackbar.make(playerRoot,getString(R.string.shuffle_on_freemium),Snackbar.LENGTH_LONG).show();
                }
            }

            // The repeat icon and badge follow the player mode: OFF dims the icon and hides the
            // badge, ONE shows the one-label, ALL shows the all-label.
            if(MusicService.getInstance().getPlayer().getRepeatMode()==Player.REPEAT_MODE_OFF) {
                repeat.setAlpha(0.5f);
                repeatBadge.setVisibility(View.GONE);
            }

            else if(MusicService.getInstance().getPlayer().getRepeatMode()==Player.REPEAT_MODE_ONE){
                repeat.setAlpha(1.0f);
                repeatBadge.setVisibility(View.VISIBLE);
                repeatBadge.setText(getString(R.string.num_one));
            }
            else if(MusicService.getInstance().getPlayer().getRepeatMode()==Player.REPEAT_MODE_ALL){
                repeat.setAlpha(1.0f);
                repeatBadge.setVisibility(View.VISIBLE);
                repeatBadge.setText(getString(R.string.all));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Attaches the seek listener and sizes the arc to the current song. Any exception, for example
     * with no current song yet, is swallowed, leaving the previous duration and step values.
     */
    private void initRotor() {
        //rotor
        try {
            seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                // Service position captured when a drag starts, used in onStopTrackingTouch to
                // tell a real drag from a tap.
                long start = 0;

                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean isChanged) {
                    try {
                        updateUiWith(progress);
                        // Checked on each progress change: in preview mode, a position past 29000
                        // pauses playback and shows the login dialog through the shared
                        // dialogManager.
                        if( unSignedInDeepLink && MusicService.getInstance()!=null
                                && MusicService.getInstance().getCurrentPosition()>29000) {
                            sendBroadcast(pauseIntent);
                            dialogManager.createDialog(getString(R.string.preview_login_to_continue), R.string.ok, getString(R.string.streaming));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {
                    try {
                        if (MusicService.getInstance() != null) {
                            start = MusicService.getInstance().getCurrentPosition();
                            Log.d(TAG, "Current play pos: " + start);
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {
                    try {
                        // Seeks only if the arc ends more than 1000 away from where the drag
                        // began. From a start of 30000, releasing at 30800 does nothing, while
                        // releasing at 32000 seeks to 32000.
                        if (Math.abs(seekArc.getProgress() - start) > 1000)//adjust playback position here
                            if (MusicService.getInstance() != null)
                                MusicService.getInstance().seekToPos(seekArc.getProgress());
                    } catch (Exception ignored) {
                    }

                }
            });
            seekArc.setProgress(0);
            duration = StringUtil.fromDuration(currentSong.getDuration());
            totalTime.setText(StringUtil.getTimeFrom(duration));
            rotorAngleSteps = 280F / duration;
            seekArc.setMax((int) duration);
        }catch (Exception ignored){}
    }
    /**
     * Unlike initRotor, this does not touch the listener; it resizes the arc for the current song,
     * resets the labels and progress, and restarts polling from a cancelled timer.
     */
    public void resetRotor() {
        duration = StringUtil.fromDuration(currentSong.getDuration());
        currentTime.setText("0.0");
        totalTime.setText(StringUtil.getTimeFrom(duration));
        rotorAngleSteps = 280F / duration;
        seekArc.setMax((int) duration);
        seekArc.setProgress(0);
        if(timer!=null)timer.cancel();
        getTimer().start();
    }

    /**
     * Called from the seek listener for each progress change; it draws the time label and turns
     * the rotor by rotorAngleSteps per unit from the -100 starting angle.
     */
    private void updateUiWith(long currentPos){
        if(currentTime !=null && rotor !=null) {
            currentTime.setText(StringUtil.getTimeFrom(currentPos));
            rotor.setRotation(rotorAngleSteps * currentPos + INITIAL_ANGLE);
        }
    }
    /**
     * Reuses the existing timer while it is timing; otherwise it builds a new one. With
     * Long.MAX_VALUE as its length, it keeps ticking every 500 ms until it is cancelled, and each
     * tick pushes the service position into the seek arc.
     */
    private CountDownTimer getTimer(){
        if(timer ==null || !isTiming){
            timer = new CountDownTimer(Long.MAX_VALUE, 500) {
                @Override
                public void onTick(long ignored) {
                    if(MusicService.getInstance()!=null) {
                        try {
                            seekArc.setProgress((int) MusicService.getInstance().getCurrentPosition());
                        } catch (NullPointerException ignored1) {
                        }
                    }
                }

                @Override
                public void onFinish() {
                    seekArc.setProgress(0);
                    isTiming = false;
                }
            };
        }
        return timer;
    }

    /**
     * An "Expand" extra means the player is being reopened over playback that is already running,
     * so only a refresh is requested. Otherwise the "From" source chooses which extras are copied
     * onto the shared play-playlist intent: ListNo and Index as strings, Position as an int, and
     * Type as an int except for DeepLink, where it is a string.
     */
    private void initData(){
        String expand = getIntent().getStringExtra("Expand");
        if(expand !=null) {
            refreshData();
        }else {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // Each branch sets only its own extras on the reused intent, so extras from an
                // earlier launch source can remain on it.
                if (b.get("From").equals("WhatsNew")) {
                    int position = getIntent().getIntExtra("Position", 0);
                    playPlaylistIntent.putExtra("From", "WhatsNew");
                    playPlaylistIntent.putExtra("Position", position);
                    sendBroadcast(playPlaylistIntent);
                }else if (b.get("From").equals("Playlists")) {
                    playPlaylistIntent.putExtra("From", "Playlists");
                    playPlaylistIntent.putExtra("ListNo", (String) b.get("ListNo"));
                    playPlaylistIntent.putExtra("Index", (String) b.get("Index"));
                    sendBroadcast(playPlaylistIntent);
                }else if (b.get("From").equals("Albums")){
                    playPlaylistIntent.putExtra("From", "Albums");
                    playPlaylistIntent.putExtra("ListNo", (String) b.get("ListNo"));
                    playPlaylistIntent.putExtra("Index", (String) b.get("Index"));
                    playPlaylistIntent.putExtra("Position", getIntent().getIntExtra("Position", 0));
                    sendBroadcast(playPlaylistIntent);
                }else if (b.get("From").equals("GenreList")) {
                    int position = getIntent().getIntExtra("Position", 0);
                    playPlaylistIntent.putExtra("From", "GenreList");
                    playPlaylistIntent.putExtra("Position", position);
                    sendBroadcast(playPlaylistIntent);
                }else if (b.get("From").equals("ArtistList")) {
                    int position = getIntent().getIntExtra("Position", 0);
                    playPlaylistIntent.putExtra("From", "ArtistList");
                    playPlaylistIntent.putExtra("Position", position);
                    sendBroadcast(playPlaylistIntent);
                }else if (b.get("From").equals("ArtistList Albums")) {
                    int position = getIntent().getIntExtra("Position", 0);
                    playPlaylistIntent.putExtra("From", "ArtistList Albums");
                    playPlaylistIntent.putExtra("Position", position);
                    playPlaylistIntent.putExtra("Index", (String) b.get("Index"));
                    sendBroadcast(playPlaylistIntent);
                }else if (b.get("From").equals("FeedList")) {
                    int type = getIntent().getIntExtra("Type", SINGLE);
                    playPlaylistIntent.putExtra("From", "FeedList");
                    playPlaylistIntent.putExtra("Index", (String) b.get("Index"));
                    playPlaylistIntent.putExtra("Type", type);
                    sendBroadcast(playPlaylistIntent);
                }else if (b.get("From").equals("LayerList")) {
                    int type = getIntent().getIntExtra("Type", SINGLE);
                    playPlaylistIntent.putExtra("From", "LayerList");
                    playPlaylistIntent.putExtra("Index", (String) b.get("Index"));
                    playPlaylistIntent.putExtra("Type", type);
                    sendBroadcast(playPlaylistIntent);
                }else if (b.get("From").equals("SearchResultList")) {
                    int type = getIntent().getIntExtra("Type", SINGLE);
                    playPlaylistIntent.putExtra("From", "SearchResultList");
                    playPlaylistIntent.putExtra("Index", (String) b.get("Index"));
                    playPlaylistIntent.putExtra("Type", type);
                    sendBroadcast(playPlaylistIntent);
                }else if (b.get("From").equals("UserList Playlists")) {
                    playPlaylistIntent.putExtra("From", "UserList Playlists");
                    playPlaylistIntent.putExtra("ListNo", (String) b.get("ListNo"));
                    playPlaylistIntent.putExtra("Index", (String) b.get("Index"));
                    sendBroadcast(playPlaylistIntent);
                }
                else if (b.get("From").equals("DeepLink")) {
                    String type = getIntent().getStringExtra("Type");
                    playPlaylistIntent.putExtra("From", "DeepLink");
                    playPlaylistIntent.putExtra("Type", type);
                    sendBroadcast(playPlaylistIntent);
                    // A deep link with no signed-in user plays only as a preview.
                    if(user==null)unSignedInDeepLink=true;
                }
                else if (b.get("From").equals("OtherList")) {
                    playPlaylistIntent.putExtra("From", "Otherlist");
                    playPlaylistIntent.putExtra("ListNo", (String) b.get("ListNo"));
                    playPlaylistIntent.putExtra("Index", (String) b.get("Index"));
                    sendBroadcast(playPlaylistIntent);
                }
            }
        }
    }

    /**
     * Redraws the whole screen from the song fields. playType chooses the header layout: SINGLE
     * uses the action-bar title, PLAYLIST and ALBUM read their "New Playlist" or "New Album" extra
     * from intent, and any other value updates only the song details. The neighbouring tracks,
     * play icon and network indicator are then set for every type.
     */
    private void initViews(int playType, Intent intent){
        // Brings the ad controls back in step with the service when it is no longer playing an ad.
        if(!MusicService.getInstance().isAdPlaying)adFinished();
        if(currentSong!=null){
            // The like icon and flag come from the stored LikeModel record, undoing any flip the
            // click handler made.
            if(isLiked(currentSong)) {
                like.setAlpha(1.0f);
                isLiked = true;
            }
            else {
                like.setAlpha(0.5f);
                isLiked=false;
            }
        }
        if(playType == SINGLE){
            if(currentSong!=null) {
                if (Util.isSaved(PlayerActivity.this, currentSong.getId())) {
                    Log.e(TAG, "Is song saved? True");
                    saveImage.setImageResource(R.drawable.ic_action_save_offline_green);
                    saveText.setText(getString(R.string.remove));
                } else {
                    Log.e(TAG, "Is song saved? False");
                    saveImage.setImageResource(R.drawable.ic_action_save_offline_gray);
                    saveText.setText(getString(R.string.download));
                }
                // Single playback hides the playlist header and shows the song title in the action
                // bar instead.
                title.setVisibility(View.GONE);
                profileImage.setVisibility(View.GONE);
                playlistTitle.setVisibility(View.GONE);
                creatorName.setVisibility(View.GONE);
                trackCount.setVisibility(View.GONE);
                actionBarTitle.setVisibility(View.VISIBLE);
                actionBarTitle.setText(currentSong.getTitle());
                artist.setText(currentSong.getArtist());
                genre.setText(currentSong.getGenre());
                // The placeholder is drawn first so the previous cover does not stay on screen
                // while the new one loads. S3-hosted covers go through Util.downloadFromS3; any
                // other URL goes through Glide with full disk caching.
                Glide.with(this).load(R.drawable.list_item_placeholder).into(artwork);
                if (currentSong.getCoverImage() != null && !TextUtils.isEmpty(currentSong.getCoverImage())) {
                    if (currentSong.getCoverImage().contains("s3.amazonaws.com")) {
                        new Util().downloadFromS3(this, currentSong.getCoverImage(), artwork);
                    }
                    else Glide.with(this).load(currentSong.getCoverImage()).
                                diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(artwork);
                }
                Log.e(TAG, String.valueOf(currentSong.getSongFile()));
                // A song with no file is reported and skipped by asking the service for the next
                // song.
                if (currentSong.getSongFile() == null || currentSong.getSongFile().isEmpty()) {
                    Toast.makeText(this, getString(R.string.song_url_null), Toast.LENGTH_LONG).show();
                    addNextSong();
                }
                playingList.setHasFixedSize(true);
                List<SongData> songDataList = MusicService.getInstance().getSongList();
                // Entries titled "View All" are removed through the iterator from the list the
                // service returns, so the playing list shows only songs.
                for (Iterator<SongData> iterator = songDataList.iterator(); iterator.hasNext(); ) {
                    if (iterator.next().getTitle().equals("View All")) {
                        iterator.remove();
                    }
                }
                playingList.setAdapter(new PlayingListAdapter(this, songDataList));
                currentList = MusicService.getInstance().getSongList();//songs play info
                // The service reports skip count "5" when no more skips are allowed, and the list
                // is then dimmed and disabled.
                if (MusicService.getInstance().getSkipTimes().equals("5")) {
                    playingList.setAlpha(0.5f);
                    playingList.setEnabled(false);
                    playingList.setClickable(false);
                }
            }else{
                Toast.makeText(this, getString(R.string.invalid_song), Toast.LENGTH_LONG).show();
                addNextSong();
            }
        }else if(playType == PLAYLIST){
            if(currentSong!=null) {
                if (Util.isSaved(this, currentSong.getId())) {
                    saveImage.setImageResource(R.drawable.ic_action_save_offline_green);
                    saveText.setText(getString(R.string.remove));
                } else {
                    saveImage.setImageResource(R.drawable.ic_action_save_offline_gray);
                    saveText.setText(getString(R.string.download));
                }
                // Playlist mode needs a non-null intent carrying "New Playlist"; the header,
                // avatar and track count are all drawn from it.
                Playlist playlist = (Playlist) intent.getSerializableExtra("New Playlist");
                title.setText(currentSong.getTitle());
                artist.setText(currentSong.getArtist());
                genre.setText(currentSong.getGenre());
                Glide.with(this).load(R.drawable.list_item_placeholder).into(artwork);
                if (currentSong.getCoverImage() != null && !TextUtils.isEmpty(currentSong.getCoverImage())) {
                    new Util().downloadFromS3(this, currentSong.getCoverImage(), artwork);
                }
                profileImage.setVisibility(View.VISIBLE);
                Glide.with(this).load(R.drawable.user_avatar).into(profileImage);
                if (playlist.getCreator().getProfileImage() != null && !TextUtils.isEmpty(playlist.getCreator().getProfileImage())) {
                    new Util().downloadProfileImageBitmap(this, playlist.getCreator().getProfileImage(), 4, profileImage);
                }
                Log.e(TAG, String.valueOf(currentSong.getSongFile()));
                if (currentSong.getSongFile() == null || currentSong.getSongFile().isEmpty()) {
                    Toast.makeText(this, getString(R.string.song_url_null), Toast.LENGTH_LONG).show();
                    addNextSong();
                }
                playlistTitle.setVisibility(View.VISIBLE);
                playlistTitle.setText(playlist.getTitle());
                creatorName.setVisibility(View.VISIBLE);
                creatorName.setText(playlist.getCreator().getUserName());
                trackCount.setVisibility(View.VISIBLE);
                trackCount.setText(getString(R.string._tracks, String.valueOf(playlist.getSongCount())));
                actionBarTitle.setVisibility(View.GONE);
                playingList.setHasFixedSize(true);
                SongData[] songList = playlist.getSongs();
                // "View All" entries are set to null in place; Arrays.asList is backed by this
                // same array, so the adapter sees those null slots.
                for (int i = 0; i < songList.length; i++) {
                    if (songList[i].getTitle().equals("View All")) {
                        songList[i] = null;
                    }
                }
                playingList.setAdapter(new PlayingListAdapter(this, Arrays.asList(songList)));
                currentList = Arrays.asList(playlist.getSongs());//songs play info
                // Scrolls the horizontal list 120 pixels in from its start.
                playingList.scrollBy(120, 0);
                if (MusicService.getInstance().getSkipTimes().equals("5")) {
                    playingList.setAlpha(0.5f);
                    playingList.setEnabled(false);
                    playingList.setClickable(false);
                }
                // Preview mode dims and disables the list, so other tracks cannot be picked.
                if (unSignedInDeepLink) {
                    playingList.setAlpha(0.5f);
                    playingList.setEnabled(false);
                }
            }else{
                Toast.makeText(this, getString(R.string.invalid_song), Toast.LENGTH_LONG).show();
                addNextSong();
            }
        }else if(playType == ALBUM){
            if(Util.isSaved(this,currentSong.getId())){
                saveImage.setImageResource(R.drawable.ic_action_save_offline_green);
                saveText.setText(getString(R.string.remove));
            }
            else {
                saveImage.setImageResource(R.drawable.ic_action_save_offline_gray);
                saveText.setText(getString(R.string.download));
            }
            // Album mode reads "New Album" from the intent and uses the album's artist image and
            // name in place of a playlist creator.
            Album album = (Album) intent.getSerializableExtra("New Album");
            title.setText(currentSong.getTitle());
            artist.setText(currentSong.getArtist());
            genre.setText(currentSong.getGenre());
            Glide.with(this).load(R.drawable.list_item_placeholder).into(artwork);
            if (currentSong.getCoverImage()!=null&& !TextUtils.isEmpty(currentSong.getCoverImage())){
                new Util().downloadFromS3(this,currentSong.getCoverImage(),artwork);
            }
            profileImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(R.drawable.user_avatar).into(profileImage);
            if (album.getArtistImage()!=null&& !TextUtils.isEmpty(album.getArtistImage())){
                new Util().downloadProfileImageBitmap(this,album.getArtistImage(),4,profileImage);
            }
            Log.e(TAG,String.valueOf(currentSong.getSongFile()));
            if(currentSong.getSongFile()==null ||currentSong.getSongFile().isEmpty()) {
                Toast.makeText(this, getString(R.string.song_url_null),Toast.LENGTH_LONG).show();
                addNextSong();
            }
            playlistTitle.setVisibility(View.VISIBLE);
            playlistTitle.setText(album.getTitle());
            creatorName.setVisibility(View.VISIBLE);
            creatorName.setText(album.getArtistName());
            trackCount.setVisibility(View.VISIBLE);
            trackCount.setText(getString(R.string._tracks,String.valueOf(album.getSongCount())));
            actionBarTitle.setVisibility(View.GONE);
            playingList.setHasFixedSize(true);
            SongData[] songList = album.getSongs();
            for (int i =0; i< songList.length;i++){
                if (songList[i].getTitle().equals("View All")){
                    songList[i]=null;
                }
            }
            playingList.setAdapter(new PlayingListAdapter(this, Arrays.asList(songList)));
            currentList = Arrays.asList(album.getSongs());//songs play info
            playingList.scrollBy(120,0);
            if(MusicService.getInstance().getSkipTimes().equals("5")){
                playingList.setAlpha(0.5f);
                playingList.setEnabled(false);
                playingList.setClickable(false);
            }
            if(unSignedInDeepLink){
                playingList.setAlpha(0.5f); playingList.setEnabled(false);
            }
        }
        else {
            if (Util.isSaved(this, currentSong.getId())) {
                saveImage.setImageResource(R.drawable.ic_action_save_offline_green);
                saveText.setText(getString(R.string.remove));
            } else {
                saveImage.setImageResource(R.drawable.ic_action_save_offline_gray);
                saveText.setText(getString(R.string.download));
            }
            title.setText(currentSong.getTitle());
            actionBarTitle.setText(currentSong.getTitle());
            artist.setText(currentSong.getArtist());
            genre.setText(currentSong.getGenre());
            new Util().downloadFromS3(this, currentSong.getCoverImage(), artwork);
            Log.e(TAG, String.valueOf(currentSong.getSongFile()));
            if (currentSong.getSongFile() == null || currentSong.getSongFile().isEmpty()) {
                Toast.makeText(this, getString(R.string.song_url_null), Toast.LENGTH_LONG).show();
                addNextSong();
            }
            playingList.scrollBy(120, 0);
            // This branch reads the skip count from the stored "skip_times" setting, with a
            // missing or empty value counting as "0". The list is disabled only when the parsed
            // value is exactly 5.
            String skip_times = "0";
            if(SettingsModel.getSetting("skip_times")!=null){
                if(!SettingsModel.getSetting("skip_times").isEmpty()){
                    skip_times = SettingsModel.getSetting("skip_times");
                }
            }
            if(Integer.parseInt(skip_times)==5) {
                playingList.setAlpha(0.5f);
                playingList.setEnabled(false);
            }
            if(unSignedInDeepLink){
                playingList.setAlpha(0.5f); playingList.setEnabled(false);
            }
        }
        // The play/pause icon follows the service's ready state rather than the last PLAYED or
        // PAUSED broadcast.
        if(MusicService.getInstance().getReadyState()) playPause.setImageDrawable(pauseBitmap);
        else playPause.setImageDrawable(playBitmap);
        // The network indicator goes back to orange on each redraw until the next
        // ACTION_CONNECTION_STATUS sets it.
        network_ind.setImageResource(R.drawable.ic_action_network_ind_orange);
        // A missing neighbour song blanks its title and artist labels so text from the previous
        // track does not remain.
        if(previousSong !=null) {
            previousTrack.setText(previousSong.getTitle());
            previousTrackArtist.setText(previousSong.getArtist());
        }else{
            previousTrack.setText("");
            previousTrackArtist.setText("");
        }
        if(nextSong !=null) {
            nextTrack.setText(nextSong.getTitle());
            nextTrackArtist.setText(nextSong.getArtist());
        }else{
            nextTrack.setText("");
            nextTrackArtist.setText("");
        }
    }

    /**
     * Called from the bottom list adapter to ask the service to play the song at that list
     * position.
     */
    public void playFromBottomList(int position) {
        playIndexIntent.putExtra("Index", position);
        sendBroadcast(playIndexIntent);
    }

    private ImageView adBanner; private FrameLayout adBannerCont;
    public String adLink;

    /**
     * Does nothing for a null or empty image URL. Otherwise it rebuilds the bottom list from a
     * copy of currentList with an ad entry inserted at adIndex + 3, so currentList must hold at
     * least that many songs. It also shows the full-screen banner, which opens adLink when tapped.
     * Glide failures on a bad URL are printed, not thrown.
     */
    public void showBannerAds(String imageUrl,String adLink){
        if(imageUrl!=null && !imageUrl.isEmpty()) {
            this.adLink = adLink;
            List<SongData> songDataList = new LinkedList<>();
            songDataList.addAll(currentList);
            songDataList.add(adIndex+3,new SongData(imageUrl,true));
            playingList.setAdapter(new PlayingListAdapter(this,songDataList));
            adBannerCont.setVisibility(View.VISIBLE);
            adBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adClickThrough();
                }
            });
            try {
                Glide.with(this).load(Uri.parse(imageUrl)).diskCacheStrategy(DiskCacheStrategy.NONE).into(adBanner);
            }catch (IllegalArgumentException | NullPointerException exception){
                exception.printStackTrace();
            }
        }
    }

    /**
     * Opens the ad link only when some installed app can view it.
     */
    public void adClickThrough(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adLink));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public SongData getCurrentSongData(){
        return currentSong;
    }

    /**
     * Resets the rotor in every case, but redraws the views only while the screen is active, since
     * onStop clears active.
     */
    public void updateAfterNext(int adIndex) {
        resetRotor();
        if(active)initViews(3,null);
    }



    protected void handleDialogEvent(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE){
            dialog.dismiss();
        }
    }

    /**
     * When the flag is clear, it shows a network-problem dialog; any button there asks the service
     * to replay, dismisses the dialog and clears isShowingNetworkErrorDialog.
     */
    public void showNetworkErrorDialog(){
        if(!isShowingNetworkErrorDialog) new DialogManager(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendBroadcast(replayIntent);
                dialog.dismiss();
                isShowingNetworkErrorDialog = false;
            }
        }).createDialog(getString(R.string.network_problem),R.string.ok,getString(R.string.network));
        else isShowingNetworkErrorDialog = true;
    }

    /**
     * Poor and moderate connections get a dialog offering an upgrade (positive) or Wi-Fi settings
     * (neutral). Excellent or unknown status shows nothing.
     */
    private void showConnectionStatusDialog() {
        if(connectionStatus.equals("poor")) {
            new DialogManager(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            startActivity(new Intent(PlayerActivity.this, SubscriptionUpgradeActivity.class));
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            }).createDialog(getString(R.string.poor_connection_switch), getString(R.string.ok), getString(R.string.upgrade), getString(R.string.wifi), getString(R.string.network));
        }else if(connectionStatus.equals("moderate"))
            new DialogManager(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            startActivity(new Intent(PlayerActivity.this, SubscriptionUpgradeActivity.class));
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            }).createDialog(getString(R.string.moderate_connection_switch), getString(R.string.ok), getString(R.string.upgrade), getString(R.string.wifi), getString(R.string.network));
        else if(connectionStatus.equals("excellent"))
        {

        }
    }

    /**
     * Sets the indicator colour and connectionStatus together from the "Status" extra; an
     * unrecognised status changes neither.
     */
    private void changeConnectionInd(Intent intent) {
        if(intent.getStringExtra("Status").equals("poor")){
            showPoorConnectionIndicator();
            connectionStatus = "poor";
        }else if(intent.getStringExtra("Status").equals("moderate")){
            showModerateConnectionIndicator();
            connectionStatus = "moderate";
        }else if(intent.getStringExtra("Status").equals("excellent")) {
            showExcellentConnectionIndicator();
            connectionStatus = "excellent";
        }
    }

    public  void  showPoorConnectionIndicator(){
        network_ind.setImageResource(R.drawable.ic_action_network_ind_red);
    }

    public void showModerateConnectionIndicator(){
        network_ind.setImageResource(R.drawable.ic_action_network_ind_orange);
    }

    public void showExcellentConnectionIndicator(){
        network_ind.setImageResource(R.drawable.ic_action_network_ind_green);
    }

    /**
     * A song counts as liked when a LikeModel record exists for its id written as a string.
     */
    public boolean isLiked(SongData playlistItem){
        LikeModel like = LikeModel.getLike(String.valueOf(playlistItem.getId()));
        return like != null;
    }
}
