// The host's part for the start command: Robolectric plays Android's launcher. It starts the stand-in
// news server on a data folder, opens the app from its launcher entry (NewsApp, then the launcher
// activity, as the manifest names them), follows the screens it starts, prints the text on screen
// and writes a PNG of it. Tests use the same steps.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import newsserver.NewsServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static final int PORT = 18089;
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    /** Serves dataDir on this machine and points the JVM's HTTP proxy at it (for hosts the code names). */
    public static NewsServer serve(File dataDir) throws Exception {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        STARTED.clear(); // screens of an earlier test belong to an application that is gone
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        return NewsServer.start(dataDir, PORT);
    }

    /** Opens the launcher entry of the manifest and returns the screen the splash hands over to. */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(intent);
        settle(2500);
        return follow(splash);
    }

    /** Starts the activity that the intent names, through its whole lifecycle up to resumed with window focus (unless it finishes in onCreate). */
    public static Activity start(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
        // Unlike Android's launcher, every lifecycle step runs at once on the calling thread. The
        // intent only picks the class, so launch flags and task rules are not applied.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).create();
        // Android destroys a screen that finishes in onCreate at once, without starting it.
        if (screen.get().isFinishing()) return screen.destroy().get();
        screen.start().postCreate(null).resume().visible().windowFocusChanged(true);
        STARTED.add(screen);
        return screen.get();
    }

    /** Starts the screen that the given one asked for last. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new IllegalStateException(from.getClass().getSimpleName() + " started nothing");
        // The screen handed from is neither paused nor stopped here. On a device, starting a
        // full-screen activity pauses and stops the one below it.
        return start(next);
    }

    /** Lets the main looper and background downloads run for about ms milliseconds. */
    public static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // Each pass moves Robolectric's clock 100 ms but sleeps only about 20 ms of real time.
            // So settle(2500) runs about 125 passes and advances the looper's clock about 12.5 s.
            // On a device the two clocks run together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The text of every shown TextView, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        NewsServer server = serve(new File(System.getProperty("stubs.data", "stubs/data")));
        try {
            Activity screen = launch();
            settle(Long.getLong("settle.ms", 6000));
            System.out.println("=== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
            System.out.print(screenText(screen));
            File png = new File(System.getProperty("screenshot", "target/start.png")).getAbsoluteFile();
            screenshot(screen, png);
            System.out.println("=== screenshot: " + png);
        } finally {
            server.stop();
        }
    }

    /** Draws the window once at the current time, as a device's next frame would (Robolectric draws none), so view animations run. */
    public static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes every screen start() opened, newest first, as leaving the app does. Robolectric keeps the managed
     * cursors open on destroy, so they are closed here, while their screens still stand, not by a finalizer.
     */
    public static void closeAll() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            Activity screen = STARTED.remove(i).pause().stop().destroy().get();
            for (Cursor c : shadowOf(screen).getManagedCursors()) c.close();
        }
    }
}
