package app.elvidex.com.meplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.elvidex.com.meplay.LandingActivity;
import app.elvidex.com.meplay.MyApplication;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.model.db.AlbumModel;
import app.elvidex.com.meplay.model.db.ArtistModel;
import app.elvidex.com.meplay.model.db.DownloadModel;
import app.elvidex.com.meplay.model.db.FeedModel;
import app.elvidex.com.meplay.model.db.FollowModel;
import app.elvidex.com.meplay.model.db.GenreModel;
import app.elvidex.com.meplay.model.db.LayerModel;
import app.elvidex.com.meplay.model.db.LikeModel;
import app.elvidex.com.meplay.model.db.PendingFollow;
import app.elvidex.com.meplay.model.db.PendingLike;
import app.elvidex.com.meplay.model.db.PendingRemoval;
import app.elvidex.com.meplay.model.db.PendingStream;
import app.elvidex.com.meplay.model.db.PendingUnfollow;
import app.elvidex.com.meplay.model.db.PendingUnlike;
import app.elvidex.com.meplay.model.db.PlaylistModel;
import app.elvidex.com.meplay.model.db.SettingsModel;
import app.elvidex.com.meplay.model.db.SongModel;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.model.db.WalletModel;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * App-wide helpers: the backend's Authorization header, ending the session, number, name and date
 * texts, the password hash, device details, the app's private files (saved tracks, covers,
 * profile pictures, camera images), and the S3 objects: uploads through the S3 client and image
 * loads through Glide.
 */
public class Util {

    private static final String TAG = "Util";

    private static final String EXT_ACTION_SHUTDOWN = "app.elvidex.com.meplay.SHUTDOWN";

    /**
     * The app's bucket and its folders: objects are named https://s3.amazonaws.com/<bucket>/<key>.
     */
    private static final String S3_BUCKET = "example-bucket";
    private static final String S3_PROFILE_PICS = "profilepics/";
    private static final String S3_PLAYLIST_COVERS = "playlistcovers/";
    private static final String S3_HOST = "s3.amazonaws.com";

    private static final String PASSWORD_SALT = "app.elvidex.com.meplay#salt";

    private static final String SAVED_TRACKS_DIR = "saved_tracks";
    private static final String SAVED_COVERS_DIR = "saved_covers";
    private static final String TEMP_IMAGES_DIR = "images";

    private static final Random RANDOM = new Random();

