/*
 * Static helpers that query Android system services for network, country, device and screen
 * details, plus two ways to hide the soft keyboard. getDeviceInfo combines getSerial and
 * getScreenType into one colon-separated string, and getNetworkType defers to
 * DataConnection.isUsingWifi. No method keeps state; each call queries the system again.
 */
package app.elvidex.com.meplay.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import app.elvidex.com.meplay.network.DataConnection;

public class ContextUtils {


    /**
     * Stricter than DataConnection.isConnected: a network that is still connecting counts as
     * offline here.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return false;
        }
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public static String getNetworkCountry(Context context) {
        //get country code
        String countryCode = "NG";
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            countryCode = telephonyManager.getSimCountryIso();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = telephonyManager.getNetworkCountryIso();
            }
            // Codes longer than two characters are cut to their first two, so "usa" would become
            // "us".
            if (!countryCode.isEmpty() && countryCode.length() > 2) {
                countryCode = countryCode.substring(0, 2);
            }
        }
        return countryCode;
    }

    public static String getDeviceInfo(Context context, Activity activity) {
        String deviceInfo;
        // Eight fields joined by ':' in a fixed order: platform, manufacturer, model, release, SDK
        // level, product, serial and screen type. The context feeds only the serial, and the
        // activity feeds only the screen type.
        deviceInfo = "android" + ":"
                + Build.MANUFACTURER + ":"
                + Build.MODEL + ":"
                + Build.VERSION.RELEASE + ":"
                + Build.VERSION.SDK_INT + ":"
                + Build.PRODUCT + ":"
                + getSerial(context) + ":"
                + getScreenType(activity);
        return deviceInfo;
    }

    public static String getNetworkType(Context context) {
        String networkType = "normal";
        if (DataConnection.isUsingWifi(context)) {
            networkType = "wifi";
        } else {
            networkType = "normal";
        }
        return networkType;
    }

    private static String getScreenType(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Uses raw pixels, not density-independent units. A 1080 x 2340 phone has a height of
        // 2340, which is over 1023, so it is reported as "tablet". A null activity always gives
        // "smartphone".
        if (activity != null) {

            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            Log.e("ContextUtils", "Width in Pixels = " + width + " Height in Pixels = " + height);

            if (width > 1023 || height > 1023) {
                return "tablet";
            }
        }
        return "smartphone";
    }

    public static String getSerial(Context context) {
        String serial;
        // Below API 26 the static Build.SERIAL field is read. From 26 on, Build.getSerial throws
        // SecurityException when the app lacks permission, and that becomes an empty string here.
        if (Build.VERSION.SDK_INT < 26) {
            serial = Build.SERIAL;
        } else {
            try {
                serial = Build.getSerial();
            } catch (SecurityException exception) {
                serial = "";
            }
        }
        // A null, empty, "UNKNOWN" or "unknown" serial falls back to the ANDROID_ID setting, and
        // then to Util.generateUniqueDeviceID as text.
        if (serial == null || serial.equals("UNKNOWN") || serial.equals("unknown") || serial.isEmpty()) {
            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (serial == null || serial.isEmpty()) {
                serial = String.valueOf(Util.generateUniqueDeviceID());
            }
        }
        return serial;
    }

    public static String appType() {
        return "0:1.6.3";
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The fragment must be attached and its view created; if getContext or getView returns null,
     * this throws a NullPointerException.
     */
    public static void hideKeyboard(Fragment fragment) {
        InputMethodManager imm = (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        //Use the fragment's root view to grab a window token from it.
        View view = fragment.getView();
        // The root view's token belongs to the window that hosts the fragment, so the keyboard is
        // hidden for that window.
        imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
    }
}
