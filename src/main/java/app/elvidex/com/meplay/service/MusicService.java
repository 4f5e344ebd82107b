/*
 * Runs the app's audio playback, and the account actions tied to it, inside a started and bound
 * Android service. Screens talk to it through app-internal broadcasts handled by commandReceiver,
 * and get state back as broadcasts built by send and trackIntent; some screens also call its
 * public methods directly. Songs play on one ExoPlayer driven from the main thread. Server calls,
 * the Pending* offline queues, ad loading and downloads run one after another on a single executor
 * and post their results back through handler. Free-plan rules (forced shuffle, no repeat, a skip
 * limit, audio ads, 192 quality) are checked against the plan field, which updateSubStatus
 * changes.
 */
package app.elvidex.com.meplay.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.elvidex.com.meplay.BottomSheetableActivity;
import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.MyApplication;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Feed;
import app.elvidex.com.meplay.model.Genre;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.Push;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.TritonAd;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.FeedModel;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.PendingFollow;
import app.elvidex.com.meplay.model.db.PendingLike;
import app.elvidex.com.meplay.model.db.PendingRemoval;
import app.elvidex.com.meplay.model.db.PendingStream;
import app.elvidex.com.meplay.model.db.PendingUnfollow;
import app.elvidex.com.meplay.model.db.PendingUnlike;
import app.elvidex.com.meplay.model.db.PlaylistModel;
import app.elvidex.com.meplay.model.db.SettingsModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.AppConfig;
import app.elvidex.com.meplay.util.LogHelper;
import app.elvidex.com.meplay.util.Util;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The player behind every screen. Screens send the EXT_* (and LIKE, SHARE, ...) broadcasts below and update
 * themselves from the ACTION_* broadcasts this service sends back. Started and bound by DashboardActivity and
 * DeepLinkHandlerActivity; getInstance() returns the live instance (null before onCreate and after onDestroy).
 *
 * The queue, pool, current playlist/album are kept as the very objects the callers pass in, because the list
 * adapters compare them by reference. The only exception: a queue holding ad rows, "View All" rows or null rows is
 * replaced by a copy without them when it starts playing, so that queue index == player window index == row of
 * the player's list.
 */
public class MusicService extends Service {

    private static final String TAG = MusicService.class.getSimpleName();
    /**
     * Every broadcast action here starts with this prefix, so screens and service must build the
     * same strings for the receiver filters to match.
     */
    private static final String PREFIX = "app.elvidex.com.meplay.";

    // Received from the screens
    public static final String EXT_ACTION_PAUSE_PLAY = PREFIX + "EXT_PAUSE_PLAY";
    public static final String EXT_ACTION_PAUSE = PREFIX + "EXT_PAUSE";
    public static final String EXT_ACTION_NEXT = PREFIX + "EXT_NEXT";
    public static final String EXT_ACTION_PREV = PREFIX + "EXT_PREVIOUS";
    public static final String EXT_ACTION_REPLAY = PREFIX + "EXT_REPLAY";
    public static final String EXT_ACTION_REFRESH = PREFIX + "EXT_REFRESH";
    /**
     * Carries an int extra "Index", a player window index; playIndex ignores values outside the
     * player's items.
     */
    public static final String EXT_ACTION_PLAY_INDEX = PREFIX + "EXT_PLAY_INDEX";
    /**
     * Carries "From", an int "Position" and a string "Index", which parseIndex reads; see playFrom
     * for how each source uses them.
     */
    public static final String EXT_ACTION_PLAY_PLAYLIST = PREFIX + "EXT_PLAY_PLAYLIST";
    public static final String EXT_ACTION_SHUFFLE = PREFIX + "SHUFFLE";
    public static final String EXT_ACTION_REPEAT = PREFIX + "REPEAT";
    public static final String EXT_ACTION_LIKE = PREFIX + "LIKE";
    public static final String EXT_ACTION_UNLIKE = PREFIX + "UNLIKE";
    public static final String EXT_ACTION_SHARE = PREFIX + "SHARE";
    public static final String EXT_ACTION_SAVE_SONG = PREFIX + "SAVE_SONG";
    /**
     * Carries a long "Song_Id"; an id of 0 is ignored by removeSaved.
     */
    public static final String EXT_ACTION_REMOVE_SAVED = PREFIX + "REMOVE_SAVED";
    public static final String EXT_ACTION_REDOWNLOAD_SONG = PREFIX + "REDOWNLOAD_SONG";
    public static final String EXT_ACTION_FOLLOW_ARTIST = PREFIX + "FOLLOW_ARTIST";
    public static final String EXT_ACTION_UNFOLLOW_ARTIST = PREFIX + "UNFOLLOW_ARTIST";
    public static final String EXT_ACTION_FOLLOW_USER = PREFIX + "FOLLOW_USER";
    public static final String EXT_ACTION_UNFOLLOW_USER = PREFIX + "UNFOLLOW_USER";
    public static final String EXT_ACTION_DELETE_PLAYLIST = PREFIX + "DELETE_PLAYLIST";
    public static final String EXT_ACTION_PUSH_CLICK = PREFIX + "PUSH_CLICK";
    /**
     * Stops playback, clears all cached state and work, and stops the service (see shutdown).
     */
    public static final String EXT_ACTION_SHUTDOWN = PREFIX + "SHUTDOWN";

    // Sent to the screens
    public static final String ACTION_PLAYED = PREFIX + "PLAYED";
    public static final String ACTION_PAUSED = PREFIX + "PAUSED";
    public static final String ACTION_NEXTED = PREFIX + "NEXTED";
    public static final String ACTION_PREVED = PREFIX + "PREVIOUSED";
    /**
     * LATEST, NEXTED, PREVIOUSED and RENEWED_PLAYLIST all carry the song and collection extras
     * built by trackIntent.
     */
    public static final String ACTION_LATEST = PREFIX + "LATEST";
    public static final String ACTION_RENEWED_PLAYLIST = PREFIX + "RENEWED_PLAYLIST";
    public static final String ACTION_SKIP_TIME_UP = PREFIX + "SKIP_TIME_UP";
    public static final String ACTION_SKIP_TIME_RENEWED = PREFIX + "SKIP_RENEWED";
    /**
     * Carries a "Status" extra of poor, moderate or excellent, worked out by sendConnectionStatus.
     */
    public static final String ACTION_CONNECTION_STATUS = PREFIX + "CONNECTION_STATUS";
    public static final String ACTION_AD_PLAYING = PREFIX + "AD_PLAYING";
    public static final String ACTION_AD_FINISHED = PREFIX + "AD_FINISHED";
    public static final String ACTION_SONG_SAVED = PREFIX + "SONG_SAVED";
    public static final String ACTION_SAVE_ERROR = PREFIX + "SAVE_ERROR";
    /**
     * Carries "List Dest" and, when a list loaded, a parcelable "List" (see sendList).
     */
    public static final String ACTION_UPDATE_LIST = PREFIX + "UPDATE_LIST";

    /** DashboardActivity cancels this id when it goes away while nothing plays. */
    public static final int NOTIFICATION_ID = 412;
    /**
     * All push notifications share this one id, so a newer push replaces the one already on
     * screen.
     */
    private static final int PUSH_NOTIFICATION_ID = 413;
    /**
     * Playback and push notifications both use this channel; channel() creates it on first use on
     * API 26 and up.
     */
    private static final String CHANNEL_ID = "playback";

    /** Free plan: skips allowed before SKIP_TIME_UP, and how long until they are renewed. */
    private static final int SKIP_LIMIT = 5;
    /**
     * One hour: 60 × 60 × 1000 = 3 600 000 ms.
     */
    private static final long SKIP_RENEW_MS = 60 * 60 * 1000L;
    /**
     * Settings keys that keep the used-skip count and the renewal time (epoch ms) across service
     * restarts.
     */
    private static final String SETTING_SKIP_TIMES = "skip_times";
    private static final String SETTING_SKIP_RENEW_AT = "skip_renew_at";
    /** Free plan: an audio ad is tried after this many songs. */
    private static final int SONGS_PER_AD = 3;

    /**
     * Unique work names. Scheduling under a name that already has work keeps the existing work,
     * because every enqueue here uses KEEP.
     */
    static final String WORK_TRIAL_CHECK = "trial_expiration_check";
    static final String WORK_SUB_CHECK = "sub_expiration_check";
    private static final String WORK_CHECKUP = "push_checkup";

    /**
     * One shared client for server, ad and download calls, with 30 s connect, read and write
     * timeouts. Its calls block, so callers run them off the main thread.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Set in onCreate and cleared in onDestroy; ExpiryCheckWorker reads it only from a main-thread
     * post.
     */
    private static MusicService sInstance;

    public static MusicService getInstance() {
        return sInstance;
    }

    /**
     * Lets a bound screen reach this instance directly through the IBinder returned by onBind.
     */
    public class ServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    private final IBinder binder = new ServiceBinder();

    /** True while an audio ad plays; the screens disable their controls meanwhile. */
    public boolean isAdPlaying = false;
    /** Set for a deep link played without a signed-in user (preview); screens clear it on stop. */
    public boolean unSignedInDeepLinkCheck = false;

    /**
     * Executor tasks post their results here, so player and list state are changed on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** One background thread: server calls and the Pending* queues run in the order they were asked for. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Gson gson = new Gson();

    /**
     * Plays the queue. adPlayer is a second player, built on the first ad, so that an ad can play
     * while this one stays paused at its position.
     */
    private SimpleExoPlayer player;
    private SimpleExoPlayer adPlayer;
    /**
     * Built in onCreate; both players' sources use it, so songs and ads go out with the same user
     * agent string.
     */
    private DefaultDataSourceFactory dataSourceFactory;

