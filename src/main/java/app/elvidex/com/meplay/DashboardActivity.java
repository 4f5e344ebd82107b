/*
 * Runs the main screen after login: a bottom bar that switches between five layout-declared
 * fragments by showing one view and hiding the rest, plus a mini-player whose controls follow
 * playback. onCreate starts and binds MusicService, and once the binding arrives
 * onServiceConnected asks the service to load the home lists. Results come back as broadcasts that
 * two receivers, registered in onResume and unregistered in onPause, turn into HomeFragment
 * adapters, progress views, connection indicators and mini-player updates. Free-plan users get a
 * banner ad and an interstitial. Startup ends with a version check whose every outcome leads to
 * launchSubReminder, and a static sActivity exposes the live instance from the end of onCreate
 * until onDestroy.
 */
package app.elvidex.com.meplay;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.elvidex.com.meplay.adapter.AlbumListAdapter;
import app.elvidex.com.meplay.adapter.GenreListAdapter;
import app.elvidex.com.meplay.adapter.TapPlaylistAdapter;
import app.elvidex.com.meplay.adapter.WhatsNewListAdapter;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.dialog.dialogplus.OnDismissListener;
import app.elvidex.com.meplay.dialogfragment.CreateNewPlaylistDialog;
import app.elvidex.com.meplay.dialogfragment.DashboardPreferencesDialog;
import app.elvidex.com.meplay.dialogfragment.FreeTrialDialog;
import app.elvidex.com.meplay.dialogfragment.SubscriptionUpgrade;
import app.elvidex.com.meplay.fragment.FeedsFragment;
import app.elvidex.com.meplay.fragment.HomeFragment;
import app.elvidex.com.meplay.fragment.MyPlaylistFragment;
import app.elvidex.com.meplay.fragment.PlaylistFragment;
import app.elvidex.com.meplay.fragment.SettingsFragment;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.LogHelper;
import app.elvidex.com.meplay.util.SharedPref;
import app.elvidex.com.meplay.util.Util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import q.rorbin.badgeview.QBadgeView;