    /**
     * The value of the Authorization header of every backend call: HTTP Basic with AppConfig's
     * user name and password.
     */
    public static String getAuthorization() {
        String credentials = AppConfig.USERNAME + ":" + AppConfig.PASSWORD;
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Posts the form to the URL with the Authorization header, as the screens' AsyncTasks do (no
     * OkHttp timeouts). Yields the parsed JSON, or null on any failure, a non-2xx status included.
     * Call off the main thread.
     */
    public static JSONObject post(String url, RequestBody formBody) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(0, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", getAuthorization())
                .post(formBody)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Ends the session after the server refused it (403) or the signed-in user is gone: clears the
     * local tables and first-load flags as a logout does, tells the rest of the app through the
     * SHUTDOWN broadcast, and opens the landing screen in a fresh task. Callers finish their own
     * screen afterwards.
     */
    public static void shutdown(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Feeds point at songs, albums, playlists, artists and users, and songs at albums,
            // playlists and artists, so the referring rows go first.
            FeedModel.clear();
            SongModel.clear();
            PlaylistModel.clear();
            AlbumModel.clear();
            ArtistModel.clear();
            LayerModel.clear();
            UserModel.clear();
            DownloadModel.clear();
            FollowModel.clear();
            GenreModel.clear();
            LikeModel.clear();
            PendingFollow.clear();
            PendingLike.clear();
            PendingRemoval.clear();
            PendingStream.clear();
            PendingUnfollow.clear();
            PendingUnlike.clear();
            SettingsModel.clear();
            WalletModel.clear();
        } catch (Exception e) {
            Log.e(TAG, "Clearing local data failed: " + e.getMessage());
        }
        SharedPref.set(context, "Home_Load_FirstTime", true);
        SharedPref.set(context, "TabPlaylist_Load_FirstTime", true);
        SharedPref.set(context, "MyPlaylist_Load_FirstTime", true);

        context.sendBroadcast(new Intent(EXT_ACTION_SHUTDOWN));

        Intent intent = new Intent(context, LandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Short count text: 950 gives "950", 1250 gives "1.2K", 3400000 gives "3.4M" (rounded down).
     */
    public static String formatNumber(int number) {
        if (number < 1000) {
            return String.valueOf(number);
        }
        String[] units = {"K", "M", "B"};
        double value = number;
        int unit = -1;
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.DOWN);
        return format.format(value) + units[unit];
    }

    /**
     * The main artist of an artist text, without the featured artists: "Ada Sunday feat. Kofi"
     * and "Ada Sunday (ft. Kofi)" both give "Ada Sunday". Null gives "".
     */
    public static String filterArtistName(String artistName) {
        if (artistName == null) {
            return "";
        }
        return artistName.replaceAll("(?i)\\s*[(\\[]?\\s*\\b(feat\\.?|ft\\.?|featuring)(\\s.*|$)", "").trim();
    }

    /**
     * Hex SHA-256 of the salt followed by the password, the form the server stores and compares.
     * The same password always gives the same hash.
     */
    public static String saltHashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((PASSWORD_SALT + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An id made from the device's build details, the same on every call on one device, for when
     * no serial or ANDROID_ID can be read.
     */
    public static String generateUniqueDeviceID() {
        String buildDetails = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
        return new UUID(buildDetails.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    /**
     * The first non-loopback address of the device, IPv4 or IPv6 as asked; "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return host;
                    }
                    if (!useIPv4 && !isIPv4) {
                        // Drops the zone suffix, e.g. "fe80::1%wlan0".
                        int zone = host.indexOf('%');
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "No IP address: " + e.getMessage());
        }
        return "";
    }

    public static int getScreenHeightInPixels(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * One of the loading texts, picked at random.
     */
    public static String getRandomText(Context context) {
        String[] texts = context.getResources().getStringArray(R.array.loading_texts);
        return texts[RANDOM.nextInt(texts.length)];
    }

    public static String capitalizeFirstLetter(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * A wallet entry's time in words, e.g. "Dec 17, 2026 at 1:31 PM", in the device's time zone.
     * Takes epoch milliseconds (or seconds) as digits, or the server's UTC "yyyy-MM-dd HH:mm:ss";
     * any other text comes back as it is.
     */
    public static String getWordedDateTime(String created) {
        if (TextUtils.isEmpty(created)) {
            return "";
        }
        Date date;
        String text = created.trim();
        if (text.matches("\\d+")) {
            long time = Long.parseLong(text);
            // Ten digits or fewer are seconds.
            date = new Date(time < 100000000000L ? time * 1000 : time);
        } else {
            SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            server.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = server.parse(text);
            } catch (ParseException e) {
                return created;
            }
        }
        return new SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.getDefault()).format(date);
    }

    /**
     * The file a saved (offline) track is kept in, e.g. "42.mp3" for song 42.
     */
    public static File getSavedTrackFile(Context context, String fileName) {
        return new File(privateDir(context, SAVED_TRACKS_DIR), fileName);
    }

    /**
     * The file a saved track's cover is kept in, named like the cover's URL, e.g. "cover.jpg".
     */
    public static File getSavedTrackCoverImage(Context context, String fileName) {
        return new File(privateDir(context, SAVED_COVERS_DIR), fileName);
    }

    /**
     * A new file for a camera or picked image, e.g. "IMG_20261217_133000.jpg" for ".jpg", in
     * files/images/, which the app's FileProvider shares.
     */
    public static File getTempPrivateImageFile(Context context, String ext) {
        File dir = new File(context.getFilesDir(), TEMP_IMAGES_DIR);
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, "IMG_" + timeStamp + ext);
    }

    /**
     * The local copy of a profile picture: the file named like the URL's last part, in the
     * no-backup files directory where the app writes "<email>_profile_pic.jpg". Null when there
     * is none.
     */
    public static Uri getLocalSavedProfileImage(Context context, String url) {
        File file = getLocalCopy(context, url);
        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * Copies src over dest; a failure is logged.
     */
    public static void copyFile(File src, File dest) {
        try {
            if (src.getCanonicalPath().equals(dest.getCanonicalPath())) {
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "Copy failed: " + e.getMessage());
            return;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "Copy of " + src + " to " + dest + " failed: " + e.getMessage());
        }
    }

    /**
     * True when the song has a download row and its audio file is on the device.
     */
    public static boolean isSaved(Context context, long songId) {
        DownloadModel download = DownloadModel.getDownload(String.valueOf(songId));
        return download != null && !TextUtils.isEmpty(download.getAudioPath())
                && new File(download.getAudioPath()).exists();
    }

    /**
     * Deletes a saved song: its audio file, its download row, and its cover file unless another
     * saved song shows the same cover. True when the song is no longer saved.
     */
    public static boolean removeOffline(Context context, long songId, String coverImage) {
        DownloadModel download = DownloadModel.getDownload(String.valueOf(songId));
        if (download != null) {
            if (!TextUtils.isEmpty(download.getAudioPath())) {
                File audio = new File(download.getAudioPath());
                if (audio.exists() && !audio.delete()) {
                    return false;
                }
            }
            download.delete();
        }
        if (!TextUtils.isEmpty(coverImage)) {
            File cover = getSavedTrackCoverImage(context, coverImage.substring(coverImage.lastIndexOf('/') + 1));
            boolean shared = false;
            for (DownloadModel other : DownloadModel.getDownloads()) {
                if (cover.getAbsolutePath().equals(other.getArtworkPath())) {
                    shared = true;
                    break;
                }
            }
            if (!shared && cover.exists()) {
                cover.delete();
            }
        }
        return DownloadModel.getDownload(String.valueOf(songId)) == null;
    }

    /**
     * Uploads a profile picture under its own file name, e.g. "<email>_profile_pic.jpg", and
     * returns the object's URL at once; the upload goes on in the background.
     */
    public static String uploadProfileImageToS3(Context context, String path) {
        File file = new File(path);
        return uploadToS3(S3_PROFILE_PICS + file.getName(), file);
    }

    /**
     * Uploads a profile picture as name + ext (ext with its dot, e.g. ".png").
     */
    public static String uploadProfileImageToS3(Context context, String path, String name, String ext) {
        return uploadToS3(S3_PROFILE_PICS + name + ext, new File(path));
    }

    /**
     * Uploads a playlist cover as the playlist id + ext (ext with its dot, e.g. "57.jpg").
     */
    public static void uploadPlaylistCoverToS3(Context context, String path, String id, String ext) {
        uploadToS3(S3_PLAYLIST_COVERS + id + ext, new File(path));
    }

    /**
     * Uploads a playlist cover under its own file name, which is the playlist id + ext.
     */
    public static void uploadPlaylistCoverToS3(Context context, String path) {
        File file = new File(path);
        uploadToS3(S3_PLAYLIST_COVERS + file.getName(), file);
    }

    private static String uploadToS3(final String key, final File file) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyApplication.getS3Client().putObject(S3_BUCKET, key, file);
                } catch (Exception e) {
                    Log.e(TAG, "S3 upload of " + key + " failed: " + e.getMessage());
                }
            }
        });
        return MyApplication.S3_ENDPOINT + "/" + S3_BUCKET + "/" + key;
    }

    /**
     * Loads a cover into the view: an S3 object through a URL from the S3 client, any other URL
     * as it is.
     */
    public void downloadFromS3(Context context, String url, ImageView imageView) {
        load(context, s3Url(url), R.drawable.list_item_placeholder, imageView);
    }

    /**
     * Loads a playlist cover, from the copy the app kept when it created the playlist if there is
     * one, else from S3.
     */
    public void downloadPlaylistCover(Context context, String url, ImageView imageView) {
        File local = getLocalCopy(context, url);
        load(context, local != null ? local : s3Url(url), R.drawable.list_item_placeholder, imageView);
    }

    public void downloadProfileImage(Context context, String url, ImageView imageView) {
        load(context, s3Url(url), R.drawable.user_avatar, imageView);
    }

    /**
     * The URL to hand Glide for a profile picture.
     */
    public String downloadProfileImage(Context context, String url) {
        return s3Url(url);
    }

    /**
     * Loads a profile picture as a bitmap decoded at 1/sampleSize of the view's size.
     */
    public void downloadProfileImageBitmap(Context context, String url, int sampleSize, ImageView imageView) {
        loadBitmap(context, url, sampleSize, R.drawable.user_avatar, imageView);
    }

    /**
     * Loads a push banner decoded at 1/sampleSize of the view's size.
     */
    public void downloadPushBanner(Context context, String url, int sampleSize, ImageView imageView) {
        loadBitmap(context, url, sampleSize, R.drawable.list_item_placeholder, imageView);
    }

    public void downloadArtistImage(Context context, String url, ImageView imageView) {
        load(context, s3Url(url), R.drawable.user_avatar, imageView);
    }

    /** Loads the model (a URL or a file) into the view, with the drawable while loading and on error. */
    private static void load(Context context, Object model, int placeholder, ImageView imageView) {
        Glide.with(context)
                .load(model)
                .placeholder(placeholder)
                .error(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    /** Loads the URL's image as a bitmap decoded at 1/sampleSize of the view's size. */
    private static void loadBitmap(Context context, String url, int sampleSize, int placeholder, ImageView imageView) {
        Glide.with(context)
                .asBitmap()
                .load(s3Url(url))
                .sizeMultiplier(1f / Math.max(1, sampleSize))
                .placeholder(placeholder)
                .error(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    /**
     * For an S3 object URL (path style, https://s3.amazonaws.com/<bucket>/<key>, or bucket host,
     * https://<bucket>.s3.amazonaws.com/<key>), the URL the S3 client gives for it; any other
     * text as it is.
     */
    private static String s3Url(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return url;
        }
        List<String> segments = uri.getPathSegments();
        String bucket;
        int keyStart;
        if (host.equalsIgnoreCase(S3_HOST)) {
            if (segments.size() < 2) {
                return url;
            }
            bucket = segments.get(0);
            keyStart = 1;
        } else if (host.toLowerCase(Locale.US).endsWith("." + S3_HOST)) {
            if (segments.isEmpty()) {
                return url;
            }
            bucket = host.substring(0, host.length() - S3_HOST.length() - 1);
            keyStart = 0;
        } else {
            return url;
        }
        String key = TextUtils.join("/", segments.subList(keyStart, segments.size()));
        Date expiration = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        return MyApplication.getS3Client().generatePresignedUrl(bucket, key, expiration).toString();
    }

    /**
     * The file named like the URL's last part in the no-backup files directory, if it exists.
     */
    private static File getLocalCopy(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        File dir = Build.VERSION.SDK_INT >= 21 ? context.getNoBackupFilesDir() : context.getFilesDir();
        File file = new File(dir, name);
        return file.exists() ? file : null;
    }

    private static File privateDir(Context context, String name) {
        File base = Build.VERSION.SDK_INT >= 21 ? context.getNoBackupFilesDir() : context.getFilesDir();
        File dir = new File(base, name);
        dir.mkdirs();
        return dir;
    }
}
