package app.elvidex.com.meplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.elvidex.com.meplay.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: follow the activities the app starts, wait for background work, read what a screen shows. */
final class Screens {
    private Screens() {}

    private static ServiceController<MusicService> music;

    /** This test's MusicService, created as the system creates it for the dashboard's startService/bindService. */
    static MusicService musicService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        if (music != null && music.get().getApplication() == app) return music.get();
        Intent service = new Intent(app, MusicService.class);
        music = Robolectric.buildService(MusicService.class, service).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                music.get().onBind(service));
        return music.get();
    }

    /**
     * Destroys this test's MusicService, if it has one, once its loads are answered: its player would play on (and
     * stream) into later tests.
     */
    static void stopMusicService() {
        WalletTest.settle();
        shadowOf(Looper.getMainLooper()).idle();
        if (music != null) music.destroy();
        music = null;
    }

    /** Runs the main looper (advancing its clock) until the condition holds or the time runs out. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The next activity the app asked to start, created and resumed, or null when there is none. */
    static Activity startNext(long waitMillis) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, waitMillis);
        return next[0] == null ? null : start(next[0]);
    }

    /** Creates and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views (buttons included) of the activity's window, in layout order. */
    static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views under the view (a dialog's window included), in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The first view of the type in the tree, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /**
     * A WorkManager of this test's application, on an in-memory database, that runs work at once on the calling
     * thread, with constraint trackers of this application (WorkManager keeps them in a static); and a network that
     * counts as validated, as work that needs a connection waits for one. Undo with dropWorkManager().
     * With an executor, work runs there instead, as it would on a device, after the code that enqueued it.
     */
    static void installWorkManager(java.util.concurrent.Executor executor) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Trackers.setInstance(null);
        Configuration.Builder builder = new Configuration.Builder().setDefaultProcessName(app.getPackageName());
        Configuration configuration = (executor != null ? builder.setExecutor(executor)
                : builder.setExecutor(Runnable::run).setTaskExecutor(Runnable::run)).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static void dropWorkManager() {
        WorkManagerImpl.setDelegate(null);
        Trackers.setInstance(null);
    }
}
