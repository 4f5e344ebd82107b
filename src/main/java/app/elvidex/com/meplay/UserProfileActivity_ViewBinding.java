/*
 * Connects UserProfileActivity's annotated fields to views found under a source view, and routes
 * the back, follow and share clicks to its onClick, followUser and share methods. The constructor
 * must run after the layout is in place, because each required lookup fails if its id is absent,
 * naming the field or method from the description string. unbind clears the fields and listeners
 * in reverse, and it may be called only once.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * The base binding's constructor runs first and binds the base activity's fields. super.unbind
 * clears them last.
 */
public class UserProfileActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
	private UserProfileActivity target;

	/**
	 * These references are kept only so that unbind can detach the listeners.
	 */
	private View backButtonViewRef;
	private View followViewRef;
	private View shareViewRef;

	@UiThread
	public UserProfileActivity_ViewBinding(UserProfileActivity target)
	{
		// With no source given, lookups search the whole window through its decor view.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public UserProfileActivity_ViewBinding(final UserProfileActivity target, View source)
	{
		super(target, source);

		this.target = target;

		View view;
		view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onClick'");
		target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
		this.backButtonViewRef = view;
		// DebouncingOnClickListener suppresses rapid repeat clicks before calling the activity.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick();
			}
		});
		target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
		target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
		target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", TextView.class);
		target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", TextView.class);
		target.followerCount = Utils.findRequiredViewAsType(source, R.id.follower_count, "field 'followerCount'", TextView.class);
		target.followingCount = Utils.findRequiredViewAsType(source, R.id.following_count, "field 'followingCount'", TextView.class);
		target.playlistCount = Utils.findRequiredViewAsType(source, R.id.playlist_count, "field 'playlistCount'", TextView.class);
		target.linearLayout1 = Utils.findRequiredViewAsType(source, R.id.linearLayout1, "field 'linearLayout1'", LinearLayout.class);
		target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
		target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
		// The activity later reassigns this same field with findViewById on the same id.
		target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.loading_screen, "field 'mProgressBar'", RelativeLayout.class);
		view = Utils.findRequiredView(source, R.id.follow, "field 'follow' and method 'followUser'");
		target.follow = Utils.castView(view, R.id.follow, "field 'follow'", TextView.class);
		this.followViewRef = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.followUser();
			}
		});
		// The share view has no field and is held here only for its listener.
		view = Utils.findRequiredView(source, R.id.share, "method 'share'");
		this.shareViewRef = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.share();
			}
		});
	}

	@Override
	public void unbind() {
		UserProfileActivity target = this.target;
		// A second unbind throws, because target is cleared on the first.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.backButton = null;
		target.title = null;
		target.image = null;
		target.userName = null;
		target.location = null;
		target.followerCount = null;
		target.followingCount = null;
		target.playlistCount = null;
		target.linearLayout1 = null;
		target.scrollView = null;
		target.list = null;
		target.mProgressBar = null;
		target.follow = null;

		// Detaching the listeners drops the anonymous classes' references to the activity, so the
		// views no longer keep it reachable.
		this.backButtonViewRef.setOnClickListener(null);
		this.backButtonViewRef = null;
		this.followViewRef.setOnClickListener(null);
		this.followViewRef = null;
		this.shareViewRef.setOnClickListener(null);
		this.shareViewRef = null;

		super.unbind();
	}
}
