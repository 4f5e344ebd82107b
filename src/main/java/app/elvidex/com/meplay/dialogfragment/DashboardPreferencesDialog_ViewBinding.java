/*
 * Fills a DashboardPreferencesDialog's view fields and gives its title a click listener in the
 * constructor. unbind undoes both and may run only once per binding.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds DashboardPreferencesDialog's list, error text and loading screen, and sends title clicks
 * to close().
 */
public class DashboardPreferencesDialog_ViewBinding implements Unbinder {
  private DashboardPreferencesDialog target;

  /**
   * Kept only so unbind can detach the listener, since the title has no field on the target.
   */
  private View titleClick;

  @UiThread
  public DashboardPreferencesDialog_ViewBinding(final DashboardPreferencesDialog target, View source) {
    this.target = target;

    View view;
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.connectionError = Utils.findRequiredViewAsType(source, R.id.connection_error, "field 'connectionError'", TextView.class);
    target.loadingScreen = Utils.findRequiredViewAsType(source, R.id.loading_screen, "field 'loadingScreen'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.title, "method 'close'");
    titleClick = view;
    // Debounced, so a double tap on the title calls close once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DashboardPreferencesDialog target = this.target;
    // A second unbind fails here instead of touching views already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.connectionError = null;
    target.loadingScreen = null;

    // The listener captures target, so removing it leaves the title view with no reference to the
    // dialog.
    titleClick.setOnClickListener(null);
    titleClick = null;
  }
}
