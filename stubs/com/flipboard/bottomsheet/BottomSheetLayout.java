/*
 * Stand-in for Flipboard's bottomsheet library (bottomsheet-core): no registry serves it.
 * A small working bottom sheet: a FrameLayout (usable as a layout root) whose own children are the
 * screen's content. showWithSheetView lays a dim scrim over that content and the given view along the
 * bottom edge, at full width and its own height; a tap on the scrim or dismissSheet() removes both.
 * The sheet has a single shown state (no drag, no peek), so setPeekOnDismiss is only kept.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    private View dimView;
    private FrameLayout sheetContainer;
    private boolean peekOnDismiss;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPeekOnDismiss(boolean peekOnDismiss) {
        this.peekOnDismiss = peekOnDismiss;
    }

    /** Shows sheetView at the bottom, replacing any sheet already shown. */
    public void showWithSheetView(View sheetView) {
        dismissSheet();

        dimView = new View(getContext());
        dimView.setBackgroundColor(0x80000000);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The clickable container keeps taps on the sheet from reaching the scrim beneath it.
        sheetContainer = new FrameLayout(getContext());
        sheetContainer.setClickable(true);
        if (sheetView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheetView.getParent()).removeView(sheetView);
        }
        sheetContainer.addView(sheetView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(sheetContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismissSheet() {
        if (sheetContainer != null) {
            sheetContainer.removeAllViews();
            removeView(sheetContainer);
            sheetContainer = null;
        }
        if (dimView != null) {
            removeView(dimView);
            dimView = null;
        }
    }
}
