/*
 * Turns an incoming VIEW link into a content type and id, then either opens a profile, artist or
 * subscription screen on top of the dashboard, or fetches a playlist, album or single from the
 * server and loads its songs into MusicService before opening the player. The stored user must
 * load first, since its country and email go into the fetch request. When no dashboard instance
 * exists, the activity binds and starts MusicService and sends the fetch from onServiceConnected,
 * so musicService is set before the response arrives. When a dashboard exists, it fetches at once
 * and relies on MusicService.getInstance() in the response handler. The IP lookup tasks fill two
 * fallback country-code fields that getCountryCode reads.
 */
package app.elvidex.com.meplay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.network.DataConnection;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.ContextUtils;
import app.elvidex.com.meplay.util.Util;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DeepLinkHandlerActivity extends AppCompatActivity {

    private static final String TAG = "DeepLinkHandlerActivity";

    /**
     * Set at the start of onCreate, from the stored user with id 1. It is null when no such user
     * exists.
     */
    UserModel user;
    /**
     * Two-letter country code from the GetIpApi lookup; stays "" until that task's onPostExecute
     * stores a value, and getCountryCode reads it as its first fallback.
     */
    private String ipApi = "";
    /**
     * Same as ipApi, but filled by GetIpStack and read as the second fallback.
     */
    private String ipStack = "";
    /**
     * Set in onServiceConnected, or from MusicService.getInstance() in the response handler; null
     * until one of these runs.
     */
    public MusicService musicService;
    /**
     * Non-null once the service has been bound here, so a repeated pass through onCreate does not
     * bind twice.
     */
    private Intent serviceIntent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initUser has already finished the activity when no user exists; returning keeps the
        // later user.getIso() and user.getEmail() calls from running.
        if (initUser() == null) return;
        setContentView(R.layout.activity_deep_link_handler);
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        Uri prmURI = intent.getData();

        // With no dashboard running, music content needs MusicService started first; otherwise the
        // fetch can go out straight away.
        if (DashboardActivity.getInstance() == null) {
            String type = getContentType(prmURI, intentAction);
            String id = getContentId(prmURI, intentAction);

            // Both helpers return "" when the action is not ACTION_VIEW, or the URI is null or has
            // no path, so that case ends here too.
            if (type == null || type.isEmpty() || id == null || id.isEmpty()) {
                Toast.makeText(this, getString(R.string.invalid_content_path), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Each route starts the dashboard before its target, so the target sits above the
            // dashboard on the back stack.
            if (type.equals("user")) {
                Intent intent1 = new Intent(this, UserProfileActivity.class).putExtra("gen_id", id);
                startActivity(new Intent(this, DashboardActivity.class));
                startActivity(intent1);
                finish();
            } else if (type.equals("artist")) {
                Intent intent2 = new Intent(this, ArtistProfileActivity.class).putExtra("upc", id)
                        .putExtra("artist", id);
                startActivity(new Intent(this, DashboardActivity.class));
                startActivity(intent2);
                finish();
            } else if (type.equals("plans")) {
                startActivity(new Intent(this, DashboardActivity.class));
                startActivity(new Intent(this, SubscriptionUpgradeActivity.class));
                finish();
            } else {
                // Any other type goes through the service: the fetch is sent from
                // onServiceConnected once the bind completes, not here.
                if (serviceIntent == null) {
                    serviceIntent = new Intent(this, MusicService.class);
                    //Bind reset action if service was stopped at some point. Start and keep it running
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                    startService(serviceIntent);
                } else return;
            }
        } else {
            String type = getContentType(prmURI, intentAction);
            String id = getContentId(prmURI, intentAction);

            if (type == null || type.isEmpty() || id == null || id.isEmpty()) {
                Toast.makeText(this, getString(R.string.invalid_content_path), Toast.LENGTH_LONG).show();
                Log.e(TAG, "Id was empty");
                finish();
                return;
            }
            if (type.equals("user")) {
                Intent intent1 = new Intent(this, UserProfileActivity.class).putExtra("gen_id", id);
                startActivity(new Intent(this, DashboardActivity.class));
                startActivity(intent1);
                finish();
            } else if (type.equals("artist")) {
                // Unlike the branch above, this artist intent also carries From=deeplink.
                Intent intent1 = new Intent(this, ArtistProfileActivity.class).putExtra("upc", id)
                        .putExtra("artist", id).putExtra("From", "deeplink");
                startActivity(new Intent(this, DashboardActivity.class));
                startActivity(intent1);
                finish();
            } else if (type.equals("plans")) {
                startActivity(new Intent(this, DashboardActivity.class));
                startActivity(new Intent(this, SubscriptionUpgradeActivity.class));
                finish();
            } else if (connectionAvailable()) {
                String country = user.getIso();
                String email = user.getEmail();
                new FetchContentTask(country, type, id, email)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "https://streaming.example/app_service/resource.php?process_id=9");
            } else {
                finish();
                Toast.makeText(this, getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the user with id 1; on failure it shows an error, calls Util.shutdown and finishes,
     * and returns null so onCreate stops.
     */
    private UserModel initUser() {
        user = UserModel.getUser(1L);
        if (user == null) {
            Toast.makeText(this, getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "null user observed");
            Util.shutdown(this);
            finish();
            return null;
        }
        return user;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private String getContentId(Uri uri, String intentAction) {
        String id;
        if (Intent.ACTION_VIEW.equals(intentAction) && uri != null && !uri.getPathSegments().isEmpty()) {
            if (uri.getScheme().equals("dplk") || uri.getScheme().equals("app")) {
                //deep link
                Log.e(TAG, "LastPathSegment: " + uri.getLastPathSegment());
                id = uri.getLastPathSegment();
            } else {
                id = uri.getLastPathSegment();
                // segment of the form "...&type=id": the id follows the last '='
                if (id.contains("&")) {
                    id = id.substring(id.lastIndexOf('=') + 1);
                }
            }
        } else id = "";

        return id;
    }

    private String getContentType(Uri uri, String intentAction) {
        String type;
        if (Intent.ACTION_VIEW.equals(intentAction) && uri != null && !uri.getPathSegments().isEmpty()) {
            if (uri.getScheme().equals("dplk") || uri.getScheme().equals("app")) {
                //deep link
                Log.e(TAG, Arrays.toString(uri.getPathSegments().toArray()) + " " + uri.getPath());
                type = uri.getPathSegments().get(0);
            } else {
                //we have link
                String id = uri.getLastPathSegment();
                if (id.contains("&")) {
                    type = id.substring(id.lastIndexOf('&') + 1, id.lastIndexOf('='));
                } else {
                    List<String> list = uri.getPathSegments();
                    type = list.get(0);
                }
            }
        } else type = "";

        return type;
    }

    /**
     * Falls back in order: network country, ipApi, ipStack, the default locale, then "NG". The
     * locale step returns a three-letter code, unlike the two-letter earlier sources.
     */
    private String getCountryCode() {
        String contryCodeFromDevice = ContextUtils.getNetworkCountry(this);

        String countryCodeToUse = contryCodeFromDevice;

        if (countryCodeToUse.isEmpty())
            countryCodeToUse = ipApi;

        if (countryCodeToUse.isEmpty())
            countryCodeToUse = ipStack;

        if (countryCodeToUse.isEmpty())
            countryCodeToUse = Locale.getDefault().getISO3Country();

        if (countryCodeToUse.isEmpty())
            countryCodeToUse = "NG";

        return countryCodeToUse;
    }

    private boolean connectionAvailable() {
        return new DataConnection(this).isConnected();
    }

    /**
     * The lookup runs in the background, so ipApi only changes after it completes; a
     * getCountryCode call made before then sees the old value.
     */
    private void getIpApi() {
        String getIpUrl = "http://ip-api.com/json";

        new GetIpApi().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIpUrl);
    }

    /**
     * Runs the lookup only when a device IP is found, since the IP is part of the request path.
     */
    private void getIpStack() {
        String deviceIp = Util.getIPAddress(true);

        if (!deviceIp.isEmpty()) {
            String getIpUrl = "http://api.ipstack.com/" + deviceIp + "?access_key=YOUR_IPSTACK_ACCESS_KEY";
            new GetIpStack().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIpUrl);
        }
    }

    /**
     * Branches on response_code: 200 loads the content, 201 reports content not found, 403 shows
     * the server's message and shuts down, and anything else, including a null response from a
     * failed fetch, reports a network error.
     */
    private void handleFetchContentResponse(JSONObject response) {
        // optInt defaults to 0 here, so a response without a code falls through to the later
        // branches.
        if (response != null && 200 == response.optInt("response_code", 0)) {

            if (musicService == null) musicService = MusicService.getInstance();

            // Without a service and without a From extra, the activity gives up; with the extra,
            // each case below fetches the instance again before using it.
            if (musicService == null && getIntent().getStringExtra("From") == null) {
                finish();
                Log.e(TAG, "MusicService not created fast enough");
            } else {
                JSONObject responseObject;
                String type = response.optString("type");

                Intent i = new Intent(DeepLinkHandlerActivity.this, PlayerActivity.class);

                // Uses the type returned by the server, not the one parsed from the link. An
                // unknown type matches no case, and the player opens with only the From extra.
                switch (type) {
                    case "playlist":
                        responseObject = response.optJSONObject("playlist");
                        // Gson maps the nested "playlist" object; its songs become the song list,
                        // and the same list is set as the current pool.
                        Playlist playlist = new Gson().fromJson(responseObject.toString(), Playlist.class);

                        List<SongData> pl = new ArrayList<>();
                        pl.addAll(Arrays.asList(playlist.getSongs()));
                        if (getIntent().getStringExtra("From") != null)
                            musicService = MusicService.getInstance();
                        musicService.setSongList(pl);
                        musicService.setCurrentPlaylist(playlist);
                        musicService.setCurrentPool(pl);
                        i.putExtra("Type", "Playlist");
                        break;
                    case "album":
                        responseObject = response.optJSONObject("album");
                        Album album = new Gson().fromJson(responseObject.toString(), Album.class);

                        List<SongData> al = new ArrayList<>();
                        al.addAll(Arrays.asList(album.getSongs()));
                        if (getIntent().getStringExtra("From") != null)
                            musicService = MusicService.getInstance();
                        musicService.setSongList(al);
                        musicService.setCurrentAlbum(album);
                        musicService.setCurrentPool(al);
                        i.putExtra("Type", "Album");
                        break;
                    case "single":
                        responseObject = response.optJSONObject("single");
                        // A single is wrapped in a one-element list so it fits the same
                        // setSongList and setCurrentPool calls as playlists and albums.
                        SongData songData = new Gson().fromJson(responseObject.toString(), SongData.class);

                        List<SongData> sd = new ArrayList<>();
                        sd.add(songData);
                        if (getIntent().getStringExtra("From") != null)
                            musicService = MusicService.getInstance();
                        musicService.setSongList(sd);
                        musicService.setCurrentPool(sd);
                        i.putExtra("Type", "Single");
                        break;
                }
                i.putExtra("From", "DeepLink");
                // Starts the dashboard only when it is missing, so the player opens on top of it
                // either way.
                if (DashboardActivity.getInstance() == null) {
                    startActivity(new Intent(this, DashboardActivity.class));
                }

                startActivity(i);
                Log.e(TAG, "Intent: " + i.toString());
                finish();
            }

        } else if (response != null && 201 == response.optInt("response_code")) {
            Toast.makeText(this, getString(R.string.content_not_found), Toast.LENGTH_LONG).show();
            finish();
        } else if (response != null && 403 == response.optInt("response_code")) {
            // Shows the server's own message rather than a fixed string, then shuts down the same
            // way as a missing user.
            Toast.makeText(this, response.optString("response_message"), Toast.LENGTH_LONG).show();
            Util.shutdown(this);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.network_server_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Used only on the path where no dashboard exists. On connect it stores the service, parses
     * type and id again from the same intent (already checked non-empty in onCreate) and sends the
     * fetch.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            MusicService.ServiceBinder binder = (MusicService.ServiceBinder) service;
            //get service
            musicService = binder.getService();

            //Don't handle service connection if there's no connection available
            if (connectionAvailable()) {
                Intent intent = getIntent();
                String intentAction = intent.getAction();
                Uri prmURI = intent.getData();

                String type = getContentType(prmURI, intentAction);
                String id = getContentId(prmURI, intentAction);

                String country = user.getIso();
                String email = user.getEmail();
                new FetchContentTask(country, type, id, email)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "https://streaming.example/app_service/resource.php?process_id=9");
            } else {
                finish();
                Toast.makeText(DeepLinkHandlerActivity.this, getString(R.string.connection_not_available), Toast.LENGTH_LONG).show();
            }
        }

        // Only logs; musicService keeps its last reference.
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "MusicService disconnected");
        }
    };

    /**
     * POSTs the form fields with an Authorization header to the URL given as the first argument.
     * It returns the parsed JSON body, or null on any failure, and hands the result to
     * handleFetchContentResponse on the main thread.
     */
    private class FetchContentTask extends AsyncTask<String, Void, JSONObject> {
        private Response response;
        private String country, type, id, email;

        FetchContentTask(String country, String type, String id, String email) {
            // Keeps the first two characters, e.g. "NGA" becomes "NG"; shorter values pass through
            // unchanged.
            if (country.length() > 2) {
                this.country = country.substring(0, 2);
            } else {
                this.country = country;
            }
            this.type = type;
            this.id = id;
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(String... link) {
            // OkHttp treats a zero timeout as no timeout, so this call can wait as long as the
            // server takes.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build();

            FormBody requestBody = new FormBody.Builder()
                    .add("api_client_code", "MPL3")
                    .add("country", country)
                    .add("type", type)
                    .add("id", id)
                    .add("email", email)
                    .build();

            Request request = new Request.Builder()
                    .url(link[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(requestBody)
                    .build();

            try {
                response = client.newCall(request).execute();
                // A non-2xx status is thrown as IOException so it ends in the same catch, which
                // returns null.
                if (response.isSuccessful()) {
                    JSONObject object = new JSONObject(response.body().string());
                    response.close();
                    return object;
                } else {
                    throw new IOException("Unexpected code " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the handler can start activities and show toasts.
            handleFetchContentResponse(result);
        }
    }


    /**
     * GETs the URL given as the first argument and stores the first two characters of
     * "countryCode" in ipApi; a failed request leaves ipApi unchanged.
     */
    private class GetIpApi extends AsyncTask<String, Void, JSONObject> {
        private Response response;

        GetIpApi() {
        }

        @Override
        protected JSONObject doInBackground(String... link) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS).build();

            Request request = new Request.Builder()
                    .url(link[0])
                    .get()
                    .build();
            try {
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    JSONObject object = new JSONObject(response.body().string());
                    response.close();
                    return object;
                } else {
                    throw new IOException("Unexpected code " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if (response != null) {
                // optString gives "" when the key is missing, so ipApi can be reset to "".
                ipApi = response.optString("countryCode");

                if (!ipApi.isEmpty() && ipApi.length() > 2) {
                    ipApi = ipApi.substring(0, 2);
                }
            }
        }
    }

    /**
     * Same flow as GetIpApi, but the result goes into ipStack.
     */
    private class GetIpStack extends AsyncTask<String, Void, JSONObject> {
        private Response response;

        GetIpStack() {
        }

        @Override
        protected JSONObject doInBackground(String... link) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS).build();

            Request request = new Request.Builder()
                    .url(link[0])
                    .get()
                    .build();
            try {
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    JSONObject object = new JSONObject(response.body().string());
                    response.close();
                    return object;
                } else {
                    throw new IOException("Unexpected code " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if (response != null) {
                ipStack = response.optString("countryCode");

                if (!ipStack.isEmpty() && ipStack.length() > 2) {
                    ipStack = ipStack.substring(0, 2);
                }
            }
        }
    }
}
