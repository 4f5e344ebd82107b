/*
 * Base activity for screens that show a mini-player bottom sheet, with play/pause, next and
 * previous buttons and a title and subtitle. When a subclass calls setContentView with a layout
 * id, the views are bound and a BottomSheetBehavior is created if the layout has a bottom_sheet.
 * onStart asks DashboardActivity's music service whether to show or hide the sheet and then
 * refreshes its icon and texts. Button taps either broadcast one of the three action strings or
 * open PlayerActivity. A static reference to the latest created or started instance is reachable
 * through getInstance.
 */
package app.elvidex.com.meplay;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.transition.TransitionManager;

import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.LogHelper;

import butterknife.BindDrawable;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public abstract class BottomSheetableActivity extends AppCompatActivity {

    public static final String TAG = BottomSheetableActivity.class.getSimpleName();
    /**
     * Used as broadcast intent actions by the button handlers, so any receiver must register these
     * exact strings.
     */
    public static final String EXT_ACTION_PAUSE_PLAY = "app.elvidex.com.meplay.EXT_PAUSE_PLAY";
    public static final String EXT_ACTION_NEXT = "app.elvidex.com.meplay.EXT_NEXT";
    public static final String EXT_ACTION_PREV = "app.elvidex.com.meplay.EXT_PREVIOUS";
    /**
     * Holds the most recently created or started instance. It is assigned in onCreate and onStart
     * and cleared in onDestroy while it still refers to the destroyed instance.
     */
    private static BottomSheetableActivity sActivity;
    /**
     * Set to true in onStart; it is public so other code can read it.
     */
    public boolean active = false;
    /**
     * Stays null until setContentView finds a bottom_sheet view; hide and show touch it only after
     * checking bottomSheet for null.
     */
    protected BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    protected SongData currentSong;

    /**
     * Every bound view is nullable so layouts without a mini player still bind; each use checks
     * for null.
     */
    @BindView(R.id.expand_bottom_sheet)
    @Nullable
    protected ImageView showPlayerButton;
    @BindView(R.id.bottom_player_pause)
    @Nullable
    protected ImageView playPauseBtn;
    @BindView(R.id.bottom_sheet)
    @Nullable
    protected LinearLayout bottomSheet;
    @BindView(R.id.bottom_title)
    @Nullable
    protected TextView bottomTitle;
    @BindView(R.id.bottom_subtitle)
    @Nullable
    protected TextView bottomSubtitle;
    @BindView(R.id.bottom_player_forward)
    @Nullable
    protected ImageView forwardButton;

    @BindView(R.id.bottom_player_backward)
    @Nullable
    protected ImageView backwardButton;
    /**
     * Swapped into playPauseBtn: the pause image when the service reports it is ready, the play
     * image otherwise.
     */
    @BindDrawable(R.drawable.player_pause)
    Drawable pause;
    @BindDrawable(R.drawable.player_play)
    Drawable play;
    /**
     * Built once in onCreate and reused for every click, so the click handlers rely on onCreate
     * having run.
     */
    private Intent pausePlayIntent;
    private Intent nextSongIntent;
    private Intent previousSongIntent;

    public static BottomSheetableActivity getInstance() {
        return sActivity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pausePlayIntent = new Intent(EXT_ACTION_PAUSE_PLAY);
        nextSongIntent = new Intent(EXT_ACTION_NEXT);
        previousSongIntent = new Intent(EXT_ACTION_PREV);
        // Assigned here and again in onStart, so an activity that comes back to the front becomes
        // the current instance again.
        sActivity = this;
    }

    @Override
    protected void onDestroy() {
        // The identity check stops an older instance being destroyed from clearing a newer one
        // that has already replaced it.
        if (sActivity == this) {
            sActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Binding has to follow super.setContentView because the views are looked up in the layout
        // it has just inflated; only this layout-id overload binds.
        ButterKnife.bind(this);

        if (bottomSheet != null) bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        sActivity = this;

        // No dashboard or no service hides the sheet. A paused or ready service shows it, shows
        // the alternate ad view and refreshes the controls. A service that is neither leaves the
        // sheet as it was.
        DashboardActivity activity = DashboardActivity.getInstance();
        Log.e(TAG, "This lot ran");
        if (activity != null) {
            if (activity.musicService != null) {
                if (activity.musicService.getPaused() || activity.musicService.getReadyState()) {
                    showPlaybackControls();
                    activity.showAlternateAdView();
                    updateBottomControls();
                    Log.e(TAG, "This lot ran as well");
                }
            } else {
                hidePlaybackControls();
            }
        } else {
            hidePlaybackControls();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Resets the flag on the running service singleton, if there is one, each time this screen
        // stops.
        if (MusicService.getInstance() != null) {
            MusicService.getInstance().unSignedInDeepLinkCheck = false;
        }
    }

    /**
     * Animates the parent's layout change, removes the sheet, drops the peek height to zero and
     * clears the bottom padding so the content fills the screen again.
     */
    protected void hidePlaybackControls() {
        if (bottomSheet != null) {
            if (Build.VERSION.SDK_INT == 19) {
                TransitionManager.beginDelayedTransition((ViewGroup) bottomSheet.getParent());
            } else {
                TransitionManager.beginDelayedTransition((ViewGroup) bottomSheet.getParent());
            }
            bottomSheet.setVisibility(View.GONE);

            bottomSheetBehavior.setPeekHeight(0);
            padContentFrameBottom(0);
        }
    }

    protected void showPlaybackControls() {
        if (bottomSheet != null) {
            TransitionManager.beginDelayedTransition((ViewGroup) bottomSheet.getParent());
            bottomSheet.setVisibility(View.VISIBLE);

            // Peek is 80dp and the content padding 64dp; at density 2.0 that gives 160px and
            // 128px.
            bottomSheetBehavior.setPeekHeight(dpToPx(80));
            padContentFrameBottom(dpToPx(64));
        }
    }

    /**
     * Keeps the left, top and right padding and replaces only the bottom; does nothing if the
     * layout has no content_frame.
     */
    protected void padContentFrameBottom(int padding) {
        View contentFrame = findViewById(R.id.content_frame);
        if (contentFrame != null) {
            contentFrame.setPadding(contentFrame.getPaddingLeft(), contentFrame.getPaddingTop(), contentFrame.getPaddingRight(), padding);
        }
    }

    public int dpToPx(int dp) {
        // The cast truncates, so 80dp at density 1.33 gives 106.4, which becomes 106px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @OnClick(R.id.bottom_player_pause)
    @Optional
    public void onPlayPauseBtnClicked() {
        LogHelper.d(TAG, "onPlayPauseBtnClicked");
        sendBroadcast(pausePlayIntent);
    }

    @OnClick(R.id.bottom_player_backward)
    @Optional
    public void onPreviousButtonClicked() {
        LogHelper.d(TAG, "onPreviousBtnClick");
        sendBroadcast(previousSongIntent);
    }

    @OnClick(R.id.bottom_player_forward)
    @Optional
    public void onNextButtonClicked() {
        LogHelper.d(TAG, "onNextBtnClick");
        sendBroadcast(nextSongIntent);
    }

    /**
     * Both this button and a tap on the sheet itself open PlayerActivity with the extra "Expand"
     * set to "1".
     */
    @OnClick(R.id.expand_bottom_sheet)
    @Optional
    public void onShowPlayerButtonClicked() {
        startActivity(new Intent(this, PlayerActivity.class).putExtra("Expand", "1"));
    }

    @OnClick(R.id.bottom_sheet)
    @Optional
    public void onBottomSheetClicked() {
        startActivity(new Intent(this, PlayerActivity.class).putExtra("Expand", "1"));
    }

    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest dp: 101px at density 2.0 gives 50.5 +
        // 0.5 = 51.0, so 51.
        int dp = (int) ((px / displayMetrics.density) + 0.5);
        return dp;
    }

    //keep controls in sync with current system state
    public void updateBottomControls() {
        DashboardActivity activity = DashboardActivity.getInstance();
        if (activity != null) {
            activity.musicService.getPlayer().getPlaybackState();
            // A ready state shows the pause image, meaning playback can be paused; any other state
            // shows play.
            if (activity.musicService.getReadyState()) {
                if (playPauseBtn != null) {
                    playPauseBtn.setImageDrawable(pause);
                }
            } else {
                if (playPauseBtn != null) {
                    playPauseBtn.setImageDrawable(play);
                }
            }
            // Cached in a field for subclasses. When the service has no current song, the previous
            // title and subtitle stay on screen.
            currentSong = activity.musicService.getCurrentSong();
            if (currentSong != null) {
                if (bottomTitle != null) {
                    bottomTitle.setText(currentSong.getTitle());
                }
                if (bottomSubtitle != null) {
                    bottomSubtitle.setText(currentSong.getArtist());
                }
            }
        }
    }

    public TextView getBottomTitle() {
        return bottomTitle;
    }

    public TextView getBottomSubtitle() {
        return bottomSubtitle;
    }

    @Nullable
    public ImageView getPlayPauseBtn() {
        return playPauseBtn;
    }

    /**
     * Lets callers set the icon directly without querying the service the way updateBottomControls
     * does.
     */
    public void setPlayButton() {
        if (playPauseBtn != null) {
            playPauseBtn.setImageDrawable(play);
        }
    }

    public void setPauseButton() {
        if (playPauseBtn != null) {
            playPauseBtn.setImageDrawable(pause);
        }
    }
}
