/*
 * Puts a preference row's three views into the fields of a PreferencesAdapter.ViewHolder by id.
 * The constructor looks up each view once, and unbind() releases the holder and sets those fields
 * to null.
 */
package app.elvidex.com.meplay.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PreferencesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PreferencesAdapter.ViewHolder target;

  @UiThread
  public PreferencesAdapter$ViewHolder_ViewBinding(PreferencesAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing from source or the
    // view has a different type.
    target.lower = Utils.findRequiredViewAsType(source, R.id.lower, "field 'lower'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PreferencesAdapter.ViewHolder target = this.target;
    // Because target is cleared first, unbind() works only once; a second call finds null and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lower = null;
    target.icon = null;
    target.container = null;
  }
}
