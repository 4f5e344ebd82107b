/*
 * Shows another user's profile, identified by a gen id passed in the launching intent. onCreate
 * first loads the signed-in user stored locally. It then sets the follow button label from the
 * local follow record and, when a connection exists, posts the signed-in user's email, country and
 * the gen id on a background AsyncTask. When the task finishes, handleUserProfileResponse parses
 * the JSON into a User and updateProfile fills the header views and the playlist list. Follow and
 * unfollow go out as broadcasts carrying the gen id, and only the button's text records which of
 * the two comes next.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.adapter.UserPlaylistsAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.Util;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UserProfileActivity extends BottomSheetableActivity implements View.OnClickListener, DialogInterface.OnClickListener{
	/**
	 * Both actions are broadcast by followUser with the profile's gen id under the extra "GenID".
	 */
	public static final String EXT_ACTION_FOLLOW_USER = "app.elvidex.com.meplay.FOLLOW_USER";
	public static final String EXT_ACTION_UNFOLLOW_USER = "app.elvidex.com.meplay.UNFOLLOW_USER";
	/**
	 * GENID is required: onCreate finishes the activity when the extra is absent.
	 */
	public static final String GENID = "gen_id";
	public static final String USER_NAME = "user_name";

	/**
	 * Looked up with findViewById rather than bound. It shows the network error text when the
	 * profile load fails.
	 */
	public TextView mIssueText;

	@BindView(R.id.back_button)
	ImageView backButton;

	@BindView(R.id.title)
	TextView title;

	@BindView(R.id.image)
	ImageView image;

	@BindView(R.id.user_name)
	TextView userName;

	@BindView(R.id.location)
	TextView location;

	@BindView(R.id.follower_count)
	TextView followerCount;

	@BindView(R.id.following_count)
	TextView followingCount;

	@BindView(R.id.playlist_count)
	TextView playlistCount;

	@BindView(R.id.linearLayout1)
	LinearLayout linearLayout1;

	@BindView(R.id.scrollView)
	NestedScrollView scrollView;

	@BindView(R.id.list)
	RecyclerView list;

	@BindView(R.id.follow)
	TextView follow;

	@BindView(R.id.loading_screen)
	RelativeLayout mProgressBar;

	private DialogManager dialogManager;

	/**
	 * The activity itself is handed to DialogManager as the receiver of dialog button clicks.
	 */
	private DialogInterface.OnClickListener dialogListener = this;

	/**
	 * Both intents are created once in onCreate and reused on every click. putExtra replaces the
	 * previous "GenID" value each time.
	 */
	private Intent unfollowIntent;
	private Intent followIntent;

	String name, genid;
	/**
	 * Null until a profile response with code "200" has been parsed.
	 */
	User user;
	/**
	 * Set at the start of onCreate, so user1 is set or the app has been shut down before any
	 * other lifecycle code reads it.
	 */
	UserModel user1;

	// Loads the locally stored signed-in user; shuts the app down if none is stored.
	private UserModel initUser() {
		user1 = UserModel.getUser(1L);
		if (user1 == null) {
			Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
			Log.e(TAG, "null user observed");
			Util.shutdown(this);
			finish();
			return null;
		}
		return user1;
	}

	private RecyclerView.Adapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Returning before setContentView means no layout is set while the app is being shut down.
		user1 = initUser();
		if (user1 == null) {
			return;
		}
		setContentView(R.layout.activity_user_profile);
		genid = getIntent().getStringExtra(GENID);
		name = getIntent().getStringExtra(USER_NAME);
		if (genid == null) {
			finish();
			return;
		}

		dialogManager = DialogManager.getInstance(this, dialogListener);
		mProgressBar = findViewById(R.id.loading_screen);
		mIssueText = findViewById(R.id.issue_text);
		// The first label comes from the local FollowModel record, before any network data
		// arrives.
		if (isFollowed()) {
			follow.setText(getString(R.string.unfollow));
		} else {
			follow.setText(getString(R.string.follow));
		}

		// When offline only a dialog is shown, and the list setup below still runs with an empty
		// profile.
		if (connectionAvailable()) {

			// This branch has no return, so the rest of onCreate still runs after finish() is
			// requested.
			if(TextUtils.isEmpty(user1.getEmail())) {
				Log.e(TAG, "empty email in " + TAG);
				Util.shutdown(this);
				finish();
			} else {
				// The endpoint reaches the task as params[0].
				final String[] parameters = {"https://api.example/app_service/user.php?process_id=24"};
				String countryCode = user1.getCountryCode();

				// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
				// queueing behind them on the default serial executor.
				new LoadUserProfileTask(user1.getEmail(), user1.getCountry(), countryCode, genid)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
			}
		} else {
			 dialogManager.createDialog(
					getString(R.string.connection_not_available),
					R.string.ok,
					getString(R.string.network));

		}

		userName.requestFocus();


		list.setHasFixedSize(true);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setNestedScrollingEnabled(true);

		scrollView.getParent().requestChildFocus(scrollView,scrollView);
		// These are created after the task starts, which works because they are only read from
		// click handlers.
		followIntent = new Intent(EXT_ACTION_FOLLOW_USER);
		unfollowIntent = new Intent(EXT_ACTION_UNFOLLOW_USER);



	}

	@OnClick(R.id.follow)
	public void followUser() {
		// The decision rests on the button text alone, and no FollowModel record is written here.
		// For example, with the label "Follow", a follow broadcast is sent and the label becomes
		// "Unfollow", so the next click sends unfollow.
		if (follow.getText().equals(getString(R.string.follow))) {
			followIntent.putExtra("GenID", genid);
			sendBroadcast(followIntent);
			follow.setText(R.string.unfollow);
		} else {
			unfollowIntent.putExtra("GenID", genid);
			sendBroadcast(unfollowIntent);
			follow.setText(R.string.follow);
		}
	}

	private boolean isFollowed() {
		// True when a local follow record exists for this gen id.
		return FollowModel.getFollow(genid) != null;
	}
	@OnClick(R.id.back_button)
	public void onClick() {
		super.onBackPressed();
	}

	/**
	 * As an inner class it reaches the activity's views directly. onPreExecute and onPostExecute
	 * run on the main thread, while doInBackground does not.
	 */
	private class LoadUserProfileTask extends AsyncTask<String, Void, JSONObject> {
		private Response response;
		private String email;
		private String country;
		private String networkCountry;
		private String genid;

		public LoadUserProfileTask(String email, String country, String countryCode, String genid) {
			this.email = email;
			this.country = country;
			// Only the first two characters of the country code are sent.
			networkCountry = (countryCode.length() > 2)? countryCode.substring(0, 2) : countryCode;
			this.genid = genid;
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// In OkHttp a timeout of zero means no timeout, so the call waits as long as the
			// connection stays open.
			OkHttpClient eClient = builder.connectTimeout(0, TimeUnit.SECONDS)
					.readTimeout(0, TimeUnit.SECONDS)
					.writeTimeout(0, TimeUnit.SECONDS)
					.build();

			FormBody requestBody = new FormBody.Builder()
					.add("api_client_code", "MPL3")
					.add("email", email)
					.add("country", country)
					.add("network_country", networkCountry)
					.add("gen_id", genid)
					.build();

			Request request = new Request.Builder()
					.url(params[0])
					.addHeader("Authorization", Util.getAuthorization())
					.post(requestBody)
					.build();

			try {
				response = eClient.newCall(request).execute();
				// A non-2xx status is turned into an exception, so it follows the same path as a
				// network failure: the response is closed and null is returned.
				if (!response.isSuccessful()) {
					throw new IOException("Unexpected code " + response);
				}

				JSONObject responseObject = new JSONObject(response.body().string());
				response.close();

				return responseObject;
			} catch (Exception ex) {
				if (response != null) {
					response.close();
				}
				ex.printStackTrace();
				Log.e(TAG, String.valueOf(ex.getMessage()));
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The content stays hidden while loading. onPostExecute hides only the spinner, so the
			// scroll view reappears only after a successful response.
			scrollView.setVisibility(View.GONE);
			mIssueText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			mProgressBar.setVisibility(View.GONE);
			handleUserProfileResponse(jsonObject);
		}
	}

	@OnClick(R.id.share)
	public void share() {
		// Shares a link ending in the profile's gen id as text.
		Intent shareIntent = ShareCompat.IntentBuilder.from(this)
				.setType("text/*")
				.setText("https://share.example/user/"+genid)
				.getIntent();

		// The intent is started only when some app can handle it, since startActivity with no
		// match would throw.
		if (shareIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(shareIntent);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	public void onClick(View view) {

	}

	private boolean connectionAvailable() {
		DataConnection connection = new DataConnection(this);
		return connection.isConnected();
	}

	private void handleUserProfileResponse(JSONObject data) {
		// The code is compared as a string. optString returns an empty string when the key is
		// missing, so such a response falls to the error branch.
		if (data != null && "200".equals(data.optString("response_code"))) {

			Gson gson = new Gson();
			user = gson.fromJson(data.optJSONObject("user").toString(), User.class);
			scrollView.setVisibility(View.VISIBLE);
			updateProfile(user);
			Log.e(TAG, "Data in JSON: "+data.toString());
			if (user.getPlaylists() != null) {
				Log.e(TAG, "Playlist length: "+user.getPlaylists().length);
			}
		} else {
			// A 403 shuts the app down. A 201 is only logged and shows no message. A null result
			// or any other code shows the network error text.
			if (data != null && "403".equals(data.optString("response_code"))) {
				Util.shutdown(this);
				finish();
			} else if (data == null || !"201".equals(data.optString("response_code"))) {
				mIssueText.setVisibility(View.VISIBLE);
				mIssueText.setText(getString(R.string.network_error_message));
			}
			Log.e(TAG, "failed to get profile data");
		}
	}

	private void updateProfile(User user) {
		// Any missing field stops filling at the point it is read. For example, a null playlist
		// array throws at the playlist count, after the title, image and counts are already set,
		// and the list is left without an adapter.
		try {
			title.setText(user.getUserName());
			if (!TextUtils.isEmpty(user.getProfileImage())){
				new Util()
						.downloadProfileImage(this, user.getProfileImage(), image);
			}
			// The follow button is hidden on the signed-in user's own profile.
			if(user.getEmail().equals(user1.getEmail())) follow.setVisibility(View.GONE);

			userName.setText(user.getUserName());
			location.setText(user.getCountry());
			followerCount.setText(Util.formatNumber(user.getFollowerCount()));
			followingCount.setText(Util.formatNumber(user.getFollowingCount()));
			playlistCount.setText(String.valueOf(user.getPlaylists().length));

			list.setVisibility(View.VISIBLE);
			// The adapter receives a fixed-size list view over the playlist array.
			listAdapter = new UserPlaylistsAdapter(this, Arrays.asList(user.getPlaylists()));
			list.setAdapter(listAdapter);

		} catch(IllegalArgumentException | NullPointerException e) {
			e.printStackTrace();
		}
	}
}
