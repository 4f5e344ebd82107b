/*
 * Connects the fragment to its inflated layout. Each required view is found by id, cast to its
 * field type and stored in the fragment, and the five buttons get listeners that route taps to
 * onShuffleOrRepeatClicked or clickActions. The clickable views are kept here so unbind can detach
 * their listeners after clearing the fragment's fields. unbind succeeds only once; a second call
 * throws.
 */
package app.elvidex.com.meplay.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PlayerExtraButtonsFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which also marks the binding as already cleared.
   */
  private PlayerExtraButtonsFragment target;

  private View shuffleClickableView;
  private View repeatClickableView;
  private View likeClickableView;
  private View shareClickableView;
  private View playlistClickableView;

  @UiThread
  public PlayerExtraButtonsFragment_ViewBinding(final PlayerExtraButtonsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an error naming the field and method if the id is absent, so a
    // layout mismatch shows up at bind time rather than as a null field.
    view = Utils.findRequiredView(source, R.id.shuffle, "field 'shuffle' and method 'onShuffleOrRepeatClicked'");
    target.shuffle = Utils.castView(view, R.id.shuffle, "field 'shuffle'", ImageView.class);
    shuffleClickableView = view;
    // The debouncing listener filters rapid repeated taps before calling the fragment's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShuffleOrRepeatClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat, "field 'repeat' and method 'onShuffleOrRepeatClicked'");
    target.repeat = Utils.castView(view, R.id.repeat, "field 'repeat'", ImageView.class);
    repeatClickableView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShuffleOrRepeatClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.like, "field 'like' and method 'clickActions'");
    target.like = Utils.castView(view, R.id.like, "field 'like'", ImageView.class);
    likeClickableView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickActions(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.share, "field 'share' and method 'clickActions'");
    target.share = Utils.castView(view, R.id.share, "field 'share'", ImageView.class);
    shareClickableView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickActions(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.playlist, "field 'playlist' and method 'clickActions'");
    target.playlist = Utils.castView(view, R.id.playlist, "field 'playlist'", ImageView.class);
    playlistClickableView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickActions(p0);
      }
    });
    // The badge has no click handler, so it is found and cast in one step.
    target.repeatBadge = Utils.findRequiredViewAsType(source, R.id.repeat_badge, "field 'repeatBadge'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerExtraButtonsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the rest so a repeated call hits the check above.
    this.target = null;

    target.shuffle = null;
    target.repeat = null;
    target.like = null;
    target.share = null;
    target.playlist = null;
    target.repeatBadge = null;

    // Removing the listeners stops these views from holding the anonymous listeners, each of which
    // references the fragment.
    shuffleClickableView.setOnClickListener(null);
    shuffleClickableView = null;
    repeatClickableView.setOnClickListener(null);
    repeatClickableView = null;
    likeClickableView.setOnClickListener(null);
    likeClickableView = null;
    shareClickableView.setOnClickListener(null);
    shareClickableView = null;
    playlistClickableView.setOnClickListener(null);
    playlistClickableView = null;
  }
}
