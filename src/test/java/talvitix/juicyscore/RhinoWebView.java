/*
 * Test stand-in for the system WebView (a device part that Robolectric does not run): a shadow of
 * WebView that runs the page's script in Rhino. loadUrl asks the WebViewClient for the page
 * (shouldInterceptRequest), calls onPageStarted, runs the page's scripts with `window` as the
 * global, `location` from the URL and the added interfaces, then onPageFinished.
 * evaluateJavascript runs a script and answers the callback on the main looper with the JSON of
 * its result. A script error goes to the WebChromeClient as an ERROR console message.
 */
package talvitix.juicyscore;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {

    private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL);

    static RhinoWebView last;

    @RealObject
    private WebView view;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private ScriptableObject scope;
    private String url;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        last = this;
        this.url = url;
        WebResourceResponse response = request(url);
        getWebViewClient().onPageStarted(view, url, null);
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            scope.put("window", scope, scope);
            Uri uri = Uri.parse(url);
            NativeObject location = new NativeObject();
            location.put("href", location, url);
            location.put("host", location, uri.getHost());
            location.put("search", location, uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
            scope.put("location", scope, location);
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                scope.put(entry.getKey(), scope, Context.javaToJS(entry.getValue(), scope));
            }
        } finally {
            Context.exit();
        }
        Matcher matcher = SCRIPT.matcher(read(response));
        while (matcher.find()) {
            eval(matcher.group(1));
        }
        getWebViewClient().onPageFinished(view, url);
    }

    /** A request of the page's, as the system WebView hands it to the WebViewClient. */
    WebResourceResponse request(final String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return getWebViewClient().shouldInterceptRequest(view, request);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, final ValueCallback<String> callback) {
        if (wasDestroyCalled()) {
            return;
        }
        final String result = eval(script);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(result);
                }
            });
        }
    }

    /** Runs a script in the page and gives the JSON of its result ("null" on an error). */
    String eval(String script) {
        if (scope == null) {
            return "null";
        }
        Context cx = enter();
        try {
            Object result = cx.evaluateString(scope, script, url, 1, null);
            if (result == null || result instanceof Undefined) {
                return "null";
            }
            Object json = NativeJSON.stringify(cx, scope, result, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            if (getWebChromeClient() != null) {
                getWebChromeClient().onConsoleMessage(new ConsoleMessage(e.details(), url,
                        e.lineNumber(), ConsoleMessage.MessageLevel.ERROR));
            }
            return "null";
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    private static String read(WebResourceResponse response) {
        if (response == null || response.getData() == null) {
            return "";
        }
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
