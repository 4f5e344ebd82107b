/*
 * Binds the fragment's list and issue text views by id when the view is created, and nulls them on
 * unbind, which the fragment's null checks on list depend on.
 */
package app.elvidex.com.meplay.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FeedsFragment_ViewBinding implements Unbinder {
  private FeedsFragment target;

  @UiThread
  public FeedsFragment_ViewBinding(FeedsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the layout lacks this view or it has another type.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.mIssueText = Utils.findRequiredViewAsType(source, R.id.issue_text, "field 'mIssueText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedsFragment target = this.target;
    // A second unbind throws, because the first clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.mIssueText = null;
  }
}