    /** What the lists set before starting the player (setSongList), and what the player plays (getSongList). */
    private List<SongData> songList = new ArrayList<>();
    /**
     * What the player holds now; row i of queue is player window i, which songAt, playIndex and
     * removeSongFromPlayback rely on.
     */
    private List<SongData> queue = new ArrayList<>();
    /**
     * The list the current playlist or album came from (playlists, albums or feeds); renewFromPool
     * walks it, comparing by reference.
     */
    private List<?> currentPool;
    private Playlist currentPlaylist;
    private Album currentAlbum;
    /**
     * SINGLE, PLAYLIST or ALBUM; playQueue falls back to SINGLE when the matching playlist or
     * album is null.
     */
    private int currentPlayType = PlayerActivity.SINGLE;
    private SongData currentSong;
    /**
     * Set by playPrevious so that the next media-item transition is announced as PREVIOUSED
     * instead of NEXTED; the listener clears it after sending.
     */
    private boolean previousRequested = false;

    /**
     * Caches of the home data; null means not loaded yet, and shutdown sets them back to null.
     */
    private List<Feed> feedList;
    private List<SongData> whatsNewList;
    private List<Album> albumList;

    /**
     * Null, or "free" in any letter case, counts as the free plan (isFree).
     */
    private String plan = "free";
    /**
     * The user's chosen quality; it only takes effect on a paid plan (effectiveQuality).
     */
    private String streamQuality = "192";
    private int skipTimes = 0;
    /**
     * Songs started since the last ad request; set back to 0 each time it reaches SONGS_PER_AD.
     */
    private int songsSinceAd = 0;
    /**
     * Buffering stalls of the current song while it should be playing. At 3 or more the connection
     * is reported as poor until a new song resets the count.
     */
    private int rebuffers = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        dataSourceFactory = new DefaultDataSourceFactory(this, "MePlay");
        // The player has to exist before applyPlanRules and the receivers run, since both use it.
        player = buildPlayer();
        player.addListener(playerListener);

        // Plan and quality are read from the stored user, so free-plan rules hold before any
        // screen calls updateSubStatus.
        UserModel user = UserModel.getUser(1);
        if (user != null) {
            plan = user.getSubscriptionPlan();
            if (!TextUtils.isEmpty(user.getStreamQuality())) streamQuality = user.getStreamQuality();
        }
        // loadSkipTimes may renew used-up skips at once, or schedule their renewal.
        loadSkipTimes();
        applyPlanRules();

        IntentFilter filter = new IntentFilter();
        // Only actions listed here reach commandReceiver; a new EXT_ action must be added both
        // here and to its switch.
        for (String action : new String[]{EXT_ACTION_PAUSE_PLAY, EXT_ACTION_PAUSE, EXT_ACTION_NEXT, EXT_ACTION_PREV,
                EXT_ACTION_REPLAY, EXT_ACTION_REFRESH, EXT_ACTION_PLAY_INDEX, EXT_ACTION_PLAY_PLAYLIST,
                EXT_ACTION_SHUFFLE, EXT_ACTION_REPEAT, EXT_ACTION_LIKE, EXT_ACTION_UNLIKE, EXT_ACTION_SHARE,
                EXT_ACTION_SAVE_SONG, EXT_ACTION_REMOVE_SAVED, EXT_ACTION_REDOWNLOAD_SONG, EXT_ACTION_FOLLOW_ARTIST,
                EXT_ACTION_UNFOLLOW_ARTIST, EXT_ACTION_FOLLOW_USER, EXT_ACTION_UNFOLLOW_USER,
                EXT_ACTION_DELETE_PLAYLIST, EXT_ACTION_PUSH_CLICK, EXT_ACTION_SHUTDOWN}) {
            filter.addAction(action);
        }
        registerAppReceiver(commandReceiver, filter);
        registerAppReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Both steps also run each time the connection comes back (networkReceiver); KEEP in
        // enqueueCheckup stops a second checkup from being queued.
        enqueueCheckup();
        flushPending();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed. The start intent
        // is ignored, since commands arrive as broadcasts.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
        // It is caught, so the rest of the teardown still runs.
        try {
            unregisterReceiver(commandReceiver);
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // Drops pending skip renewals and posted results, so none of them touch the player after
        // it is released.
        handler.removeCallbacksAndMessages(null);
        // Tasks already queued still run, but new ones are refused.
        executor.shutdown();
        stopForeground(true);
        player.release();
        if (adPlayer != null) adPlayer.release();
        sInstance = null;
        super.onDestroy();
    }

