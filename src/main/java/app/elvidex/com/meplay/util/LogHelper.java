package app.elvidex.com.meplay.util;

import android.util.Log;

/**
 * Logs the given parts joined into one message, so callers can pass values without building the
 * string themselves: LogHelper.w(TAG, "Unknown action=", action).
 */
public class LogHelper {

    public static void d(String tag, Object... messages) {
        log(tag, Log.DEBUG, messages);
    }

    public static void w(String tag, Object... messages) {
        log(tag, Log.WARN, messages);
    }

    public static void e(String tag, Object... messages) {
        log(tag, Log.ERROR, messages);
    }

    private static void log(String tag, int level, Object... messages) {
        StringBuilder sb = new StringBuilder();
        if (messages != null) {
            for (Object m : messages) {
                sb.append(m);
            }
        }
        Log.println(level, tag, sb.toString());
    }
}
