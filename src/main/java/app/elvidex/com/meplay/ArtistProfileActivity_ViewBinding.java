/*
 * Connects the activity's annotated fields and click handlers to its layout. The constructor looks
 * up each required view under the given root, casts it to the field's type and assigns it. For the
 * four clickable views it also installs a DebouncingOnClickListener that calls the matching
 * activity method, and it keeps each view so the listener can be removed later. unbind reverses
 * this: it clears the target's fields, detaches the listeners, and then lets the parent binding
 * clear its own.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ArtistProfileActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  /**
   * Set to null by unbind, so a second unbind call finds null and throws.
   */
  private ArtistProfileActivity target;

  /**
   * Follow view, kept only so unbind can remove its click listener.
   */
  private View view7f09014c;

  /**
   * Same for the more/less view.
   */
  private View view7f090205;

  /**
   * Same for the back button.
   */
  private View view7f09006b;

  /**
   * Same for the share view.
   */
  private View view7f09032b;

  @UiThread
  public ArtistProfileActivity_ViewBinding(ArtistProfileActivity target) {
    // Uses the window's decor view as the root to search, so views anywhere in the activity's
    // content can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ArtistProfileActivity_ViewBinding(final ArtistProfileActivity target, View source) {
    // The parent binding runs first and binds the fields it declares.
    super(target, source);

    this.target = target;

    View view;
    // A view that is missing or of the wrong type makes the lookup throw, and the message names
    // the field.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.list1 = Utils.findRequiredViewAsType(source, R.id.list1, "field 'list1'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.loading_screen, "field 'mProgressBar'", RelativeLayout.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    // The follow view is both a field and a click target, so it is looked up once, then cast and
    // given a listener.
    view = Utils.findRequiredView(source, R.id.follow, "field 'follow' and method 'followArtist'");
    target.follow = Utils.castView(view, R.id.follow, "field 'follow'", TextView.class);
    view7f09014c = view;
    // Ignores further clicks that arrive in quick succession after one it has handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.followArtist();
      }
    });
    target.bio = Utils.findRequiredViewAsType(source, R.id.bio, "field 'bio'", TextView.class);
    target.bioMore = Utils.findRequiredViewAsType(source, R.id.bio_more, "field 'bioMore'", TextView.class);
    view = Utils.findRequiredView(source, R.id.more_less, "field 'moreLess' and method 'moreLess'");
    target.moreLess = Utils.castView(view, R.id.more_less, "field 'moreLess'", TextView.class);
    view7f090205 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moreLess();
      }
    });
    target.followerCount = Utils.findRequiredViewAsType(source, R.id.follower_count, "field 'followerCount'", TextView.class);
    target.likes = Utils.findRequiredViewAsType(source, R.id.likes, "field 'likes'", TextView.class);
    target.songCount = Utils.findRequiredViewAsType(source, R.id.song_count, "field 'songCount'", TextView.class);
    // The back button has no field; only its listener is bound, to the no-argument onClick.
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onClick'");
    view7f09006b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.share, "method 'share'");
    view7f09032b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.share();
      }
    });
  }

  @Override
  public void unbind() {
    ArtistProfileActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity must not touch these views.
    target.scrollView = null;
    target.list = null;
    target.list1 = null;
    target.mProgressBar = null;
    target.title = null;
    target.image = null;
    target.follow = null;
    target.bio = null;
    target.bioMore = null;
    target.moreLess = null;
    target.followerCount = null;
    target.likes = null;
    target.songCount = null;

    view7f09014c.setOnClickListener(null);
    view7f09014c = null;
    view7f090205.setOnClickListener(null);
    view7f090205 = null;
    view7f09006b.setOnClickListener(null);
    view7f09006b = null;
    view7f09032b.setOnClickListener(null);
    view7f09032b = null;

    // The parent clears its own bindings last, after this class's state is gone.
    super.unbind();
  }
}
