/*
 * ButterKnife binding for AllLayerContentActivity. The constructor binds the superclass views
 * first, then copies required views into the activity's fields and sends back-button clicks to
 * goBack. unbind clears those fields and the click listener, and a second call fails.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AllLayerContentActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
    private AllLayerContentActivity target;

    /**
     * Keeps the back button so unbind can remove its click listener.
     */
    private View view7f09006b;

    @UiThread
    public AllLayerContentActivity_ViewBinding(AllLayerContentActivity target) {
        // With no explicit source, views are searched under the window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AllLayerContentActivity_ViewBinding(final AllLayerContentActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        // Fails with a message naming the field and the method if the layout has no back_button
        // view.
        view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'goBack'");
        target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
        view7f09006b = view;
        // ButterKnife's debouncing listener ignores repeated taps that arrive in quick succession.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.goBack();
            }
        });
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        AllLayerContentActivity target = this.target;
        // A null target means unbind has already run; it is cleared before the fields so that a
        // repeated call fails immediately.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.backButton = null;
        target.list = null;
        target.title = null;
        target.progressBar = null;

        view7f09006b.setOnClickListener(null);
        view7f09006b = null;

        // The superclass unbind runs last, after this class's own bindings have been cleared.
        super.unbind();
    }
}
