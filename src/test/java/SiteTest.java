/*
 * Base of the plugin tests: the sites stand-in on src/test/sites, a host activity, and the events
 * that plugins send to JavaScript, as the host example joins them.
 */
import android.app.Activity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sites.SitesServer;

@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected MockWebServer server;
    protected Activity activity;
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startSites() throws Exception {
        server = SitesServer.start(new File("src/test/sites"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopSites() throws Exception {
        server.shutdown();
    }

    protected String call(Class<? extends Plugin> type, String method, String options) throws Exception {
        return Host.invoke(Host.load(type, activity, events::add), method, options).outcome;
    }

    /** The paths requested from the sites, CONNECTs left out. */
    protected List<String> requests() throws Exception {
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            if (!"CONNECT".equals(request.getMethod())) {
                paths.add(request.getPath());
            }
        }
        return paths;
    }
}
