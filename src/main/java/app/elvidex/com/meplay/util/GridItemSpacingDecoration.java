package app.elvidex.com.meplay.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Offsets are in pixels. Every item gets left, right and bottom space; only position 0 also gets
 * top space, so rows sit one space apart.
 */
public class GridItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public GridItemSpacingDecoration(int leftSpace) {
        this.space = leftSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;

        // Add top margin only for the first item to avoid double space between items
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.top = space;
        } else {
            outRect.top = 0;
        }
    }
}
