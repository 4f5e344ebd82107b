/*
 * Feeds a RecyclerView with playlist cards and 300-pixel banner ad cells, and turns taps on a card
 * into playback, dialogs, likes, shares or profile visits. The adapter owns the list and a
 * per-position type array. getItemViewType picks CONTENT or GOOGLE_AD, onCreateViewHolder builds
 * the matching holder, and onBindViewHolder either binds a playlist or loads an ad. PlaylistHolder
 * reads its item at the current adapter position on every event, so the list must still match what
 * is on screen. Playback goes through the shared DashboardActivity and MusicService instances, and
 * like, unlike and share events leave as broadcasts built from three Intent objects the adapter
 * creates once.
 */
package app.elvidex.com.meplay.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.SubscriptionUpgradeActivity;
import app.elvidex.com.meplay.UserProfileActivity;
import app.elvidex.com.meplay.dialog.CustomDialog;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.PlaylistModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TapPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Sentinel title: an item carrying it renders as a text-only tile and opens the playlist
	 * section instead of playing.
	 */
	private static final String VIEW_ALL= "View All";
	/**
	 * Replaced by the caller's list in the constructor, so the adapter reads and appends to that
	 * same list object.
	 */
	private List<Playlist> playlists = new ArrayList<>();
	private Context context;
	private AdSize adSize;
	public static final String TAG = TapPlaylistAdapter.class.getSimpleName();

	/**
	 * Actions of the broadcasts sent from the overflow menu. Like and unlike extras carry What,
	 * Title, Playlist and PlaylistId, and share extras carry What and Id.
	 */
	public static final String EXT_ACTION_LIKE = "app.elvidex.com.meplay.LIKE";
	public static final String EXT_ACTION_UNLIKE = "app.elvidex.com.meplay.UNLIKE";
	public static final String EXT_ACTION_SHARE = "app.elvidex.com.meplay.SHARE";


	/**
	 * Created once per adapter and shared by every holder, so each send overwrites the extras left
	 * by the previous one.
	 */
	private Intent likeIntent;
	private Intent unlikeIntent;
	private Intent shareIntent;
	/**
	 * Per-position view type, indexed by adapter position; positions past its end count as
	 * CONTENT.
	 */
	private int[] viewTypes;

	public static final int CONTENT = 0;
	public static final int GOOGLE_AD = 1;

	/**
	 * When showViewAll is set, the View All entry is appended to the passed list itself, so it
	 * becomes the last item and adds one to getItemCount. An unmodifiable list would make that add
	 * throw.
	 */
	public TapPlaylistAdapter(Context context, List<Playlist> playlists, boolean showViewAll, int[] viewTypes) {

		this.playlists = playlists;
		if(showViewAll) {
			this.playlists.add(new Playlist(VIEW_ALL));
		}
		this.adSize = new AdSize(300,300);
		this.context = context;
		this.viewTypes= viewTypes;
		likeIntent = new Intent(EXT_ACTION_LIKE);
		unlikeIntent = new Intent(EXT_ACTION_UNLIKE);
		shareIntent = new Intent(EXT_ACTION_SHARE);
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;


		// If inflation throws OutOfMemoryError, it is caught and rethrown to the caller.
		try {
			// Any type other than CONTENT, not only GOOGLE_AD, gets the banner ad layout.
			if (viewType == CONTENT) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_fill_parent, parent, false);
				holder = new PlaylistHolder(context, view);
			}
			else {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.google_banner_ad, parent, false);
				holder = new GoogleAdHolder(context, view);
			}
		}
		catch (OutOfMemoryError e) {
			throw e;
		}
		return holder;


    }

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

		// Ad cells still occupy a position in playlists, since the count comes from that list, and
		// the playlist at an ad position is never shown. For viewTypes {0,1} and four playlists,
		// position 1 shows an ad and the second playlist is skipped.
		if(holder.getItemViewType() == CONTENT) {
			((PlaylistHolder) holder).bindPlaylist(playlists.get(position));
		}
		else {
			GoogleAdHolder googleAdHolder = (GoogleAdHolder) holder;
			/** Loading AdView */
			AdRequest adRequest = new AdRequest.Builder().build();
			// A new ad request is made each time the cell is bound, including when a recycled
			// holder is rebound.
			googleAdHolder.adView.loadAd(adRequest);
		}
	}


	@Override
	public int getItemCount() {
		return playlists.size();
	}


	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}


	@Override
	public int getItemViewType(int position) {
		// Example: with viewTypes {0, 1, 0} and five items, positions 0 and 2 are CONTENT and 1 is
		// GOOGLE_AD. Positions 3 and 4 fall past the array and are CONTENT. An empty array makes
		// every position CONTENT.
		if (viewTypes.length != 0) {
			if(position >= viewTypes.length) {
				return CONTENT;
			}
			return viewTypes[position];
		}
		return CONTENT;
	}

	/**
	 * Holds the banner AdView; its container is sized to 300 by 300 raw pixels, not
	 * density-independent units.
	 */
	class GoogleAdHolder extends TapPlaylistAdapter.ViewHolder {
		AdView adView;
		RelativeLayout itemContainer;

		public GoogleAdHolder(Context mContext, View itemView) {
			super(itemView);

			adView = itemView.findViewById(R.id.adView1);
			itemContainer = itemView.findViewById(R.id.item_container);
			itemContainer.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
			adView.setVisibility(View.VISIBLE);

		}
	}

	class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

	/**
	 * Binds one playlist card and handles its click, long click and overflow menu, plus the song
	 * info dialog buttons. Every handler reads the current item through getAdapterPosition.
	 */
	public class PlaylistHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener,
			OnClickListener,
			View.OnLongClickListener,
			PopupMenu.OnMenuItemClickListener {

		public ImageView overflow;
		public TextView title;
		public TextView userName;
		public TextView likeCount;
		public TextView trackCount;
		public ImageView likeIcon;
		public TextView followerCount;
		public ImageView userIcon;
		public TextView textual;
		public ImageView background;
		private View item;

		private int popupMenuId = R.menu.playlist_menu;
		private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
		private Context context;
		private PopupMenu popupMenu;
		private AdView mAdView;

		public PlaylistHolder(Context context, View itemView) {
			super(itemView);
			this.context = context;

			title = itemView.findViewById(R.id.title);
			userName = itemView.findViewById(R.id.user_name);
			likeCount = itemView.findViewById(R.id.likes);
			trackCount = itemView.findViewById(R.id.track_count);
			likeIcon = itemView.findViewById(R.id.like_icon);
			followerCount = itemView.findViewById(R.id.follower_count);
			userIcon = itemView.findViewById(R.id.user_icon);
			background = itemView.findViewById(R.id.image);
			overflow = itemView.findViewById(R.id.overflow);
			textual = itemView.findViewById(R.id.textual);

			mAdView = itemView.findViewById(R.id.adView);


			// One popup menu per holder, built once here. The like item's title is rewritten on
			// each bind and later read back to decide between like and unlike.
			popupMenu = new PopupMenu(context, overflow);
			popupMenu.inflate(popupMenuId);
			popupMenu.setOnMenuItemClickListener(this);
			// Follow and delete are hidden for every card from this adapter.
			popupMenu.getMenu().findItem(R.id.action_follow).setVisible(false);
			popupMenu.getMenu().findItem(R.id.action_delete).setVisible(false);
			overflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					popupMenu.show();
				}
			});

			this.item = itemView;
			item.setOnClickListener(this);
			item.setOnLongClickListener(this);
		}

		/**
		 * Chooses one of three layouts by title. A "banner-ad" title shows the inline AdView, the
		 * View All sentinel shows only the textual label, and anything else shows the playlist
		 * details. Each branch sets visibilities explicitly because holders are recycled and may
		 * still carry the previous item's layout.
		 */
		private void bindPlaylist(Playlist playlist) {


			if (playlist.getTitle().equals("banner-ad")) {
				overflow.setVisibility(View.GONE);
				textual.setVisibility(View.GONE);
				userIcon.setVisibility(View.GONE);
				followerCount.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
				userName.setVisibility(View.GONE);
				likeCount.setVisibility(View.GONE);
				trackCount.setVisibility(View.GONE);
				likeIcon.setVisibility(View.GONE);

				mAdView.setVisibility(View.VISIBLE);

				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);

				// Listener registered after the first load; each failed load issues another
				// request.
				mAdView.setAdListener(new AdListener(){

					@Override
					public void onAdClosed() {
					}


					@Override
					public void onAdFailedToLoad(int errorCode) {
						// Retry with a fresh request when an ad request fails.
						mAdView.loadAd(new AdRequest.Builder().build());

					}

					@Override
					public void onAdLeftApplication() {
					}

					@Override
					public void onAdOpened() {
					}


					@Override
					public void onAdClicked() {
					}

					@Override
					public void onAdLoaded() {
					}
				});

			}
			else if (playlist.getTitle().equals(VIEW_ALL)) {
				textual.setVisibility(View.VISIBLE);
				textual.setText(VIEW_ALL);
				overflow.setVisibility(View.GONE);
				mAdView.setVisibility(View.GONE);
				userIcon.setVisibility(View.GONE);
				followerCount.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
				userName.setVisibility(View.GONE);
				likeCount.setVisibility(View.GONE);
				trackCount.setVisibility(View.GONE);
				likeIcon.setVisibility(View.GONE);
			} else {
				textual.setVisibility(View.GONE);
				mAdView.setVisibility(View.GONE);
				overflow.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				userName.setVisibility(View.VISIBLE);
				likeCount.setVisibility(View.VISIBLE);
				trackCount.setVisibility(View.VISIBLE);
				title.setText(playlist.getTitle());
				User user = playlist.getCreator();
				if (user != null) {
					// The creator's name is shown whenever a creator is set.
					userName.setText(user.getUserName());
					followerCount.setVisibility(View.VISIBLE);
					followerCount.setText(context.getString(R.string.followers_small, Util.formatNumber(user.getFollowerCount())));

					// The default avatar is set first so the view does not keep a previous image
					// while the profile picture downloads and replaces it.
					Glide.with(context).load(R.drawable.user_avatar).into(userIcon);
					if (!TextUtils.isEmpty(user.getProfileImage())) {
						new Util().downloadProfileImageBitmap(context, user.getProfileImage(), 4, userIcon);
					}
				}
				likeCount.setText(context.getString(R.string.likes, Util.formatNumber(playlist.getLikeCount())));
				// The track count is the length of the songs array, so getSongs must not return
				// null for content items.
				trackCount.setText(context.getString(R.string._tracks, String.valueOf(playlist.getSongs().length)));
				likeIcon.setVisibility(View.VISIBLE);
				// Admin-created playlists hide the creator avatar even when a creator is set.
				userIcon.setVisibility(playlist.isAdminCreated() ? View.GONE : View.VISIBLE);

				// Cover priority is the placeholder first, then the playlist artwork if present,
				// else the first song's cover image. An empty playlist with no artwork keeps the
				// placeholder.
				Glide.with(context).load(R.drawable.list_item_placeholder).into(background);
				if (!TextUtils.isEmpty(playlist.getArtWork())) {
					new Util().downloadPlaylistCover(context, playlist.getArtWork(), background);
				} else {
					if (playlist.getSongs().length > 0) {
						new Util().downloadFromS3(context, playlist.getSongs()[0].getCoverImage(), background);
					}
				}

				// The title reflects LikeModel at bind time; onMenuItemClick compares against it
				// to pick the action.
				popupMenu.getMenu().findItem(R.id.action_like).setTitle(isLiked(playlist) ? R.string.unlike : R.string.like);
			}
		}

		private boolean isLiked(Playlist audio) {

			// Liked means a like record exists for the playlist id.
			return LikeModel.getLike(audio.getPlaylistId()) != null;
		}

		@Override
		public void onClick(View v) {

			// Gate for playing: with skips cleared, the song info dialog always opens. Otherwise
			// it opens only for a playlist of at least three songs that is not already the
			// service's current one, compared by object identity. For example, a two-song
			// playlist, or the very playlist object already playing, shows the skip limit dialog
			// instead.
			Playlist playlist = playlists.get(getAdapterPosition());

			if (playlist.getTitle().equals("banner-ad")) {
				// Ad items do nothing on click.
			}
			else if(playlist.getTitle().equals(VIEW_ALL)){
				((DashboardActivity) DashboardActivity.getInstance()).onNavItemSelected(1);
			}
			else if(playlist.getSongs().length > 0) {

				if (MusicService.getInstance().isSkipCleared()) {
					// Passing this holder as the listener routes the dialog's close and play
					// buttons to onClick(DialogPlus, View).
					CustomDialog.songInfoDialog(context, playlist, "Playlists", this);
				} else {

					if (playlist.getSongs().length >= 3) {
						if (playlist != MusicService.getInstance().getCurrentPlaylist()) {
							CustomDialog.songInfoDialog(context, playlist, "Playlists", this);
						} else {
							displaySkipTimeLimitDialog();
						}
					} else {
						displaySkipTimeLimitDialog();
					}
				}
			}
			else{
				Toast.makeText(context, context.getString(R.string.empty_playlist), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onClick(DialogPlus dialogPlus, View view) {

			if (view.getId() == R.id.dialog_close) {
				dialogPlus.dismiss();
			} else if (view.getId() == R.id.play_button) {


				// The position is read again when play is pressed, after the dialog was shown.
				Playlist playlist = playlists.get(getAdapterPosition());

				if (playlist.getTitle().equals(VIEW_ALL)) {
					((DashboardActivity) DashboardActivity.getInstance()).onNavItemSelected(1);
				}
				else {
					DashboardActivity dashboardActivity = DashboardActivity.getInstance();
					// Song list, pool and current playlist are set before PlayerActivity starts so
					// the player finds them. When the service is not bound yet, the activity still
					// starts without them.
					if (dashboardActivity.musicService != null) {
						dashboardActivity.musicService.setSongList(Arrays.asList(playlist.getSongs()));
						dashboardActivity.musicService.setCurrentPool(playlists);
						dashboardActivity.musicService.setCurrentPlaylist(playlist);
					}
					Intent intent = new Intent(context, PlayerActivity.class);
					// Index is passed as the string "0", not an int. Position is the card's
					// adapter position in this list, which matches the pool just handed to the
					// service.
					intent.putExtra("Position", getAdapterPosition()).putExtra("Index", "0");
					intent.putExtra("From", "Playlists");
					context.startActivity(intent);
				}

				dialogPlus.dismiss();
			}
		}

		/**
		 * Plays directly, without the song info dialog, under the same skip and three-song rule as
		 * a tap. The empty-playlist check runs before the title checks, so an item with no songs
		 * gets the empty toast whatever its title.
		 */
		@Override
		public boolean onLongClick(View v) {


			Playlist playlist = playlists.get(getAdapterPosition());

			if(playlist.getSongs().length > 0) {

				if (playlist.getTitle().equals("banner-ad")) {
					// Ad items do nothing on long click.
				}
				else if(playlist.getTitle().equals(VIEW_ALL)){
					((DashboardActivity) DashboardActivity.getInstance()).onNavItemSelected(R.id.dashboard_playlist);
				}
				else if (MusicService.getInstance().isSkipCleared()) {

					DashboardActivity dashboardActivity = DashboardActivity.getInstance();
					if (dashboardActivity.musicService != null) {
						dashboardActivity.musicService.setSongList(Arrays.asList(playlist.getSongs()));
						dashboardActivity.musicService.setCurrentPool(playlists);
						dashboardActivity.musicService.setCurrentPlaylist(playlist);
					}
					Intent intent = new Intent(context, PlayerActivity.class);
					intent.putExtra("Position", getAdapterPosition()).putExtra("Index", "0");
					intent.putExtra("From", "Playlists");
					context.startActivity(intent);
				}
				else {

					if (playlist.getSongs().length >= 3) {
						if (playlist != MusicService.getInstance().getCurrentPlaylist()) {

							DashboardActivity dashboardActivity = DashboardActivity.getInstance();
							if (dashboardActivity.musicService != null) {
								dashboardActivity.musicService.setSongList(Arrays.asList(playlist.getSongs()));
								dashboardActivity.musicService.setCurrentPool(playlists);
								dashboardActivity.musicService.setCurrentPlaylist(playlist);
							}
							Intent intent = new Intent(context, PlayerActivity.class);
							intent.putExtra("Position", getAdapterPosition()).putExtra("Index", "0");
							intent.putExtra("From", "Playlists");
							context.startActivity(intent);
						} else {
							displaySkipTimeLimitDialog();
						}
					} else {
						displaySkipTimeLimitDialog();
					}
				}
			}
			else{
				Toast.makeText(context, context.getString(R.string.empty_playlist), Toast.LENGTH_LONG).show();
			}
			// Always consumes the long press, so no click follows it.
			return true;
		}

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {

			switch (menuItem.getItemId()) {
				case R.id.action_like:

					// The like title set in bindPlaylist decides the action. The title is then
					// flipped so the next tap does the opposite.
					if (menuItem.getTitle().equals(context.getString(R.string.like))) {
						likeIntent.putExtra("What", "playlist");
                        likeIntent.putExtra("Title", playlists.get(getAdapterPosition()).getTitle());
						likeIntent.putExtra("Playlist", (Serializable) playlists.get(getAdapterPosition()));
						likeIntent.putExtra("PlaylistId", playlists.get(getAdapterPosition()).getPlaylistId());
						context.sendBroadcast(likeIntent);
						menuItem.setTitle(R.string.unlike);
						// Local like count updated alongside the broadcast; the card's like text
						// is not rebound here.
						PlaylistModel.incPlaylistLikeCount(playlists.get(getAdapterPosition()).getPlaylistId());
					} else {
						unlikeIntent.putExtra("What", "playlist");
						unlikeIntent.putExtra("Title", playlists.get(getAdapterPosition()).getTitle());
						unlikeIntent.putExtra("Playlist", (Serializable) playlists.get(getAdapterPosition()));
						unlikeIntent.putExtra("PlaylistId", playlists.get(getAdapterPosition()).getPlaylistId());
						context.sendBroadcast(unlikeIntent);
						menuItem.setTitle(R.string.like);
						PlaylistModel.decPlaylistLikeCount(playlists.get(getAdapterPosition()).getPlaylistId());
					}

					break;
				case R.id.action_share:
					// The cast requires the adapter's context to be an Activity; any other Context
					// throws ClassCastException here.
					Intent shareIntent = ShareCompat.IntentBuilder.from((Activity)context)
							.setType("text/*")
							.setText("https://playlists.example/playlist/" +
									playlists.get(getAdapterPosition()).getPlaylistId()).getIntent();

					// The share broadcast is sent only when some app can handle the share intent.
					if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
						context.startActivity(shareIntent);

						// Qualified with the outer class because the local shareIntent shadows the
						// field.
						TapPlaylistAdapter.this.shareIntent.putExtra("What", "playlist");
						TapPlaylistAdapter.this.shareIntent.putExtra("Id", playlists.get(getAdapterPosition()).getPlaylistId());
						context.sendBroadcast(TapPlaylistAdapter.this.shareIntent);
					}
					break;
				case R.id.action_creator_profile:

					// Opens the creator's profile, passing gen_id and user_name taken from the
					// playlist's creator.
					Intent userIntent = new Intent(context, UserProfileActivity.class);
					userIntent.putExtra("gen_id", playlists.get(getAdapterPosition()).getCreator().getGenid());
					userIntent.putExtra("user_name", playlists.get(getAdapterPosition()).getCreator().getUserName());
					context.startActivity(userIntent);

					break;
			}

			return true;
		}
	}


	/**
	 * Shown when a skip-limited user tries to start a playlist. Only the positive button opens the
	 * upgrade screen, and every button dismisses the dialog.
	 */
	private void displaySkipTimeLimitDialog() {

		new DialogManager(context, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						context.startActivity(new Intent(context, SubscriptionUpgradeActivity.class));
						break;
				}
				dialogInterface.dismiss();
			}
		}).createDialog(context.getString(R.string.skip_time_up),
				context.getString(R.string.ok),
				context.getString(R.string.upgrade),
				context.getString(R.string.account));
	}
}