    private SimpleExoPlayer buildPlayer() {
        SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(this).build();
        // Passing true lets ExoPlayer manage audio focus, so playback pauses or ducks when another
        // app takes focus.
        exoPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build(), true);
        // Pauses when the audio output becomes noisy, such as headphones being unplugged.
        exoPlayer.setHandleAudioBecomingNoisy(true);
        // Keeps the CPU and Wi-Fi awake while streaming with the screen off.
        exoPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
        return exoPlayer;
    }

    /** All the screens' broadcasts are app-internal, so the receivers are not exported. */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the exported flag can be passed; older releases only have the plain call.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
    }

    private void send(Intent intent) {
        // Limiting the broadcast to this package keeps it inside the app, matching the
        // non-exported receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void send(String action) {
        send(new Intent(action));
    }

    // ------------------------------------------------------------------------------------------------
    // Broadcasts from the screens

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case EXT_ACTION_PAUSE_PLAY: togglePlayPause(); break;
                case EXT_ACTION_PAUSE: player.setPlayWhenReady(false); break;
                case EXT_ACTION_NEXT: playNext(); break;
                case EXT_ACTION_PREV: playPrevious(); break;
                case EXT_ACTION_REPLAY: replay(); break;
                case EXT_ACTION_REFRESH: refresh(); break;
                case EXT_ACTION_PLAY_INDEX: playIndex(intent.getIntExtra("Index", 0)); break;
                case EXT_ACTION_PLAY_PLAYLIST: playFrom(intent); break;
                // This broadcast only turns shuffle on; nothing here turns it off.
                case EXT_ACTION_SHUFFLE: player.setShuffleModeEnabled(true); break;
                // Repeat mode defaults to off; setRepeat ignores the request on the free plan.
                case EXT_ACTION_REPEAT: setRepeat(intent.getIntExtra("Mode", Player.REPEAT_MODE_OFF)); break;
                case EXT_ACTION_LIKE: like(intent, true); break;
                case EXT_ACTION_UNLIKE: like(intent, false); break;
                case EXT_ACTION_SHARE: share(intent); break;
                case EXT_ACTION_SAVE_SONG: saveSong(intent); break;
                case EXT_ACTION_REMOVE_SAVED: removeSaved(intent.getLongExtra("Song_Id", 0)); break;
                case EXT_ACTION_REDOWNLOAD_SONG: reDownload(intent); break;
                case EXT_ACTION_FOLLOW_ARTIST: follow(intent.getStringExtra("Artist"), "artist", true); break;
                case EXT_ACTION_UNFOLLOW_ARTIST: follow(intent.getStringExtra("Artist"), "artist", false); break;
                case EXT_ACTION_FOLLOW_USER: follow(intent.getStringExtra("GenID"), "user", true); break;
                case EXT_ACTION_UNFOLLOW_USER: follow(intent.getStringExtra("GenID"), "user", false); break;
                case EXT_ACTION_DELETE_PLAYLIST: deletePlaylist(intent.getStringExtra("Id")); break;
                case EXT_ACTION_PUSH_CLICK: pushClick(intent.getStringExtra("NotID")); break;
                case EXT_ACTION_SHUTDOWN: shutdown(); break;
                default: LogHelper.w(TAG, "Unknown intent ignored. Action=", action);
            }
        }
    };

    /** A lost connection is reported to the screens; a regained one also sends the queued actions. */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status is sent on every connectivity change, lost or regained; queued work is only
            // flushed when connected.
            sendConnectionStatus();
            if (DataConnection.isConnected(MusicService.this)) {
                flushPending();
                enqueueCheckup();
            }
        }
    };

    // ------------------------------------------------------------------------------------------------
    // What the screens set and read

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public SongData getCurrentSong() {
        return currentSong;
    }

    public Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Album getCurrentAlbum() {
        return currentAlbum;
    }

    public void setCurrentAlbum(Album album) {
        currentAlbum = album;
    }

    public int getCurrentPlayType() {
        return currentPlayType;
    }

    /** The queue playing now: after a play it is the very list the caller set (see the class comment). */
    public List<SongData> getSongList() {
        return queue;
    }

    public void setSongList(List<SongData> songs) {
        songList = songs != null ? songs : new ArrayList<>();
    }

    public void setCurrentPool(List<?> pool) {
        currentPool = pool;
    }

    /** The feeds shown in the feed tab; FeedsFragment adds ad rows to it and FeedListAdapter removes rows. */
    public List<Feed> getFeedList() {
        // Built once from the stored FeedModel rows as a mutable list, because screens add and
        // remove rows in place. handleCheckupResponse prepends new feeds to it only once it
        // exists.
        if (feedList == null) {
            List<FeedModel> models = FeedModel.getFeeds();
            feedList = new ArrayList<>(Arrays.asList(FeedModel.feedModelsToFeeds(models.toArray(new FeedModel[0]))));
        }
        return feedList;
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void seekToPos(int position) {
        player.seekTo(position);
    }

    public void reStartCurrentTrack() {
        player.seekTo(0);
        player.setPlayWhenReady(true);
    }

    /** Something is loaded and set to play. */
    public boolean getReadyState() {
        // IDLE and ENDED count as not ready even while playWhenReady is still true, for example
        // after the last song finished.
        int state = player.getPlaybackState();
        return player.getPlayWhenReady() && state != Player.STATE_IDLE && state != Player.STATE_ENDED;
    }

    /** Something is loaded but paused. */
    public boolean getPaused() {
        // A paused state needs a current song; playWhenReady being false on an empty player
        // doesn't count.
        return currentSong != null && !player.getPlayWhenReady();
    }

    /** Takes a song out of the queue (unliked in the favourites list); returns how many are left. */
    public int removeSongFromPlayback(SongData song) {
        // indexOf matches by reference first, then by song id, so a copied SongData still finds
        // its row.
        int index = indexOf(queue, song);
        if (index < 0) return queue.size();
        // The queue may be the caller's fixed-size Arrays.asList. In that case it is replaced by a
        // mutable copy, and from then on it is no longer the caller's object.
        try {
            queue.remove(index);
        } catch (UnsupportedOperationException fixedSize) {
            queue = new ArrayList<>(queue);
            queue.remove(index);
        }
        // The player item at the same index is removed, keeping queue rows and window indexes
        // aligned.
        player.removeMediaItems(index, index + 1);
        if (queue.isEmpty()) {
            // Once the queue is empty the player is cleared, and with no current song
            // updateNotification removes the notification.
            player.stop(true);
            currentSong = null;
            updateNotification();
        }
        return queue.size();
    }

    // ------------------------------------------------------------------------------------------------
    // Starting playback

    /**
     * EXT_PLAY_PLAYLIST, as PlayerActivity forwards it. Most lists set the queue (setSongList) and the
     * playlist/album before starting the player; "WhatsNew" and "Albums" name a row of the home lists this
     * service loaded, by "Position".
     */
    private void playFrom(Intent intent) {
        String from = intent.getStringExtra("From");
        if (from == null) return;
        int position = intent.getIntExtra("Position", 0);
        // "Index" arrives as text; missing or non-numeric values become 0, and negatives are
        // clamped to 0.
        int index = parseIndex(intent.getStringExtra("Index"));
        switch (from) {
            case "WhatsNew":
                playWhatsNew(position);
                break;
            case "GenreList":
            case "ArtistList":
                // Genre and artist lists pick their row by "Position", not "Index".
                playQueue(songList, position, PlayerActivity.SINGLE, false);
                break;
            case "ArtistList Albums":
                playQueue(songList, index, PlayerActivity.ALBUM, false);
                break;
            case "Playlists":
            case "UserList Playlists":
            case "Otherlist":
                playQueue(songList, index, PlayerActivity.PLAYLIST, false);
                break;
            case "Albums":
                // The info dialog sets the album and sends "ListNo"; the home album row sends only "Position".
                if (intent.getStringExtra("ListNo") != null) playQueue(songList, index, PlayerActivity.ALBUM, false);
                else playAlbumRow(position, index);
                break;
            case "FeedList":
            case "LayerList":
            case "SearchResultList":
                playQueue(songList, index, intent.getIntExtra("Type", PlayerActivity.SINGLE), false);
                break;
            case "DeepLink":
                String type = intent.getStringExtra("Type");
                // A deep link with no signed-in user plays as a preview. Next and previous are
                // blocked, and onTrackStarted records no stream and requests no ad.
                unSignedInDeepLinkCheck = UserModel.getUser(1) == null;
                // Deep links always start at row 0; a Type other than Playlist or Album plays as
                // singles.
                playQueue(songList, 0, "Playlist".equals(type) ? PlayerActivity.PLAYLIST
                        : "Album".equals(type) ? PlayerActivity.ALBUM : PlayerActivity.SINGLE, false);
                break;
            default:
                LogHelper.w(TAG, "Unknown source ignored: ", from);
        }
    }

    private void playWhatsNew(final int position) {
        // With the list cached, the pool is set to it and it plays at once. Otherwise it is
        // fetched on the executor, and this method runs again on the main thread with the result.
        if (whatsNewList != null) {
            currentPool = whatsNewList;
            playQueue(whatsNewList, position, PlayerActivity.SINGLE, false);
            return;
        }
        final UserModel user = UserModel.getUser(1);
        if (user == null) return;
        executor.execute(() -> {
            final List<SongData> songs = parse(whatsNewReply(user.getEmail(), user.getIso()), "songs", SongData[].class);
            // A failed fetch gives null, and nothing plays or is announced.
            if (songs != null) handler.post(() -> {
                whatsNewList = songs;
                playWhatsNew(position);
            });
        });
    }

    private void playAlbumRow(final int position, final int index) {
        if (albumList != null) {
            // A position outside the cached album list is ignored.
            if (position < 0 || position >= albumList.size()) return;
            currentAlbum = albumList.get(position);
            currentPool = albumList;
            // The album's song array is wrapped, not copied; playQueue keeps this fixed-size list
            // as the queue when no rows are filtered out.
            playQueue(Arrays.asList(currentAlbum.getSongs()), index, PlayerActivity.ALBUM, false);
            return;
        }
        final UserModel user = UserModel.getUser(1);
        if (user == null) return;
        executor.execute(() -> {
            final List<Album> albums = parse(albumsReply(user.getEmail(), user.getCountryCode()), "albums", Album[].class);
            if (albums != null) handler.post(() -> {
                albumList = albums;
                playAlbumRow(position, index);
            });
        });
    }

    /**
     * Plays a queue from one of its rows and tells the screens (LATEST, or RENEWED_PLAYLIST when the service
     * moved on to the next playlist/album of the pool by itself).
     */
    private void playQueue(List<SongData> list, int start, int playType, boolean renewed) {
        if (list == null) return;
        // The chosen row is taken before filtering, so its place can be found again in the
        // filtered queue. For example, list [ad, A, B] with start 2 picks B; the queue becomes [A,
        // B] and start becomes 1.
        SongData first = start >= 0 && start < list.size() ? list.get(start) : null;
        List<SongData> playable = new ArrayList<>();
        for (SongData song : list) {
            if (song != null && !song.isAd() && !"View All".equals(song.getTitle())) playable.add(song);
        }
        if (playable.isEmpty()) return;
        // The caller's list is kept when nothing was filtered, so adapters comparing by reference
        // still match it; songList follows whichever list became the queue.
        queue = playable.size() == list.size() ? list : playable;
        songList = queue;
        // A start outside the list, or a row that was filtered out, plays from the first song.
        start = first != null ? Math.max(0, indexOf(queue, first)) : 0;

        // Falling back to SINGLE keeps trackIntent and renewFromPool from using a collection that
        // isn't set.
        if (playType == PlayerActivity.PLAYLIST && currentPlaylist == null) playType = PlayerActivity.SINGLE;
        if (playType == PlayerActivity.ALBUM && currentAlbum == null) playType = PlayerActivity.SINGLE;
        currentPlayType = playType;
        // Re-applied on every new queue so that free-plan shuffle and no-repeat hold even if a
        // screen changed them.
        applyPlanRules();

        // Replaces every player item and starts at the chosen window, at position 0.
        player.setMediaSources(mediaSources(queue), start, 0);
        // ExoPlayer masks its timeline with the order it held before a set, so the order is set twice: next and
        // previous then follow it at once, for the LATEST/RENEWED_PLAYLIST labels sent below.
        ShuffleOrder order = shuffleFrom(start, queue.size());
        player.setShuffleOrder(order);
        player.setShuffleOrder(order);
        player.prepare();
        player.setPlayWhenReady(true);
        // start always names a row of queue here, so currentSong is set before the listener's
        // transition callback matters.
        currentSong = queue.get(start);
        rebuffers = 0;

        send(trackIntent(renewed ? ACTION_RENEWED_PLAYLIST : ACTION_LATEST));
        onTrackStarted();
    }

    /** A random order of the queue that begins with the chosen song, so that the rest of its list plays after it. */
    private static ShuffleOrder shuffleFrom(int start, int size) {
        List<Integer> order = new ArrayList<>();
        // For example, start 2 with size 4: the others [0, 1, 3] are shuffled, say to [3, 0, 1],
        // and 2 is put in front, giving [2, 3, 0, 1].
        for (int i = 0; i < size; i++) if (i != start) order.add(i);
        Collections.shuffle(order);
        order.add(0, start);
        return new ShuffleOrder.DefaultShuffleOrder(order.stream().mapToInt(Integer::intValue).toArray(), System.nanoTime());
    }

    /** When a queue of a playlist or album ends, the next playlist/album of the list it came from plays. */
    private boolean renewFromPool() {
        // Singles have no collection to move on from; a null pool means no list was set.
        if (currentPool == null || currentPlayType == PlayerActivity.SINGLE) return false;
        Object current = currentPlayType == PlayerActivity.PLAYLIST ? currentPlaylist : currentAlbum;
        boolean passed = false;
        for (Object item : currentPool) {
            // A feed row stands for its new playlist, or for its new album when it has no
            // playlist.
            if (item instanceof Feed) {
                Feed feed = (Feed) item;
                item = feed.getNewPlaylist() != null ? feed.getNewPlaylist() : feed.getNewAlbum();
            }
            // Compared by reference, so the current playlist or album must be the very object held
            // in the pool. For example, with pool [P1, P2, P3] and current P1, P2 plays if it has
            // songs, otherwise P3.
            if (item == current) {
                passed = true;
            } else if (passed && item instanceof Playlist && playable(((Playlist) item).getSongs(), ((Playlist) item).getTitle())) {
                currentPlaylist = (Playlist) item;
                playQueue(Arrays.asList(currentPlaylist.getSongs()), 0, PlayerActivity.PLAYLIST, true);
                return true;
            } else if (passed && item instanceof Album && playable(((Album) item).getSongs(), ((Album) item).getTitle())) {
                currentAlbum = (Album) item;
                playQueue(Arrays.asList(currentAlbum.getSongs()), 0, PlayerActivity.ALBUM, true);
                return true;
            }
        }
        return false;
    }

    private static boolean playable(SongData[] songs, String title) {
        // Collections with no songs, and rows titled "View All" or "banner-ad", are skipped.
        return songs != null && songs.length > 0 && !"View All".equals(title) && !"banner-ad".equals(title);
    }

    private List<MediaSource> mediaSources(List<SongData> songs) {
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        List<MediaSource> sources = new ArrayList<>();
        // One progressive source per song, in queue order, so window i plays queue row i.
        for (SongData song : songs) sources.add(factory.createMediaSource(MediaItem.fromUri(songUri(song))));
        return sources;
    }

    /** A saved song plays from its file; others stream at the user's quality (192 only on the free plan). */
    private Uri songUri(SongData song) {
        DownloadModel download = DownloadModel.getDownload(String.valueOf(song.getId()));
        // A download row whose file is gone falls back to streaming.
        if (download != null && download.getAudioPath() != null && new File(download.getAudioPath()).exists()) {
            return Uri.fromFile(new File(download.getAudioPath()));
        }
        String url = streamUrl(song);
        // With no stream URL the item gets Uri.EMPTY; onPlayerError then treats a song with an
        // empty songFile as missing.
        return TextUtils.isEmpty(url) ? Uri.EMPTY : Uri.parse(url);
    }

    private String streamUrl(SongData song) {
        // The 320 file is used only when the effective quality is 320 and the song has one;
        // anything else uses the standard file.
        if ("320".equals(effectiveQuality()) && !TextUtils.isEmpty(song.getSongFile320())) {
            return song.getSongFile320();
        }
        return song.getSongFile();
    }

    /** Rebuilds the queue's sources in place (quality change), keeping the song, position and play state. */
    private void reloadSources() {
        if (queue.isEmpty() || player.getMediaItemCount() == 0) return;
        // Window, position and play state are saved so the rebuilt list resumes at the same spot,
        // for example window 3 at 42 000 ms, paused or playing as before.
        int window = player.getCurrentWindowIndex();
        long position = player.getCurrentPosition();
        boolean playWhenReady = player.getPlayWhenReady();
        player.setMediaSources(mediaSources(queue), window, position);
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
    }

    // ------------------------------------------------------------------------------------------------
    // Transport controls

    private void togglePlayPause() {
        if (isAdPlaying || currentSong == null) return;
        // After the queue ended, play restarts the current song from the beginning.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekTo(player.getCurrentWindowIndex(), 0);
            player.setPlayWhenReady(true);
        } else if (player.getPlaybackState() == Player.STATE_IDLE) {
            replay();
        } else {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    private void replay() {
        if (currentSong == null || isAdPlaying) return;
        if (!streamAllowed(currentSong)) {
            showNetworkErrorDialog();
            return;
        }
        resume();
    }

    private void playNext() {
        if (isAdPlaying || unSignedInDeepLinkCheck || currentSong == null) return;
        // The skip limit is checked before moving. At the limit the screens get SKIP_TIME_UP and
        // nothing changes.
        if (!isSkipCleared()) {
            send(ACTION_SKIP_TIME_UP);
            return;
        }
        // hasNext and next follow the shuffle order while shuffle is on.
        if (player.hasNext()) {
            countSkip();
            player.next();
            resume();
        } else if (renewFromPool()) {
            countSkip();
        }
    }

    private void playPrevious() {
        if (isAdPlaying || unSignedInDeepLinkCheck || currentSong == null) return;
        // Going back never uses a skip; at the first item it restarts the current song.
        if (player.hasPrevious()) {
            previousRequested = true;
            player.previous();
        } else {
            player.seekTo(0);
        }
        resume();
    }

    /** A row of the player's list was tapped (the list only allows it while skips are left). */
    private void playIndex(int index) {
        if (isAdPlaying || index < 0 || index >= player.getMediaItemCount()) return;
        if (!isSkipCleared()) {
            send(ACTION_SKIP_TIME_UP);
            return;
        }
        // Tapping the row already playing restarts it without using a skip.
        if (index != player.getCurrentWindowIndex()) countSkip();
        player.seekTo(index, 0);
        resume();
    }

    /** Plays on, also after a playback error left the player idle. */
    private void resume() {
        if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
        player.setPlayWhenReady(true);
    }

    private void setRepeat(int mode) {
        // The free plan keeps repeat off (applyPlanRules).
        if (isFree()) return;
        player.setRepeatMode(mode);
    }

    /** Re-sends the whole state to a screen that was away (PlayerActivity resumes, "Expand"). */
    private void refresh() {
        if (currentSong == null) return;
        send(trackIntent(ACTION_LATEST));
        // Play state follows LATEST, then the ad state and the connection status, so a returning
        // screen gets the full picture.
        send(getReadyState() ? ACTION_PLAYED : ACTION_PAUSED);
        if (isAdPlaying) send(ACTION_AD_PLAYING);
        sendConnectionStatus();
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            // currentSong follows the player's window on every transition, including the ones
            // caused by playQueue.
            currentSong = songAt(player.getCurrentWindowIndex());
            // A new queue (playQueue) is announced with LATEST by its caller.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED || currentSong == null) return;
            rebuffers = 0;
            Intent intent = trackIntent(previousRequested ? ACTION_PREVED : ACTION_NEXTED);
            previousRequested = false;
            send(intent);
            onTrackStarted();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            PlayerActivity playerActivity = PlayerActivity.getInstance();
            // PlayerActivity's progress bar is set directly, only while that screen exists.
            if (playerActivity != null && playerActivity.progressBar != null) {
                playerActivity.progressBar.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            }
            // Stalls only count while playback is wanted. The third one sends the status once, and
            // it reads poor from then until a new song resets the count.
            if (state == Player.STATE_BUFFERING && player.getPlayWhenReady() && ++rebuffers == 3) {
                sendConnectionStatus();
            }
            // At the end of the queue renewFromPool may start the next collection; only when it
            // doesn't are the screens told playback paused.
            if (state == Player.STATE_ENDED && !renewFromPool()) {
                send(ACTION_PAUSED);
                updatePlayButtons(false);
                updateNotification();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // During an ad the song player is paused on purpose, so its changes are not reported.
            if (isAdPlaying) return;
            if (isPlaying) {
                send(ACTION_PLAYED);
            } else if (!player.getPlayWhenReady()) {
                send(ACTION_PAUSED);
            } else {
                return;
            }
            updatePlayButtons(isPlaying);
            updateNotification();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            LogHelper.e(TAG, "Playback error: ", error.getMessage());
            send(ACTION_PAUSED);
            updatePlayButtons(false);
            // An empty songFile is treated as a missing song rather than a network problem.
            boolean noFile = currentSong != null && TextUtils.isEmpty(currentSong.getSongFile());
            PlayerActivity playerActivity = PlayerActivity.getInstance();
            if (noFile && playerActivity != null && playerActivity.active) {
                return; // PlayerActivity shows song_url_null and sends EXT_NEXT itself
            }
            // With no active player screen, a missing song is skipped when there is a next one. At
            // the end of the queue, or for any other error, the network dialog shows.
            if (noFile && player.hasNext()) {
                player.next();
                resume();
            } else {
                sendConnectionStatus();
                showNetworkErrorDialog();
            }
        }
    };

    /** Every song that starts: stream record, notification, mini player, free-plan ads and connection check. */
    private void onTrackStarted() {
        updateNotification();
        updateBottomSheet();
        sendConnectionStatus();
        // Wi-Fi-only rule: a streamed song on mobile data is paused before any stream is recorded.
        if (!streamAllowed(currentSong)) {
            player.setPlayWhenReady(false);
            showNetworkErrorDialog();
            return;
        }
        if (unSignedInDeepLinkCheck) return;
        recordStream(currentSong);
        // Only free-plan songs are counted. With SONGS_PER_AD at 3, the 3rd, 6th, 9th song started
        // each requests an ad.
        if (isFree() && ++songsSinceAd >= SONGS_PER_AD) {
            songsSinceAd = 0;
            fetchAd();
        }
    }

    /** "wifi_only" (StreamingNetworkActivity) forbids streaming on mobile data; saved songs still play. */
    private boolean streamAllowed(SongData song) {
        if (song == null || !"true".equals(SettingsModel.getSetting("wifi_only"))) return true;
        if (onWifi()) return true;
        // A file URI means the song plays from a saved copy.
        return "file".equals(songUri(song).getScheme());
    }

    private Intent trackIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("Play Type", currentPlayType);
        // The playlist and album extras are null unless the play type matches.
        intent.putExtra("New Playlist", currentPlayType == PlayerActivity.PLAYLIST ? (Serializable) currentPlaylist : null);
        intent.putExtra("New Album", currentPlayType == PlayerActivity.ALBUM ? (Serializable) currentAlbum : null);
        intent.putExtra("Current Song", (Serializable) currentSong);
        // Previous and next follow the player's order, shuffle included. At either end the player
        // gives a negative index, which songAt turns into null.
        intent.putExtra("Previous Song", (Serializable) songAt(player.getPreviousWindowIndex()));
        intent.putExtra("Next Song", (Serializable) songAt(player.getNextWindowIndex()));
        return intent;
    }

    private SongData songAt(int index) {
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }

    private static int indexOf(List<SongData> songs, SongData song) {
        for (int i = 0; i < songs.size(); i++) {
            // A reference match is tried first, so a duplicate of the same song elsewhere in the
            // list doesn't win; after that, the first row with the same id matches.
            if (songs.get(i) == song) return i;
        }
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i) != null && song != null && songs.get(i).getId() == song.getId()) return i;
        }
        return -1;
    }

    private static int parseIndex(String index) {
        try {
            return Math.max(0, Integer.parseInt(index));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** Mini player of the screen on top (other than the dashboard, which listens to the broadcasts). */
    private void updateBottomSheet() {
        BottomSheetableActivity activity = BottomSheetableActivity.getInstance();
        if (activity == null || currentSong == null) return;
        if (activity.getBottomTitle() != null) activity.getBottomTitle().setText(currentSong.getTitle());
        if (activity.getBottomSubtitle() != null) activity.getBottomSubtitle().setText(currentSong.getArtist());
    }

    private void updatePlayButtons(boolean playing) {
        BottomSheetableActivity activity = BottomSheetableActivity.getInstance();
        if (activity == null) return;
        if (playing) activity.setPauseButton();
        else activity.setPlayButton();
    }

    private void showNetworkErrorDialog() {
        PlayerActivity playerActivity = PlayerActivity.getInstance();
        // Only an active screen shows the dialog; PlayerActivity comes before the dashboard, and
        // with neither active nothing is shown.
        if (playerActivity != null && playerActivity.active) {
            playerActivity.showNetworkErrorDialog();
        } else if (DashboardActivity.getInstance() != null && DashboardActivity.getInstance().active) {
            DashboardActivity.getInstance().showNetworkErrorDialog();
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Free and paid plans

    private boolean isFree() {
        return plan == null || plan.equalsIgnoreCase("free");
    }

    private String effectiveQuality() {
        // The free plan always streams 192, whatever quality is stored.
        return isFree() ? "192" : streamQuality;
    }

    /** Free plan: shuffle always on and no repeat. */
    private void applyPlanRules() {
        // Paid plans are left as they are; nothing here turns shuffle back off when a plan becomes
        // paid.
        if (isFree()) {
            player.setShuffleModeEnabled(true);
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
    }

    /** Called whenever the plan changes (purchase, trial, profile reload, expiry). */
    public void updateSubStatus(String plan, String type, String amount, long start, long end) {
        // The effective quality is compared before and after the change, so sources are only
        // rebuilt when it moves. For example, going from free to paid with 320 stored moves it
        // from 192 to 320.
        String oldQuality = effectiveQuality();
        this.plan = plan;
        applyPlanRules();
        // Becoming paid clears any used skips and tells the screens.
        if (!isFree() && skipTimes > 0) {
            setSkipTimes(0);
            send(ACTION_SKIP_TIME_RENEWED);
        }
        if (!oldQuality.equals(effectiveQuality())) reloadSources();
    }

    public void updateStreamQuality(String quality) {
        String oldQuality = effectiveQuality();
        streamQuality = quality;
        // On the free plan the effective quality stays 192, so nothing reloads; the stored value
        // takes effect once the plan is paid.
        if (!oldQuality.equals(effectiveQuality())) reloadSources();
    }

    /** Skips used, as text; "5" means none are left. Paid plans never use any. */
    public String getSkipTimes() {
        if (!isFree()) return "0";
        // Renewal is checked on every read, so an expired wait is cleared even when no posted
        // renewal has run.
        renewSkipsIfDue();
        return String.valueOf(skipTimes);
    }

    /** Paid plans skip freely; the free plan has SKIP_LIMIT skips until they are renewed. */
    public boolean isSkipCleared() {
        if (!isFree()) return true;
        renewSkipsIfDue();
        return skipTimes < SKIP_LIMIT;
    }

    private void countSkip() {
        if (!isFree()) return;
        // Capped at SKIP_LIMIT. The fifth skip stores a renewal time one hour ahead and posts a
        // check for then.
        setSkipTimes(Math.min(SKIP_LIMIT, skipTimes + 1));
        if (skipTimes == SKIP_LIMIT) {
            long renewAt = System.currentTimeMillis() + SKIP_RENEW_MS;
            SettingsModel.setSetting(SETTING_SKIP_RENEW_AT, String.valueOf(renewAt));
            // The delayed check only renews once the stored time is reached;
            // handler.removeCallbacksAndMessages in shutdown or onDestroy cancels it.
            handler.postDelayed(this::renewSkipsIfDue, SKIP_RENEW_MS);
            send(ACTION_SKIP_TIME_UP);
        }
    }

    private void loadSkipTimes() {
        try {
            // A missing or non-numeric setting means no skips have been used.
            skipTimes = Integer.parseInt(SettingsModel.getSetting(SETTING_SKIP_TIMES));
        } catch (NumberFormatException | NullPointerException e) {
            skipTimes = 0;
        }
        renewSkipsIfDue();
        // Still at the limit after the check means the wait goes on. The renewal is posted for the
        // time left, for example 1 800 000 ms when half an hour remains.
        if (skipTimes == SKIP_LIMIT) handler.postDelayed(this::renewSkipsIfDue, Math.max(0, renewAt() - System.currentTimeMillis()));
    }

    private void renewSkipsIfDue() {
        // Only a used-up count is renewed, and only once the stored time is reached; a missing
        // time (0) renews at once.
        if (skipTimes < SKIP_LIMIT || System.currentTimeMillis() < renewAt()) return;
        setSkipTimes(0);
        send(ACTION_SKIP_TIME_RENEWED);
    }

    private long renewAt() {
        try {
            return Long.parseLong(SettingsModel.getSetting(SETTING_SKIP_RENEW_AT));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private void setSkipTimes(int times) {
        skipTimes = times;
        // The field and the setting are written together, so a restart sees the same count.
        SettingsModel.setSetting(SETTING_SKIP_TIMES, String.valueOf(times));
    }

    // ------------------------------------------------------------------------------------------------
    // Audio ads (free plan): a Triton VAST ad plays between songs; the ad host may answer with no ad.

    private void fetchAd() {
        // A fresh random UUID goes into lsid for each request.
        final String adUrl = "http://cmod596.live.streamtheworld.com/ondemand/ars?&version=1.6.9&gdpr=0&type=midroll&fmt=vast&"
                + "stid=" + 175233 + "&lsid=" + "app:" + UUID.randomUUID() + "&mindur=" + 15 + "&maxdur=" + 30;
        // Offline, no request is made; songsSinceAd was already reset, so the next ad is tried
        // three songs later.
        if (!DataConnection.isConnected(this)) return;
        executor.execute(() -> {
            final TritonAd ad = loadAd(adUrl);
            // An ad without an audio URL is dropped; playAd runs on the main thread because it
            // drives the players.
            if (ad != null && !TextUtils.isEmpty(ad.getAudioAd())) handler.post(() -> playAd(ad));
        });
    }

    /** Reads a VAST document into a TritonAd; null when there is no ad or the answer can't be read. */
    private static TritonAd loadAd(String adUrl) {
        try (Response response = HTTP.newCall(new Request.Builder().url(adUrl).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            // CDATA markers are removed and & is escaped, so org.json's XML parser accepts URLs
            // that have query strings.
            String vast = response.body().string().replace("<![CDATA[", "").replace("]]>", "").replace("&", "&amp;");
            JSONObject inLine = XML.toJSONObject(vast).optJSONObject("VAST");
            // Only the first Ad of the VAST document is used; its InLine element holds the
            // impressions and creatives.
            inLine = inLine == null ? null : first(inLine.opt("Ad"));
            inLine = inLine == null ? null : inLine.optJSONObject("InLine");
            if (inLine == null) return null;
            List<String> impressions = new ArrayList<>();
            Object impression = inLine.opt("Impression");
            // One Impression comes back as a single value and several as an array; both are walked
            // the same way.
            JSONArray impressionArray = impression instanceof JSONArray ? (JSONArray) impression : new JSONArray().put(impression);
            for (int i = 0; i < impressionArray.length(); i++) {
                JSONObject item = impressionArray.optJSONObject(i);
                // org.json puts the text of an element that has attributes under "content"; a
                // plain element comes back as a string.
                String url = item != null ? item.optString("content") : impressionArray.optString(i);
                if (!TextUtils.isEmpty(url)) impressions.add(url);
            }
            String audio = null, banner = null, clickThrough = null;
            int duration = 0;
            JSONObject creatives = inLine.optJSONObject("Creatives");
            Object creativeList = creatives == null ? null : creatives.opt("Creative");
            JSONArray creativeArray = creativeList instanceof JSONArray ? (JSONArray) creativeList : new JSONArray().put(creativeList);
            for (int i = 0; i < creativeArray.length(); i++) {
                JSONObject creative = creativeArray.optJSONObject(i);
                if (creative == null) continue;
                JSONObject linear = creative.optJSONObject("Linear");
                if (linear != null) {
                    JSONObject mediaFiles = linear.optJSONObject("MediaFiles");
                    JSONObject mediaFile = mediaFiles == null ? null : first(mediaFiles.opt("MediaFile"));
                    if (mediaFile != null) audio = mediaFile.optString("content");
                    // Duration is H:M:S; hours are ignored and fractional seconds are cut. For
                    // example, 00:00:30.5 gives 30 and 00:01:05 gives 65. A non-numeric part
                    // throws, and the outer catch then drops the whole ad.
                    String[] pieces = linear.optString("Duration", "0:0:0").split(":");
                    if (pieces.length == 3) duration = Integer.parseInt(pieces[1]) * 60 + (int) Double.parseDouble(pieces[2]);
                }
                // Later creatives overwrite values taken from earlier ones.
                JSONObject companions = creative.optJSONObject("CompanionAds");
                JSONObject companion = companions == null ? null : first(companions.opt("Companion"));
                if (companion != null) {
                    JSONObject resource = companion.optJSONObject("StaticResource");
                    if (resource != null) banner = resource.optString("content");
                    clickThrough = companion.optString("CompanionClickThrough");
                }
            }
            if (TextUtils.isEmpty(audio)) return null;
            // Fields this parser doesn't read are filled with null or empty strings.
            return new TritonAd(audio, null, impressions.toArray(new String[0]), duration, banner, null,
                    clickThrough, "", "", "");
        } catch (Exception e) {
            LogHelper.w(TAG, "No ad: ", e.getMessage());
            return null;
        }
    }

    /** org.json turns one element into an object and several into an array. */
    private static JSONObject first(Object node) {
        // For several nodes the first is taken; a string or a missing node gives null.
        if (node instanceof JSONArray) return ((JSONArray) node).optJSONObject(0);
        return node instanceof JSONObject ? (JSONObject) node : null;
    }

    private void playAd(TritonAd ad) {
        // Dropped when another ad is already playing or the plan became paid while the ad loaded.
        if (isAdPlaying || !isFree()) return;
        isAdPlaying = true;
        // The song stays paused at its position, and adFinished plays it on.
        player.setPlayWhenReady(false);
        send(ACTION_AD_PLAYING);
        // The ad player is built once and reused. Its listener ends the ad both when it finishes
        // and on an error, so a failed ad also lets the songs resume.
        if (adPlayer == null) {
            adPlayer = buildPlayer();
            adPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) adFinished();
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    adFinished();
                }
            });
        }
        adPlayer.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(ad.getAudioAd())));
        adPlayer.prepare();
        adPlayer.setPlayWhenReady(true);
        // Each impression URL is requested once on the executor, after any work already queued
        // there.
        for (final String url : ad.getAdImpressions()) {
            executor.execute(() -> {
                try (Response ignored = HTTP.newCall(new Request.Builder().url(url).get().build()).execute()) {
                    LogHelper.d(TAG, "Ad impression sent");
                } catch (Exception e) {
                    LogHelper.w(TAG, "Ad impression failed: ", e.getMessage());
                }
            });
        }
        PlayerActivity playerActivity = PlayerActivity.getInstance();
        // The companion banner shows only on an active player screen with at least three songs in
        // the queue.
        if (playerActivity != null && playerActivity.active && queue.size() >= 3) {
            playerActivity.showBannerAds(ad.getBannerAd(), ad.getBannerClickThrough());
        }
    }

    private void adFinished() {
        // Guards against running twice, for example an error arriving after the end.
        if (!isAdPlaying) return;
        isAdPlaying = false;
        adPlayer.stop(true);
        send(ACTION_AD_FINISHED);
        // Songs resume even if they had been paused before the ad started.
        player.setPlayWhenReady(true);
        PlayerActivity playerActivity = PlayerActivity.getInstance();
        if (playerActivity != null && playerActivity.getCurrentSongData() != null) {
            playerActivity.updateAfterNext(player.getCurrentWindowIndex());
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Likes, follows, shares and other actions on the server. Likes, follows and streams are written to their
    // Pending* table first and the row is removed once the server took it, so nothing is lost offline.

    private void like(Intent intent, final boolean like) {
        final String what = intent.getStringExtra("What");
        final String title = intent.getStringExtra("Title");
        final String id;
        // Album and song ids arrive as long extras (0 when missing); playlist ids arrive as
        // strings.
        if ("album".equals(what)) id = String.valueOf(intent.getLongExtra("AlbumId", 0));
        else if ("playlist".equals(what)) id = intent.getStringExtra("PlaylistId");
        else id = String.valueOf(intent.getLongExtra("SongId", 0));
        // Only a missing playlist id stops here; a missing long id is sent as "0".
        if (id == null) return;
        // The local like table changes at once, so screens show it before the server has it.
        if (like) {
            LikeModel.saveLike(new LikeModel(id, what, title));
        } else {
            LikeModel liked = LikeModel.getLike(id);
            if (liked != null) liked.delete();
        }
        executor.execute(() -> {
            if (like) {
                // A like cancels an unsent unlike of the same id instead of queuing both. For
                // example, like, unlike, like while offline leaves one PendingLike.
                PendingUnlike unsent = PendingUnlike.getPendingUnLike(id);
                if (unsent != null) unsent.delete();
                else PendingLike.saveLike(new PendingLike(id, what, title));
            } else {
                PendingLike unsent = PendingLike.getPendingLike(id);
                if (unsent != null) unsent.delete();
                else PendingUnlike.savePendingUnLike(new PendingUnlike(id, what, title));
            }
            sendPending();
        });
    }

    private void follow(final String id, final String what, final boolean follow) {
        if (TextUtils.isEmpty(id)) return;
        if (follow) {
            FollowModel.saveFollow(new FollowModel(id, what));
        } else {
            FollowModel followed = FollowModel.getFollow(id);
            if (followed != null) followed.delete();
        }
        executor.execute(() -> {
            if (follow) {
                // Same cancel-out rule as likes: a follow removes an unsent unfollow of the same
                // id, and the other way round.
                PendingUnfollow unsent = PendingUnfollow.getUnfollow(id);
                if (unsent != null) unsent.delete();
                else PendingFollow.saveFollow(new PendingFollow(id, what));
            } else {
                PendingFollow unsent = PendingFollow.getFollow(id);
                if (unsent != null) unsent.delete();
                else PendingUnfollow.saveUnfollow(new PendingUnfollow(id, what));
            }
            sendPending();
        });
    }

    private void recordStream(SongData song) {
        final String songId = String.valueOf(song.getId());
        // Collection ids are captured now on the main thread, before the next song can change
        // them; they are empty when the song isn't played from a collection.
        final String playlistId = currentPlayType == PlayerActivity.PLAYLIST && currentPlaylist != null
                ? currentPlaylist.getPlaylistId() : "";
        final String albumId = currentPlayType == PlayerActivity.ALBUM && currentAlbum != null
                ? String.valueOf(currentAlbum.getId()) : "";
        final String streamPlan = plan;
        executor.execute(() -> {
            PendingStream.saveStream(new PendingStream(songId, playlistId, albumId, streamPlan));
            sendPending();
        });
    }

    private void removeSaved(final long songId) {
        if (songId == 0) return;
        executor.execute(() -> {
            PendingRemoval.saveRemovedSong(new PendingRemoval(String.valueOf(songId)));
            sendPending();
        });
    }

    /** Shares are only counted; like delete-playlist and push clicks they have no queue of their own. */
    private void share(Intent intent) {
        // The id extra may be of any type, so it is read untyped and sent as text.
        Object id = intent.getExtras() != null ? intent.getExtras().get("Id") : null;
        if (id != null) callOnce("user.php", 28, "what", intent.getStringExtra("What"), "song_id", String.valueOf(id));
    }

    private void deletePlaylist(final String playlistId) {
        if (TextUtils.isEmpty(playlistId)) return;
        // The local row of the user's own playlist is stored under an "own-" prefix. It is deleted
        // first, then the server is told once, with no retry queue.
        PlaylistModel own = PlaylistModel.getNoneLayerPlaylist("own-" + playlistId);
        if (own != null) own.delete();
        callOnce("user.php", 27, "playlist_id", playlistId);
    }

    private void pushClick(String pushId) {
        if (!TextUtils.isEmpty(pushId)) callOnce("user.php", 30, "push_id", pushId);
    }

    private void callOnce(final String script, final int processId, final String... fields) {
        executor.execute(() -> {
            UserModel user = UserModel.getUser(1);
            // When offline or signed out the call is dropped, not queued.
            if (user == null || !DataConnection.isConnected(this)) return;
            // "email" and the user's address go first, followed by the caller's name/value pairs,
            // the layout post expects.
            String[] all = new String[fields.length + 2];
            all[0] = "email";
            all[1] = user.getEmail();
            System.arraycopy(fields, 0, all, 2, fields.length);
            checkSession(post(script, processId, all));
        });
    }

    private void flushPending() {
        executor.execute(this::sendPending);
    }

    /** Sends every queued action (runs on the executor); stops at the first failure, keeping the rest. */
    private void sendPending() {
        UserModel user = UserModel.getUser(1);
        if (user == null || !DataConnection.isConnected(this)) return;
        String email = user.getEmail();
        String country = user.getCountryCode() != null ? user.getCountryCode() : "";
        // Queues go out in a fixed order: likes, unlikes, follows, unfollows, streams, removals.
        // The first failure returns and leaves that row and everything after it for the next
        // flush.
        for (PendingLike item : PendingLike.getPendingLikes()) {
            if (!sent(item, post("user.php", 21, "email", email, "what", item.getContentType(),
                    "content_id", item.getContentId(), "title", item.getContentTitle()))) return;
        }
        for (PendingUnlike item : PendingUnlike.getPendingUnLikes()) {
            if (!sent(item, post("user.php", 22, "email", email, "what", item.getContentType(),
                    "content_id", item.getContentId(), "title", item.getContentTitle()))) return;
        }
        for (PendingFollow item : PendingFollow.getFollows()) {
            // User follows are sent by gen_id; artist follows by artist name, with the country and
            // its first two letters.
            JSONObject reply = "user".equals(item.getWhat())
                    ? post("user.php", 25, "email", email, "gen_id", item.getFollowId())
                    : post("user.php", 11, "email", email, "country", country, "network_country", first2(country),
                    "artist_name", item.getFollowId(), "upc", "");
            if (!sent(item, reply)) return;
        }
        for (PendingUnfollow item : PendingUnfollow.getPendingUnfollows()) {
            JSONObject reply = "user".equals(item.getWhat())
                    ? post("user.php", 26, "email", email, "gen_id", item.getFollowId())
                    : post("user.php", 23, "email", email, "artist_name", item.getFollowId());
            if (!sent(item, reply)) return;
        }
        for (PendingStream item : PendingStream.getStreams()) {
            if (!sent(item, post("resource.php", 21, "email", email, "song_id", item.getSongId(),
                    "playlist_id", nonNull(item.getPlaylistId()), "album_id", nonNull(item.getAlbumId()),
                    "sub_plan", nonNull(item.getSubPlan())))) return;
        }
        for (PendingRemoval item : PendingRemoval.getRemovedSongs()) {
            if (!sent(item, post("resource.php", 23, "email", email, "song_id", item.getRemoteId()))) return;
        }
    }

    /** The server took the queued action (200, or 201 = already done / refused): drop its row. */
    private boolean sent(com.activeandroid.Model row, JSONObject reply) {
        // A 403 starts shutdown and keeps the row.
        if (reply == null || !checkSession(reply)) return false;
        int code = reply.optInt("response_code");
        if (code != 200 && code != 201) return false;
        row.delete();
        return true;
    }

    /** A 403 ends the session; returns false then. */
    private boolean checkSession(JSONObject reply) {
        if (reply != null && reply.optInt("response_code") == 403) {
            // Shutdown is posted to the main thread because this runs on the executor or a worker
            // thread.
            handler.post(() -> Util.shutdown(this));
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------------
    // Saving songs for offline play (paid plans only)

    private void saveSong(Intent intent) {
        // A Song_Pos naming a queue row takes precedence over the Current_Song flag.
        SongData song = intent.getBooleanExtra("Current_Song", false) ? currentSong : null;
        SongData atPos = songAt(intent.getIntExtra("Song_Pos", -1));
        if (atPos != null) song = atPos;
        // On the free plan, or with no song found, the screens get SAVE_ERROR.
        if (song == null || isFree()) {
            send(ACTION_SAVE_ERROR);
            return;
        }
        download(song, streamUrl(song));
    }

    private void reDownload(Intent intent) {
        SongData song = (SongData) intent.getSerializableExtra("Song_Downloaded");
        String uri = intent.getStringExtra("Song_Uri");
        if (song == null || isFree()) {
            send(ACTION_SAVE_ERROR);
            return;
        }
        // A given Song_Uri takes precedence over the stream URL.
        download(song, TextUtils.isEmpty(uri) ? streamUrl(song) : uri);
    }

    /**
     * Audio to Util.getSavedTrackFile(id + extension), cover to Util.getSavedTrackCoverImage, then the
     * DownloadModel row (same file names as DownloadModel.trackToDownload) and the server's download list. The
     * audio comes from the backend's media host, so plain HTTP; the cover is an S3 object (see fetchCover).
     */
    private void download(final SongData song, final String url) {
        executor.execute(() -> {
            boolean saved = false;
            File track = null;
            try {
                String file = song.getSongFile();
                // The file name is the song id plus the extension of songFile, for example id 42
                // with a songFile ending in track.mp3 gives 42.mp3. A songFile without a dot
                // throws, and the save fails.
                track = Util.getSavedTrackFile(this, song.getId() + file.substring(file.lastIndexOf('.')));
                saved = fetchFile(url, track);
                String cover = song.getCoverImage();
                // The cover is fetched only after the audio saved, and its result isn't checked.
                if (saved && !TextUtils.isEmpty(cover)) {
                    fetchCover(cover, Util.getSavedTrackCoverImage(this, cover.substring(cover.lastIndexOf('/') + 1)));
                }
                // The DownloadModel row is written last; if that fails, the audio file is deleted
                // below.
                saved = saved && DownloadModel.trackToDownload(song, this);
            } catch (Exception e) {
                LogHelper.e(TAG, "Save failed: ", e.getMessage());
                saved = false;
            }
            if (!saved && track != null) track.delete();
            // The server's download list is updated through callOnce, which queues behind this
            // task on the same executor.
            if (saved) callOnce("resource.php", 22, "song_id", String.valueOf(song.getId()));
            final boolean ok = saved;
            // The result broadcast is sent from the main thread.
            handler.post(() -> {
                if (ok) send(new Intent(ACTION_SONG_SAVED).putExtra("Song_ID", song.getId()));
                else send(ACTION_SAVE_ERROR);
            });
        });
    }

    /**
     * A cover on S3 (https://s3.amazonaws.com/<bucket>/<key> or https://<bucket>.s3.amazonaws.com/<key>) comes
     * through the app's TransferUtility, as its other S3 downloads do, and finishes in the background; a failed
     * cover is ignored. Any other cover URL is fetched here.
     */
    private static void fetchCover(String url, File target) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        List<String> path = uri.getPathSegments();
        // Hosts that don't end in s3.amazonaws.com, and S3 URLs with no path, are fetched by
        // fetchFile.
        if (host == null || !host.endsWith("s3.amazonaws.com") || path.isEmpty()) {
            fetchFile(url, target);
            return;
        }
        boolean pathStyle = host.equals("s3.amazonaws.com");
        // Path style puts the bucket first in the path; virtual-host style puts it before
        // .s3.amazonaws.com. For example, host b.s3.amazonaws.com with path covers/x.jpg gives
        // bucket b and key covers/x.jpg.
        String bucket = pathStyle ? path.get(0) : host.substring(0, host.length() - ".s3.amazonaws.com".length());
        String key = TextUtils.join("/", pathStyle ? path.subList(1, path.size()) : path);
        MyApplication.getTransferUtility().download(bucket, key, target);
    }

    private static boolean fetchFile(String url, File target) {
        if (TextUtils.isEmpty(url) || target == null) return false;
        try (Response response = HTTP.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return false;
            File parent = target.getParentFile();
            // Missing parent folders are created before writing.
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copied in 8 KB chunks until the stream ends.
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            LogHelper.e(TAG, "Download failed: ", url, " ", e.getMessage());
            // A partly written file is deleted on any exception.
            target.delete();
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Home lists (DashboardActivity.loadSongs): answered with UPDATE_LIST "List Dest" + "List". They fill home
    // rows 1 to 3 over HomeFragment's layers, whose visibility stays HomeFragment's: PRE_LOADING/POST_LOADING
    // are not sent, since POST_LOADING hides rows 2 and 3 that the playlist and album lists fill.

    public void loadWhatsNew(final User user) {
        final UserModel stored = UserModel.getUser(1);
        // The country comes from the stored user, not the User passed in; it is empty when no user
        // is stored.
        final String iso = stored != null ? stored.getIso() : "";
        executor.execute(() -> {
            JSONObject reply = whatsNewReply(user.getEmail(), iso);
            final List<SongData> songs = parse(reply, "songs", SongData[].class);
            // Genres are only requested after a 200 what's-new reply, on the same executor task.
            JSONObject genreReply = reply != null && reply.optInt("response_code") == 200
                    ? post("resource.php", 8, "email", user.getEmail()) : null;
            final List<Genre> genres = parse(genreReply, "genres", Genre[].class);
            handler.post(() -> {
                // Checks run in order: 403 means logout, 201 means nothing new, a null list means
                // a network error, and an empty 200 list also counts as nothing new.
                if (isLoggedOut(reply)) {
                    sendList("Error Logout", null);
                } else if (songs == null && reply != null && reply.optInt("response_code") == 201) {
                    sendList("WhatsNew None", null);
                } else if (songs == null) {
                    sendList("Network Error", null);
                } else {
                    whatsNewList = songs;
                    if (songs.isEmpty()) sendList("WhatsNew None", null);
                    else sendList("WhatsNew List", new ArrayList<>(songs));
                }
                // Genres are sent after the what's-new result, and only when the list isn't empty.
                if (genres != null && !genres.isEmpty()) sendList("Genre List", new ArrayList<>(genres));
            });
        });
    }

    public void loadPlaylists(final User user) {
        final UserModel stored = UserModel.getUser(1);
        final String iso = stored != null ? stored.getIso() : "";
        executor.execute(() -> {
            JSONObject reply = post("resource.php", 4, "email", user.getEmail(), "country", nonNull(iso),
                    "network_country", first2(iso));
            final List<Playlist> playlists = parse(reply, "playlists", Playlist[].class);
            handler.post(() -> {
                // A failure other than 403 sends nothing, so the row stays as it was.
                if (isLoggedOut(reply)) sendList("Error Logout", null);
                else if (playlists != null) sendList("Playlist List", new ArrayList<>(playlists));
            });
        });
    }

    public void loadAlbums(final User user) {
        final UserModel stored = UserModel.getUser(1);
        final String countryCode = stored != null ? stored.getCountryCode() : "";
        executor.execute(() -> {
            JSONObject reply = albumsReply(user.getEmail(), countryCode);
            final List<Album> albums = parse(reply, "albums", Album[].class);
            handler.post(() -> {
                if (isLoggedOut(reply)) {
                    sendList("Error Logout", null);
                } else if (albums != null) {
                    // Cached so that a home row's Position can later be played by playAlbumRow.
                    albumList = albums;
                    sendList("Album List", new ArrayList<>(albums));
                }
            });
        });
    }

    /** The home "what's new" singles (songs[]). */
    private static JSONObject whatsNewReply(String email, String iso) {
        return post("resource.php", 19, "email", email, "country", nonNull(iso), "network_country", first2(iso));
    }

    /** The home albums (albums[]); AllAlbumsActivity lists the same call, so "Albums" positions agree. */
    private static JSONObject albumsReply(String email, String countryCode) {
        return post("resource.php", 30, "email", email, "country", nonNull(countryCode),
                "network_country", first2(countryCode));
    }

    private void sendList(String destination, ArrayList<? extends android.os.Parcelable> list) {
        Intent intent = new Intent(ACTION_UPDATE_LIST).putExtra("List Dest", destination);
        // Without a list only "List Dest" is sent, which names an error or empty state.
        if (list != null) intent.putParcelableArrayListExtra("List", list);
        send(intent);
    }

    private static boolean isLoggedOut(JSONObject reply) {
        return reply != null && reply.optInt("response_code") == 403;
    }

    /** The array under key of a 200 reply, or null when the call failed. */
    private <T> List<T> parse(JSONObject reply, String key, Class<T[]> type) {
        // Returns null on failure, an empty list when a 200 reply lacks the key, and otherwise a
        // mutable list.
        if (reply == null || reply.optInt("response_code") != 200) return null;
        JSONArray array = reply.optJSONArray(key);
        if (array == null) return new ArrayList<>();
        try {
            // Gson reports bad JSON as a RuntimeException, which is caught and turned into null.
            return new ArrayList<>(Arrays.asList(gson.fromJson(array.toString(), type)));
        } catch (RuntimeException e) {
            LogHelper.e(TAG, "Bad ", key, ": ", e.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Feeds and pushes: PushNotWorker polls resource.php 36 and hands the reply here (on its thread).

    private void enqueueCheckup() {
        UserModel user = UserModel.getUser(1);
        if (user == null || TextUtils.isEmpty(user.getEmail())) return;
        // The country code is preferred, with iso as the fallback; with neither, no work is
        // queued.
        String country = !TextUtils.isEmpty(user.getCountryCode()) ? user.getCountryCode() : user.getIso();
        if (TextUtils.isEmpty(country)) return;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushNotWorker.class)
                .setInputData(new Data.Builder().putString("email", user.getEmail()).putString("country", country).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // KEEP: while a checkup is pending or running, new requests are dropped.
        WorkManager.getInstance(this).enqueueUniqueWork(WORK_CHECKUP, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Stores the reply's new feeds (on the main thread, where the feed list lives), puts them at the top of the
     * feed list, raises the dashboard's badge and notifies each new push while push notifications are not
     * switched off in the settings.
     */
    public void handleCheckupResponse(JSONObject response) {
        // checkSession runs first, so a 403 logs out even when the reply has no feeds.
        if (response == null || !checkSession(response) || response.optInt("response_code") != 200) return;
        JSONArray array = response.optJSONArray("feeds");
        if (array == null || array.length() == 0) return;
        final Feed[] feeds = gson.fromJson(array.toString(), Feed[].class);
        handler.post(() -> {
            boolean listed = feedList != null;
            // A null entry at i marks feed i as not new; only the rest are listed, notified and
            // counted.
            FeedModel[] stored = FeedModel.feedsToFeedModels(feeds);
            List<Feed> fresh = new ArrayList<>();
            for (int i = 0; i < feeds.length; i++) {
                if (stored[i] != null) fresh.add(feeds[i]);
            }
            if (fresh.isEmpty()) return;
            // Prepended only when the feed list is already built; otherwise getFeedList reads them
            // from the database later.
            if (listed) feedList.addAll(0, fresh);
            for (Feed feed : fresh) {
                if (Feed.NEW_PUSH.equals(feed.getType()) && feed.getNewPush() != null && feed.getNewPush().length > 0
                        && !"false".equals(SettingsModel.getSetting("push_notifications"))) {
                    // Only the first push of each feed is notified, and all share one id, so the
                    // last one replaces the others on screen.
                    showPushNotification(feed.getNewPush()[0]);
                }
            }
            DashboardActivity dashboard = DashboardActivity.getInstance();
            if (dashboard != null) {
                dashboard.updateFeedCounter(fresh.size());
                if (dashboard.getCurrentNav() == 3) dashboard.updateFeedAdapter();
            }
        });
    }

    private void showPushNotification(Push push) {
        Intent open = new Intent(this, DashboardActivity.class).putExtra("Nav_To", "feeds")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new NotificationCompat.Builder(this, channel())
                .setSmallIcon(R.drawable.player_play)
                .setContentTitle(push.getTitle())
                .setContentText(push.getMessage())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 2, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        NotificationManagerCompat.from(this).notify(PUSH_NOTIFICATION_ID, notification);
    }

    // ------------------------------------------------------------------------------------------------
    // Trial / subscription expiry: ExpiryCheckWorker runs as periodic work and ends an expired plan through
    // the server.

    public void startTrialExpirationCheck() {
        scheduleExpiryCheck(WORK_TRIAL_CHECK, ExpiryCheckWorker.KIND_TRIAL, 24);
    }

    public void startSubExpirationCheck(String interval) {
        // Interval names map to hours: hourly 1, weekly 168, monthly 720, anything else 24.
        long hours = "hourly".equals(interval) ? 1 : "weekly".equals(interval) ? 24 * 7
                : "monthly".equals(interval) ? 24 * 30 : 24;
        scheduleExpiryCheck(WORK_SUB_CHECK, ExpiryCheckWorker.KIND_SUBSCRIPTION, hours);
    }

    public void cancelSubExpirationCheck() {
        cancelWork(WORK_SUB_CHECK);
    }

    private void cancelWork(String name) {
        WorkManager.getInstance(this).cancelUniqueWork(name);
    }

    private void scheduleExpiryCheck(String name, String kind, long hours) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ExpiryCheckWorker.class, hours, TimeUnit.HOURS)
                .setInputData(new Data.Builder().putString(ExpiryCheckWorker.KIND, kind).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // KEEP leaves already scheduled work untouched, so a new interval only applies after the
        // old work is cancelled.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    // ------------------------------------------------------------------------------------------------
    // Logout

    private void shutdown() {
        if (adPlayer != null) adPlayer.stop(true);
        isAdPlaying = false;
        player.stop(true);
        songList = new ArrayList<>();
        // queue and songList become the same empty list, as they are after playQueue.
        queue = songList;
        currentPool = null;
        currentPlaylist = null;
        currentAlbum = null;
        currentSong = null;
        feedList = null;
        whatsNewList = null;
        albumList = null;
        skipTimes = 0;
        plan = "free";
        // Removes pending skip renewals and any results still waiting to be posted.
        handler.removeCallbacksAndMessages(null);
        cancelWork(WORK_TRIAL_CHECK);
        cancelWork(WORK_SUB_CHECK);
        cancelWork(WORK_CHECKUP);
        stopForeground(true);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        // The service stops itself; getInstance returns null once onDestroy has run.
        stopSelf();
    }

    // ------------------------------------------------------------------------------------------------
    // Playback notification (id 412): foreground while playing.

    private void updateNotification() {
        // API 26 and up need the channel; both paths build the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) updateOreoNotification(player.getPlayWhenReady());
        else updateNotification(player.getPlayWhenReady());
    }

    public void updateNotification(boolean playing) {
        postNotification(new NotificationCompat.Builder(this), playing);
    }

    public void updateOreoNotification(boolean playing) {
        postNotification(new NotificationCompat.Builder(this, channel()), playing);
    }

    private String channel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Created once; later calls find it. Low importance means updates make no sound.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        return CHANNEL_ID;
    }

    private void postNotification(NotificationCompat.Builder builder, boolean playing) {
        // With no song, the service leaves the foreground and the notification is removed.
        if (currentSong == null) {
            stopForeground(true);
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            return;
        }
        Intent open = new Intent(this, PlayerActivity.class).putExtra("Expand", "1")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = builder
                .setSmallIcon(R.drawable.player_play)
                .setContentTitle(currentSong.getTitle())
                .setContentText(currentSong.getArtist())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setContentIntent(PendingIntent.getActivity(this, 1, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), control(EXT_ACTION_PREV, 3))
                .addAction(playing ? R.drawable.player_pause : R.drawable.player_play,
                        getString(playing ? R.string.pause : R.string.play), control(EXT_ACTION_PAUSE_PLAY, 4))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), control(EXT_ACTION_NEXT, 5))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
                .build();
        // Playing makes this a foreground service with the notification. If Android refuses, the
        // notification is still posted normally below.
        if (playing) {
            try {
                startForeground(NOTIFICATION_ID, notification);
                return;
            } catch (RuntimeException notAllowed) {
                LogHelper.w(TAG, "Not in the foreground: ", notAllowed.getMessage());
            }
        } else {
            // When paused, the service leaves the foreground but keeps its notification, because
            // false doesn't remove it.
            stopForeground(false);
        }
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    }

    private PendingIntent control(String action, int requestCode) {
        // Distinct request codes 3 to 5 keep the three broadcast PendingIntents from replacing one
        // another.
        return PendingIntent.getBroadcast(this, requestCode, new Intent(action).setPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ------------------------------------------------------------------------------------------------
    // Connection quality: Wi-Fi excellent, mobile data moderate, offline or repeated buffering poor.

    private void sendConnectionStatus() {
        String status;
        if (!DataConnection.isConnected(this) || rebuffers >= 3) status = "poor";
        else if (onWifi()) status = "excellent";
        else status = "moderate";
        send(new Intent(ACTION_CONNECTION_STATUS).putExtra("Status", status));
    }

    private boolean onWifi() {
        return DataConnection.isUsingWifi(this);
    }

    // ------------------------------------------------------------------------------------------------
    // Server

    /**
     * POSTs api_client_code plus the name/value pairs to AppConfig.SERVERENDPOINT + script?process_id=N.
     * Returns the JSON reply, or null on no connection, a non-2xx status or an unreadable body. Call off the
     * main thread.
     */
    static JSONObject post(String script, int processId, String... fields) {
        FormBody.Builder form = new FormBody.Builder().add("api_client_code", AppConfig.CLIENTCODE);
        // Fields are name/value pairs; a trailing name without a value is dropped, and null values
        // are sent as empty strings.
        for (int i = 0; i + 1 < fields.length; i += 2) form.add(fields[i], nonNull(fields[i + 1]));
        Request request = new Request.Builder()
                .url(AppConfig.SERVERENDPOINT + script + "?process_id=" + processId)
                .addHeader("Authorization", Util.getAuthorization())
                .post(form.build())
                .build();
        // A blocking call; try-with-resources closes the response on every path.
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            LogHelper.w(TAG, script, "?", processId, " failed: ", e.getMessage());
            return null;
        }
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    private static String first2(String country) {
        // Keeps the first two characters, for example "USA" gives "US"; shorter strings stay as
        // they are, and null gives "".
        return country == null ? "" : country.length() > 2 ? country.substring(0, 2) : country;
    }
}
