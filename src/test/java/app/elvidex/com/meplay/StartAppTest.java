package app.elvidex.com.meplay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the app as a launcher would: the manifest's launcher activity, with the stand-in backend running. Prints
 * each screen the app reaches and that screen's visible texts. With no stored user the app lands on LandingActivity.
 */
@RunWith(AppTestRunner.class)
public class StartAppTest {

    @BeforeClass
    public static void backend() throws Exception {
        LocalBackend.ensureStarted();
    }

    @Test
    public void launcherReachesLandingScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("app.elvidex.com.meplay");
        Activity screen = Screens.start(launch);
        Activity next;
        while ((next = Screens.startNext(3000)) != null) {
            screen = next;
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Screens.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        assertEquals(LandingActivity.class, screen.getClass());
    }
}
