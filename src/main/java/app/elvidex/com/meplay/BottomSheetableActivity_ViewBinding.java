/*
 * Wires BottomSheetableActivity's views, click handlers and drawables from a view hierarchy, and
 * later undoes that wiring. The constructor looks up each id and stores the result in the target's
 * field. Each found clickable view gets a listener that forwards to the matching handler and is
 * remembered so unbind can detach it. unbind clears the fields and listeners and works only once;
 * a second call throws.
 */
package app.elvidex.com.meplay;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BottomSheetableActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null here means the bindings are already released.
     */
    private BottomSheetableActivity target;

    /**
     * Kept only so unbind can remove the click listeners from them.
     */
    private View bottomSheetView;
    private View forwardView;
    private View backwardView;
    private View playPauseView;
    private View expandBottomSheetView;

    @UiThread
    public BottomSheetableActivity_ViewBinding(BottomSheetableActivity target) {
        // Uses the window's decor view as the root, so the whole activity layout is searched.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BottomSheetableActivity_ViewBinding(final BottomSheetableActivity target, View source) {
        this.target = target;

        View view;
        view = source.findViewById(R.id.expand_bottom_sheet);
        // The view is null when the layout lacks the id; the listener is attached and the view
        // remembered only when it was found.
        target.showPlayerButton = Utils.castView(view, R.id.expand_bottom_sheet, "field 'showPlayerButton'", ImageView.class);
        if (view != null) {
            expandBottomSheetView = view;
            // ButterKnife's debouncing listener ignores repeat taps that arrive before it
            // re-enables, so one tap triggers one handler call.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onShowPlayerButtonClicked();
                }
            });
        }
        view = source.findViewById(R.id.bottom_player_pause);
        target.playPauseBtn = Utils.castView(view, R.id.bottom_player_pause, "field 'playPauseBtn'", ImageView.class);
        if (view != null) {
            playPauseView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onPlayPauseBtnClicked();
                }
            });
        }
        view = source.findViewById(R.id.bottom_sheet);
        target.bottomSheet = Utils.castView(view, R.id.bottom_sheet, "field 'bottomSheet'", LinearLayout.class);
        if (view != null) {
            bottomSheetView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onBottomSheetClicked();
                }
            });
        }
        // Title and subtitle are optional lookups with no listener, so they are not tracked for
        // unbind.
        target.bottomTitle = Utils.findOptionalViewAsType(source, R.id.bottom_title, "field 'bottomTitle'", TextView.class);
        target.bottomSubtitle = Utils.findOptionalViewAsType(source, R.id.bottom_subtitle, "field 'bottomSubtitle'", TextView.class);
        view = source.findViewById(R.id.bottom_player_forward);
        target.forwardButton = Utils.castView(view, R.id.bottom_player_forward, "field 'forwardButton'", ImageView.class);
        if (view != null) {
            forwardView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onNextButtonClicked();
                }
            });
        }
        view = source.findViewById(R.id.bottom_player_backward);
        target.backwardButton = Utils.castView(view, R.id.bottom_player_backward, "field 'backwardButton'", ImageView.class);
        if (view != null) {
            backwardView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onPreviousButtonClicked();
                }
            });
        }
        // The drawables are loaded from the source's context whether or not the mini-player views
        // exist.
        Context context = source.getContext();
        target.pause = ContextCompat.getDrawable(context, R.drawable.player_pause);
        target.play = ContextCompat.getDrawable(context, R.drawable.player_play);
    }

    @Override
    @CallSuper
    public void unbind() {
        BottomSheetableActivity target = this.target;
        // Makes unbind single-use: the target is taken, then cleared before the fields are reset.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The view fields are nulled, but the pause and play drawables are left on the target.
        target.showPlayerButton = null;
        target.playPauseBtn = null;
        target.bottomSheet = null;
        target.bottomTitle = null;
        target.bottomSubtitle = null;
        target.forwardButton = null;
        target.backwardButton = null;

        // Removing the listeners stops these views from calling back into the released activity.
        if (expandBottomSheetView != null) {
            expandBottomSheetView.setOnClickListener(null);
            expandBottomSheetView = null;
        }
        if (playPauseView != null) {
            playPauseView.setOnClickListener(null);
            playPauseView = null;
        }
        if (bottomSheetView != null) {
            bottomSheetView.setOnClickListener(null);
            bottomSheetView = null;
        }
        if (forwardView != null) {
            forwardView.setOnClickListener(null);
            forwardView = null;
        }
        if (backwardView != null) {
            backwardView.setOnClickListener(null);
            backwardView = null;
        }
    }
}
