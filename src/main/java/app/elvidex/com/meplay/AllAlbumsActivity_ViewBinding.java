/*
 * Looks up AllAlbumsActivity's views in a source view, stores them in the activity's fields and
 * routes back-button clicks to goBack; unbind later reverses all of it and may run only once.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds AllAlbumsActivity's back button, title and list. All are required, so a missing view id
 * fails at bind time.
 */
public class AllAlbumsActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
    private AllAlbumsActivity target;

    private View backButtonView;

    @UiThread
    public AllAlbumsActivity_ViewBinding(AllAlbumsActivity target) {
        // The one-argument form searches the activity's whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AllAlbumsActivity_ViewBinding(final AllAlbumsActivity target, View source) {
        // The base class binds its own views first.
        super(target, source);

        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'goBack'");
        target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
        // Kept so unbind can remove the listener.
        backButtonView = view;
        // Repeat taps in quick succession are dropped, so goBack runs once per tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.goBack();
            }
        });
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        AllAlbumsActivity target = this.target;
        // A null target marks bindings already cleared, so a second unbind fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.backButton = null;
        target.title = null;
        target.list = null;

        // Removing the listener lets the view stop holding the activity.
        backButtonView.setOnClickListener(null);
        backButtonView = null;

        super.unbind();
    }
}