public class DashboardActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = DashboardActivity.class.getSimpleName();
    /**
     * Broadcast actions matched by the two receivers below; an action added here must also be
     * added to the matching IntentFilter in onResume, or its receiver never sees it.
     */
    public static final String ACTION_CONNECTION_STATUS = "app.elvidex.com.meplay.CONNECTION_STATUS";
    public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION ="app.elvidex.com.meplay.CURRENT_MEDIA_DESCRIPTION";
    public static final String EXTRA_START_FULLSCREEN ="app.elvidex.com.meplay.EXTRA_START_FULLSCREEN";
    public static final String ACTION_PAUSED = "app.elvidex.com.meplay.PAUSED";
    public static final String ACTION_PLAYED = "app.elvidex.com.meplay.PLAYED";
    public static final String ACTION_NEXTED = "app.elvidex.com.meplay.NEXTED";
    public static final String ACTION_PREVED = "app.elvidex.com.meplay.PREVIOUSED";
    public static final String ACTION_UPDATE_LIST = "app.elvidex.com.meplay.UPDATE_LIST";
    public static final String ACTION_POST_LOADING = "app.elvidex.com.meplay.POST_LOADING";
    public static final String ACTION_PRE_LOADING = "app.elvidex.com.meplay.PRE_LOADING";
    public static final String ACTION_SKIP_TIME_UP = "app.elvidex.com.meplay.SKIP_TIME_UP";
    public static final String ACTION_AD_PLAYING = "app.elvidex.com.meplay.AD_PLAYING";
    public static final String ACTION_AD_FINISHED = "app.elvidex.com.meplay.AD_FINISHED";
    /**
     * Action of replayIntent, which the OK button of showNetworkErrorDialog broadcasts.
     */
    public static final String EXT_ACTION_REPLAY = "app.elvidex.com.meplay.EXT_REPLAY";
    public static final int MUSIC_NOTIFICATION_ID = 10;

    /**
     * Bottom-bar icons whose drawables switchNav swaps between the active and inactive variants;
     * networkIndicator instead shows the colour set by changeConnectionInd.
     */
    private ImageView bottomNavHome,
            bottomNavPlaylist,
            bottomNavMyPlaylist,
            bottomNavFeedIcon,
            bottomNavSettings,
            networkIndicator;

    /**
     * Unread-feed badge: the count is kept only as the TextView's text and parsed back to an int
     * by updateFeedCounter.
     */
    private LinearLayout unreadContainer;
    private TextView unreadCount;

    private RelativeLayout bottomNavFeed;
    private AdView mAdView;

    private InterstitialAd mInterstitialAd;

    private FloatingActionButton fab;

    /**
     * Null until onServiceConnected and cleared in onDestroy; the data loaders check it for null
     * before use.
     */
    public MusicService musicService;
    /**
     * Non-null once onCreate has started and bound the service, so that block runs once per
     * instance.
     */
    private Intent serviceIntent;
    private TextView mTextMessage;
    /**
     * Fragments declared in the layout; switchNav navigates by toggling their root views'
     * visibility rather than through transactions.
     */
    private Fragment homeFragment,
            playlistFragment,
            myPlaylistFragment,
            feedsFragment,
            settingsFragment;
    /**
     * Last fragment passed to selectItem; switchNav does not change it.
     */
    public Fragment currentFragmentInstance;

    public BottomNavigationView navigation;
    private QBadgeView notificationBadge;
    /**
     * Index of the visible tab as set by switchNav (0 home, 1 playlist, 2 my playlist, 3 feeds, 4
     * settings); reloadMyPlaylist reads it.
     */
    private int currentNav = 0;
    /**
     * Cleared by loadWhatsNewDataSet when a connection is available, whether or not the service is
     * bound yet.
     */
    public boolean firstTime = true;
    /**
     * Stays "unknown" until a CONNECTION_STATUS broadcast carries "poor", "moderate" or
     * "excellent"; showConnectionStatusDialog branches on it.
     */
    public String connectionStatus = "unknown";
    private Intent replayIntent;

    /**
     * Country codes filled in on the main thread by GetIpApi and GetIpStack, cut to at most two
     * characters.
     */
    private String ipApi = "";
    private String ipStack = "";

    /**
     * Loaded from the user row in onCreate; while true the free-trial dialog is shown and
     * onNavItemSelected skips the home fragment; initializeHomeNewUser clears it.
     */
    private boolean newUser = true;
    /**
     * Registration flags so onPause and onDestroy unregister only what is registered, since
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean servicePlaybackReceiverIsRegistered = false;
    private boolean serviceLoadingReceiverIsRegistered = false;
    /**
     * Keeps showNetworkErrorDialog from stacking dialogs; reset only by that dialog's button.
     */
    private boolean isShowingNetworkErrorDialog = false;

    /**
     * Local user row with id 1, reloaded by initUser in onCreate and on every onResume.
     */
    UserModel user;

    /**
     * Set as the last step of onCreate and cleared in onDestroy, so getInstance returns null while
     * onCreate is still running and after destruction.
     */
    private static DashboardActivity sActivity;

    public static DashboardActivity getInstance(){
        return sActivity;
    }

    /**
     * Turns playback broadcasts into mini-player updates; a switch on a String compares with
     * equals, so only the exact action strings match a case.
     */
    private BroadcastReceiver servicePlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case ACTION_PAUSED:
                    setPause();
                    break;
                case ACTION_PLAYED:
                    setPlay();
                    break;
                case ACTION_NEXTED:
                    setUpdateNext();
                    break;
                case ACTION_PREVED:
                    setUpdatePrevious();
                    break;
                case ACTION_SKIP_TIME_UP:
                    skipTimeUp();
                    break;
                case ACTION_AD_PLAYING:
                    adPlaying();
                    break;
                case ACTION_AD_FINISHED:
                    adFinished();
                    break;
                default:
                    LogHelper.w(TAG, "Unknown intent ignored. Action=", action);
            }
        }
    };

    /**
     * While an ad plays, disables every mini-player control, but only when BottomSheetableActivity
     * has a live instance; each button is null-checked because these inherited views may not have
     * been created yet.
     */
    private void adPlaying(){
        if(BottomSheetableActivity.getInstance() != null) {
            if (showPlayerButton != null) showPlayerButton.setEnabled(false);
            if (forwardButton != null) forwardButton.setEnabled(false);
            if (backwardButton != null) backwardButton.setEnabled(false);
            if (playPauseBtn != null) playPauseBtn.setEnabled(false);
        }
    }

    /**
     * Reverses adPlaying under the same conditions, re-enabling each mini-player control that
     * exists.
     */
    private void adFinished(){
        if(BottomSheetableActivity.getInstance() != null) {
            if (showPlayerButton != null) showPlayerButton.setEnabled(true);

            if (forwardButton != null) {
                forwardButton.setEnabled(true);
            }
            if (backwardButton != null) {
                backwardButton.setEnabled(true);
            }
            if (playPauseBtn != null) {
                playPauseBtn.setEnabled(true);
            }
        }
    }

    /**
     * Turns the service's loading broadcasts into HomeFragment view states, list adapters and the
     * connection indicator.
     */
    private BroadcastReceiver serviceLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case ACTION_UPDATE_LIST:
                    updateList(intent);
                    break;
                // Loading finished: hide the progress bar and show the genre row with the first
                // layer, keeping layers two and three hidden.
                case ACTION_POST_LOADING:
                    if(HomeFragment.getInstance() != null){
                        HomeFragment.getInstance().mProgressBar.setVisibility(View.GONE);
                        HomeFragment.getInstance().mCatGenre.setVisibility(View.VISIBLE);
                        HomeFragment.getInstance().layer1.setVisibility(View.VISIBLE);
                        HomeFragment.getInstance().layer2.setVisibility(View.GONE);
                        HomeFragment.getInstance().layer3.setVisibility(View.GONE);
                    }
                    break;
                // Loading started: hide all content and the reload/issue widgets so only the
                // progress bar shows until POST_LOADING or an UPDATE_LIST error arrives.
                case ACTION_PRE_LOADING:
                    if(HomeFragment.getInstance() != null){
                        HomeFragment.getInstance().mCatGenre.setVisibility(View.GONE);
                        HomeFragment.getInstance().layer1.setVisibility(View.GONE);
                        HomeFragment.getInstance().layer2.setVisibility(View.GONE);
                        HomeFragment.getInstance().layer3.setVisibility(View.GONE);
                        HomeFragment.getInstance().mReloadButton.setVisibility(View.GONE);
                        HomeFragment.getInstance().mIssueText.setVisibility(View.GONE);
                        HomeFragment.getInstance().mProgressBar.setVisibility(View.VISIBLE);
                    }
                    break;
                case ACTION_CONNECTION_STATUS:
                    changeConnectionInd(intent);
                    break;
                default:
                    LogHelper.w(TAG, "Unknown intent ignored. Action=", action);
            }
        }
    };

    /**
     * Binding is asynchronous, so musicService is still null in onCreate and the real work that
     * needs the service happens here once the binder arrives.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.ServiceBinder serviceBinder = (MusicService.ServiceBinder) service;
            musicService = serviceBinder.getService();
            if(musicService != null){
                // Starts the what's-new, playlist and album requests now that the service exists;
                // loadSongs sends the user to the landing screen if the profile is unusable.
                loadSongs();
                // For a fresh login, a trial user gets the trial expiry check; anyone else is
                // reloaded from the database, and any plan other than "free" gets a daily
                // subscription check.
                if (getIntent().getBooleanExtra("New_Login",false)) {
                    if(getIntent().getBooleanExtra("On_Trial",false)) {
                        musicService.startTrialExpirationCheck();
                    }else{
                        if(user != null) {
                            user = UserModel.getUser(1L);
                            if (!user.getSubscriptionPlan().equals("free")) {
                                musicService.startSubExpirationCheck("daily");
                            }
                        }else{
                            finish();
                            startActivity(new Intent(DashboardActivity.this, LandingActivity.class));
                            Log.e(TAG, "null user observed in DashboardActivity onCreate()");
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "MusicService disconnected");
        }
    };

    /**
     * Changes margins only when the view's layout params support them, otherwise does nothing;
     * values are in pixels and requestLayout makes the change take effect.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Reads user row 1; when it is missing, shows an error toast, opens LandingActivity, finishes
     * and returns null, so every caller has to cope with a null result.
     */
    private UserModel initUser(){
        user = UserModel.getUser(1L);
        if(user == null){
            Toast.makeText(this,getString(R.string.user_profile_error),Toast.LENGTH_LONG).show();
            Log.e(TAG,"null user observed");
            startActivity(new Intent(this,LandingActivity.class));
            finish();
            return null;
        }
        return user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // A null result has already called finish, but onCreate carries on and re-reads the user
        // below before touching any views.
        user = initUser();

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

        // The service is both bound and started: BIND_AUTO_CREATE creates it if needed, and the
        // start keeps it running after this activity unbinds in onDestroy or closeUp.
        if (serviceIntent == null) {
            serviceIntent = new Intent(this, MusicService.class);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            startService(serviceIntent);
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        mTextMessage = findViewById(R.id.message);
        // Second read of the user row; if it is still missing the method returns before any view
        // is wired, because the code below, including the plan check for ads, assumes a non-null
        // user.
        if(user != null) {
            newUser = user.isNewUser();
        }else{
            user = UserModel.getUser(1L);
            if(user != null){
                newUser = user.isNewUser();
            }else{
                finish();
                startActivity(new Intent(DashboardActivity.this, LandingActivity.class));
                Log.e(TAG, "null user observed in DashboardActivity onCreate()");
                return;
            }
        }

        LinearLayout layout = findViewById(R.id.bottom_nav_view);

        bottomNavHome = findViewById(R.id.bottom_nav_home);
        bottomNavHome.setOnClickListener(this);

        bottomNavPlaylist = findViewById(R.id.bottom_nav_playlist);
        bottomNavPlaylist.setOnClickListener(this);

        bottomNavMyPlaylist = findViewById(R.id.bottom_nav_myplaylist);
        bottomNavMyPlaylist.setOnClickListener(this);

        bottomNavFeed = findViewById(R.id.bottom_nav_feed);
        bottomNavFeed.setOnClickListener(this);

        unreadContainer = findViewById(R.id.unread_container);
        unreadCount = findViewById(R.id.unread);

        bottomNavFeedIcon = findViewById(R.id.bottom_nav_feed_icon);
        bottomNavSettings = findViewById(R.id.bottom_nav_settings);
        bottomNavSettings.setOnClickListener(this);

        networkIndicator = findViewById(R.id.network_indicator);
        networkIndicator.setOnClickListener(this);

        // The playlist icon starts active because the playlist fragment is the only one left
        // visible below.
        bottomNavPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.playlist_icon_navigation_active));

        // Relies on the layout fragments' views existing right after setContentView; all but the
        // playlist fragment are hidden so the dashboard opens on playlists.
        FragmentManager fragmentManager = getSupportFragmentManager();
        homeFragment = fragmentManager.findFragmentById(R.id.home_fragment);
        homeFragment.getView().setVisibility(View.GONE);
        playlistFragment = fragmentManager.findFragmentById(R.id.playlist_fragment);
        myPlaylistFragment = fragmentManager.findFragmentById(R.id.myplaylist_fragment);
        myPlaylistFragment.getView().setVisibility(View.GONE);
        feedsFragment = fragmentManager.findFragmentById(R.id.feeds_fragment);
        feedsFragment.getView().setVisibility(View.GONE);
        settingsFragment = fragmentManager.findFragmentById(R.id.settings_fragment);
        settingsFragment.getView().setVisibility(View.GONE);


        // A launch intent with Nav_To set to "feeds" opens the feeds tab straight away, the same
        // as onNewIntent does for an activity already running.
        final String navTo = getIntent().getStringExtra("Nav_To");
        if(navTo != null && navTo.equals("feeds")){
            switchNav(3);
        }

        // New users get the free-trial dialog on every creation until initializeHomeNewUser clears
        // the flag.
        if (newUser){
            FreeTrialDialog dialog = new FreeTrialDialog();
            dialog.show(getSupportFragmentManager(), "FreeTrialDialog");
        }

        // Same New_Login choice as in onServiceConnected, but here each call runs only if
        // musicService is already set.
        if(getIntent().getBooleanExtra("New_Login",false)){
            if(getIntent().getBooleanExtra("On_Trial",false)) {
                if(musicService != null){ musicService.startTrialExpirationCheck();}
            }else {
                if(user != null) {
                    user = UserModel.getUser(1L);
                    if (!user.getSubscriptionPlan().equals("free")) {
                        if(musicService != null){ musicService.startSubExpirationCheck("daily");}
                    }
                }else{
                    finish();
                    startActivity(new Intent(DashboardActivity.this, LandingActivity.class));
                    Log.e(TAG, "null user observed in DashboardActivity onCreate()");
                }
            }
        }

        // Built once and reused for every replay broadcast sent from the network error dialog.
        replayIntent = new Intent(EXT_ACTION_REPLAY);

        // Ads are set up only for the "free" plan; mAdView stays null otherwise, which
        // showAlternateAdView checks for.
        if(user.getSubscriptionPlan().equals("free")){
            MobileAds.initialize(DashboardActivity.this, getString(R.string.ta_admob_app_id));
                // The interstitial's listener is set after loadAd, which is fine because the load
                // result is delivered later on the main thread; onAdLoaded then shows it at once,
                // so a successful load pops up over the dashboard.
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.ta_interstitial_unit_id));
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d(TAG, "The interstitial wasn't loaded yet.");
                    }
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }

                // On any load failure the interstitial simply requests another ad at once.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });

            // The banner is made visible and loaded only for free users; like the interstitial, it
            // reloads immediately after each failed load.
            mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    mAdView.loadAd(new AdRequest.Builder().build());
                }
            });
        }

        // Every path through handleCheckNewAppVersionResponse ends in launchSubReminder, so with
        // or without a connection the subscription reminder is considered once per creation.
        if(connectionAvailable()){
            new CheckNewAppVersionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"https://api.example/app_service/resource.php?process_id=40");
        }else{
            launchSubReminder();
        }

        // Published last so getInstance never hands out an activity that is only half set up.
        sActivity = this;
    }

    /**
     * For free users with a banner, raises it by a 128-pixel bottom margin.
     */
    public void showAlternateAdView(){
        if(user.getSubscriptionPlan().equals("free")){
            if(mAdView != null) {
                DashboardActivity.setMargins(mAdView, 0, 0, 0, 128);
            }
        }
    }

    /**
     * Shows the play icon while paused; setPlay does the opposite, using the inherited play and
     * pause drawables.
     */
    private void setPause(){
        if(playPauseBtn != null){
            playPauseBtn.setImageDrawable(play);
        }
    }

    private void setPlay(){
        if(playPauseBtn != null){
            playPauseBtn.setImageDrawable(pause);
        }
    }

    /**
     * Reads the current song from the bound service and copies its title and artist into the
     * mini-player; setUpdatePrevious does exactly the same.
     */
    private void setUpdateNext(){
        currentSong = musicService.getCurrentSong();
        if(currentSong != null) {
            if(bottomTitle != null) {
                bottomTitle.setText(currentSong.getTitle());
            }
            if(bottomSubtitle != null) {
                bottomSubtitle.setText(currentSong.getArtist());
            }
        }
    }

    private void setUpdatePrevious(){
        currentSong = musicService.getCurrentSong();
        if(currentSong != null) {
            if(bottomTitle != null) {
                bottomTitle.setText(currentSong.getTitle());
            }
            if(bottomSubtitle != null) {
                bottomSubtitle.setText(currentSong.getArtist());
            }
        }
    }

    private void skipTimeUp(){
        //do nothing
    }

    /**
     * Dispatches on the "List Dest" extra; each list branch needs HomeFragment alive and builds a
     * new adapter, passing a subList view of the parcelable list so the home rows show a short
     * preview.
     */
    private void updateList(Intent intent){
        String listDest = intent.getStringExtra("List Dest");
        if(listDest.equals("Genre List")){
            if(HomeFragment.getInstance() != null) {
                List list = intent.getParcelableArrayListExtra("List");
                // Genres: more than five items gives subList(0, 4), the first four; with 8 genres
                // four are shown, with exactly 5 all five; the full list goes to the adapter as
                // well.
                HomeFragment.getInstance().mAdapter = new GenreListAdapter(this, (list.size() > 5) ? list.subList(0, 4) : list, list);
                HomeFragment.getInstance().mRecyclerView.setAdapter(HomeFragment.getInstance().mAdapter);
            }
        }else if(listDest.equals("WhatsNew List")){
            if(HomeFragment.getInstance() != null) {
                List list = intent.getParcelableArrayListExtra("List");
                // What's new: more than ten items gives subList(0, 9), nine items, plus a true
                // flag; 12 items show nine with the flag set, exactly 10 show all ten with the
                // flag false.
                HomeFragment.getInstance().mAdapter1 = new WhatsNewListAdapter(this, (list.size() > 10) ? list.subList(0, 9) : list, (list.size() > 10));
                HomeFragment.getInstance().mRecyclerView1.setAdapter(HomeFragment.getInstance().mAdapter1);
            }
        }else if(listDest.equals("WhatsNew None")){
            if(HomeFragment.getInstance() != null) {
                HomeFragment.getInstance().mIssueText.setVisibility(View.VISIBLE);
                HomeFragment.getInstance().mIssueText.setText(getString(R.string.no_content));
                HomeFragment.getInstance().mReloadButton.setVisibility(View.VISIBLE);
            }
        }
        else if(listDest.equals("Playlist List")){
            if(HomeFragment.getInstance() != null) {
                List list = intent.getParcelableArrayListExtra("List");
                // Playlists follow the same ten-item rule and also get an empty int array.
                HomeFragment.getInstance().mAdapter2 = new TapPlaylistAdapter(this, (list.size() > 10) ? list.subList(0, 9) : list, (list.size() > 10), new int[0]);
                HomeFragment.getInstance().mRecyclerView2.setAdapter(HomeFragment.getInstance().mAdapter2);
            }
        }else if(listDest.equals("Album List")){
            if(HomeFragment.getInstance() != null) {
                List list = intent.getParcelableArrayListExtra("List");
                // Albums follow the same ten-item rule as what's new.
                HomeFragment.getInstance().mAdapter3 = new AlbumListAdapter(this, (list.size() > 10) ? list.subList(0, 9) : list, (list.size() > 10));
                HomeFragment.getInstance().mRecyclerView3.setAdapter(HomeFragment.getInstance().mAdapter3);
            }
        }else if(listDest.equals("Error Logout")){
            // The server reported a session error, so the local user row is deleted and the user
            // goes back to the landing screen.
            UserModel.delete(UserModel.class,1L);
            startActivity(new Intent(this, LandingActivity.class));
            finish();
        }else if(listDest.equals("Network Error")){
            // Shows the inherited dialogManager's error dialog and leaves the reload button
            // visible so the user can retry.
            dialogManager.createDialog(getString(R.string.network_server_error),
                    R.string.ok,
                    getString(R.string.network));
            if(HomeFragment.getInstance() != null) {
                HomeFragment.getInstance().mReloadButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fires GetIpApi on the shared thread pool; the result arrives later in ipApi.
     */
    private void getIpApi(){
        new GetIpApi().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"http://ip-api.com/json");
    }

    /**
     * Sends the GetIpStack request only when getIPAddress returns a non-empty address, which is
     * placed in the request URL.
     */
    private void getIpStack(){
        String ipAddress = getIPAddress(true);
        if(!ipAddress.isEmpty()) {
            new GetIpStack().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://api.ipstack.com/" + ipAddress + "?access_key=YOUR_IPSTACK_ACCESS_KEY");
        }
    }

    /**
     * Thin wrapper over Util.getIPAddress, kept so callers in this class have one place to change.
     */
    private String getIPAddress(boolean useIPv4) {
        return Util.getIPAddress(useIPv4);
    }


    @Override
    protected  void onStart(){
        super.onStart();
    }

    /** A push tapped while the dashboard is open (singleTask) arrives here instead of onCreate. */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Comparing with the constant first means a missing Nav_To extra simply does nothing.
        if("feeds".equals(intent.getStringExtra("Nav_To"))){
            switchNav(3);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        try{
            if(servicePlaybackReceiverIsRegistered) {
                unregisterReceiver(servicePlaybackReceiver);
                servicePlaybackReceiverIsRegistered = false;
            }
            if(serviceLoadingReceiverIsRegistered) {
                unregisterReceiver(serviceLoadingReceiver);
                serviceLoadingReceiverIsRegistered = false;
            }

            // If music is still playing, the service's notification is refreshed so playback can
            // go on without this screen; otherwise the notification and all of this app's
            // notifications are cancelled.
            if(musicService == null){
                // Not bound yet, so the notification is left to the service.
            }else if(musicService.getPlayer().getPlayWhenReady()){
                // Separate notification paths for API 26 and later, where notifications need
                // channels.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    musicService.updateOreoNotification(true);
                }else{
                    musicService.updateNotification(true);
                }
            }else{
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    notificationManager.cancel(MusicService.NOTIFICATION_ID);
                    NotificationManagerCompat.from(this).cancelAll();
                }
            }

            // Unbinding a connection that closeUp already released throws
            // IllegalArgumentException, which is swallowed here.
            try{
                unbindService(serviceConnection);
            }catch(IllegalArgumentException ex){
                // closeUp may already have unbound the connection.
            }
            // Dropping the connection, intent and service references lets the activity be
            // collected; sActivity is cleared so getInstance stops returning a dead activity.
            serviceConnection = null;
            serviceIntent = null;
            musicService = null;

            sActivity = null;
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Requires a bound musicService: pauses the player, cancels the service's notification and
     * unbinds, after which onDestroy's own unbind is caught and ignored.
     */
    public void closeUp(){
        if(musicService.getPlayer().getPlayWhenReady()){
            musicService.getPlayer().setPlayWhenReady(false);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancel(MusicService.NOTIFICATION_ID);
        }

        unbindService(serviceConnection);
    }

    /**
     * Unregisters before super.onPause so no broadcast is handled while the activity is off
     * screen.
     */
    @Override
    protected void onPause(){
        if(servicePlaybackReceiverIsRegistered) {
            unregisterReceiver(servicePlaybackReceiver);
            servicePlaybackReceiverIsRegistered = false;
        }
        if(serviceLoadingReceiverIsRegistered) {
            unregisterReceiver(serviceLoadingReceiver);
            serviceLoadingReceiverIsRegistered = false;
        }

        super.onPause();
    }


    /**
     * Registers both receivers each time the activity returns to the foreground;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    @Override
    protected void onResume(){
        if(!servicePlaybackReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXTED);
            filter.addAction(ACTION_PAUSED);
            filter.addAction(ACTION_PLAYED);
            filter.addAction(ACTION_PREVED);
            filter.addAction(ACTION_SKIP_TIME_UP);
            filter.addAction(ACTION_AD_PLAYING);
            filter.addAction(ACTION_AD_FINISHED);

            registerReceiver(servicePlaybackReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

            servicePlaybackReceiverIsRegistered = true;
        }
        if(!serviceLoadingReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_POST_LOADING);
            filter.addAction(ACTION_PRE_LOADING);
            filter.addAction(ACTION_UPDATE_LIST);
            filter.addAction(ACTION_CONNECTION_STATUS);

            registerReceiver(serviceLoadingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

            serviceLoadingReceiverIsRegistered = true;
        }

        // Re-reads the user on every resume; if the row is gone, initUser has already finished the
        // activity and opened the landing screen.
        user = initUser();

        if (getIntent().getBooleanExtra("New_Login",false)) {
            // Uses the service's static instance rather than the bound field, so this works even
            // before onServiceConnected; the local variable shadows the field.
            MusicService musicService = MusicService.getInstance();
            if(musicService != null && user != null) {
                // Free-plan users have the subscription check cancelled, and every other plan gets
                // the daily check.
                if (user.getSubscriptionPlan().equals("free")) {
                    musicService.cancelSubExpirationCheck();
                } else {
                    musicService.startSubExpirationCheck("daily");
                }
            }
        }

        super.onResume();
    }

    /**
     * Navigation by menu item id that swaps fragments into content_frame; the fab shows only for
     * my playlist, and home is skipped for new users while still reporting the item as handled.
     */
    public boolean onNavItemSelected(int itemId) {
        fab.setVisibility((itemId == R.id.dashboard_my_playlist) ? View.VISIBLE : View.GONE);
        switch (itemId) {
            case R.id.dashboard_playlist:
                mTextMessage.setText(R.string.title_playlist);
                Log.e(TAG, getString(R.string.title_playlist) + " Selected");
                Fragment toSelectPlaylistFragment = PlaylistFragment.newInstance();
                selectItem(toSelectPlaylistFragment);
                return true;
            case R.id.dashboard_home:
                mTextMessage.setText(R.string.title_explore);
                Log.e(TAG, getString(R.string.title_explore) + " Selected");
                if(!newUser) {
                    Fragment toSelectHomeFragment = HomeFragment.newInstance();
                    selectItem(toSelectHomeFragment);
                }
                return true;
            case R.id.dashboard_my_playlist:
                mTextMessage.setText(R.string.title_my_playlist);
                Log.e(TAG, getString(R.string.title_my_playlist) + " Selected");
                Fragment toSelectMyPlaylistFragment = MyPlaylistFragment.newInstance();
                selectItem(toSelectMyPlaylistFragment);
                return true;
            case R.id.dashboard_feeds:
                mTextMessage.setText(R.string.title_feeds);
                Log.e(TAG, getString(R.string.title_feeds) + " Selected");
                Fragment toSelectFeedsFragment = FeedsFragment.newInstance();
                selectItem(toSelectFeedsFragment);

                return true;
            case R.id.dashboard_settings:
                mTextMessage.setText(R.string.title_settings);
                Log.e(TAG, getString(R.string.title_settings) + " Selected");
                Fragment toSelectSettingsFragment = SettingsFragment.newInstance();
                selectItem(toSelectSettingsFragment);
                return true;
        }
        return false;
    }

    /**
     * popBackStackImmediate with flag 0 pops every entry above the one named after the fragment
     * class but keeps that entry, and pops nothing if no such entry exists; the replace is not
     * added to the back stack.
     */
    protected void selectItem(Fragment targetFragment) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();

        if(targetFragment != null) {
            String backStateName = targetFragment.getClass().getName();
            Log.e(TAG, backStateName + " -- BackStateName");
                fragmentManager.popBackStackImmediate(backStateName, 0);
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, targetFragment, backStateName)
                        .setTransition(FragmentTransaction.TRANSIT_NONE)
                        .commit();
            Log.e(TAG, "Done Popping and Transactioning");

            currentFragmentInstance = targetFragment;
        }
    }

    /**
     * Attaches a badge with count 0 to the top-end corner of the feed icon; bottomNavFeedIcon must
     * already be bound.
     */
    protected void setupNotificationBadgeView(){
        notificationBadge = new QBadgeView(this);
        notificationBadge
                .bindTarget(bottomNavFeedIcon)
                .setBadgeGravity(Gravity.TOP | Gravity.END)
                .setBadgePadding(0,true)
                .setBadgeNumber(0)
                .setShowShadow(false);
    }

    /**
     * Clears the new-user flag in memory and in the database, then opens tab 1, which is
     * playlists.
     */
    public void initializeHomeNewUser() {
        newUser = false;
        UserModel.updateNewUser(false);
        switchNav(1);
    }

    public void launchPreferenceDialog(){
        DashboardPreferencesDialog dashboardPreferencesDialog = new DashboardPreferencesDialog();
        dashboardPreferencesDialog.show(getSupportFragmentManager(),"PreferenceDialog");
    }

    public void launchSubscriptionDialog(){
        SubscriptionUpgrade subscriptionUpgrade = new SubscriptionUpgrade();
        subscriptionUpgrade.show(getSupportFragmentManager(), "Subscribe");
    }

    /**
     * Maps the bottom-bar views to switchNav indices (home 0, playlist 1, my playlist 2, feed 3,
     * settings 4); the feed tab listens on its container layout, not on the icon.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottom_nav_home:
                switchNav(0);
                break;
            case R.id.bottom_nav_myplaylist:
                switchNav(2);
                break;
            case R.id.bottom_nav_feed:
                switchNav(3);
                break;
            case R.id.bottom_nav_playlist:
                switchNav(1);
                break;
            case R.id.bottom_nav_settings:
                switchNav(4);
                break;
            case R.id.network_indicator:
                showConnectionStatusDialog();
                break;
            case R.id.fab:
                CreateNewPlaylistDialog createNewPlaylistDialog = new CreateNewPlaylistDialog();
                createNewPlaylistDialog.show(getSupportFragmentManager(), "createPlaylist");
                break;
            default:
                break;
        }
    }

    /**
     * Shows exactly one fragment view and marks its icon active; the fab is hidden before the
     * switch for every index but 2, so an index outside 0 to 4 only hides the fab.
     */
    public void switchNav(int nav){
        fab.setVisibility((nav == 2) ? View.VISIBLE : View.GONE);
        switch (nav){
            case 0: //home
                settingsFragment.getView().setVisibility(View.GONE);
                feedsFragment.getView().setVisibility(View.GONE);
                myPlaylistFragment.getView().setVisibility(View.GONE);
                playlistFragment.getView().setVisibility(View.GONE);
                homeFragment.getView().setVisibility(View.VISIBLE);
                bottomNavSettings.setImageDrawable(getResources().getDrawable(R.drawable.settings_icon_navigation));
                bottomNavFeedIcon.setImageDrawable(getResources().getDrawable(R.drawable.notification_icon_navigation));
                bottomNavMyPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.myplaylist_icon_navigation));
                bottomNavPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.playlist_icon_navigation));
                bottomNavHome.setImageDrawable(getResources().getDrawable(R.drawable.home_icon_navigation_active));
                currentNav = 0;
                break;
            case 1: //playlist
                homeFragment.getView().setVisibility(View.GONE);
                myPlaylistFragment.getView().setVisibility(View.GONE);
                feedsFragment.getView().setVisibility(View.GONE);
                settingsFragment.getView().setVisibility(View.GONE);
                playlistFragment.getView().setVisibility(View.VISIBLE);
                bottomNavSettings.setImageDrawable(getResources().getDrawable(R.drawable.settings_icon_navigation));
                bottomNavFeedIcon.setImageDrawable(getResources().getDrawable(R.drawable.notification_icon_navigation));
                bottomNavMyPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.myplaylist_icon_navigation));
                bottomNavPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.playlist_icon_navigation_active));
                bottomNavHome.setImageDrawable(getResources().getDrawable(R.drawable.home_icon_navigation));
                currentNav = 1;
                break;
            case 2: //myplaylist
                playlistFragment.getView().setVisibility(View.GONE);
                homeFragment.getView().setVisibility(View.GONE);
                feedsFragment.getView().setVisibility(View.GONE);
                settingsFragment.getView().setVisibility(View.GONE);
                myPlaylistFragment.getView().setVisibility(View.VISIBLE);
                bottomNavSettings.setImageDrawable(getResources().getDrawable(R.drawable.settings_icon_navigation));
                bottomNavFeedIcon.setImageDrawable(getResources().getDrawable(R.drawable.notification_icon_navigation));
                bottomNavMyPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.myplaylist_icon_navigation_active));
                bottomNavPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.playlist_icon_navigation));
                bottomNavHome.setImageDrawable(getResources().getDrawable(R.drawable.home_icon_navigation));
                currentNav = 2;
                break;
            case 3: //feeds
                myPlaylistFragment.getView().setVisibility(View.GONE);
                playlistFragment.getView().setVisibility(View.GONE);
                homeFragment.getView().setVisibility(View.GONE);
                settingsFragment.getView().setVisibility(View.GONE);
                feedsFragment.getView().setVisibility(View.VISIBLE);
                bottomNavSettings.setImageDrawable(getResources().getDrawable(R.drawable.settings_icon_navigation));
                bottomNavFeedIcon.setImageDrawable(getResources().getDrawable(R.drawable.notification_icon_navigation_active));
                bottomNavMyPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.myplaylist_icon_navigation));
                bottomNavPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.playlist_icon_navigation));
                bottomNavHome.setImageDrawable(getResources().getDrawable(R.drawable.home_icon_navigation));
                currentNav = 3;
                //reload the feeds
                FeedsFragment.getInstance().loadFeeds();
                break;
            case 4: //settings
                feedsFragment.getView().setVisibility(View.GONE);
                myPlaylistFragment.getView().setVisibility(View.GONE);
                playlistFragment.getView().setVisibility(View.GONE);
                homeFragment.getView().setVisibility(View.GONE);
                settingsFragment.getView().setVisibility(View.VISIBLE);
                bottomNavSettings.setImageDrawable(getResources().getDrawable(R.drawable.settings_icon_navigation_active));
                bottomNavFeedIcon.setImageDrawable(getResources().getDrawable(R.drawable.notification_icon_navigation));
                bottomNavMyPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.myplaylist_icon_navigation));
                bottomNavPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.playlist_icon_navigation));
                bottomNavHome.setImageDrawable(getResources().getDrawable(R.drawable.home_icon_navigation));
                currentNav = 4;
                // Opening settings always refreshes SettingsFragment's static instance.
                SettingsFragment.getInstance().refresh();
                break;
            default:
                break;
        }
    }

    public int getCurrentNav(){
        return currentNav;
    }

    /**
     * Needs a user with a non-empty email, otherwise it sends the user to the landing screen; each
     * loader receives its own User converted from the stored row.
     */
    public void loadSongs(){
        if(user != null) {
            if(TextUtils.isEmpty(user.getEmail())){
                Toast.makeText(this,getString(R.string.user_profile_error),Toast.LENGTH_LONG).show();
                Log.e(TAG,"empty email in HomeFragment onCreate()");
                startActivity(new Intent(this, LandingActivity.class));
                finish();
            }else {
                loadWhatsNewDataSet(UserModel.toUser(user));
                loadPlaylistsDataSet(UserModel.toUser(user));
                loadAlbumsDataSet(UserModel.toUser(user));
            }
        }else{
            Toast.makeText(this,getString(R.string.user_profile_error),Toast.LENGTH_LONG).show();
            Log.e(TAG,"null user observed in HomeFragment onCreate()");
            startActivity(new Intent(this, LandingActivity.class));
            finish();
        }
    }

    /**
     * With a connection, asks the service to load what's new and clears firstTime; offline, shows
     * the discovery error dialog and the reload button.
     */
    private void loadWhatsNewDataSet(User theUser){
        if(connectionAvailable()) {
            if(musicService != null) {
                musicService.loadWhatsNew(theUser);
            }
            firstTime = false;
        }else{
            dialogManager.createDialog(getString(R.string.connection_not_available_discovery),
                    R.string.ok,
                    getString(R.string.network));

            if(HomeFragment.getInstance() != null) {
                HomeFragment.getInstance().mReloadButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike the what's-new loader, the playlist and album loaders do nothing at all when offline.
     */
    private void loadPlaylistsDataSet(User theUser){
        if(connectionAvailable()) {
            if(musicService != null) {
                musicService.loadPlaylists(theUser);
            }
        }
    }

    private void loadAlbumsDataSet(User theUser){
        if(connectionAvailable()) {
            if(musicService != null) {
                musicService.loadAlbums(theUser);
            }
        }
    }

    /**
     * Shows one network-problem dialog at a time; its button broadcasts replayIntent, dismisses
     * the dialog and reopens the door for the next one.
     */
    public void showNetworkErrorDialog(){
        if(!isShowingNetworkErrorDialog) {
            new DialogManager(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendBroadcast(replayIntent);
                    dialog.dismiss();
                    isShowingNetworkErrorDialog = false;
                }
            })
                    .createDialog(getString(R.string.network_problem),
                            R.string.ok,
                            getString(R.string.network));
            isShowingNetworkErrorDialog = true;
        }else{
            isShowingNetworkErrorDialog = true;
        }
    }

    /**
     * Only "poor" and "moderate" open a dialog; "excellent" and "unknown" do nothing when the
     * indicator is tapped.
     */
    private void showConnectionStatusDialog(){
        if(connectionStatus.equals("poor")){
            new DialogManager(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        // -3 and -1 match DialogInterface.BUTTON_NEUTRAL and BUTTON_POSITIVE,
                        // opening Wi-Fi settings or the upgrade screen; which label sits on which
                        // button is decided by DialogManager.createDialog.
                        case -3:
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            break;
                        case -1:
                            startActivity(new Intent(DashboardActivity.this,SubscriptionUpgradeActivity.class));
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            }).createDialog(getString(R.string.poor_connection_switch),
                            getString(R.string.ok),
                            getString(R.string.upgrade),
                            getString(R.string.wifi),
                            getString(R.string.network));
        }else if(connectionStatus.equals("moderate")){
            new DialogManager(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case -3:
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            break;
                        case -1:
                            startActivity(new Intent(DashboardActivity.this,SubscriptionUpgradeActivity.class));
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            }).createDialog(getString(R.string.moderate_connection_switch),
                    getString(R.string.ok),
                    getString(R.string.upgrade),
                    getString(R.string.wifi),
                    getString(R.string.network));
        }else if(connectionStatus.equals("excellent")){

        }
    }

    /**
     * Icon colours for the three connection levels, set by changeConnectionInd.
     */
    public void showPoorConnectionIndicator(){
        networkIndicator.setImageResource(R.drawable.ic_action_network_ind_red);
    }

    public void showModerateConnectionIndicator(){
        networkIndicator.setImageResource(R.drawable.ic_action_network_ind_orange);
    }

    public void showExcellentConnectionIndicator(){
        networkIndicator.setImageResource(R.drawable.ic_action_network_ind_green);
    }

    /**
     * Reads the "Status" extra and updates the indicator and connectionStatus together; any other
     * value leaves both as they were.
     */
    private void changeConnectionInd(Intent intent){
        if(intent.getStringExtra("Status").equals("poor")){
            showPoorConnectionIndicator();
            connectionStatus = "poor";
        }else if(intent.getStringExtra("Status").equals("moderate")){
            showModerateConnectionIndicator();
            connectionStatus = "moderate";
        }else if(intent.getStringExtra("Status").equals("excellent")){
            showExcellentConnectionIndicator();
            connectionStatus = "excellent";
        }
    }

    /**
     * Builds a fresh DataConnection on every call, so each check reflects the connection at that
     * moment.
     */
    private boolean connectionAvailable(){
        DataConnection dataConnection = new DataConnection(this);
        return dataConnection.isConnected();
    }

    /**
     * Goes through HomeFragment's static instance to reload the home lists after preferences
     * change.
     */
    public void updatePreferences(){
        HomeFragment.getInstance().reloadList();
    }

    /**
     * Adds one to the shown count, treating empty text as 0: "3" becomes "4", and "" becomes "1".
     */
    public void updateFeedCounter(){
        unreadContainer.setVisibility(View.VISIBLE);
        String count = unreadCount.getText().toString();
        unreadCount.setText(String.valueOf(Integer.parseInt(count.isEmpty()? "0" : count) + 1));
    }


    /**
     * For k above 0 adds k to the shown count: "2" with k = 3 becomes "5"; for 0 or less the badge
     * is hidden but its text is kept.
     */
    public void updateFeedCounter(int k){
        if(k > 0){
            unreadContainer.setVisibility(View.VISIBLE);
            String count = unreadCount.getText().toString();
            unreadCount.setText(String.valueOf(Integer.parseInt(count.isEmpty()? "0" : count) + k));
        }else{
            unreadContainer.setVisibility(View.GONE);
        }
    }

    public void updateFeedAdapter(){
        FeedsFragment.getInstance().loadFeeds();
    }

    /**
     * Hides the badge and resets its text, so the next increment starts from the zero string
     * resource.
     */
    public void clearFeedCounter(){
        unreadContainer.setVisibility(View.GONE);
        unreadCount.setText(getString(R.string.zero));
    }

    /**
     * Reloads the my-playlist data only while that tab (index 2) is the visible one.
     */
    public void reloadMyPlaylist(){
        if(getCurrentNav() == 2){
            MyPlaylistFragment.getInstance().reLoadDataSet();
        }
    }

    /**
     * GETs the URL in params[0] on a worker thread and parses the body as JSON; any failure,
     * including a non-2xx status, is logged and null is returned.
     */
    private class GetIpApi extends AsyncTask<String, Void, JSONObject> {
        private Response response;

        public GetIpApi(){}

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject JSONObjResp = null;

            // In OkHttp a timeout of 0 means no timeout, so these calls wait as long as the server
            // takes.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .get()
                    .build();

            try{
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                String jsonData = response.body().string();
                JSONObjResp = new JSONObject(jsonData);

                response.close();
            }catch(Exception ex){
                ex.printStackTrace();
                Log.e(TAG,String.valueOf(ex.getMessage()));
            }finally{
                // The response is kept in a field so this finally block can close it on both the
                // success and the failure path.
                if(response != null) response.close();
            }

            return JSONObjResp;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if(result != null) {
                ipApi = result.optString("countryCode");
                if(!ipApi.isEmpty()){
                    if (ipApi.length() > 2) {
                        ipApi = ipApi.substring(0,2);
                    }
                }
            }
        }
    }

    /**
     * Same request and parsing as GetIpApi, but the trimmed "countryCode" goes into ipStack
     * instead.
     */
    private class GetIpStack extends AsyncTask<String, Void, JSONObject> {
        private Response response;

        public GetIpStack(){}

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject JSONObjResp = null;

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .get()
                    .build();

            try{
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                String jsonData = response.body().string();
                JSONObjResp = new JSONObject(jsonData);

                response.close();
            }catch(Exception ex){
                ex.printStackTrace();
                Log.e(TAG,String.valueOf(ex.getMessage()));
            }finally{
                if(response != null) response.close();
            }

            return JSONObjResp;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if(result != null) {
                ipStack = result.optString("countryCode");
                if(!ipStack.isEmpty()){
                    if (ipStack.length() > 2) {
                        ipStack = ipStack.substring(0,2);
                    }
                }
            }
        }
    }

    /**
     * POSTs a form with api_client_code and an Authorization header from Util.getAuthorization,
     * then passes the parsed JSON, or null on any failure, to handleCheckNewAppVersionResponse.
     */
    private class CheckNewAppVersionTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;

        public CheckNewAppVersionTask(){}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject JSONObjResp = null;

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody formBody = new FormBody.Builder()
                    .add("api_client_code","MPL3")
                    .build();

            Request request = new Request.Builder()
                    .url(params[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(formBody)
                    .build();

            try{
                response = client.newCall(request).execute();

                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                String jsonData = response.body().string();
                JSONObjResp = new JSONObject(jsonData);

                response.close();
            }catch(Exception ex){
                ex.printStackTrace();
                Log.e(TAG,String.valueOf(ex.getMessage()));
            }finally{
                if(response != null) response.close();
            }

            return JSONObjResp;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            handleCheckNewAppVersionResponse(response);
        }
    }

    /**
     * A response counts only if response_code is 200, and a missing code reads as 0; then any
     * latest_version that differs from the version string written here opens the update dialog,
     * and every other outcome goes straight to the reminder.
     */
    private void handleCheckNewAppVersionResponse(JSONObject response){
        if(response != null && 200 == response.optInt("response_code", 0)) {
            final String latestVersion = response.optString("latest_version");

            if(! latestVersion.equals("1.6.3")){
                CustomDialog.newAppVersionDialog(this, latestVersion, new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()){
                            case R.id.update:
                                // Tries the store app through a market URI and falls back to the
                                // web store page when no activity can handle it.
                                final String appPackageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                }, new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        // The reminder waits until the update dialog is dismissed, so the two
                        // dialogs never show together.
                        launchSubReminder();
                    }
                });
            }else {
                launchSubReminder();
            }
        }else{
            launchSubReminder();
        }
    }

    /**
     * Only free-plan users who have not finished a trial; the stored timestamp defaults to now, so
     * the first call always shows the reminder. Precondition: user is non-null.
     */
    private void launchSubReminder(){
        if(user.getSubscriptionPlan().equals("free") && !user.isDoneTrial()) {
            long timeStamp = SharedPref.get(this, "SubReminderTimer", System.currentTimeMillis());
            long now = System.currentTimeMillis();
            if(now >= timeStamp) {
                CustomDialog.subscriptionReminderDialog(this, new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()){
                            case R.id.upgrade:
                                startActivity(new Intent(DashboardActivity.this,SubscriptionUpgradeActivity.class));
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                }, new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {}
                });
                // Next reminder no sooner than 4 × 3,600,000 = 14,400,000 ms (four hours) later;
                // the int product fits and is widened to long when added to now.
                SharedPref.set(DashboardActivity.this, "SubReminderTimer", now+(4*3600000));
            }
        }
    }

}
