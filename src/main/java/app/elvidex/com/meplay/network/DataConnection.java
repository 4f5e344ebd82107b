/*
 * Reports whether the device has an active network and whether that network is Wi-Fi, using
 * ConnectivityManager and falling back to WifiManager. The static methods take a Context on each
 * call, while the instance method uses the Context stored by the constructor. "Connected" here
 * includes the connecting state, which is looser than a check on isConnected alone.
 */
package app.elvidex.com.meplay.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Determines the connnection state
 */
public class DataConnection {

    private Context _context;

    public DataConnection(Context context) {
        _context = context;
    }

    /** Checks if phone is connected to the Internet. */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        // Also true while the active network is still connecting. False when there is no
        // ConnectivityManager or no active network.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    // Checks if the device is connected to WiFi.
    public static boolean isUsingWifi(Context context) {

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = null;
        WifiManager wifiManager = null;

        // With a ConnectivityManager, the answer comes only from whether the Wi-Fi NetworkInfo is
        // connected. The WifiManager branch runs only when that service is unavailable.
        if (connManager != null) {
            mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } else {
            Context appContext = context.getApplicationContext();
            wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

            if ((wifiManager == null) || (!wifiManager.isWifiEnabled()))
                return false;

            WifiInfo info = wifiManager.getConnectionInfo();
            // A network id of -1 means Wi-Fi is enabled but not associated with any network, so it
            // counts as not using Wi-Fi.
            if (info.getNetworkId() == -1)
                return false;
            else
                return true;
        }

        if (connManager != null)
            return mWifi != null && mWifi.isConnected();

        return false;
    }

    public boolean isConnected() {
        // Same check as the static version, but a null stored context raises a
        // NullPointerException, which is caught and reported as not connected.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;
            if (connectivityManager != null) {
                activeNetwork = connectivityManager.getActiveNetworkInfo();
            }
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
