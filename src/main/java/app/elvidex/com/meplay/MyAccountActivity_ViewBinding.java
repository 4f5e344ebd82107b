/*
 * Wires MyAccountActivity's profile and subscription views to its fields and click handlers. The
 * two-argument constructor first lets the parent binding bind, then walks the ids in a fixed
 * order. For each id it finds the required view, casts it into the activity's field where there is
 * one, keeps it in a private View field and attaches a DebouncingOnClickListener that forwards to
 * the activity. The bottom sheet layout and the user info wrapper are bound as fields only and get
 * no listener. unbind may run once; it nulls every field set here, strips every listener and then
 * hands over to the parent.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;

/**
 * Binds MyAccountActivity's views and clicks. The fifteen ids of its @OnClick list all go to
 * onClick(View), which switches on the view id; the back button goes to onBackPressed.
 */
public class MyAccountActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  /**
   * Non-null from construction until the first unbind, which uses it to tell whether the bindings
   * are still live.
   */
  private MyAccountActivity target;

  /**
   * Every clickable view is kept here so unbind can remove its listener, including logout_btn,
   * which has no field on the activity.
   */
  private View subscribeClick;

  private View subscriptionDescClick;

  private View mySubscriptionPlanClick;

  private View subscriptionClick;

  private View subscriptionLabelClick;

  private View titleClick;

  private View changePasswordClick;

  private View changeEmailClick;

  private View personalInfoClick;

  private View backButtonClick;

  private View userIconClick;

  private View userIdClick;

  private View userNameClick;

  private View emailClick;

  private View genderClick;

  private View logoutBtnClick;

  @UiThread
  public MyAccountActivity_ViewBinding(MyAccountActivity target) {
    // Looks views up from the window's decor view, which covers the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MyAccountActivity_ViewBinding(final MyAccountActivity target, View source) {
    // The parent binding runs first, so any views it binds are in place before this class looks up
    // its own.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException when the id is missing from the layout, and
    // castView throws when the view has the wrong class. A layout change that drops or retypes one
    // of these ids therefore fails here at bind time, not later in a handler. The quoted text only
    // labels that error.
    view = Utils.findRequiredView(source, R.id.subscribe, "field 'subscribe' and method 'onClick'");
    target.subscribe = Utils.castView(view, R.id.subscribe, "field 'subscribe'", TextView.class);
    subscribeClick = view;
    // Debounced: a second tap before the next main-loop pass is dropped, so a quick double tap
    // runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Every row but the back button forwards the clicked view itself, so
        // MyAccountActivity.onClick tells the rows apart by view id; a new row needs both a
        // listener here and a case in that switch.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.subscription_desc, "field 'subscriptionDesc' and method 'onClick'");
    target.subscriptionDesc = Utils.castView(view, R.id.subscription_desc, "field 'subscriptionDesc'", TextView.class);
    subscriptionDescClick = view;
    // DebouncingOnClickListener keeps one flag shared by all its instances, so a tap on one row
    // also swallows a tap on another row made before the next main-loop pass.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.my_subscription_plan, "field 'mySubscriptionPlan' and method 'onClick'");
    target.mySubscriptionPlan = Utils.castView(view, R.id.my_subscription_plan, "field 'mySubscriptionPlan'", TextView.class);
    mySubscriptionPlanClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.subscription, "field 'subscription' and method 'onClick'");
    target.subscription = Utils.castView(view, R.id.subscription, "field 'subscription'", TextView.class);
    subscriptionClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.subscription_label, "field 'subscriptionLabel' and method 'onClick'");
    target.subscriptionLabel = Utils.castView(view, R.id.subscription_label, "field 'subscriptionLabel'", TextView.class);
    subscriptionLabelClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.title, "field 'title' and method 'onClick'");
    target.title = Utils.castView(view, R.id.title, "field 'title'", TextView.class);
    titleClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.change_password, "field 'changePassword' and method 'onClick'");
    target.changePassword = Utils.castView(view, R.id.change_password, "field 'changePassword'", TextView.class);
    changePasswordClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.change_email, "field 'changeEmail' and method 'onClick'");
    target.changeEmail = Utils.castView(view, R.id.change_email, "field 'changeEmail'", TextView.class);
    changeEmailClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.personal_info, "field 'personalInfo' and method 'onClick'");
    target.personalInfo = Utils.castView(view, R.id.personal_info, "field 'personalInfo'", TextView.class);
    personalInfoClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The back button is bound like the rows, but its listener calls onBackPressed rather than
    // onClick, so this binding never passes this id to the onClick switch.
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onBackPressed'");
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageView.class);
    backButtonClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackPressed();
      }
    });
    // A required field with no listener: the bottom sheet is looked up and typed as
    // BottomSheetLayout only, so unbind nulls it but has no click view to clear.
    target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomSheetLayout'", BottomSheetLayout.class);
    view = Utils.findRequiredView(source, R.id.user_icon, "field 'userIcon' and method 'onClick'");
    target.userIcon = Utils.castView(view, R.id.user_icon, "field 'userIcon'", ImageView.class);
    userIconClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Like the bottom sheet, the wrapper is a field only and gets no listener.
    target.userInfoWrapper = Utils.findRequiredViewAsType(source, R.id.user_info_wrapper, "field 'userInfoWrapper'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.user_id, "field 'userId' and method 'onClick'");
    target.userId = Utils.castView(view, R.id.user_id, "field 'userId'", TextView.class);
    userIdClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.user_name, "field 'userName' and method 'onClick'");
    target.userName = Utils.castView(view, R.id.user_name, "field 'userName'", TextView.class);
    userNameClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.email, "field 'email' and method 'onClick'");
    target.email = Utils.castView(view, R.id.email, "field 'email'", TextView.class);
    emailClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.gender, "field 'gender' and method 'onClick'");
    target.gender = Utils.castView(view, R.id.gender, "field 'gender'", TextView.class);
    genderClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Found without a cast, so the layout may give this id any view class; it must still be
    // present, or binding fails.
    view = Utils.findRequiredView(source, R.id.logout_btn, "method 'onClick'");
    logoutBtnClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Read into a local first because the field is nulled right after the check, yet the
    // activity's fields below still have to be cleared through it.
    MyAccountActivity target = this.target;
    // Clearing target first makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Seventeen fields are cleared here, including bottomSheetLayout and userInfoWrapper, which
    // have no listener; a field added to the constructor needs a matching line here, or the
    // activity keeps that view after unbind.
    target.subscribe = null;
    target.subscriptionDesc = null;
    target.mySubscriptionPlan = null;
    target.subscription = null;
    target.subscriptionLabel = null;
    target.title = null;
    target.changePassword = null;
    target.changeEmail = null;
    target.personalInfo = null;
    target.backButton = null;
    target.bottomSheetLayout = null;
    target.userIcon = null;
    target.userInfoWrapper = null;
    target.userId = null;
    target.userName = null;
    target.email = null;
    target.gender = null;

    // Listeners are removed so the views stop holding the activity once it is unbound.
    subscribeClick.setOnClickListener(null);
    // Each click view is both detached and nulled; these sixteen pairs match the listeners set in
    // the constructor one for one.
    subscribeClick = null;
    subscriptionDescClick.setOnClickListener(null);
    subscriptionDescClick = null;
    mySubscriptionPlanClick.setOnClickListener(null);
    mySubscriptionPlanClick = null;
    subscriptionClick.setOnClickListener(null);
    subscriptionClick = null;
    subscriptionLabelClick.setOnClickListener(null);
    subscriptionLabelClick = null;
    titleClick.setOnClickListener(null);
    titleClick = null;
    changePasswordClick.setOnClickListener(null);
    changePasswordClick = null;
    changeEmailClick.setOnClickListener(null);
    changeEmailClick = null;
    personalInfoClick.setOnClickListener(null);
    personalInfoClick = null;
    backButtonClick.setOnClickListener(null);
    backButtonClick = null;
    userIconClick.setOnClickListener(null);
    userIconClick = null;
    userIdClick.setOnClickListener(null);
    userIdClick = null;
    userNameClick.setOnClickListener(null);
    userNameClick = null;
    emailClick.setOnClickListener(null);
    emailClick = null;
    genderClick.setOnClickListener(null);
    genderClick = null;
    logoutBtnClick.setOnClickListener(null);
    logoutBtnClick = null;

    // The parent's bindings are released last, after this class's own.
    super.unbind();
  }
}
