package app.elvidex.com.meplay.image.de.hdodenhof.circleimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for de.hdodenhof's CircleImageView, so layouts and code can use it from this
 * package.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
