/*
 * Draws the arc from geometry worked out in onMeasure and turns touches into progress. onMeasure
 * sets the centre, radius and bounds that both onDraw and updateOnTouch read, so until the first
 * measure they are all zero. A drag sends onStartTrackingTouch, then one onProgressChanged per
 * accepted down or move, then onStopTrackingTouch. Every progress change goes through
 * updateProgress, which clamps the value, notifies the listener and then calls updateSweep, which
 * turns progress into the sweep angle and redraws.
 */
package app.elvidex.com.meplay.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * The player's circular seek control: an arc with a progress arc and a thumb at its end, from 0
 * to max. The arc starts 100 degrees anticlockwise from 12 o'clock and sweeps 280 degrees
 * clockwise, the same span the player turns its rotor through (-100 to 180 degrees).
 * Dragging along the arc moves the progress; a touch near the centre or in the gap is ignored.
 */
public class SeekArc extends View {

    /**
     * Angles in degrees, clockwise from 12 o'clock.
     */
    private static final float START_ANGLE = -100f;
    /**
     * The start plus the sweep is 180 degrees, so an 80-degree gap is left between the arc's end
     * and its start.
     */
    private static final float SWEEP_ANGLE = 280f;

    private static final int ARC_WIDTH_DP = 2;
    private static final int PROGRESS_WIDTH_DP = 4;
    private static final int THUMB_RADIUS_DP = 8;

    private final Paint arcPaint;
    private final Paint progressPaint;
    private final Paint thumbPaint;
    private final float thumbRadius;
    private final RectF arcRect = new RectF();

    private int max = 100;
    private int progress = 0;
    /**
     * Derived as progress / max * SWEEP_ANGLE and written only by updateSweep, so it stays in step
     * with progress and max.
     */
    private float progressSweep = 0;
    /**
     * These four are written only in onMeasure.
     */
    private float centerX;
    private float centerY;
    private float arcRadius;
    private float touchIgnoreRadius;

    private OnSeekArcChangeListener onSeekArcChangeListener;

    public interface OnSeekArcChangeListener {

        /**
         * Called for every progress change: fromUser is true for a drag and false for
         * setProgress.
         */
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        int accent = Color.parseColor("#1E88E5");
        TypedValue value = new TypedValue();
        // The accent is used only when the theme's colorAccent resolves to a plain colour int; any
        // other kind of value keeps the fallback colour.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            accent = value.data;
        }

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(Color.parseColor("#BDBDBD"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(ARC_WIDTH_DP * density);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(accent);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(PROGRESS_WIDTH_DP * density);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(accent);
        thumbPaint.setStyle(Paint.Style.FILL);

        thumbRadius = THUMB_RADIUS_DP * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int side = Math.min(width - getPaddingLeft() - getPaddingRight(),
                height - getPaddingTop() - getPaddingBottom());

        centerX = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f;
        centerY = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2f;
        // The radius is inset by the larger of the thumb radius and half the progress stroke, so
        // neither is clipped at the edge. For example, a 200 px side at density 2 gives 100 -
        // max(16, 4) = 84. It is floored at 0 when padding leaves too little room.
        arcRadius = Math.max(0, side / 2f - Math.max(thumbRadius, progressPaint.getStrokeWidth() / 2f));
        arcRect.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
        // With a radius of 84, touches closer than 21 px to the centre are ignored.
        touchIgnoreRadius = arcRadius / 4;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Canvas angles count from 3 o'clock, 90 degrees after 12 o'clock.
        float canvasStart = START_ANGLE - 90;
        canvas.drawArc(arcRect, canvasStart, SWEEP_ANGLE, false, arcPaint);
        canvas.drawArc(arcRect, canvasStart, progressSweep, false, progressPaint);

        // The thumb sits at the end of the progress arc. At 50 of 100 the sweep is 140, so the
        // thumb is at -190 + 140 = -50 canvas degrees.
        double thumbAngle = Math.toRadians(canvasStart + progressSweep);
        float thumbX = (float) (centerX + arcRadius * Math.cos(thumbAngle));
        float thumbY = (float) (centerY + arcRadius * Math.sin(thumbAngle));
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // This keeps a scrolling parent from taking over the drag partway through.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (onSeekArcChangeListener != null) {
                    onSeekArcChangeListener.onStartTrackingTouch(this);
                }
                // The down event also seeks, so a single tap on the arc moves the progress.
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (onSeekArcChangeListener != null) {
                    onSeekArcChangeListener.onStopTrackingTouch(this);
                }
                // This clears the pressed state that updateOnTouch sets.
                setPressed(false);
                break;
            default:
                break;
        }
        // Every action is consumed while enabled, so this view keeps getting the move and up
        // events.
        return true;
    }

    private void updateOnTouch(MotionEvent event) {
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;
        if (Math.hypot(x, y) < touchIgnoreRadius) {
            return;
        }
        setPressed(true);
        // atan2(x, -y) is the angle clockwise from 12 o'clock.
        double touchAngle = Math.toDegrees(Math.atan2(x, -y));
        // Java's % keeps the sign, so 360 is added before the second % to bring the result into 0
        // to 360. A touch at 9 o'clock is -90 degrees, giving 10; a touch at 7 o'clock is about
        // -150, giving 310, which lies in the gap.
        double fromStart = ((touchAngle - START_ANGLE) % 360 + 360) % 360;
        if (fromStart > SWEEP_ANGLE) {
            return;
        }
        // For example, fromStart 140 with max 100 gives progress 50.
        updateProgress((int) Math.round(fromStart / SWEEP_ANGLE * max), true);
    }

    private void updateProgress(int newProgress, boolean fromUser) {
        // The listener gets the clamped value, and it is called even when the progress did not
        // change.
        progress = Math.max(0, Math.min(newProgress, max));
        if (onSeekArcChangeListener != null) {
            onSeekArcChangeListener.onProgressChanged(this, progress, fromUser);
        }
        updateSweep();
    }

    private void updateSweep() {
        // When max is 0 the sweep is 0, where the division would otherwise give NaN.
        progressSweep = max > 0 ? (float) progress / max * SWEEP_ANGLE : 0;
        invalidate();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.onSeekArcChangeListener = listener;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sets the progress that fills the whole arc; a current progress above it is cut down to it.
     */
    public void setMax(int max) {
        this.max = Math.max(0, max);
        // Progress cut down here is not reported to the listener.
        progress = Math.min(progress, this.max);
        updateSweep();
    }
}
