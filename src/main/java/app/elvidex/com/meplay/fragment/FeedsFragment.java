/*
 * Shows a list of feed entries stored in the local database and mixes banner ads into it.
 * loadFeeds reads the stored feeds on a worker thread and hands them to restoreViews on the UI
 * thread, which keeps the last non-empty list in the feeds field. The ad path builds a request URL
 * from an advertising id or a stored or random id, FetchAdTask downloads and parses the VAST XML
 * into a TritonAd on a pool thread, and handleAdResponse fires the tracking URLs and rebuilds the
 * adapter from the feeds field with ads placed first. Work that finishes after the views are
 * unbound checks list for null and skips the UI update.
 */
package app.elvidex.com.meplay.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.DashboardActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.adapter.FeedListAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;
import app.elvidex.com.meplay.model.Feed;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.TritonAd;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.model.db.FeedModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.util.OnSwipeTouchListener;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class FeedsFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "FeedsFragment";

    /**
     * Returns the fragment whose view was created most recently, or null before any onCreateView
     * has run; nothing here clears it when the view is destroyed.
     */
    public static FeedsFragment getInstance() {
        return sFragment;
    }

    public static FeedsFragment newInstance() {
        return new FeedsFragment();
    }

    @BindView(R.id.list)
    RecyclerView list;
    RecyclerView.Adapter listAdapter;
    @BindView(R.id.issue_text)
    TextView mIssueText;
    /**
     * Holds the last non-empty list shown by restoreViews; handleAdResponse builds its ad-mixed
     * list from it, so ads only appear after a successful restore with more than three feeds.
     */
    List<Feed> feeds = new ArrayList<>();
    /**
     * Only the ad fetch is stored here, so onDestroyView can cancel it; the loadFeeds thread and
     * the tracking tasks are not tracked.
     */
    AsyncTask task;
    private static FeedsFragment sFragment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        // The binding fills list and mIssueText, and the returned unbinder is kept so they can be
        // nulled later, which the null checks on list elsewhere rely on.
        unbinder = ButterKnife.bind(this, view);

        // Right, left and down swipes all do the same full reload from the database; an upward
        // swipe is not handled here.
        view.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeRight() {
                loadFeeds();
            }

            @Override
            public void onSwipeLeft() {
                loadFeeds();
            }

            @Override
            public void onSwipeDown() {
                loadFeeds();
            }
        });

        sFragment = this;

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until the host activity exists, because loadFeeds needs
        // getActivity() to post its result back to the UI thread.
        loadFeeds();
    }

    /**
     * A non-empty list replaces this.feeds and gets a fresh adapter, shown in place of any earlier
     * no-feeds message. An empty list keeps the old this.feeds and shows the no-feeds message. Both branches do nothing to the views once they
     * are unbound (list null).
     */
    private void restoreViews(List<Feed> feeds) {
        if (!feeds.isEmpty()) {

            this.feeds = feeds;

            // mIssueText is guarded only through list, since both fields are bound and cleared
            // together.
            if (list != null) {
                list.setAdapter(new FeedListAdapter(getContext(), feeds));
                list.setVisibility(View.VISIBLE);
                mIssueText.setVisibility(View.GONE);
            }
        } else {
            if (list != null) {
                list.setVisibility(View.GONE);
                mIssueText.setVisibility(View.VISIBLE);
                mIssueText.setText(getString(R.string.no_feeds_yet));
            }
        }
    }

    /**
     * Builds a new DataConnection on each call, while the ad methods use the static
     * DataConnection.isConnected instead.
     */
    private boolean connectionAvailable() {
        DataConnection dc = new DataConnection(getContext());
        return dc.isConnected();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDestroyView() {
        // cancel(true) interrupts a running ad download, and a cancelled AsyncTask does not call
        // onPostExecute, so no adapter is set on a view being torn down.
        if (task != null)
            task.cancel(true);
        super.onDestroyView();
    }

    /**
     * Called from swipes, from onActivityCreated and from handleAdResponse when no ad arrived;
     * each call starts its own thread, so overlapping loads end with whichever finishes last.
     */
    public void loadFeeds() {
        // Clears the activity's feed counter before loading; skipped when no DashboardActivity
        // instance exists.
        if (DashboardActivity.getInstance() != null) {
            DashboardActivity.getInstance().clearFeedCounter();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database read runs off the UI thread; the models are converted to Feed
                // objects and copied into a mutable list.
                List<FeedModel> models = FeedModel.getFeeds();
                Feed[] feedsToProcess = FeedModel.feedModelsToFeeds(models.toArray(new FeedModel[models.size()]));
                List<Feed> feeds = new ArrayList<>(Arrays.asList(feedsToProcess));
                Log.e(TAG, "Feed restore size: " + feeds.size());
                try {
                    // If the fragment is detached, getActivity() returns null and this call
                    // throws; the NullPointerException is caught and logged so the worker thread
                    // ends and the views keep their previous state.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "Restoring views with... ");
                            restoreViews(feeds);
                        }
                    });
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "Null pointer trying to restore views");
                }

            }
        }).start();
    }

    /**
     * Adds one ad entry at the end of the list returned by the music service's getFeedList and
     * shows that list; nothing happens when the service field is null.
     */
    public void loadFeeds(TritonAd ad) {
        if (DashboardActivity.getInstance().musicService != null) {
            List<Feed> feeds = DashboardActivity.getInstance().musicService.getFeedList();
            // The ad is modelled as a Feed of type "ad": the click-through URL goes into the
            // user's profile image and the banner image into SongData, the same shape
            // handleAdResponse builds.
            User userAd = new User();
            userAd.setProfileImage(ad.getBannerClickThrough());
            feeds.add(new Feed("ad", userAd, new SongData(ad.getBannerAd(), true), null, null, null, null, null));

            try {
                if (!feeds.isEmpty()) {
                    // This branch sets only the adapter and leaves the visibility of list and
                    // mIssueText as it was.
                    if (this.list != null) {
                        list.setAdapter(new FeedListAdapter(getContext(), feeds));
                    }
                } else {
                    if (this.list != null) {
                        list.setVisibility(View.GONE);
                        mIssueText.setVisibility(View.VISIBLE);
                        mIssueText.setText(getString(R.string.no_feeds_yet));
                    }
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the device advertising id in the background, since that lookup blocks; returns null
     * when the id is empty, ad tracking is limited, or Play services fails, and passes the result
     * to continueAfterGaid on the UI thread.
     */
    private class GetGAIDTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            Log.e(TAG, "Ads: getting GAID");
            String advertisingId = null;
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                advertisingId = adInfo.getId();
                boolean isLAT = AdvertisingIdClient.getAdvertisingIdInfo(getContext()).isLimitAdTrackingEnabled();
                // The id is kept only when it is present and the user has not limited ad tracking.
                if (advertisingId != null && !advertisingId.isEmpty() && !isLAT) {
                    Log.e(TAG, advertisingId);
                } else {
                    advertisingId = null;
                }
            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ex) {
                ex.printStackTrace();
                advertisingId = null;
            }
            return advertisingId;
        }

        @Override
        protected void onPostExecute(String s) {
            continueAfterGaid(s);
        }
    }

    /**
     * Builds the ad request URL with the advertising id as listener id, or the uuid of
     * UserModel.getUser(1L) when the id is null, then starts FetchAdTask or shows a no-connection
     * dialog.
     */
    private void continueAfterGaid(String gaid) {
        Log.e(TAG, "Ads: after getting GAID");
        String adUrl = "http://cmod596.live.streamtheworld.com/ondemand/ars?&version=1.6.9&gdpr=0&type=midroll&fmt=vast&" +
                "stid=" + 175233 + "&lsid=" + "gaid:" +
                (gaid != null ? gaid : UserModel.getUser(1L).getUuid()) + "&mindur=" + 15 + "&maxdur=" + 30;

        if (DataConnection.isConnected(getContext())) {
            // The thread pool executor lets the fetch run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            task = new FetchAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adUrl);
        } else {
            // When offline, a dialog appears whose button only dismisses it; no retry is
            // scheduled.
            new DialogManager(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).createDialog(getString(R.string.connection_not_available), R.string.try_again,
                    getString(R.string.network), false);
        }
    }

    /**
     * Fetches a Triton ad using a freshly generated listener id.
     */
    private void fetchTritonAd() {
        // A new random id on each call, marked with an "app:" prefix instead of the "gaid:" one,
        // so requests from this path share no listener id.
        String uuid = UUID.randomUUID().toString();

        Log.e(TAG, "Auto-Generated UUID: " + uuid);

        String adUrl = "http://cmod596.live.streamtheworld.com/ondemand/ars?&version=1.6.9&gdpr=0&type=midroll&fmt=vast&" +
                "stid=" + 175233 + "&lsid=" + "app:" +
                uuid + "&mindur=" + 15 + "&maxdur=" + 30;

        if (DataConnection.isConnected(getContext())) {
            task = new FetchAdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adUrl);
        } else {
            new DialogManager(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).createDialog(getString(R.string.connection_not_available), R.string.try_again,
                    getString(R.string.network), false);
        }
    }

    /**
     * Sends a GET to one tracking URL and returns the body; no callback uses the result, so only
     * the request itself has an effect. Timeouts of zero mean OkHttp never times these calls out.
     */
    private class AdImpressionTask extends AsyncTask<String, Void, String> {

        private Response response;

        public AdImpressionTask() {

        }

        @Override
        protected String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(params[0])
                    .get()
                    .build();
            try {
                response = client.newCall(request).execute();
                // A non-2xx response is closed and turned into an exception, caught below, so the
                // task returns null.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                return response.body().string();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, String.valueOf(ex.getMessage()));
            }
            return null;
        }
    }

    /**
     * Downloads the VAST response and parses it into a TritonAd on a pool thread, returning null
     * on any network or parse failure, which handleAdResponse treats as no ad.
     */
    private class FetchAdTask extends AsyncTask<String, Void, TritonAd> {

        private Response response;

        public FetchAdTask() {

        }

        @Override
        protected TritonAd doInBackground(String... params) {
            Log.e(TAG, "Ads: fetching ad");
            // Ten-second limits stop a slow ad server from holding the request open for long.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
            Log.e(TAG, "Ads: after configuring client");
            Request request = new Request.Builder()
                    .url(params[0])
                    .get()
                    .build();
            Log.e(TAG, "Ads: after building request");
            try {
                response = client.newCall(request).execute();
                Log.e(TAG, "Ads: after making a call");
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                String vastXML = response.body().string();
                Log.e(TAG, "Ads: after reading response body");
                response.close();
                Log.e(TAG, vastXML);
                // CDATA markers are stripped so the URLs become plain element text, and bare
                // ampersands in them are escaped so the XML parser accepts them; e.g. a=1&b=2
                // becomes a=1&amp;b=2, which the parser reads back as a=1&b=2.
                String cleanedXml = vastXML.replace("<![CDATA[", "");
                cleanedXml = cleanedXml.replace("]]>", "");
                cleanedXml = cleanedXml.replace("&", "&amp;");
                Log.e(TAG, "Cleaned Up: " + cleanedXml);
                try {
                    // XML.toJSONObject turns a repeated element into a JSONArray and a single one
                    // into a JSONObject, which is why the lookups below try one form and fall back
                    // to the other.
                    JSONObject object = XML.toJSONObject(cleanedXml);
                    Log.e(TAG, object.toString());
                    JSONArray impressionArray = object.optJSONObject("VAST").optJSONObject("Ad").optJSONObject("InLine").optJSONArray("Impression");
                    String companionClickThrough = null;
                    // org.json stores an element's text under "content". If there are several
                    // Impression elements, they become an array and each entry is read in turn.
                    String[] impressionUrls;
                    if (impressionArray != null) {
                        impressionUrls = new String[impressionArray.length()];
                        for (int i = 0; i < impressionArray.length(); i++) {
                            JSONObject impression = impressionArray.optJSONObject(i);
                            impressionUrls[i] = impression != null ? impression.optString("content") : impressionArray.optString(i);
                        }
                    } else {
                        impressionUrls = new String[]{object.optJSONObject("VAST").optJSONObject("Ad").optJSONObject("InLine")
                                .optJSONObject("Impression").optString("content")};
                    }
                    String[] pieces;
                    try {
                        // With several Creative elements optJSONArray returns an array; with only
                        // one it returns null, the chained call throws NullPointerException, and
                        // the catch reads Creative as a single object.
                        pieces = object.optJSONObject("VAST").optJSONObject("Ad")
                                .optJSONObject("InLine").optJSONObject("Creatives")
                                .optJSONArray("Creative").optJSONObject(0)
                                .optJSONObject("Linear").optString("Duration").split(":");
                    } catch (NullPointerException ex) {
                        pieces = object.optJSONObject("VAST").optJSONObject("Ad")
                                .optJSONObject("InLine").optJSONObject("Creatives")
                                .optJSONObject("Creative").optJSONObject("Linear").optString("Duration").split(":");
                    }
                    // The duration is split on colons and minutes and whole seconds are summed,
                    // e.g. "00:01:30.5" gives 1*60 + 30 = 90; the first field is not counted, and
                    // a malformed value throws and is caught by the outer handler.
                    int duration = (Integer.parseInt(pieces[1]) * 60) + (int) Double.parseDouble(pieces[2]);

                    String adUrl;
                    try {
                        adUrl = object.optJSONObject("VAST").optJSONObject("Ad")
                                .optJSONObject("InLine").optJSONObject("Creatives")
                                .optJSONArray("Creative").optJSONObject(0).optJSONObject("Linear")
                                .optJSONObject("MediaFiles").optJSONObject("MediaFile").optString("content");
                    } catch (NullPointerException ex) {
                        adUrl = object.optJSONObject("VAST").optJSONObject("Ad")
                                .optJSONObject("InLine").optJSONObject("Creatives")
                                .optJSONObject("Creative").optJSONObject("Linear")
                                .optJSONObject("MediaFiles").optJSONObject("MediaFile").optString("content");
                    }

                    // No audio tracking is parsed; this stays null and is only logged.
                    String[] audioTrackingUrls = null;

                    //Banner Ad
                    String bannerAd = object.optJSONObject("VAST").optJSONObject("Ad")
                            .optJSONObject("InLine").optJSONObject("Creatives")
                            .optJSONArray("Creative").optJSONObject(1)
                            .optJSONObject("CompanionAds").optJSONArray("Companion")
                            .optJSONObject(0).optJSONObject("StaticResource").optString("content");

                    String[] bannerAdUrls;
                    try {
                        // getJSONArray throws JSONException when Tracking is a single element, and
                        // the catch then reads it with getJSONObject; in the array case only the
                        // entry at index 1 is used.
                        bannerAdUrls = new String[]{object.optJSONObject("VAST").optJSONObject("Ad")
                                .optJSONObject("InLine").optJSONObject("Creatives")
                                .optJSONArray("Creative").optJSONObject(1)
                                .optJSONObject("CompanionAds").optJSONArray("Companion")
                                .optJSONObject(0).optJSONObject("TrackingEvents")
                                .getJSONArray("Tracking").optJSONObject(1).optString("content")};
                    } catch (JSONException ex) {
                        bannerAdUrls = new String[]{object.optJSONObject("VAST").optJSONObject("Ad")
                                .optJSONObject("InLine").optJSONObject("Creatives")
                                .optJSONArray("Creative").optJSONObject(1)
                                .optJSONObject("CompanionAds").optJSONArray("Companion")
                                .optJSONObject(0).optJSONObject("TrackingEvents")
                                .getJSONObject("Tracking").optString("content")};
                    }

                    // optString gives an empty string when the companion has no click-through
                    // element.
                    companionClickThrough = object.optJSONObject("VAST").optJSONObject("Ad")
                            .optJSONObject("InLine").optJSONObject("Creatives")
                            .optJSONArray("Creative").optJSONObject(1)
                            .optJSONObject("CompanionAds").optJSONArray("Companion")
                            .optJSONObject(0).optString("CompanionClickThrough");

                    Log.e(TAG, "Ad Link: " + companionClickThrough);
                    Log.e(TAG, "Impression Links: " + Arrays.toString(impressionUrls));
                    Log.e(TAG, "Duration: " + duration);
                    Log.e(TAG, "Audio Link: " + adUrl);
                    Log.e(TAG, "Audio Tracking: " + Arrays.toString(audioTrackingUrls));
                    Log.e(TAG, "Banner Ad: " + bannerAd);
                    Log.e(TAG, "Banner Ad Tracking: " + Arrays.toString(bannerAdUrls));
                    return new TritonAd(adUrl, null, impressionUrls, duration, bannerAd, bannerAdUrls,
                            companionClickThrough, "", "", "");
                } catch (JSONException jsonEx) {
                    Log.e(TAG, String.valueOf(jsonEx.getMessage()));
                    jsonEx.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(TritonAd tritonAd) {
            super.onPostExecute(tritonAd);
            // list is nulled when the bindings are cleared, so a result that arrives after the
            // view is gone is dropped.
            if (list == null)
                return;

            handleAdResponse(tritonAd);

        }
    }

    /**
     * Runs on the UI thread. With an ad and more than three stored feeds it fires every impression
     * and banner tracking URL, then shows a list of the same length with the ad in positions 0 to
     * 2. With no ad it reloads from the database, and with three or fewer feeds nothing changes.
     */
    private void handleAdResponse(TritonAd ad) {
        Log.e(TAG, "Ads: after fetching");
        if (ad != null) {
            if (feeds.size() > 3) {
                // This local list shadows the field, so this.feeds keeps the plain feeds and a
                // later ad is mixed into them again without doubling up.
                List<Feed> feeds = new ArrayList<>();
                //Impression tracking url
                String[] impressionUrls = ad.getAdImpressions();
                for (String str : impressionUrls) {
                    Log.e(TAG, "Ads: calling ad impressions urls");
                    new AdImpressionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, str);
                }

                //Banner Ad Tracking
                String[] bannerAdTekkingUrls = ad.getBannerAdTrackingEvents();
                for (String str : bannerAdTekkingUrls) {
                    new AdImpressionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, str);
                }

                //The first three positions show the ad, the rest keep their feeds
                for (int x = 0; x < this.feeds.size(); x++) {
                    // x / 3 is 0 only for x = 0, 1 and 2; e.g. with six stored feeds the result is
                    // ad, ad, ad, feed 3, feed 4, feed 5, and stored feeds 0 to 2 are not shown.
                    if (x / 3 == 0) {
                        User userAd = new User();
                        userAd.setProfileImage(ad.getBannerClickThrough());
                        feeds.add(x, new Feed("ad", userAd, new SongData(ad.getBannerAd(), true), null, null, null, null, null));
                    } else {
                        feeds.add(this.feeds.get(x));
                    }
                }

                try {
                    if (this.list != null) {
                        // Setting this adapter changes neither visibility nor this.feeds.
                        list.setAdapter(new FeedListAdapter(getContext(), feeds));
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "Null Triton ad");
            loadFeeds();
        }
    }
}
