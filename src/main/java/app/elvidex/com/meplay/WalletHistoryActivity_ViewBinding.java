/*
 * Connects WalletHistoryActivity's annotated fields to the views in its layout, wires the back
 * button to goBack, and clears all of this again on unbind. The constructor looks up each required
 * view in the source view, which by default is the window's decor view, and assigns it to the
 * activity. unbind sets every field to null and detaches the click listener, and it may run only
 * once.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WalletHistoryActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
    private WalletHistoryActivity target;

    /**
     * Kept so unbind can remove the click listener set on the back button.
     */
    private View view2131296363;

    @UiThread
    public WalletHistoryActivity_ViewBinding(WalletHistoryActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WalletHistoryActivity_ViewBinding(final WalletHistoryActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        // findRequiredView throws if the layout lacks this id; the description names the field and
        // method in that error.
        view = Utils.findRequiredView(source, R.id.back_button, "field 'backBtn' and method 'goBack'");
        target.backBtn = Utils.castView(view, R.id.back_button, "field 'backBtn'", ImageView.class);
        view2131296363 = view;
        // The debouncing listener filters rapid repeat clicks before goBack runs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.goBack();
            }
        });
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
        target.loadingScreen = Utils.findRequiredViewAsType(source, R.id.loading_screen, "field 'loadingScreen'", RelativeLayout.class);
        target.issueText = Utils.findRequiredViewAsType(source, R.id.issue_text, "field 'issueText'", TextView.class);
        target.reloadBtn = Utils.findRequiredViewAsType(source, R.id.reload_button, "field 'reloadBtn'", ImageButton.class);
        target.swipeReload = Utils.findRequiredViewAsType(source, R.id.swipe_reload, "field 'swipeReload'", TextView.class);
    }

    @Override
    public void unbind() {
        WalletHistoryActivity target = this.target;
        // target is cleared on the first unbind, so a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.backBtn = null;
        target.list = null;
        target.loadingScreen = null;
        target.issueText = null;
        target.reloadBtn = null;
        target.swipeReload = null;

        view2131296363.setOnClickListener(null);
        view2131296363 = null;

        // The superclass bindings are cleared after this class's own bindings.
        super.unbind();
    }
}
