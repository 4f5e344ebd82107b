package app.elvidex.com.meplay.fragment;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the list and the search box of MyPlaylistFragment. Neither has a click handler here; the
 * fragment wires the search action itself.
 */
public class MyPlaylistFragment_ViewBinding implements Unbinder {
  private MyPlaylistFragment target;

  @UiThread
  public MyPlaylistFragment_ViewBinding(MyPlaylistFragment target, View source) {
    this.target = target;

    // Throws if the layout lacks the id or the view has the wrong type.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.search = Utils.findRequiredViewAsType(source, R.id.search, "field 'search'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyPlaylistFragment target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.search = null;
  }
}
