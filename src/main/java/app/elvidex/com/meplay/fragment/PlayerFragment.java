/*
 * Shows the current track as a rotating rotor and an arc seek bar, driven by the player held by
 * DashboardActivity's music service. While playback runs, a CountDownTimer polls the player
 * position into the SeekArc every 500 ms. The SeekArc's change listener then updates the time
 * label and the rotor angle, and dragging the arc seeks the player. Taps and playback-state
 * callbacks switch the play/pause icon and start or stop the timer, and isTiming keeps a second
 * timer from starting. Metadata callbacks reset the track length, the arc maximum and the degrees
 * per millisecond, and a static helper starts an S3 download into the cache directory.
 */
package app.elvidex.com.meplay.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.MyApplication;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.util.LogHelper;
import app.elvidex.com.meplay.util.SeekArc;
import app.elvidex.com.meplay.util.StringUtil;

import butterknife.BindDrawable;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;

public class PlayerFragment extends BaseFragment {
    private static final String TAG = "PlayerFragment";

    @BindDrawable(R.drawable.player_pause)
    Drawable pause;

    @BindDrawable(R.drawable.player_play)
    Drawable play;
    @BindView(R.id.rotor)
    FrameLayout rotor;
    @BindView(R.id.buffering_progress_bar)
    ProgressBar bufferingProgressBar;
    @BindView(R.id.rotor_player_pause)
    ImageView rotorPlayerPause;
    @BindView(R.id.seekArc)
    SeekArc seekArc;
    @BindView(R.id.current_time)
    TextView currentTime;
    @BindView(R.id.total_time)
    TextView totalTime;

    /**
     * Polls the playback position; getTimer replaces it whenever isTiming is false, and pausing or
     * stopping cancels it.
     */
    CountDownTimer timer;

    private static final float INITIAL_ANGLE = -100;
    /**
     * The end angle works out to 180, so a whole track sweeps the rotor through 280 degrees
     * starting from -100.
     */
    private static final float FINAL_ANGLE = INITIAL_ANGLE + 180 + 100;
    /**
     * Track length in milliseconds, set in onCreateView and onMetadataChanged and also used as the
     * SeekArc maximum.
     */
    long duration = 0;
    // Degrees of rotor rotation per millisecond of track position
    float rotorAngleSteps = (FINAL_ANGLE - INITIAL_ANGLE) / duration;

