/*
 * Static helpers that each open the same private preferences file on every call. There are get and
 * set overloads for boolean, long and String values.
 */
package app.elvidex.com.meplay.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags and values kept in the app's own SharedPreferences file. Each get returns the given
 * default when the key was never set.
 */
public class SharedPref {

    /**
     * Every helper reads and writes this one file, and MODE_PRIVATE keeps it to this app.
     */
    private static final String PREFS_NAME = "app.elvidex.com.meplay.prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean get(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static long get(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static String get(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void set(Context context, String key, boolean value) {
        // apply returns before the disk write finishes, but a later get in the same process
        // already sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void set(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void set(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
