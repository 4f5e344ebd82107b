/*
 * Shows the stored user's subscription plan and one action button that opens either the upgrade
 * screen or a cancellation dialog. The user record with id 1 is loaded when the activity is
 * constructed. onCreate then picks one of three text and color layouts: "free", "free_trial", or
 * any other plan, whose period is taken from the part after "|" or "/". onCreate stores the
 * activity in a static field, so getInstance can hand it to other code that may call updateUi to
 * reload the user and redraw the same views.
 */
package app.elvidex.com.meplay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.elvidex.com.meplay.dialogfragment.MySubscriptionCancel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

public class ManageSubscriptionActivity extends BottomSheetableActivity {
	public static final String TAG = ManageSubscriptionActivity.class.getSimpleName();
	public static final String USER = "user";

	@BindView(R.id.back_button)
	ImageView backButton;
	@BindView(R.id.title)
	TextView title;
	@BindView(R.id.image)
	ImageView image;
	@BindView(R.id.user_name)
	TextView userName;
	@BindView(R.id.current_subscription)
	TextView currentSubscription;
	@BindView(R.id.current_subscription_desc)
	TextView currentSubscriptionDesc;
	@BindView(R.id.current_subscription_desc1)
	TextView currentSubscriptionDesc1;
	@BindView(R.id.button_title)
	TextView buttonTitle;
	@BindView(R.id.button_wrapper)
	LinearLayout buttonWrapper;
	/**
	 * Loaded in the constructor and replaced by updateUi; onCreate reads it with no null check, so
	 * a stored user with id 1 is expected to exist.
	 */
	UserModel user;
	/**
	 * True for any plan string other than "free"; recomputed on each click and each updateUi call.
	 */
	boolean hasSubscribed;
	/**
	 * Holds the most recently created instance and stays null until an onCreate has finished.
	 */
	private static ManageSubscriptionActivity sActivity;


	public ManageSubscriptionActivity() {
		// Reads user 1 at construction time, before onCreate runs.
		user = UserModel.getUser(1L);
	}
	public static ManageSubscriptionActivity getInstance() {
		return sActivity;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_subscription);
		Log.e(TAG, "User: " + user.toString());
		String subscription = user.getSubscriptionPlan();
		if (subscription.equals("free")) {
			// An empty user name falls back to the "hey" string for the greeting.
			String subText = getString(R.string._on_free_subs, ((user.getUserName().isEmpty()) ? getString(R.string.hey) : user.getUserName()));
			currentSubscription.setText(subText);
			currentSubscription.setTextColor(getResources().getColor(R.color.red));
			currentSubscriptionDesc.setText(getString(R.string.upgrade_subscription_plan));
			buttonTitle.setText(getString(R.string.upgrade_now));
		} else if (subscription.equals("free_trial")) {
			String subText = getString(R.string._on_free_trial, user.getUserName());
			currentSubscription.setText(subText);
			currentSubscription.setTextColor(getResources().getColor(R.color.colorAccent));
			currentSubscriptionDesc.setText(getString(R.string.seven_days_trial));
			// The trial and paid layouts hide the second description line, while the free branch
			// leaves it at its layout default.
			currentSubscriptionDesc1.setVisibility(View.GONE);
			buttonTitle.setText(getString(R.string.cancel_sub));
			buttonWrapper.setBackgroundColor(getResources().getColor(R.color.red));
		} else {
			// Turns "|" into "/" and keeps the second piece, so a plan "a|b" becomes "a/b", splits
			// into ["a","b"] and yields "b"; the price text below reuses this piece.
			String sub = user.getSubscriptionPlan().replace("|", "/").split("/")[1];
			String subText = getString(R.string.on_timely_sub, user.getUserName(), sub);
			currentSubscription.setText(subText);
			currentSubscription.setTextColor(getResources().getColor(R.color.colorAccent));
			currentSubscriptionDesc1.setVisibility(View.GONE);
			String subPlan = getString(R.string.timely_subscription_plan, user.getCurrency(), user.getSubscriptionAmount(), sub);
			currentSubscriptionDesc.setText(subPlan);
			buttonTitle.setText(getString(R.string.cancel_sub));
			buttonWrapper.setBackgroundColor(getResources().getColor(R.color.red));
		}
		// The profile image is fetched only when a non-empty image value is stored.
		if (!TextUtils.isEmpty(user.getProfileImage())) {
			new Util().downloadProfileImageBitmap(this, user.getProfileImage(), 2, image);
		}
		// Shows the email when the name is null or empty.
		if (user.getUserName() == null || user.getUserName().isEmpty()) {
			userName.setText(user.getEmail());
		} else {
			userName.setText(user.getUserName());
		}

