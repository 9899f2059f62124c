/*
 * Checks SDK start-up and lifetime against the page that RhinoWebView runs. It covers the URL and
 * options the page loads with, and the handshake that sets the token and calls the init listener.
 * It also covers the refusal of requests to outside hosts with the host check that follows, stop
 * and the cleanup timer, the release of listeners, and recovery after the page reports an error.
 * Tests start the SDK through Page, which waits for a token. They read state through Juicyscore's
 * static getters, the page's received arguments and the Juicyscore log tag. Because that state is
 * static, tearDown stops the SDK after every test.
 */
package talvitix.juicyscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class StartTest {

    /**
     * Holds one entry per init listener call, with the token at that moment, so tests can check
     * how often it fired and with which token.
     */
    private final List<String> events = new ArrayList<>();

    private final JuicyscoreInitCompleteInterface onInit = new JuicyscoreInitCompleteInterface() {
        @Override
        public void onInitComplete() {
            events.add("init " + Juicyscore.getToken());
        }
    };

    @After
    public void tearDown() {
        Page.stop();
    }

    /**
     * Index into the tag's log list up to which logged() has already returned messages.
     */
    private int logsSeen;

    /** What the SDK logged since the last call. */
    private String logged() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Juicyscore");
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : logs.subList(logsSeen, logs.size())) {
            all.append(item.msg).append('\n');
        }
        logsSeen = logs.size();
        return all.toString();
    }

    @Test
    public void initLoadsPageWithOptionsAndLogsWarnings() {
        // The loaded URL must carry these options as query parameters in exactly the order
        // asserted below.
        String token = Page.start(Page.builder().setApiKey("TEST-1").setDebugJs(true).setDns(true)
                .regionDomain("eu").collectGeoInfo(false).debug(true));
        String url = RhinoWebView.last.eval("location.href");
        assertTrue(url, url.contains("applicationId=talvitix.juicyscore&apiKey=TEST-1&encryption=1&debug=1"
                + "&include=dns&regionalUrl=https://eu.scoring.example&exclude=fingerprint"));
        Page.await("getSavedDataId");
        String logged = logged();
        assertTrue(logged.contains("JSMessage: getSavedDataId[1]"));
        assertTrue(logged.contains("test Raw Data Api Key"));
        assertTrue(logged.contains("SendGeo is false"));
        assertTrue(logged.contains("DebugJs is true"));

        // saveLastInstance(true) keeps the running session: the token stays, and the first init's
        // DebugJs setting is logged again.
        Page.builder().saveLastInstance(true).init();
        assertEquals(token, Juicyscore.getToken());
        assertTrue(logged().contains("DebugJs is true"));

        // A fresh builder without saveLastInstance logs the missing API key and no longer reports
        // DebugJs true.
        Page.builder().debug(true).init();
        logged = logged();
        assertTrue(logged.contains("Api Key Token Is missing"));
        assertFalse(logged.contains("DebugJs is true"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // After init with an Activity, a start with saveLastInstance(true) must still yield a new,
        // non-null token.
        Juicyscore.init(activity);
        String next = Page.start(Page.builder().saveLastInstance(true));
        assertNotNull(next);
        assertNotEquals(token, next);
    }

    @Test
    public void handshakeHandsThePageSessionToTheApp() {
        // The token must equal the page's getSessionId(). The init listener fires at the
        // handshake, again after an offline token, and again with each new session id.
        String token = Page.start(Page.builder().setOnInitComplete(onInit));
        assertEquals("\"" + token + "\"", RhinoWebView.last.eval("getSessionId()"));
        Page.settle();
        assertEquals("[init " + token + "]", events.toString());
        assertEquals("\"1.0.0\"", RhinoWebView.last.eval("jslabApi.getVersion()"));
        assertEquals("1.0.0", Juicyscore.getJsVersion());
        assertEquals("15.15|1.0.0", Juicyscore.getJuicyScoreVersion());
        Page.await("getSavedDataId");
        Page.settle();
        // The saved data id is expected as the token followed by "-1".
        assertEquals(token + "-1", Juicyscore.getSavedDataId());

        // The offline token reaches the page as a string argument and makes the init listener fire
        // again with the same token.
        Juicyscore.setOfflineToken("{\"t\":1}");
        Page.settle();
        assertEquals("[\"{\\\"t\\\":1}\"]", Page.received("setOfflineToken"));
        assertEquals("[init " + token + ", init " + token + "]", events.toString());

        // a new session id from the page becomes the token
        RhinoWebView.last.eval("android.callback('{\"sid\":\"fresh\"}')");
        // The page's callback is handled on the main looper, so the token is read only after a
        // settle.
        Page.settle();
        assertEquals("fresh", Juicyscore.getToken());
        assertEquals("[init " + token + ", init " + token + ", init fresh]", events.toString());
    }

    @Test
    public void requestsOutsideServerHostsAreRefusedAndHostsChecked() throws Exception {
        final List<String> refused = new ArrayList<>();
        final List<List<String>> hostErrors = new ArrayList<>();
        Juicyscore.Builder builder = Page.builder().setOnSecurityError(new JuicyscoreOnSecurityErrorListener() {
            @Override
            public void disallowedDomainRequest(String url) {
                refused.add(url);
            }

            @Override
            public synchronized void domainErrors(List<String> unreachable, List<String> internal) {
                hostErrors.add(unreachable);
                hostErrors.add(internal);
            }
        });
        // An invalid literal fails at once, without a lookup.
        DeviceInfoUtils.knownHosts.set(0, "[::1");
        Page.start(builder);
        assertFalse(Juicyscore.isWebError());

        // Null from shouldInterceptRequest leaves the load to the WebView itself; a request to
        // this host is not reported.
        assertNull(RhinoWebView.last.request("https://eu.d.analytics.example/a.js"));
        assertTrue(refused.isEmpty());

        // An outside host gets an empty response and is reported. The SDK then loads
        // internal_mb.html and flags a web error.
        WebResourceResponse response = RhinoWebView.last.request("https://other.example/a.js");
        assertEquals(-1, response.getData().read());
        assertEquals("[https://other.example/a.js]", refused.toString());
        Page.settle();
        assertEquals("\"https://score.scoring.example/internal_mb.html\"", RhinoWebView.last.eval("location.href"));
        assertTrue(Juicyscore.isWebError());

        // Up to 1000 settles, about ten seconds, for the host check to report.
        for (int i = 0; i < 1000 && hostErrors.isEmpty(); i++) {
            Page.settle();
        }
        synchronized (this) {
            assertEquals("[[[::1], [127.0.0.1, 127.0.0.1, 127.0.0.1, 127.0.0.1]]", hostErrors.toString());
        }
    }

    @Test
    public void stopAndCleanupTimerReleaseEverything() {
        // stop must call the page's stop with no arguments, destroy the WebView and set the web
        // error flag, while the token stays.
        String token = Page.start(Page.builder());
        RhinoWebView view = RhinoWebView.last;
        Juicyscore.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", view.eval("received.stop"));
        assertTrue(view.wasDestroyCalled());
        assertTrue(Juicyscore.isWebError());
        assertEquals(token, Juicyscore.getToken());

        Page.start(Page.builder());
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES);
        // a new start ends the former session's timer and runs a timer of its own
        token = Page.start(Page.builder());
        view = RhinoWebView.last;
        // Had the first session's timer survived, it would fire one minute into this span. The new
        // view must live through four minutes, and the fifth minute must destroy it with the token
        // kept.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES);
        assertFalse(view.wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertTrue(view.wasDestroyCalled());
        assertEquals(token, Juicyscore.getToken());

        final List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                seen.add(ex);
            }
        });
        // The crash handed to the new default handler must reach the previously installed handler
        // exactly once, unchanged.
        Juicyscore.interceptExceptionHandler();
        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Restored before the asserts, so a failure does not leave the test handler installed.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertEquals(1, seen.size());
        assertEquals(crash, seen.get(0));
    }

    @Test
    public void anotherInitAndFreeResourcesReleaseTheListeners() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager slm = shadowOf(app.getSystemService(LocationManager.class));
        ShadowConnectivityManager scm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Two starts in a row must leave one location listener and one network callback, so the
        // second start releases the first's; freeResources then removes both.
        for (int i = 0; i < 2; i++) {
            Page.start(Page.builder());
            // pushed after location updates have started
            Page.await("setMobileSdkVersion");
        }
        assertEquals(1, slm.getLocationUpdateListeners().size());
        assertEquals(1, scm.getNetworkCallbacks().size());
        Juicyscore.freeResources();
        assertTrue(slm.getLocationUpdateListeners().isEmpty());
        assertTrue(scm.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void pageErrorStopsTheHandshake() throws Exception {
        // A page file placed in the files directory is loaded, and its setCommunication answers
        // with an error.
        File newer = new File(RuntimeEnvironment.getApplication().getFilesDir(), "juicyscore_mb.html");
        try (FileWriter out = new FileWriter(newer)) {
            out.write("<script>function setCommunication(send) { send({error: 'down'}); }</script>");
        }
        // No token and no init call may follow an error from the page.
        Page.builder().setOnInitComplete(onInit).init();
        for (int i = 0; i < 50; i++) {
            Page.settle();
        }
        // With the file gone, the later reload serves the asset.
        assertTrue(newer.delete());
        assertTrue(Juicyscore.isWebError());
        assertNull(Juicyscore.getToken());
        assertTrue(events.isEmpty());
        // the reload 10 s after the page started serves the asset, whose page is ready
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        for (int i = 0; i < 500 && Juicyscore.getToken() == null; i++) {
            Page.settle();
        }
        String token = Juicyscore.getToken();
        assertNotNull(token);
        // Thirty more seconds must bring no second init call: exactly one, with the token from the
        // asset's page.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("init " + token), events);
    }
}
