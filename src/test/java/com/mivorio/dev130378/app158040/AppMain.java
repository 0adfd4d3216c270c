/*
 * Boots the app's launcher activity inside a Robolectric sandbox by running the nested Launch
 * class through JUnitCore from a plain main method. Launch.run first sets up the device side:
 * mounted storage, media info for every player source, and binders for the app's two services. It
 * then resolves the launcher activity from the package manager, starts it, prints its view tree
 * and writes a screenshot. When app.open is set, it taps the matching list row and reports the
 * intent that fired. If that intent targets a class of this package, it starts and shows that
 * screen too. Each started screen is driven by alternating the shared service pump with 100 ms
 * slices of main-looper time.
 */
package com.mivorio.dev130378.app158040;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app's LAUNCHER activity (from the manifest) inside Robolectric, like a device would,
 * prints the screen's view tree and saves a PNG screenshot. Not a test: surefire ignores the name
 * (no *Test suffix); JUnit is only used to boot Robolectric's sandbox.
 *   mvn -q test-compile exec:java
 * Options: -Dapp.seconds=N (main-looper time to run after start), -Dapp.screenshot=FILE.png,
 *   -Dapp.open="entry text": taps that home entry, then shows the screen it opens (its tree and
 *   target/app-open.png, or -Dapp.openshot=FILE.png) or prints the intent it fires.
 */
public class AppMain {

