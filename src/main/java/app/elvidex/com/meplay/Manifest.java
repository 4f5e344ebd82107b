/*
 * Holds the full Android permission name for media content control as a constant.
 */
package app.elvidex.com.meplay;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MEDIA_CONTENT_CONTROL
                = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