    /**
     * True while the current timer runs; every start is guarded by it, so taps and state callbacks
     * never run parallel timers.
     */
    private boolean isTiming;

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    @OnClick(R.id.rotor_player_pause)
    void pauseClicked() {
        DashboardActivity dashboard = DashboardActivity.getInstance();
        if (dashboard != null) {
            // Toggles on the player's play-when-ready flag: a playing player becomes paused with
            // the play icon and a stopped timer, and a paused one resumes with polling restarted.
            if (dashboard.musicService.getPlayer().getPlayWhenReady()) {
                dashboard.musicService.getPlayer().setPlayWhenReady(false);
                rotorPlayerPause.setImageDrawable(play);
                if (timer != null) timer.cancel();
                isTiming = false;
            } else {
                dashboard.musicService.getPlayer().setPlayWhenReady(true);
                rotorPlayerPause.setImageDrawable(pause);
                if (!isTiming) getTimer().start();
                isTiming = true;
            }
        } else
            Toast.makeText(getContext(), "Player not yet ready!", Toast.LENGTH_SHORT).show();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.layout_player_circle, container, false);
        // The returned Unbinder later nulls these view fields, which is why updateUiWith checks
        // them for null.
        unbinder = ButterKnife.bind(this, rootView);
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            long start = 0;

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // This fires both for user drags and for the timer's setProgress calls, so the
                // label and the rotor follow either source.
                updateUiWith(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                try {
                    DashboardActivity dashboard = DashboardActivity.getInstance();
                    // Remembers the playback position when the drag begins; any player exception
                    // is swallowed and leaves start unchanged.
                    if (dashboard != null) start = dashboard.musicService.getPlayer().getCurrentPosition();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                try {
                    DashboardActivity dashboard = DashboardActivity.getInstance();
                    // A seek happens only if the drop point is more than one second from the start
                    // position: with start 30000, a drop at 30800 does nothing and a drop at 31500
                    // seeks.
                    if (dashboard != null)
                        if (Math.abs(seekArc.getProgress() - start) > 1000)
                            dashboard.musicService.getPlayer().seekTo(seekArc.getProgress());
                } catch (Exception ignored) {
                }
            }
        });
        seekArc.setProgress((int) 0);
        DashboardActivity dashboard = DashboardActivity.getInstance();
        if (dashboard != null) {
            // A player not set to play shows the spinner and the play icon; otherwise the spinner
            // is removed with GONE and polling starts.
            if (!dashboard.musicService.getPlayer().getPlayWhenReady()) {
                bufferingProgressBar.setVisibility(View.VISIBLE);
                rotorPlayerPause.setImageDrawable(play);
                if (timer != null) timer.cancel();
                isTiming = false;
            } else {
                bufferingProgressBar.setVisibility(View.GONE);
                if (!isTiming) getTimer().start();
                isTiming = true;
            }
            // StringUtil.fromDuration turns the song's duration into a number used as
            // milliseconds, the same unit as the player positions fed to the SeekArc.
            duration = StringUtil.fromDuration(dashboard.musicService.getCurrentSong().getDuration());
            totalTime.setText(StringUtil.getTimeFrom(duration));
            // Spreads the 280-degree sweep over the track, e.g. 280 / 200000 ms = 0.0014 degrees
            // per millisecond.
            rotorAngleSteps = (FINAL_ANGLE - INITIAL_ANGLE) / duration;
            seekArc.setMax((int) duration);
        }
        return rootView;
    }

    private void updateUiWith(long value) {
        if (currentTime != null && rotor != null) {
            currentTime.setText(StringUtil.getTimeFrom(value));
            // Linear map from position to angle: halfway through a 200000 ms track, -100 + 0.0014
            // * 100000 = 40 degrees.
            rotor.setRotation(INITIAL_ANGLE + rotorAngleSteps * value);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling stops while the fragment is not visible; the next tap or PLAYING callback builds
        // a fresh timer.
        if (timer != null) timer.cancel();
        isTiming = false;
    }

    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        if (getActivity() == null || state == null) return;
        boolean paused = false;
        // Any state other than PLAYING, buffering and stopped included, counts as paused; only
        // ERROR also logs and shows its message.
        if (state.getState() != PlaybackStateCompat.STATE_PLAYING) {
            paused = true;
            if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
                LogHelper.e(TAG, "error playbackstate: ", state.getErrorMessage());
                Toast.makeText(getActivity(), state.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // The spinner is visible only while buffering and is otherwise INVISIBLE, keeping its
        // layout space, unlike the GONE used in onCreateView.
        bufferingProgressBar.setVisibility(state.getState() == PlaybackStateCompat.STATE_BUFFERING ?
                View.VISIBLE : View.INVISIBLE);

        if (paused) {
            rotorPlayerPause.setImageDrawable(play);
            if (timer != null) timer.cancel();
            isTiming = false;
        } else {
            rotorPlayerPause.setImageDrawable(pause);
            if (!isTiming) getTimer().start();
            isTiming = true;
        }
    }

    private CountDownTimer getTimer() {
        // A new timer is built when none exists or the old one is not running, so a cancelled
        // timer is never restarted; the Long.MAX_VALUE length makes it keep ticking every 500 ms.
        if (timer == null || !isTiming)
            timer = new CountDownTimer(Long.MAX_VALUE, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Copies the player position into the SeekArc, which in turn calls
                    // updateUiWith; with no dashboard the arc returns to 0 and the timer cancels
                    // itself.
                    DashboardActivity dashboard = DashboardActivity.getInstance();
                    if (dashboard != null)
                        seekArc.setProgress((int) dashboard.musicService.getPlayer().getCurrentPosition());
                    else {
                        seekArc.setProgress(0);
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // The arc is reset, and clearing isTiming lets getTimer build a replacement.
                    seekArc.setProgress(0);
                    isTiming = false;
                }
            };
        return timer;
    }

    public static Uri downloadMusic(Context context) {
        // The name gets a random prefix from 0 to 99, e.g. 42cached.mp3, so calls land on one of
        // at most 100 cache files.
        File fileName = new File(context.getCacheDir(), (int) (Math.random() * 100) + "cached.mp3");

        // Starts a transfer through the app's shared TransferUtility, using a fixed bucket and
        // key.
        TransferObserver transferObserver = MyApplication.getTransferUtility().download(
                "me-data-destination",
                "dep-4/5/6/3/4/5054960344365/resources/QZ2GW1700182_A34371820760088_T34371915600033.mp3",
                fileName);

        // The listener only logs state changes, byte progress and errors; the Uri below is
        // returned at once, while the transfer may still be running.
        transferObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.e("dev", String.format("Audio %d StateChanged: %s", id, state.toString()));
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.e("dev", String.format("Audio %d Progress: %d / %d", id, bytesCurrent, bytesTotal));
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("dev", String.format("Audio %d Exception: %s", id, ex.getMessage()));
                ex.printStackTrace();
            }

        });

        return Uri.fromFile(fileName);
    }

    public void onMetadataChanged(MediaMetadataCompat metadata) {
        // The duration in milliseconds is read from the metadata. The total label, degrees per
        // millisecond and arc maximum are refreshed together so they agree.
        this.duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        totalTime.setText(StringUtil.getTimeFrom(duration));
        rotorAngleSteps = (FINAL_ANGLE - INITIAL_ANGLE) / duration;
        seekArc.setMax((int) duration);
    }
}
