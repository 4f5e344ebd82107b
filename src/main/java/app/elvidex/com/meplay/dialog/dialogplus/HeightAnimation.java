/*
 * Animates a view's layout height linearly between two values, rewriting the height on each frame
 * and requesting a new layout so it takes effect.
 */
package app.elvidex.com.meplay.dialog.dialogplus;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class HeightAnimation extends Animation {

    protected final int originalHeight;
    protected final View view;
    protected float perValue;

    public HeightAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.originalHeight = fromHeight;
        this.perValue = toHeight - fromHeight;
    }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // Example: from 100 to 300 at time 0.5 gives 100 + 200 * 0.5 = 200.
    view.getLayoutParams().height = (int) (originalHeight + perValue * interpolatedTime);
    view.requestLayout();
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
