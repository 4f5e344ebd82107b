package app.elvidex.com.meplay.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text checks and the conversions between a song's duration text and milliseconds.
 */
public class StringUtil {

    /**
     * ISO 8601 durations as sent for songs, e.g. "PT3M45S", "PT0H3M45S" or "PT225.5S".
     */
    private static final Pattern ISO_DURATION =
            Pattern.compile("P(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?", Pattern.CASE_INSENSITIVE);

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Milliseconds of a duration text. Takes the ISO 8601 form ("PT3M45S") or a clock form
     * ("3:45", "1:02:03"). Anything else, including null, gives 0.
     */
    public static long fromDuration(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        String text = duration.trim();
        Matcher matcher = ISO_DURATION.matcher(text);
        if (matcher.matches()) {
            long hours = matcher.group(1) != null ? Long.parseLong(matcher.group(1)) : 0;
            long minutes = matcher.group(2) != null ? Long.parseLong(matcher.group(2)) : 0;
            double seconds = matcher.group(3) != null ? Double.parseDouble(matcher.group(3)) : 0;
            return (hours * 3600 + minutes * 60) * 1000 + Math.round(seconds * 1000);
        }
        try {
            long total = 0;
            for (String part : text.split(":")) {
                total = total * 60 + Long.parseLong(part.trim());
            }
            return total * 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Clock text of a time in milliseconds: "3:05" below an hour, "1:02:03" from an hour on.
     */
    public static String getTimeFrom(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
