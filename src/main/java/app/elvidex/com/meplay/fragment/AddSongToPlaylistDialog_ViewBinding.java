/*
 * Connects the add-to-playlist dialog to its layout. The title, list, loading screen and issue
 * text views are stored into the dialog's fields, and the new-playlist view calls
 * createNewPlaylist() when clicked. unbind() may run once; it nulls those four fields and detaches
 * the listener.
 */
package app.elvidex.com.meplay.fragment;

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

public class AddSongToPlaylistDialog_ViewBinding implements Unbinder {
  private AddSongToPlaylistDialog target;

  private View view7f09025d;

  @UiThread
  public AddSongToPlaylistDialog_ViewBinding(AddSongToPlaylistDialog target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.loading_screen, "field 'mProgressBar'", RelativeLayout.class);
    target.mIssueText = Utils.findRequiredViewAsType(source, R.id.issue_text, "field 'mIssueText'", TextView.class);
    // The new-playlist view is not stored in any dialog field, only here, so unbind() can still
    // reach it to remove the listener.
    view = Utils.findRequiredView(source, R.id.new_playlist, "method 'createNewPlaylist'");
    view7f09025d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.createNewPlaylist();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AddSongToPlaylistDialog target = this.target;
    // Repeat calls fail fast because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.list = null;
    target.mProgressBar = null;
    target.mIssueText = null;

    view7f09025d.setOnClickListener(null);
    view7f09025d = null;
  }
}
