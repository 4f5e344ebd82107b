package app.elvidex.com.meplay.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Offsets are in pixels. Every item gets left, right and bottom space; only the first row also gets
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

        // Add top margin only for the first row to avoid double space between items
        int position = parent.getChildLayoutPosition(view);
        boolean firstRow = position == 0;
        if (position >= 0 && parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) parent.getLayoutManager();
            firstRow = grid.getSpanSizeLookup().getSpanGroupIndex(position, grid.getSpanCount()) == 0;
        }
        if (firstRow) {
            outRect.top = space;
        } else {
            outRect.top = 0;
        }
    }
}
