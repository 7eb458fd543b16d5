/*
 * The start: under Robolectric this does the part of Capacitor's bridge that the plugins need.
 * It serves -Dsite=<folder> as the web sites, makes a host activity, loads the plugin named in
 * -Dcall='<Plugin>.<method> <json options>', calls the method, runs the main looper until the
 * call settles and prints "resolve <json>" or "reject <message>". A playback screen that the call
 * opens is launched as Android would and runs until it closes; every event prints as
 * "event <name> <json>". The player stand-in's media length is -Dplayer.lengthSec (30 s).
 * Its helpers also serve the tests.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dallatia.mytv.MoviePlayerPlugin;
import com.dallatia.mytv.RongYokCatalogPlugin;
import com.dallatia.mytv.WatchLakornCatalogPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sites.SitesServer;

@RunWith(RobolectricTestRunner.class)
public class Host {
    static final Class<?>[] PLUGINS = {MoviePlayerPlugin.class, RongYokCatalogPlugin.class, WatchLakornCatalogPlugin.class};

    @Test
    public void run() throws Exception {
        SitesServer.start(new File(System.getProperty("site", "src/test/sites")));
        String[] call = System.getProperty("call").split(" ", 2);
        String name = call[0].substring(0, call[0].indexOf('.'));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (Class<?> type : PLUGINS) {
            if (type.getAnnotation(CapacitorPlugin.class).name().equals(name)) {
                Plugin plugin = load(type, activity, System.out::println);
                System.out.println(invoke(plugin, call[0].substring(name.length() + 1), call.length > 1 ? call[1] : "{}").outcome);
                ActivityController<? extends Activity> screen = launch(activity);
                if (screen != null) {
                    runUntilClosed(screen);
                }
                return;
            }
        }
        System.out.println("reject no plugin named " + name);
    }

    /** Creates the plugin, hands it the activity and an event printer, and loads it. */
    static Plugin load(Class<?> type, Activity activity, Consumer<String> events) throws Exception {
        Plugin plugin = (Plugin) type.getConstructor().newInstance();
        plugin.setBridge(activity, (eventName, data) -> events.accept("event " + eventName + " " + data));
        plugin.load();
        return plugin;
    }

    /** Calls a @PluginMethod with the JSON options and runs the main looper until the call settles. */
    static PluginCall invoke(Plugin plugin, String method, String options) throws Exception {
        PluginCall call = new PluginCall(new JSObject(options));
        Method target = plugin.getClass().getMethod(method, PluginCall.class);
        if (target.getAnnotation(PluginMethod.class) == null) {
            throw new NoSuchMethodException(method);
        }
        target.invoke(plugin, call);
        for (long deadline = System.currentTimeMillis() + 60_000; call.outcome == null && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return call;
    }

    /** Launches the activity that the host activity was asked to start, if any, as Android would. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /** Lets the screen run, a second of the main looper's clock at a time, until it closes. */
    static void runUntilClosed(ActivityController<? extends Activity> screen) {
        for (int second = 0; second < 36_000 && !screen.get().isFinishing(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        screen.pause().stop().destroy();
    }
}
