/*
 * Stand-in for the q.rorbin badgeview library (QBadgeView): no registry serves it.
 * A small working badge: bindTarget puts this view in the overlay of the target's parent, over the
 * target's bounds (it follows the target's layout), and draws a red circle with the number set by
 * setBadgeNumber at the badge gravity. A number of 0 or less draws nothing; above 99 shows "99+".
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class QBadgeView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private final Rect badgeRect = new Rect();

    private View targetView;
    private int badgeNumber;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float badgePadding;
    private boolean showShadow = true;

    private final OnLayoutChangeListener followTarget = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            layout(left, top, right, bottom);
            invalidate();
        }
    };

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        badgePadding = dp(4);
        setShadow();
    }

    /** Shows the badge over target, which must already sit in a ViewGroup. */
    public QBadgeView bindTarget(View target) {
        ViewParent parent = target.getParent();
        if (!(parent instanceof ViewGroup)) {
            throw new IllegalStateException("The badge target must have a ViewGroup parent");
        }
        if (targetView != null) {
            targetView.removeOnLayoutChangeListener(followTarget);
            ((ViewGroup) targetView.getParent()).getOverlay().remove(this);
        }
        targetView = target;
        ((ViewGroup) parent).getOverlay().add(this);
        target.addOnLayoutChangeListener(followTarget);
        layout(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        invalidate();
        return this;
    }

    public QBadgeView setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        invalidate();
        return this;
    }

    public QBadgeView setBadgePadding(float padding, boolean isDpValue) {
        badgePadding = isDpValue ? dp(padding) : padding;
        invalidate();
        return this;
    }

    public QBadgeView setBadgeNumber(int number) {
        badgeNumber = number;
        invalidate();
        return this;
    }

    public QBadgeView setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
        setShadow();
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any number of 0 or less draws nothing here, while the library shows a small dot with no
        // text for a negative number and hides the badge only at 0.
        if (badgeNumber <= 0) {
            return;
        }
        String text = badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        int height = Math.round(textHeight + 2 * badgePadding);
        int width = Math.max(height, Math.round(textPaint.measureText(text) + 2 * badgePadding));

        bounds.set(0, 0, getWidth(), getHeight());
        Gravity.apply(badgeGravity, width, height, bounds, badgeRect, getLayoutDirection());
        float radius = height / 2f;
        canvas.drawRoundRect(badgeRect.left, badgeRect.top, badgeRect.right, badgeRect.bottom, radius, radius, backgroundPaint);
        canvas.drawText(text, badgeRect.exactCenterX(), badgeRect.exactCenterY() - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }

    private void setShadow() {
        if (showShadow) {
            backgroundPaint.setShadowLayer(dp(1), 0, dp(1), 0x55000000);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        } else {
            backgroundPaint.clearShadowLayer();
            setLayerType(LAYER_TYPE_NONE, null);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
