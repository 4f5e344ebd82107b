/*
 * Connects PlayerFragment's view and drawable fields to its inflated layout and sends taps on the
 * play/pause image to pauseClicked. The constructor looks up each required view by id and fails
 * with the given field description if one is missing or has the wrong type. It also keeps the
 * clickable view so that unbind can detach its listener and null the view fields.
 */
package app.elvidex.com.meplay.fragment;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.util.SeekArc;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PlayerFragment_ViewBinding implements Unbinder {
  private PlayerFragment target;

  private View rotorPlayerPauseView;

  @UiThread
  public PlayerFragment_ViewBinding(final PlayerFragment target, View source) {
    this.target = target;

    View view;
    target.rotor = Utils.findRequiredViewAsType(source, R.id.rotor, "field 'rotor'", FrameLayout.class);
    target.bufferingProgressBar = Utils.findRequiredViewAsType(source, R.id.buffering_progress_bar, "field 'bufferingProgressBar'", ProgressBar.class);
    // One lookup serves both the field and the click handler, so its description names both.
    view = Utils.findRequiredView(source, R.id.rotor_player_pause, "field 'rotorPlayerPause' and method 'pauseClicked'");
    target.rotorPlayerPause = Utils.castView(view, R.id.rotor_player_pause, "field 'rotorPlayerPause'", ImageView.class);
    rotorPlayerPauseView = view;
    // DebouncingOnClickListener suppresses a second tap that arrives before the first is handled,
    // so one double tap does not toggle playback twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pauseClicked();
      }
    });
    target.seekArc = Utils.findRequiredViewAsType(source, R.id.seekArc, "field 'seekArc'", SeekArc.class);
    target.currentTime = Utils.findRequiredViewAsType(source, R.id.current_time, "field 'currentTime'", TextView.class);
    target.totalTime = Utils.findRequiredViewAsType(source, R.id.total_time, "field 'totalTime'", TextView.class);

    Context context = source.getContext();
    // The drawables come from the layout's context through ContextCompat.
    target.pause = ContextCompat.getDrawable(context, R.drawable.player_pause);
    target.play = ContextCompat.getDrawable(context, R.drawable.player_play);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerFragment target = this.target;
    // Since target is nulled on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the views lets the fragment's null checks notice a torn-down layout; the drawable
    // fields keep their values.
    target.rotor = null;
    target.bufferingProgressBar = null;
    target.rotorPlayerPause = null;
    target.seekArc = null;
    target.currentTime = null;
    target.totalTime = null;

    rotorPlayerPauseView.setOnClickListener(null);
    rotorPlayerPauseView = null;
  }
}