    public static void main(String[] args) {
        // The property is set only when the command line leaves it out, so an explicit
        // -Drobolectric.usePreinstrumentedJars value still wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // JUnitCore runs Launch under its @RunWith runner, which is what creates the sandbox.
        // Failures land in the Result instead of being thrown, hence the loop below that prints
        // each trace.
        Result result = new JUnitCore().run(Launch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric leaves non-daemon threads behind; exec:java would wait for them forever
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode asks Robolectric for its native graphics, which show relies on when it
     * draws the decor view into a Bitmap for the PNG.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        /** The app's own services, one instance each as on a device; they get the intents started. */
        private static final CacheTestSupport.ServicePump services = new CacheTestSupport.ServicePump();

        @Test
        public void run() throws Exception {
            Context ctx = RuntimeEnvironment.getApplication();
            // the stand-in internet radio server the live-stream entries point at
            RadioServer.start(ctx.getString(R.string.radio_stream_url));
            // the device's part: shared storage mounted, media info for any source the player is given,
            // and the app's services there to bind to
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Any data source the player is given reports a 180000 ms length (three minutes) and a
            // 100 ms preparation delay, so any track a screen starts can prepare and play.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
            // Because the actions are varargs, the null here is one of the registered actions: a
            // bind intent with no action, naming only AudioService, also gets the binder.
            bindable(AudioService.class, null, AudioService.ACTION_START, AudioService.ACTION_PLAY,
                    AudioService.ACTION_PAUSE, AudioService.ACTION_STOP, AudioService.ACTION_NEXT,
                    AudioService.ACTION_PREVIOUS);
            // The cache service's start action is written out as a literal string; it must match
            // the action the screens bind with, or their bind gets no binder.
            bindable(AudioCacheService.class, null, "com.mivorio.dev130378.app158040.AudioCache.action.START");
            Intent launch = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(ctx.getPackageName());
            // resolveActivity with no flags looks for this package's MAIN/LAUNCHER activity. On
            // null the run fails with an exception, which main prints as a failure.
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(launch, 0);
            if (ri == null) {
                throw new IllegalStateException("no LAUNCHER activity in the manifest");
            }
            // Setting the class name makes the intent explicit, so buildActivity receives the same
            // intent a launcher would deliver to that activity.
            launch.setClassName(ctx, ri.activityInfo.name);
            Activity activity = start(ri.activityInfo.name, launch);
            show(activity, System.getProperty("app.screenshot", "target/app-screen.png"));

            String open = System.getProperty("app.open");
            if (open != null) {
                tap(activity, open);
                // Robolectric records activity starts separately for the activity and for the
                // application context, so a tap whose screen starts through either one is checked
                // here.
                Intent fired = shadowOf(activity).getNextStartedActivity();
                if (fired == null) {
                    fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                if (fired == null) {
                    System.out.println("== \"" + open + "\" fired no intent");
                    return;
                }
                System.out.println("== \"" + open + "\" fired " + describe(fired));
                // Only an intent naming a component of this package is started and shown. An
                // implicit intent, or one for another app, is just printed by describe above.
                if (fired.getComponent() != null
                        && fired.getComponent().getPackageName().equals(ctx.getPackageName())) {
                    Activity screen = start(fired.getComponent().getClassName(), fired);
                    show(screen, System.getProperty("app.openshot", "target/app-open.png"));
                }
            }
        }

        /**
         * The service's one instance (the one its started intents reach): its binder answers the
         * screens' bind intents (by action).
         */
        private static void bindable(Class<? extends Service> cls, String... actions) {
            Application app = RuntimeEnvironment.getApplication();
            // onBind is called with a null intent on the pump's one instance. That same binder is
            // then registered for every action, so bound screens and started intents reach one
            // object.
            IBinder binder = services.service(cls).onBind(null);
            for (String action : actions) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
            }
        }

        /**
         * The manifest gives only a class name, so the class is loaded reflectively. setup() takes
         * the activity through create, start, postCreate, resume and visible before time is
         * advanced.
         */
        private static Activity start(String className, Intent intent) throws Exception {
            System.out.println("== starting " + className);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Looper time runs in 100 ms slices: the default of 1 second gives 10 slices, and
            // -Dapp.seconds=3 gives 30. The pump gets a turn before each slice.
            long seconds = Long.getLong("app.seconds", 1);
            for (long tenths = 0; tenths < seconds * 10; tenths++) {
                services.run();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // One more pump turn after the final slice, for anything posted during it.
            services.run();
            return activity;
        }

        private static void show(Activity activity, String pngName) throws Exception {
            System.out.println("== title: " + activity.getTitle());
            View root = activity.getWindow().getDecorView();
            dump(root, 0);

            // The bitmap takes the decor view's laid-out size. This needs setup() to have made the
            // window visible and laid out, because createBitmap throws on a zero width or height.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // A relative name resolves against the working directory. The parent directory must
            // already exist, or FileOutputStream throws.
            File png = new File(pngName).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot " + root.getWidth() + "x" + root.getHeight() + ": " + png);
        }

        /** Clicks the first list row whose text is the given text. */
        private static void tap(Activity activity, String text) {
            // The first ListView in the window is searched row by row. A row matches when the
            // String.valueOf of its adapter item equals the text exactly, and the first match
            // wins.
            ListView list = findList(activity.getWindow().getDecorView());
            if (list != null) {
                for (int i = 0; i < list.getCount(); i++) {
                    if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                        System.out.println("== tapping \"" + text + "\"");
                        // getView builds a fresh row view for position i, which also works when
                        // that row is scrolled off screen. performItemClick passes it to the
                        // list's item click listener, and idle() then runs whatever the click
                        // posted.
                        View row = list.getAdapter().getView(i, null, list);
                        list.performItemClick(row, i, list.getItemIdAtPosition(i));
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
            // Reached both when the window has no ListView and when no row's text matches.
            throw new IllegalArgumentException("no entry \"" + text + "\" on the screen");
        }

        /**
         * Depth-first search in child order that checks the view itself first, so the outermost,
         * earliest ListView is returned.
         */
        private static ListView findList(View v) {
            if (v instanceof ListView) {
                return (ListView) v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    ListView found = findList(g.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /**
         * Renders an intent on one line, followed by its extras on indented lines. A nested Intent
         * extra is described recursively and an object array is expanded; any other value goes
         * through String.valueOf.
         */
        private static String describe(Intent intent) {
            StringBuilder s = new StringBuilder("Intent {");
            if (intent.getAction() != null) {
                s.append(" action=").append(intent.getAction());
            }
            if (intent.getData() != null) {
                s.append(" data=").append(intent.getData());
            }
            if (intent.getType() != null) {
                s.append(" type=").append(intent.getType());
            }
            if (intent.getComponent() != null) {
                s.append(" component=").append(intent.getComponent().getClassName());
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    s.append("\n    ").append(key).append(" = ")
                            .append(value instanceof Intent ? describe((Intent) value)
                                    : value instanceof Object[] ? Arrays.toString((Object[]) value)
                                    : String.valueOf(value));
                }
            }
            return s.append(" }").toString();
        }

        /**
         * Invisible and gone views are skipped together with their whole subtrees. Each printed
         * line is indented two spaces per level, then shows the class, the id's entry name and any
         * text: at depth 2, for example, "    TextView #title \"Home\"".
         */
        private static void dump(View v, int depth) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            line.append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                // getResourceEntryName throws a RuntimeException (Resources.NotFoundException) for
                // ids that have no resource name, such as generated ones. Such views are printed
                // without an id.
                try {
                    line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (RuntimeException ignored) {
                    // id without a name
                }
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                line.append(" \"").append(((TextView) v).getText()).append('"');
            }
            System.out.println(line);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    dump(g.getChildAt(i), depth + 1);
                }
            }
        }
    }
}