		// Published last, so getInstance returns an instance only after its views have been
		// filled.
		sActivity = this;
	}

	@OnClick(R.id.back_button)
	public void goBack() {
		super.onBackPressed();
	}


	@OnClick(R.id.button_wrapper)
	public void onClick(){
		// Every plan other than "free", including "free_trial", counts as subscribed and opens the
		// cancel dialog instead of the upgrade screen.
		hasSubscribed = !user.getSubscriptionPlan().equals("free");
		if (hasSubscribed) {
			MySubscriptionCancel subDialog = new MySubscriptionCancel();
			subDialog.show(getSupportFragmentManager(), "SubscriptionDialog");
		} else {
			Intent intent = new Intent(this, SubscriptionUpgradeActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * Re-reads user 1 and rewrites the header, description, button text and button background from
	 * it. It uses only two states, free and subscribed, with no separate trial case.
	 */
	public void updateUi() {
		int redColor = ResourcesCompat.getColor( getResources(), android.R.color.holo_red_dark, null );
		int greenColor = ResourcesCompat.getColor( getResources(), R.color.colorAccent, null );
		UserModel userModel = UserModel.getUser(1L);
		if (userModel != null) {
			String subscriptionPlan = userModel.getSubscriptionPlan();
			String subscription = subscriptionPlan;
			// Only a plan containing "|" is cut down to its second piece; other plans, such as
			// "free_trial", are shown whole.
			if ( subscription.contains( "|" ) ) {
				subscription = userModel.getSubscriptionPlan().replace( "|", "/" ).split( "/" )[ 1 ];
			}


			user = userModel;
			hasSubscribed = !subscriptionPlan.equals("free");
			String subText = getString(R.string.on_timely_sub, ((user.getUserName().isEmpty()) ? getString(R.string.hey) : user.getUserName()), subscription);
			String titleText = getString(R.string.on_free_sub);
			currentSubscription.setText( ( hasSubscribed ) ? subText : titleText );
			String freeText = getString(R.string._on_free_subs, user.getUserName());
			currentSubscription.setText( ( hasSubscribed ) ? subText : freeText );
			// Accent green marks a subscribed user and holo dark red marks a free one.
			currentSubscription.setTextColor( ( hasSubscribed ) ? greenColor : redColor );
			String userSub;
			// The price text uses the period after "|" when there is one, and otherwise the whole
			// plan string.
			if ( user.getSubscriptionPlan()
					 .contains( "|" ) ) {
				String sub = user.getSubscriptionPlan()
								 .replace( "|", "/" )
								 .split( "/" )[ 1 ];
				userSub = getString( R.string.timely_subscription_plan, user.getCurrency(), user.getSubscriptionAmount(), sub );
			} else {
				userSub = getString( R.string.timely_subscription_plan, user.getCurrency(), user.getSubscriptionAmount(), user.getSubscriptionPlan() );
			}
			String freeSubText = getString( R.string.upgrade_subscription_plan );
			currentSubscriptionDesc.setText( ( hasSubscribed ) ? userSub : freeSubText );
			currentSubscriptionDesc1.setVisibility( ( hasSubscribed ) ? View.GONE : View.VISIBLE );
			buttonTitle.setText( ( hasSubscribed ) ? R.string.cancel : R.string.upgrade_now );
			// Subscribed users get a plain red background, and free users get the green selector
			// drawable.
			buttonWrapper.setBackgroundResource( ( hasSubscribed ) ? R.color.red : R.drawable.green_background_selector );
		} else {
			// Without a stored user the screen has nothing to show, so it warns, calls
			// Util.shutdown and closes.
			Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
			Log.e(TAG, "null user observed");
			Util.shutdown(this);
			finish();
		}

	}

}
