/*
 * Runs one scoring session at a time. A Builder gathers options, and init() either replaces the
 * static instance or keeps it. The constructor builds a query URL, attaches copy, cut and paste
 * listeners, creates a WebView that loads that URL, and probes known hosts on a background thread.
 * The WebView client serves the page URL from a local HTML file or asset and answers requests to
 * hosts outside the allowed list with an empty response. When the page's script calls back,
 * onJavaScriptCallback reads the script version and session id, then starts trackers and a
 * background thread that pushes device readings into the page as JavaScript calls. A five-minute
 * cleanup timer, stop() and freeResources() tear the session down, and getToken() returns the
 * session id without its quotes.
 */
package talvitix.juicyscore;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import talvitix.juicyscore.networkstatistic.NetworkCounters;
import talvitix.juicyscore.networkstatistic.NetworkInfoReader;
import talvitix.juicyscore.networkstatistic.TrafficStats;
import talvitix.juicyscore.networkstatistic.TxTrafficStatsCallback;
import talvitix.FolderCollector;
import talvitix.VirtualChecker;

/**
 * Main SDK entry point (singleton).
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public final class Juicyscore implements JavaScriptInterface.Callback {

    private static final String TAG = "Juicyscore";
    // Delays in seconds before the page URL is reloaded if no token has arrived, indexed by
    // loadAttempts. The first page start waits 10 s and the second waits 30 s. Any later start
    // schedules no reload, because the index is then past the end of the array.
    private static final int[] retryDelays = {10, 30};

    // The single live session. Builder.init() replaces it unless saveLastInstance is set, and it
    // is set to null only by the main-looper task that freeResources() posts. Static methods read
    // it and return quietly while it is null.
    private static Juicyscore instance;

    /**
     * Session id as returned by the script, still wrapped in quotes.
     */
    private String sessionId;

    // Listeners on this field and the list below are attached in the constructor and detached
    // again by the cleanup timer's onTick and onFinish.
    private JuicyEditText copyPasteEditText;
    private List<JuicyEditText> copyPasteEditTexts;
    private JavaScriptInterface javaScriptInterface;
    private JuicyscoreInitCompleteInterface initCompleteListener;
    private JuicyscoreOnSecurityErrorListener securityErrorListener;

    private String jsVersion;
    // Besides ending the session after five minutes, this timer's running state gates
    // callJsIfReady. Copy, cut and paste events reach the page only while it runs.
    private CleanupTimer cleanupTimer;
    private BatteryTimer batteryTimer;
    private WebView webView;
    private Context context;
    private GyroscopeAngleTracker gyroscopeTracker;
    private BonjourScanner bonjourScanner;
    private DeviceIdProvider serialReader;
    // Counts page starts of the two score URLs and serves as the index into retryDelays. It is
    // never reset within an instance, so only the first two starts get a reload timer.
    private int loadAttempts = 0;
    // Set by any load, HTTP or SSL error, by a console error and by an error reported through the
    // JavaScript interface. Nothing in this class clears it for a live instance, and isWebError()
    // reads it.
    private boolean webError = false;
    // Static so that the handler installed by interceptExceptionHandler() can reach it. It holds
    // whatever default handler was set before that call.
    private static Thread.UncaughtExceptionHandler previousExceptionHandler;
    private final boolean debugEnabled;
    private final boolean scanPorts;

    private boolean geoEnabled = true;
    private boolean sendGeoWithoutGms = false;
    private final boolean collectGdid;
    private final boolean collectDeviceId;
    private final boolean sendHostname;
    private final boolean collectFoldersList;
    // Shorter side of the screen in pixels, written by readDisplaySize's background thread. It
    // stays 0 until that thread finishes, and setTouchRadius skips scaling while it is 0.
    private int screenSize;

    // Enables installed package statistics; by default only below API 30
    private final boolean collectAppsList;

    // The latest fix, kept in fields so that onLocationUpdate can format it after the spoof
    // checks. Only two decimals of each coordinate leave the class.
    private double latitude;
    private double longitude;
    private double accuracy;
    // Three states: null means unknown, true means the fix or an installed app indicates mocking,
    // and false means neither does. It maps to an empty argument, "1" or "0" in setFakeGeo.
    private Boolean mockLocation = null;

    private CellularTracker cellularTracker = null;
    private WifiConnectionMonitor wifiTracker = null;

    // Static and shared across instances. onJavaScriptCallback stops it before adding a callback,
    // and stop() stops it even when there is no instance.
    private static TrafficStats trafficStats = new TrafficStats();
    // Static so that a newer session can stop the previous tracker in startLocationUpdates.
    // freeResources() also stops and clears it.
    private static LocationTracker locationTracker = null;

    // for fallback if sessionId == null
    private static String fallbackToken = null;

    private String apiKey = null;

    // Each setter stores one value and returns the same builder for chaining. Nothing takes effect
    // until init(), and only one Builder state is read per init call.
    public static class Builder {

        /**
         * Goes straight to the private constructor, which throws NullPointerException for a null
         * context. An invalid builder is therefore never handed out.
         */
        public static Builder with(Context context) {
            return new Builder(context);
        }

        private final Context context;
        private boolean saveLastInstance;
        private boolean dnsEnabled = false;
        private boolean scanPorts = false;
        private boolean debugJs = false;

        private boolean geoEnabled = true;
        private boolean sendGeoWithoutGms = false;

        private boolean collectGdid = true;
        private boolean collectDeviceId = true;
        private boolean sendHostname = false;
        private List<JuicyEditText> copyPasteEditTexts;
        private JuicyEditText copyPasteEditText;

        private String apiKey = null;
        private String regionDomain = null;

        private boolean debugEnabled;
        private JuicyscoreInitCompleteInterface initCompleteListener;
        private JuicyscoreOnSecurityErrorListener securityErrorListener;
        private boolean sendDiskData = true;
        private boolean collectFoldersList = true;
        private boolean sendUpTime = true;
        private boolean sendBootTime = true;
        private boolean bonjourEnabled = true;

        /**
         * Boxed so that null can mean "not chosen". In that case the Juicyscore constructor
         * decides by API level.
         */
        private Boolean collectAppsList = null;

        private Builder(Context context) {
            this.context = context;
            // The field is assigned before this check, but the exception still stops construction,
            // so no Builder with a null context escapes.
            if(context == null) {
                throw new NullPointerException("Context is null");
            }
        }

        /**
         * Enable collecting installed package statistics
         */
        @SuppressWarnings("SpellCheckingInspection")
        public Builder collectAppsList(boolean collect) {
            this.collectAppsList = collect;
            return this;
        }

        public Builder collectCopyCutPasteEventsWith(List<JuicyEditText> juicyEditTexts) {
            this.copyPasteEditTexts = juicyEditTexts;
            return this;
        }

        public Builder collectCopyCutPasteEventsWith(JuicyEditText juicyEditText) {
            this.copyPasteEditText = juicyEditText;
            return this;
        }

        public Builder collectGDID(boolean collect) {
            this.collectGdid = collect;
            return this;
        }

        public Builder collectDeviceId(boolean collect) {
            this.collectDeviceId = collect;
            return this;
        }

        public Builder collectGeoInfo(boolean collect) {
            this.geoEnabled = collect;
            return this;
        }

        @Deprecated
        public Builder collectMacAddress(@SuppressWarnings("UnusedParameters") boolean collect) {
            // Ignores its argument and only returns the builder, so the deprecated init overloads
            // still chain.
            return this;
        }

        /**
         * enable debug logging of the SDK
         */
        public Builder debug(boolean enabled) {
            this.debugEnabled = enabled;
            return this;
        }


        /**
         * Creates or reuses the singleton, then runs the integration checks only when debug
         * logging is enabled.
         */
        public void init() {
            // With saveLastInstance set, an existing session is kept and only its context is
            // swapped. If no session exists, nothing is created, and the null check below returns.
            if (saveLastInstance) {
                if (instance != null) {
                    instance.context = this.context;
                }
            } else {
                if (instance != null) {
                    stop();
                    if (instance.webView != null) {
                        instance.webView.destroy();
                        instance.webView = null;
                    }
                }

                // Clears the previous session's token, so getToken() cannot hand it out if the new
                // instance later goes away before receiving its own id.
                fallbackToken = null;
                instance = new Juicyscore(this);
            }

            // Resets the flag so that saveLastInstance applies only to this call when the builder
            // is reused.
            saveLastInstance = false;

            if (instance == null) {
                return;
            }

            if (!instance.debugEnabled) {
                return;
            }

            // Runs on the new or kept instance and only writes warnings to the log. It does not
            // change any option.
            instance.checkIntegration();
        }

        public Builder regionDomain(String regionDomain) {
            this.regionDomain = regionDomain;
            return this;
        }

        public Builder saveLastInstance(boolean saveLastInstance) {
            this.saveLastInstance = saveLastInstance;
            return this;
        }

        public Builder scanPorts(boolean scanPorts) {
            this.scanPorts = scanPorts;
            return this;
        }

        /**
         * Setting api key
         */
        public Builder setApiKey(String key) {
            this.apiKey = key;
            return this;
        }

        /**
         * Enable collect Bonjour devices info
         */
        public Builder setBonjour(boolean active) {
            this.bonjourEnabled = active;
            return this;
        }

        /**
         * Enable collect device boot time
         */
        public Builder setBootTime(boolean sendBootTime) {
            this.sendBootTime = sendBootTime;
            return this;
        }

        public Builder setCollectFoldersList(boolean collectFoldersList) {
            this.collectFoldersList = collectFoldersList;
            return this;
        }

        public Builder setDebugJs(boolean debugJs) {
            this.debugJs = debugJs;
            return this;
        }

        /**
         * Enable collect device disk information
         */
        public Builder setDiskData(boolean sendDiskData) {
            this.sendDiskData = sendDiskData;
            return this;
        }

        /**
         * Enable DNS data collection in the script.
         */
        public Builder setDns(boolean enabled) {
            this.dnsEnabled = enabled;
            return this;
        }

        public Builder setOnInitComplete(JuicyscoreInitCompleteInterface listener) {
            this.initCompleteListener = listener;
            return this;
        }

        public Builder setOnSecurityError(JuicyscoreOnSecurityErrorListener listener) {
            this.securityErrorListener = listener;
            return this;
        }

        /**
         * Enable collect geo without GMS API
         */
        public Builder setSendGeoWithoutGoogleServices(boolean enabled) {
            this.sendGeoWithoutGms = enabled;
            return this;
        }

        /**
         * Enable collect device hostname information
         */
        public Builder setSendHostname(boolean sendHostname) {
            this.sendHostname = sendHostname;
            return this;
        }

        /**
         * Enable collect device uptime information
         */
        public Builder setUpTime(boolean sendUptime) {
            this.sendUpTime = sendUptime;
            return this;
        }
    }

    // Copies the builder's options, builds the page URL, wires the edit-text listeners and the
    // security listener, creates the WebView and then starts the host probe thread. The URL must
    // be ready before initWebView(), because loading and request interception compare against it.
    private Juicyscore(Builder builder) {
        if (builder.debugEnabled) {
            // This object is not yet stored in instance, so the logged version string includes the
            // JavaScript version of whatever instance is current at this moment, if any.
            Log.e(TAG, "Starting Juicyscore v " + getJuicyScoreVersion());
        }

        this.context = builder.context;
        this.debugEnabled = builder.debugEnabled;
        this.scanPorts = builder.scanPorts;
        this.geoEnabled = builder.geoEnabled;
        this.sendGeoWithoutGms = builder.sendGeoWithoutGms;
        this.collectGdid = builder.collectGdid;
        this.collectDeviceId = builder.collectDeviceId;
        this.sendHostname = builder.sendHostname;
        this.collectFoldersList = builder.collectFoldersList;

        this.apiKey = builder.apiKey;

        // These fields are declared further down, but Java runs field initialisers before the
        // constructor body, so the values assigned here replace those defaults.
        this.debugJs = builder.debugJs;
        this.dnsEnabled = builder.dnsEnabled;
        this.regionDomain = builder.regionDomain;
        this.sendDiskData = builder.sendDiskData;
        this.sendUpTime = builder.sendUpTime;
        this.sendBootTime = builder.sendBootTime;
        this.bonjourEnabled = builder.bonjourEnabled;

        // Starts the screen size read on its own thread early, so that screenSize is likely set
        // before the first setTouchRadius call.
        readDisplaySize();

        try {
            // Each option appends one query parameter. For example, an apiKey of "k" with dns
            // enabled gives
            // "?applicationId=<package>&apiKey=k&encryption=1&include=dns&exclude=fingerprint".
            StringBuilder urlBuilder = new StringBuilder("https://score.scoring.example/static/mb.html");
            urlBuilder.append("?applicationId=").append(URLEncoder.encode(context.getApplicationContext().getPackageName(), "UTF-8"));

            if (apiKey != null) {
                urlBuilder.append("&apiKey=").append(URLEncoder.encode(apiKey, "UTF-8"));
            }

            // encryptionEnabled starts as true and is not assigned anywhere in this class, so this
            // parameter is appended every time.
            if (encryptionEnabled) {
                urlBuilder.append("&encryption=").append(URLEncoder.encode("1", "UTF-8"));
            }

            if (debugJs) {
                urlBuilder.append("&debug=").append(URLEncoder.encode("1", "UTF-8"));
            }

            if (dnsEnabled) {
                urlBuilder.append("&include=").append(URLEncoder.encode("dns", "UTF-8"));
            }

            if (regionDomain != null) {
                urlBuilder.append("&regionalUrl=").
                        append("https://").
                        append(URLEncoder.encode(regionDomain, "UTF-8")).
                        append('.').
                        append(URLEncoder.encode("scoring.example", "UTF-8"));
            }

            urlBuilder.append("&exclude=").append(URLEncoder.encode("fingerprint", "UTF-8"));

            // ScoreWebViewClient compares requested URLs with this exact string to decide when to
            // serve local HTML, so any change to the query changes which requests are intercepted.
            url = urlBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            if (builder.debugEnabled) {
                Log.e(TAG, "Encoding url exception ", e);
            }
            url = "https://score.scoring.example/static/mb.html";
        }

        if (builder.collectAppsList != null) {
            this.collectAppsList = builder.collectAppsList;
        } else {
            // Without an explicit choice, the installed-package statistic is collected only below
            // API level R (30).
            this.collectAppsList = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
        }

        copyPasteEditText = builder.copyPasteEditText;
        copyPasteEditTexts = builder.copyPasteEditTexts;

        // Each listener is a CopyPasteCallback bound to this instance, so the edit texts forward
        // events here until the cleanup timer detaches them.
        if (copyPasteEditText != null) {
            copyPasteEditText.setInternalOnCopyCutPasteListener(new CopyPasteCallback(Juicyscore.this));
        }

        if (copyPasteEditTexts != null) {
            for (JuicyEditText editText : copyPasteEditTexts) {
                editText.setInternalOnCopyCutPasteListener(new CopyPasteCallback(Juicyscore.this));
            }
        }

        initCompleteListener = builder.initCompleteListener;

        if (builder.securityErrorListener != null) {
            securityErrorListener = builder.securityErrorListener;
        } else {
            // A no-op listener replaces a missing one, because
            // shouldInterceptRequest(WebResourceRequest) calls it without a null check.
            securityErrorListener = new JuicyscoreOnSecurityErrorListener() {
                @Override
                public void disallowedDomainRequest(String url) {
                }

                @Override
                public void domainErrors(List<String> unreachable, List<String> internal) {
                }
            };
        }

        // Must exist before initWebView(), which registers it in the page under the name
        // "android".
        javaScriptInterface = new JavaScriptInterface(context, Juicyscore.this);

        initWebView();

        // The host probes block on DNS and reachability checks, so they run off the calling
        // thread. The cleanup timer is started here too.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startCleanupTimer();

                List<String> unreachable = new ArrayList<>();
                List<String> internal = new ArrayList<>();

                for (String domain : DeviceInfoUtils.knownHosts) {
                    try {
                        InetAddress addr = InetAddress.getByName(domain);
                        // A host that resolves to a private, loopback, wildcard or link-local
                        // address is listed as internal. It is still tested for reachability, so
                        // one host can end up in both lists.
                        if (addr.isSiteLocalAddress()
                                || addr.isLoopbackAddress()
                                || addr.isAnyLocalAddress()
                                || addr.isLinkLocalAddress()) {
                            internal.add(domain);
                        }

                        // Each host gets a 2000 ms reachability timeout, so with n known hosts
                        // this loop can take about 2n seconds before the listener is told.
                        if (!addr.isReachable(2000)) {
                            unreachable.add(domain);
                        }
                    } catch (IOException ignored) {
                        // A name that fails to resolve, or a probe that throws, counts as
                        // unreachable.
                        unreachable.add(domain);
                    }
                }

                // The listener is called on this background thread, not on the main thread, and
                // only when at least one list is non-empty.
                if (unreachable.size() > 0 || internal.size() > 0) {
                    if (securityErrorListener != null) {
                        securityErrorListener.domainErrors(unreachable, internal);
                    }
                }
            }
        }).start();
    }

    @Deprecated
    public static void init(Activity activity) {
        // Builds with all defaults, replacing any existing session.
        Builder.with(activity).init();
    }

    @Deprecated
    public static void init(Activity activity, boolean collectMacAddress) {
        // The MAC flag is accepted and ignored, and this overload behaves like init(activity).
        Builder.with(activity).collectMacAddress(collectMacAddress).init();
    }

    @Deprecated
    public static void init(Activity activity, boolean collectMacAddress, boolean unused) {
        Builder.with(activity).collectMacAddress(collectMacAddress).init();
    }

    private void pushAssemblySignature() {
        if (context == null) {
            return;
        }
        String sign = getSigningHash();
        if (sign == null) {
            return;
        }
        // A null hash sends nothing, but an empty string, meaning no signatures, is still sent as
        // setAssemblySignature('').
        runJs("setAssemblySignature('" + sign + "')");
    }

    private void pushBatteryCurrentAverage() {
        if (context == null) {
            return;
        }
        // An empty string from the reader means no reading, and then nothing is pushed.
        String value = new BatteryReader().currentAverage(context);
        if (value.isEmpty()) {
            return;
        }
        runJs("setBatteryCurrentAverage('" + value + "')");
    }

    // Pushes battery current readings from each timer tick, using a duration of 15000 ms and an
    // interval of 1000 ms. A timer already running is cancelled first, so only one feeds the page.
    private void startBatteryCurrentNowTimer() {
        final BatteryReader reader = new BatteryReader();
        long duration = 15 * 1000;
        long interval = 1000;

        BatteryTimer.Listener listener = new BatteryTimer.Listener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onTick() {
                if (context == null) {
                    return;
                }
                String value = reader.currentNow(context);
                if (value.isEmpty()) {
                    return;
                }
                runJs("setBatteryCurrentNow('" + value + "')");
            }
        };
        if (batteryTimer != null) {
            batteryTimer.cancel();
        }
        batteryTimer = new BatteryTimer(duration, interval, listener);
        batteryTimer.start();
    }

    private void pushBatteryRechargeCount() {
        // Below API level UPSIDE_DOWN_CAKE (34) nothing is read. A reader result of -1 is treated
        // as unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }
        if (context == null) {
            return;
        }
        int value = new BatteryReader().rechargeCount(context);
        if (value == -1) {
            return;
        }
        runJs("setBatteryRechargeCount('" + value + "')");
    }

    private void pushBonjourInfo() {
        if (context == null) {
            return;
        }
        // Gates on the static instance's bonjourEnabled flag rather than this object's, so the
        // push runs only while some instance is registered.
        if (Juicyscore.instance == null) {
            return;
        }
        if (Juicyscore.instance.bonjourEnabled == false) {
            return;
        }

        BonjourScanner.Listener listener = new BonjourScanner.Listener() {
            @Override
            public void onResult(String value) {
                // The scanner's result string is placed inside single quotes unchanged. The
                // scanner keeps a reference for stop().
                runJs("setBonjourInfo('" + value + "')");
            }
        };
        bonjourScanner = new BonjourScanner(context, listener);
        bonjourScanner.start();
    }

    private void pushBootCount() {
        if (context == null) {
            return;
        }
        // Defaults to 0 when the setting is missing, and 0 is treated as "no value", so nothing is
        // sent.
        int value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        if (value == 0) {
            return;
        }
        runJs("setBootCount(" + value + ")");
    }

    private void pushBluetoothConnectivity() {
        if (context == null) {
            return;
        }
        BluetoothConnectivity.Status status = BluetoothConnectivity.read(context);
        if (status == null) {
            return;
        }
        // Sent as a JavaScript boolean literal without quotes, unlike most other pushes, which
        // send quoted strings.
        String connected = status.connected ? "true" : "false";
        runJs("setConnectivityBluetooth(" + connected + ")");
    }

    private void pushDevModeActive() {
        if (context == null) {
            return;
        }
        try {
            // Reads the debuggable flag of the host application itself, not a system setting, and
            // sends "1" or "0".
            boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            int value = debug ? 1 : 0;
            runJs("setDevModeActive('" + value + "')");
        } catch (Exception ignored) {
        }
    }

    private void pushDevModeEnabled() {
        if (context == null) {
            return;
        }
        try {
            // The raw global setting is sent as a quoted number, with 0 when the setting is
            // absent.
            int value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            runJs("setDevModeEnabled('" + value + "')");
        } catch (Exception ignored) {
        }
    }

    private void pushDeviceId() {
        if (collectDeviceId == false) {
            return;
        }
        if (context == null) {
            return;
        }
        try {
            // The Android ID is hashed with DeviceInfoUtils.hashHex before sending, and a null or
            // empty ID sends nothing. getBytes() without arguments uses the platform default
            // charset.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) {
                return;
            }
            if (deviceId.isEmpty()) {
                return;
            }
            byte[] bytes = deviceId.getBytes();
            String value = DeviceInfoUtils.hashHex(bytes);
            runJs("setDeviceId('" + value + "')");
        } catch (Exception ignored) {
        }
    }

    private void pushDisplayStates() {
        if (context == null) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            return;
        }
        // One flag per display, "1" when its state is STATE_ON and "0" otherwise, joined with "|".
        // For example, a built-in screen that is on and a second display that is off give
        // setDisplayStates('1|0').
        Display[] displayArray = displayManager.getDisplays();
        List<String> parts = new ArrayList<String>();
        for (Display display : displayArray) {
            String value = display.getState() == Display.STATE_ON ? "1" : "0";
            parts.add(value);
        }
        if (parts.isEmpty()) {
            return;
        }
        String value = TextUtils.join("|", parts);
        runJs("setDisplayStates('" + value + "')");
    }

    private void startGyroscopeTracking() {
        if (context == null) {
            return;
        }
        // Angles are sent as three unquoted numbers. Errors are only logged, and only when debug
        // is on.
        GyroscopeAngleTracker.AngleListener listener = new GyroscopeAngleTracker.AngleListener() {
            @Override
            public void onAngles(double x, double y, double z) {
                runJs("setGyroscopeAngles(" + x + "," + y + "," + z + ")");
            }

            @Override
            public void onError(String message) {
                if (debugEnabled) {
                    Log.d(TAG, message);
                }
            }
        };
        // The tracker is kept in a field so that stop() can stop it.
        gyroscopeTracker = new GyroscopeAngleTracker(context, listener);
    }

    private void startPackageStatistic() {
        // Runs only when the apps list is enabled, either by the builder or by the API-level
        // default set in the constructor.
        if (collectAppsList == false) {
            return;
        }
        PackageStatistic.Listener listener = new PackageStatistic.Listener() {
            @Override
            public void onStatistic(String json) {
                // Results may arrive after the session is freed, so each callback checks the
                // static instance and context before touching the page.
                if (Juicyscore.instance == null) {
                    return;
                }
                if (context == null) {
                    return;
                }
                runJs("setPackageIdStatistic('" + json + "')");
            }

            @Override
            public void onDebug(String message) {
                if (Juicyscore.instance == null) {
                    return;
                }
                if (Juicyscore.instance.debugEnabled) {
                    Log.d(TAG, message);
                }
            }

            @Override
            public void onWarning(String message) {
                if (Juicyscore.instance == null) {
                    return;
                }
                if (Juicyscore.instance.debugEnabled) {
                    Log.w(TAG, message);
                }
            }
        };
        if (context == null) {
            return;
        }
        PackageStatistic collector = new PackageStatistic();
        collector.start(context, listener);
    }

    private void pushRooted() {
        if (context == null) {
            return;
        }
        // The root check result is sent as an unquoted 1 or 0.
        RootChecker checker = new RootChecker(context);
        boolean rooted = checker.isRooted();
        String value = rooted ? "1" : "0";
        runJs("setRooted(" + value + ")");
    }

    private void pushRootedDeviceInfo() {
        if (context == null) {
            return;
        }
        RootedDeviceInfo info = new RootedDeviceInfo();
        // Receives the same collectAppsList flag, so this report follows the package-list choice.
        // An empty result sends nothing.
        String value = info.read(context, collectAppsList);
        if (value.isEmpty()) {
            return;
        }
        runJs("setRootedDeviceInfo('" + value + "')");
    }

    private void pushSdkBuildTimestamp() {
        // Fixed build time in seconds, sent as an unquoted number. checkIntegration compares the
        // clock against the same value.
        int buildTime = 1719303314;
        runJs("setSDKBuildTimestamp(" + buildTime + ")");
    }

    // Requests the device serial through DeviceIdProvider when GDID collection is enabled. A timer
    // with a 1000 ms duration and 1000 ms interval later stops the worker and clears the field.
    private void startSerialCollection() {
        if (collectGdid == false) {
            return;
        }

        DeviceIdProvider.DeviceIdCallback listener = new DeviceIdProvider.DeviceIdCallback() {
            @Override
            public void onDeviceId(String value) {
                runJs("setSerial('" + value + "')");
            }
        };
        this.serialReader = new DeviceIdProvider();

        // timer that stops serial reader
        long duration = 1000;
        long interval = 1000;

        BatteryTimer.Listener timerListener = new BatteryTimer.Listener() {
            @Override
            public void onFinish() {
                if (serialReader == null) {
                    return;
                }
                // Clearing the field after stopWorker lets freeResources and this callback both
                // run without acting on the reader twice.
                serialReader.stopWorker();
                serialReader = null;
            }

            @Override
            public void onTick() {
            }
        };
        BatteryTimer timer = new BatteryTimer(duration, interval, timerListener);
        timer.start();

        if (serialReader == null) {
            return;
        }
        // The callback pushes each value it receives inside single quotes.
        serialReader.requestDeviceId(listener);
    }

    private void pushStorePackageId() {
        if (context == null) {
            return;
        }
        try {
            String packageName = context.getApplicationContext().getPackageName();
            String installer;
            // From API level R (30), the installing package comes from getInstallSourceInfo. Older
            // levels use getInstallerPackageName. A null installer sends nothing, and any
            // exception is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = context.getPackageManager().getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                installer = context.getPackageManager().getInstallerPackageName(packageName);
            }
            if (installer == null) {
                return;
            }
            runJs("setStorePackageId('" + installer + "')");
        } catch (Exception ignored) {
        }
    }

    private void updateTokenFromSession() {
        // Drops the first and last characters, which are the quotes around the id. For example,
        // "\"abc\"" becomes "abc". A session id shorter than two characters would make substring
        // throw.
        fallbackToken = sessionId == null ? null : sessionId.substring(1, sessionId.length() - 1);
    }

    private void pushVirtual() {
        if (context == null) {
            return;
        }
        // Runs the virtual-environment check in strict mode and sends the result as an unquoted 1
        // or 0.
        VirtualChecker checker = new VirtualChecker(context).withStrict(true);
        boolean virtual = checker.check();

        String value = virtual ? "1" : "0";
        runJs("setVirtual(" + value + ")");
    }

    private void startCleanupTimer() {
        // Cancels the timer of the currently registered instance before creating this one's, so
        // that two sessions do not both tear down.
        if (instance != null && instance.cleanupTimer != null && instance.cleanupTimer.isRunning()) {
            instance.cleanupTimer.cancel();
        }

        // Five minutes: when it finishes, the session ends through stop(). Each tick also detaches
        // the copy, cut and paste listeners, in the same way onFinish does.
        cleanupTimer = new CleanupTimer(TimeUnit.MINUTES.toMillis(5)) {

            @Override
            public void onFinish() {
                if (instance != null) {
                    if (instance.copyPasteEditText != null) {
                        instance.copyPasteEditText.setInternalOnCopyCutPasteListener(null);
                    }

                    if (instance.copyPasteEditTexts != null) {
                        for (JuicyEditText juicyEditText : instance.copyPasteEditTexts) {
                            juicyEditText.setInternalOnCopyCutPasteListener(null);
                        }
                    }
                }

                // stop() acts on the static instance, posts the page's stop script, cancels timers
                // and releases resources.
                Juicyscore.stop();
            }

            @Override
            public void onTick() {
                if (instance != null) {
                    if (instance.copyPasteEditText != null) {
                        instance.copyPasteEditText.setInternalOnCopyCutPasteListener(null);
                    }

                    if (instance.copyPasteEditTexts != null) {
                        for (JuicyEditText juicyEditText : instance.copyPasteEditTexts) {
                            juicyEditText.setInternalOnCopyCutPasteListener(null);
                        }
                    }
                }
            }

        }.start();
    }

    // Serves the score page from local HTML, retries loading while no token exists, records load
    // errors in webError, and answers requests to hosts outside the allowed list with an empty
    // response.
    private class ScoreWebViewClient extends WebViewClient {
        /**
         * Bound to the main looper, so reload timeouts run on the WebView's thread.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onPageFinished(WebView view, String url) {
            if (debugEnabled) {
                Log.d(TAG, "onPageFinished: " + url);
            }

            // Only the main score URL and the internal page get the bridge. It passes the page's
            // setCommunication a function that JSON-stringifies its argument and hands it to
            // callback on the object registered as "android".
            if (Juicyscore.this.url.equals(url) || "https://score.scoring.example/internal_mb.html".equals(url)) {
                runJs("{" +
                        "let cc = android.callback.bind(android); " +
                        "setCommunication(function(a){cc(JSON.stringify(a));});" +
                        "}");
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (debugEnabled) {
                Log.d(TAG, "onPageStarted " + url);
            }

            // When the delay ends, a token means the session arrived and nothing happens.
            // Otherwise the main URL is loaded again, which starts the page again and can schedule
            // the next retry.
            final Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    if (getToken() != null) {
                        Log.e("----> onPageStarted ", "getToken() != null");
                        return;
                    } else {
                        Log.e("----> onPageStarted ", "getToken() == null");
                    }

                    if (webView != null) {
                        if (debugEnabled) {
                            Log.d(TAG, "onPageStarted timeout, loading html");
                        }
                        webView.loadUrl(Juicyscore.this.url);
                    }

                }
            };

            if (Juicyscore.this.url.equals(url) || "https://score.scoring.example/internal_mb.html".equals(url)) {
                // Worked example: the first start waits 10 s, the reload it triggers waits 30 s,
                // and a third start schedules nothing. The counter still increases on every start
                // of these URLs.
                if (loadAttempts < retryDelays.length) {
                    handler.postDelayed(timeout, retryDelays[loadAttempts] * 1000);
                }

                loadAttempts++;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (debugEnabled) {
                Log.e(TAG, "onReceivedError: " + failingUrl + " " + errorCode + " " + description);
            }

            webError = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (debugEnabled) {
                Log.e(TAG, "onReceivedError " + request.getUrl());
            }

            webError = true;

            super.onReceivedError(view, request, error);
        }

        /**
         * HTTP error statuses, including those from subresources, also set webError.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (debugEnabled) {
                Log.e(TAG, "onReceivedHttpError " + request.getUrl());
            }

            webError = true;

            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (debugEnabled) {
                Log.e(TAG, "onReceivedSslError toString: " + error.toString());
            }

            webError = true;

            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (debugEnabled) {
                Log.d(TAG, "shouldInterceptRequest  " + request.getUrl().toString());
            }

            try {
                if (Juicyscore.this.url.equals(request.getUrl().toString())) {
                    return new WebResourceResponse("text/html", "UTF-8", openHtmlStream(false));
                }

                if ("https://score.scoring.example/internal_mb.html".equals(request.getUrl().toString())) {
                    return new WebResourceResponse("text/html", "UTF-8", openHtmlStream(true));
                }


                String host = request.getUrl().getHost();
                // For example, with an allowed entry of ".example.org", a request to
                // "api.example.org" passes and goes to the network through super, while
                // "badexample.org" fails.
                boolean allowed = isAllowedHost(host);

                if (!allowed) {
                    if (Juicyscore.this.context != null) {
                        new Handler(Juicyscore.this.context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null) {
                                    webView.loadUrl("https://score.scoring.example/internal_mb.html");
                                }
                            }
                        });
                    }

                    // Called without a null check. This relies on the constructor always assigning
                    // a listener, either the builder's or a no-op one.
                    securityErrorListener.disallowedDomainRequest(request.getUrl().toString());

                    // An empty HTML body answers the blocked request, so no network fetch happens
                    // for it.
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(new byte[] {});
                    return new WebResourceResponse("text/html", "UTF-8", byteArrayInputStream);
                }
            } catch (IOException e) {
                Log.e(TAG, "shouldInterceptRequest", e);
            }

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (debugEnabled) {
                Log.d(TAG, "shouldInterceptRequest2 " + url);
            }

            try {
                if (Juicyscore.this.url.equals(url)) {
                    return new WebResourceResponse("text/html", "UTF-8", openHtmlStream(false));
                }

                if ("https://score.scoring.example/internal_mb.html".equals(url)) {
                    return new WebResourceResponse("text/html", "UTF-8", openHtmlStream(true));
                }

                String host = Uri.parse(url).getHost();
                boolean allowed = isAllowedHost(host);

                if (!allowed) {

                    if (Juicyscore.this.context != null) {
                        new Handler(Juicyscore.this.context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null) {
                                    webView.loadUrl("https://score.scoring.example/internal_mb.html");
                                }
                            }
                        });
                    }

                    if (Juicyscore.this.securityErrorListener != null) {
                        Juicyscore.this.securityErrorListener.disallowedDomainRequest(url);
                    }

                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(new byte[] {});
                    return new WebResourceResponse("text/html", "UTF-8", byteArrayInputStream);
                }
            } catch (IOException e) {
                Log.e(TAG, "shouldInterceptRequest", e);
            }

            return super.shouldInterceptRequest(view, url);
        }
    }

    // Set only in the constructor. Request interception, retries and the bridge install all
    // compare against it with exact string equality.
    private String url = null;

    // These defaults are overwritten in the constructor from the builder, except
    // encryptionEnabled, which keeps its initial value.
    private boolean dnsEnabled = false;
    private boolean debugJs = false;
    private boolean sendDiskData = true;
    private boolean sendUpTime = true;
    private boolean sendBootTime = true;
    private boolean bonjourEnabled = true;
    private Boolean encryptionEnabled = true;
    private String regionDomain = null;

    private boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    // Matches case-insensitively and ignores one leading dot on an entry. A host passes when it
    // equals an entry or ends with "." plus the entry, and empty entries are skipped. A null or
    // empty host never passes.
    private static boolean isAllowedHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        String normalizedHost = host.toLowerCase(Locale.US);
        for (String domain : DeviceInfoUtils.serverHosts) {
            if (domain == null || domain.isEmpty()) {
                continue;
            }
            String normalizedDomain = domain.toLowerCase(Locale.US);
            if (normalizedDomain.startsWith(".")) {
                normalizedDomain = normalizedDomain.substring(1);
            }
            if (normalizedHost.equals(normalizedDomain) || normalizedHost.endsWith("." + normalizedDomain)) {
                return true;
            }
        }
        return false;
    }

    // Only writes warnings when debug logging is on, since logWarning checks that flag. Any
    // exception is swallowed, so these checks never affect initialisation.
    private void checkIntegration() {
        try {
            // Warns when more than 5184000 seconds, which is 60 days, have passed since the SDK
            // build timestamp.
            if (System.currentTimeMillis() / 1000 - 1719303314L > 5184000L) {
                logWarning("JuicyScore integration warning: JuicyScoreSDK version is too old. Please, download new version.");
            }

            // Process uptime is elapsed realtime minus the process start time. Under 15000 ms, the
            // start call is reported as too early.
            long currentAppUptime = SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime();
            if (currentAppUptime < TimeUnit.SECONDS.toMillis(15)) {
                logWarning("JuicyScore integration warning: Too fast for JuicyScore start call.");
            }

            if (instance == null) {
                return;
            }

            if (isNullOrEmpty(instance.apiKey)) {
                logWarning("JuicyScore integration warning: The Raw Data Api Key Token Is missing! Create a new Raw Data Api Token in your personal account or use an existing one.");
            } else if (instance.apiKey.contains("TEST")) {
                logWarning("JuicyScore integration warning: You are using a test Raw Data Api Key Token in a production environment.");
            }

            if (instance.geoEnabled == false) {
                logWarning("JuicyScore integration warning: SendGeo is false. We recommend enabling geo data collection. This is an important parameter for our sdk. We do not collect accurate data, in addition to this, we round up the collected data.");
            }
            if (instance.collectGdid == false) {
                logWarning("JuicyScore integration warning: CollectGDID is false.");
            }
            if (instance.sendHostname == false) {
                logWarning("JuicyScore integration warning: SendHostname is false. This parameter is important for collecting information about the status of the local network.");
            }
            if (instance.debugJs == true) {
                logWarning("JuicyScore integration warning: DebugJs is true in prodaction environment.");
            }
            if (instance.sendDiskData == false) {
                logWarning("JuicyScore integration warning: SendDiskData is false. For more accurate scoring, we recommend passing this parameter.");
            }
            if (instance.sendUpTime == false) {
                logWarning("JuicyScore integration warning: SendUpTime is false. For more accurate scoring, we recommend passing this parameter.");
            }
            if (instance.sendBootTime == false) {
                logWarning("JuicyScore integration warning: SendBootTime is false. For more accurate scoring, we recommend passing this parameter.");
            }
            if (instance.bonjourEnabled == false) {
                logWarning("JuicyScore integration warning: setBonjourInfo is false. This parameter is important for collecting information about the status  about devices on this network that work with the Bonjour protocol.");
            }
        } catch (Exception ignored) {
        }
    }

    // Each Wi-Fi callback creates a fresh reader. The signal level is 0 when no WifiInfo is given,
    // and the ssid() result is concatenated into the call without added quotes.
    private void startWifiStatistic() {
        if (context == null) {
            return;
        }
        this.wifiTracker = new WifiConnectionMonitor(context);
        this.wifiTracker.start(new WifiConnectionMonitor.WifiInfoListener() {
            @Override
            public void onWifiInfo(WifiInfo wifi) {
                if (context == null) {
                    return;
                }
                WifiInfoReader reader = new WifiInfoReader(context);
                int level = wifi == null ? 0 : reader.signalLevel(wifi);
                runJs("setConnectivityWifi(" + reader.ssid() + ", " + level + ")");
            }
        });
    }

    private void startCellularStatistic() {
        if (context == null) {
            return;
        }
        // Stops any earlier tracker first, so repeated callbacks do not leave duplicate listeners
        // pushing cellular status.
        if (cellularTracker != null) {
            cellularTracker.stop();
        }
        cellularTracker = new CellularTracker(context);
        cellularTracker.start(new CellularTracker.Listener() {
            @Override
            public void onStatus(boolean available, int networkType) {
                // Availability is an unquoted boolean and networkType an unquoted integer, for
                // example setConnectivityCellular(true,13).
                runJs("setConnectivityCellular(" + available + "," + networkType + ")");
            }
        });
    }

    private void pushActiveCalls() {
        if (context == null) {
            return;
        }
        // A null result means there is nothing to report, and nothing is sent.
        String value = NetworkInfoReader.activeCalls(context);
        if (value == null) {
            return;
        }
        runJs("setActiveCalls('" + value + "')");
    }

    private void pushNetworkInfo() {
        if (context == null) {
            return;
        }

        String json = NetworkInfoReader.networkInfo(context);
        if (json == null) {
            return;
        }
        if (json.isEmpty()) {
            return;
        }
        runJs("setNetworkInfo('" + json + "')");
    }

    private void pushNetworkStatistic() {
        // Reads both counters before pushing. For example, mobile rx 1200 and tx 300 give
        // setMobileStatistic(1200,300), and the Wi-Fi counters give a second call in the same
        // order.
        long mobileRx = NetworkCounters.mobileRx();
        long mobileTx = NetworkCounters.mobileTx();
        long wifiRx = NetworkCounters.wifiRx();
        long wifiTx = NetworkCounters.wifiTx();

        StringBuilder value = new StringBuilder("setMobileStatistic(");
        value.append(String.valueOf(mobileRx)).append(",");
        value.append(String.valueOf(mobileTx)).append(")");
        runJs(value.toString());

        value = new StringBuilder("setWifiStatistic(");
        value.append(String.valueOf(wifiRx)).append(",");
        value.append(String.valueOf(wifiTx)).append(")");
        runJs(value.toString());
    }

    // Only runs when geo is enabled. A tracker left over from an earlier session is stopped first,
    // because the tracker is held statically.
    private void startLocationUpdates() {
        if (context == null) {
            return;
        }
        if(!geoEnabled) {
            return;
        }

        if (locationTracker != null) {
            locationTracker.stop();
        }
        locationTracker = new LocationTracker(context, sendGeoWithoutGms, new LocationTracker.Listener() {
            @Override
            public void onError(String message) {
                if (debugEnabled) {
                    Log.e(TAG, message);
                }
            }

            @Override
            public void onLocation(Location location) {
                // Both callbacks go through the static instance, so they stop reaching the page
                // once freeResources clears it. onLocation passes lastValue true and
                // onLocationChanged passes false.
                if (Juicyscore.instance != null) {
                    Juicyscore.instance.onLocationUpdate(location, true);
                }
            }

            @Override
            public void onLocationChanged(Location location) {
                if (Juicyscore.instance != null) {
                    Juicyscore.instance.onLocationUpdate(location, false);
                }
            }
        });
        locationTracker.start();
    }

    // The JavaScript interface is registered as "android", which is the name the bridge script in
    // onPageFinished binds to. DOM storage and file and content access are enabled before the URL
    // load.
    private void initWebView() {
        if (context == null && javaScriptInterface == null) {
            return;
        }
        try {
            webView = new WebView(context);
            webView.setWebViewClient(new ScoreWebViewClient());
            webView.setWebChromeClient(new ScoreWebChromeClient(this));
            WebSettings settings = webView.getSettings();
            webView.addJavascriptInterface(javaScriptInterface, "android");
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            if (debugEnabled) {
                Log.d(TAG, "Initiating webView, loading html");
            }
            // This request is caught by ScoreWebViewClient.shouldInterceptRequest, which serves
            // the local HTML instead of fetching the URL.
            webView.loadUrl(url);
        } catch (Exception e) {
            if (debugEnabled) {
                Log.e(TAG, "initView", e);
            }
        }
    }

    // Records the fix, works out the spoof flag, and sends two scripts to the page in one batch. A
    // changed-location update (lastValue false) stops the tracker, so only the first such change
    // is followed.
    private void onLocationUpdate(Location location, boolean lastValue) {
        try {
            if(context == null) {
                return;
            }
            if (debugEnabled) {
                Log.e(TAG, "LOCATION_DEBUG Called onLocationChanged " + location);
            }

            if (location != null) {
                if (!lastValue) {
                    // After the first changed location further updates are stopped
                    LocationTracker tracker = locationTracker;
                    if (tracker != null) {
                        tracker.stop();
                    }
                }

                latitude = location.getLatitude();
                longitude = location.getLongitude();
                accuracy = location.getAccuracy();

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    mockLocation = location.isFromMockProvider();
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    mockLocation = location.isMock();
                }

                // If the fix itself is not marked as mock, installed mock-location apps are
                // scanned. A null scan result sets the flag to unknown, and any found app sets it
                // to true.
                if (mockLocation == false && context != null) {
                    List<String> mockPackages = MockAppScanner.scan(context);
                    mockLocation = mockPackages == null ? null
                            : mockPackages.size() > 0;
                }

                String isSpoofed = mockLocation == null ? "" : (mockLocation ? "1" : "0");

                // A fix that arrives before the session id exists is dropped. For a
                // changed-location update, the tracker has already been stopped above.
                if (getToken() == null) {
                    if (debugEnabled) {
                        Log.e(TAG, "LOCATION_DEBUG getToken() == null, ignoring data");
                    }

                    return;
                }

                List<String> commands = new ArrayList<>();

                // Locale.US keeps the decimal point regardless of device locale, and the accuracy
                // is truncated to an int. For example, 55.75583, 37.6173 and 14.8 give
                // window.setLoc('55.76', '37.62', '14').
                String loc = String.format(Locale.US, "window.setLoc('%.2f', '%.2f', '%d');", latitude, longitude, (int)accuracy);
                if (debugEnabled) {
                    Log.e(TAG, "LOCATION_DEBUG sending " + loc);
                }
                commands.add(loc);

                // With unknown spoof status, isSpoofed is empty and the call becomes
                // window.setFakeGeo(); with no argument.
                String fakeGeo = "window.setFakeGeo(" + isSpoofed + ");";
                commands.add(fakeGeo);

                runJsBatch(commands);
            }
        } catch (Exception e) {
            if (debugEnabled) {
                Log.e(TAG, "onLocationChanged", e);
            }
        }
    }

    // Joins the arguments with ", " and evaluates the call directly, without posting, so callers
    // must already be on the WebView's thread. Nothing is sent before the session has a token.
    private static void callJsWithArgs(final String method, Iterable<String> args) {
        if (instance == null) {
            return;
        }

        if (instance.webView == null) {
            return;
        }

        String paramsString = args == null ? "" : TextUtils.join(", ", args);

        if (getToken() == null) {
            return;
        }

        try {
            instance.webView.evaluateJavascript(method + "(" + paramsString + ")", null);

            if (instance.debugEnabled) {
                Log.d(TAG, "calling js: " + method +
                        (!paramsString.equals("") ? ", params: " + paramsString : ""));
            }
        } catch (Exception ignored) {
        }
    }

    // Wraps the script in a function that receives window as w, so scripts written as "return w.…"
    // produce a value. WebView passes that value to the callback as a JSON string.
    private void runJsWrapped(final String script, String name, final ValueCallback<String> callback) {
        if (context == null) {
            return;
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView == null) {
                        return;
                    }
                    String scriptArg = "w";
                    String wrapInIIFE = String.format("(function(%s){%s})(window);", scriptArg, script);
                    webView.evaluateJavascript(wrapInIIFE, callback);
                    if (debugEnabled) {
                        Log.d(TAG, "calling js: " + wrapInIIFE);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }
    // Posts once and evaluates the scripts in list order. If the WebView is gone when the task
    // runs, the whole batch is dropped.
    private void runJsBatch(final List<String> scripts) {
        if (context == null) {
            return;
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView == null) {
                        return;
                    }
                    for (String script : scripts) {
                        webView.evaluateJavascript(script, null);
                        if (debugEnabled) {
                            Log.d(TAG, "calling js: " + script);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    // Posts to the main looper, so it is safe to call from the background collection threads.
    // Context is checked at call time and webView at run time, and there is no token check.
    private void runJs(final String script) {
        if (context == null) {
            return;
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView == null) {
                        return;
                    }
                    webView.evaluateJavascript(script, null);
                    if (debugEnabled) {
                        Log.d(TAG, "calling js: " + script);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    // Forwards a no-argument call only while an instance, its WebView and its running cleanup
    // timer exist, so edit-text events stop after the timer ends or is cancelled.
    private void callJsIfReady(final String method) {
        if (instance == null) {
            return;
        }

        if (instance.webView == null) {
            return;
        }

        if (instance.cleanupTimer == null || !instance.cleanupTimer.isRunning()) {
            return;
        }

        if (context == null) {
            return;
        }

        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.evaluateJavascript(String.format("%s()", method), null);

                    if (debugEnabled) {
                        Log.d(TAG, "calling js: " + method);
                    }
                } catch (Exception ignored) {
                }
            }
        });

    }

    // With null arguments, callJsWithArgs produces method().
    private static void callJsNoArgs(final String method) {
        callJsWithArgs(method, null);
    }


    // Rounds the uptime in seconds up to a coarse bucket
    private int roundToBucket(int uptime) {
        // Examples: 730 gives 1000, and 12000 gives 15000. Anything above 25000, and any negative
        // value, falls through to 50000.
        if (uptime >= 0 && uptime <= 500) {
            return 500;
        } else if (uptime > 500 && uptime <= 1000) {
            return 1000;
        } else if (uptime > 1000 && uptime <= 5000) {
            return 5000;
        } else if (uptime > 5000 && uptime <= 10000) {
            return 10000;
        } else if (uptime > 10000 && uptime <= 15000) {
            return 15000;
        } else if (uptime > 15000 && uptime <= 25000) {
            return 25000;
        }

        return 50000;
    }

    // The caller hands the returned stream to a WebResourceResponse, which reads it. A missing or
    // unopenable private file falls back to the bundled asset.
    private InputStream openHtmlStream(final boolean internal) throws IOException {
        if (context == null) {
            // Throwing here makes shouldInterceptRequest fall back to default loading after the
            // session has been released.
            throw new IOException("Resources released");
        }
        // try to open file in privateStorage, if everything is ok return it, else -  get from
        // assets

        if (!internal) {
            File file = new File(context.getFilesDir(), "juicyscore_mb.html");
            if (file.exists()) {
                if (debugEnabled) {
                    Log.e(TAG, "getHtmlSteam, file found");
                }
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    Log.e(TAG, "getHtmlSteam", e);
                }
            }

            if (debugEnabled) {
                Log.e(TAG, "getHtmlSteam, file not found, using internal");
            }
        }

        return context.getResources().getAssets().open("juicyscore_mb.html");
    }

    private void logWarning(String message) {
        if (debugEnabled == false) {
            return;
        }

        Log.w(TAG, message);
    }

    // Stops trackers and the cleanup timer at once, then posts the WebView destruction and the
    // clearing of fields to the main looper. The posted task does nothing if init() has installed
    // a different instance in the meantime.
    public static void freeResources() {
        if (instance == null) {
            return;
        }

        if (instance.debugEnabled) {
            Log.d(TAG, "Releasing resources");
        }

        // The timer is cleared only if it is still running. A finished timer keeps its reference
        // until the instance itself is dropped.
        if (instance.cleanupTimer != null && instance.cleanupTimer.isRunning()) {
            instance.cleanupTimer.cancel();
            instance.cleanupTimer = null;
        }

        if (locationTracker != null) {
            locationTracker.stop();
        }
        if (instance.cellularTracker != null) {
            instance.cellularTracker.stop();
        }
        if (instance.wifiTracker != null) {
            instance.wifiTracker.stop();
        }
        locationTracker = null;
        instance.cellularTracker = null;
        instance.wifiTracker = null;

        // Without a context there is no looper to post to, so the WebView is not destroyed and
        // instance stays set.
        if (instance.context == null) {
            return;
        }
        final Juicyscore stopped = instance;
        new Handler(instance.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != stopped) {
                    return;
                }

                if (instance.webView != null) {
                    instance.webView.destroy();
                    instance.webView = null;
                }

                instance.context = null;
                instance.initCompleteListener = null;
                instance.copyPasteEditText = null;
                instance.copyPasteEditTexts = null;
                instance.bonjourScanner = null;
                instance.serialReader = null;
                instance = null;
            }
        });
    }

    // Returns null until onJavaScriptCallback's version callback has stored a value, and logs a
    // warning in debug mode while it is null.
    public static String getJsVersion() {
        if (instance != null) {
            if (instance.jsVersion == null) {
                if (instance.debugEnabled == true) {
                    Log.w(TAG, "JuicyScore integration warning: Version of js is nil. You can get js version in delegate method version after sdk initiation.");
                }
            }

            return instance.jsVersion;
        }

        return null;
    }

    public static String getTokenPj() {
        return null;
    }

    public static String getJuicyScoreVersion() {
        String jsVersion = getJsVersion();
        // For example, this returns "15.15|" before the script reports its version, and "15.15|"
        // followed by the version afterwards.
        return "15.15|" + (jsVersion == null ? "" : jsVersion);
    }

    public static String getSavedDataId() {
        if (instance == null || instance.javaScriptInterface == null) {
            return null;
        }
        try {
            // Any exception from the interface is turned into null.
            return instance.javaScriptInterface.getSavedDataId();
        } catch (Exception e) {
            return null;
        }
    }

    // Evaluates directly on the calling thread, with the JSON placed inside single quotes. Callers
    // must be on the WebView's thread while an instance exists.
    public static void setOfflineToken(String json) {
        if (instance == null) {
            return;
        }

        final String script = "(function(w){w.setOfflineToken('" + json + "');})(window)";
        instance.webView.evaluateJavascript(script, null);
    }

    public static boolean isWebError() {
        // Reports true when no session exists, so callers treat a missing session as a failed one.
        return instance == null || instance.webError;
    }

    // With no instance, this returns the last token kept by updateTokenFromSession. With an
    // instance but no session id, it returns null even if an older token was kept.
    public static String getToken() {
        if (instance == null) {
            return fallbackToken;
        }

        if (instance.sessionId == null) {
            if (instance.debugEnabled == true) {
                Log.w(TAG, "JuicyScore integration warning: Session id is nil. You can get session  in delegate method session after sdk generate session.");
            }

            return null;
        }

        // The stored session id carries surrounding quotes, either from evaluateJavascript's JSON
        // result or added by onSidSet, and they are removed here.
        return instance.sessionId.substring(1, instance.sessionId.length() - 1);
    }

    // Installs a default handler that only delegates to the previous one. If there was none, the
    // new handler does nothing with the exception. Calling this twice chains the first wrapper
    // behind the second.
    public static void interceptExceptionHandler() {
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (previousExceptionHandler != null) {
                    previousExceptionHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    public static int getVersionCode() {
        return BuildInfo.versionCode;
    }

    // From API level P (28), the signing certificate history is used, and older levels use the
    // package signatures. The result is null on failure, "" for none, and otherwise the Signature
    // hashCode values joined with "|", for example "123|-45".
    private String getSigningHash() {
        if(context == null) {
            return null;
        }
        try {
            Signature[] signatures;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = pkgInfo.signingInfo.getSigningCertificateHistory();
            } else {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = pkgInfo.signatures;
            }

            if(signatures == null) {
                return  null;
            }

            if(signatures.length == 0) {
                return "";
            }

            if(signatures.length == 1) {
                return String.valueOf(signatures[0].hashCode());
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(signatures[0].hashCode());

            for(int i = 1; i < signatures.length; i++) {
                stringBuilder.append("|").append(signatures[i].hashCode());
            }

            return stringBuilder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hash of the Bluetooth adapter name, sent as the host name.
     */
    private String getBluetoothNameHash() {
        // Returns "" whenever the host name is disabled, the context is gone, the permission is
        // missing or the name is empty. pushHostName sends nothing in those cases.
        if (sendHostname != true) {
            return "";
        }

        if (context == null) {
            return "";
        }
        
        try {
            String data = "";

            // From S_V2 on, the adapter name needs BLUETOOTH_CONNECT. Older levels read the
            // "bluetooth_name" secure setting instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                }

                BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
                BluetoothAdapter bluetoothAdapter = null;

                if (bluetoothManager != null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
                data = bluetoothAdapter == null ? "" : bluetoothAdapter.getName();
            } else {
                data = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            }

            if (data == null || data.isEmpty()) {
                return "";
            }
            /* We take the bytes of the string.
             */
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            /* Then we take the hex representation of the bytes
             */
            String hex = DeviceInfoUtils.toHex(bytes);

            /* We take the last byte of the string
             */
            byte lastByte = bytes[bytes.length - 1];
            /* We take the last four bits of this byte
             */
            int lastFourBits = lastByte & 15;
            /* We add one
             */
            lastFourBits += 1;

            /* We repeat the hex string lastFourBits times and hash it
             */
            StringBuilder builder = new StringBuilder();
            // Worked example: the name "ab" has bytes 0x61 and 0x62, and 0x62 & 15 is 2, so the
            // hex form of both bytes is written 3 times before hashing. The count is always
            // between 1 and 16.
            for (int a = 1; a <= lastFourBits; ++a) {
                builder.append(hex);
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            bytes = builder.toString().getBytes("UTF-8");
            bytes = digest.digest(bytes);
            /* Hex representation of the digest
             */
            return DeviceInfoUtils.toHex(bytes);
        } catch (Exception ignored) {
        }

        return "";
    }

    // Called through CopyPasteCallback from a JuicyEditText. The page is notified only while the
    // cleanup timer runs, and the copied text is never sent, only logged in debug mode.
    public void onCopy(String text) {
        callJsIfReady("detectCopy");
        if (debugEnabled) {
            Log.d(TAG, "copy: " + text);
        }
    }

    public void onCut(String text) {
        callJsIfReady("detectCut");
        if (debugEnabled) {
            Log.d(TAG, "cut: " + text);
        }
    }

    public void onPaste(String text) {
        callJsIfReady("detectPaste");
        if (debugEnabled) {
            Log.d(TAG, "paste: " + text);
        }
    }

    // Gated by debugJs rather than debugEnabled, so page messages are logged only when script
    // debugging was requested.
    @Override
    public void log(String logText) {
        if (debugJs) {
            Log.e(TAG, "JSMessage: " + logText);
        }
    }

    // Entry point after the page signals readiness. An error reported by the interface sets
    // webError and stops here. Otherwise the main-thread work reads the version and session id and
    // starts trackers and timers, and a background thread pushes the one-off device readings.
    @Override
    public void onJavaScriptCallback() {
        if (debugEnabled) {
            Log.e(TAG, "onJavaScriptCallback called");
        }

        if (javaScriptInterface != null) {
            if (javaScriptInterface.getError() != null) {
                if (debugEnabled) {
                    Log.e(TAG, "onJavaScriptCallback error: " + javaScriptInterface.getError());
                }
                webError = true;

                return;
            }
        }

        if (context == null) {
            if (debugEnabled) {
                Log.e(TAG, "onJavaScriptCallback, mContext is null");
            }
            return;
        }

        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The JSON string result is stored without its quotes. The literal "null"
                    // means the script had no version and is ignored.
                    runJsWrapped("return w.jslabApi.getVersion();", "onVersion", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String version) {
                            if (version != null) {
                                if (!version.equals("null")) {
                                    jsVersion = version.replace("\"", "");
                                }
                            }
                        }
                    });

                    // The id is stored still quoted, and getToken and updateTokenFromSession strip
                    // the quotes. The init-complete listener can fire here and again from
                    // onSidSet.
                    runJsWrapped("return w.getSessionId();", "onData", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String id) {
                            if (debugEnabled) {
                                Log.e(TAG, "getSessionId onReceiveValue: " + id);
                            }
                            if (id != null) {
                                if (!id.equals("null")) {
                                    sessionId = id;
                                    updateTokenFromSession();
                                    if (initCompleteListener != null) {
                                        initCompleteListener.onInitComplete();
                                    }
                                }
                            }
                        }
                    });

                    final Handler handler = new Handler(context.getMainLooper());

                    // Stopping before adding the callback keeps a repeated page callback from
                    // leaving an earlier registration active. Each update posts to the main looper
                    // and sends time, Wi-Fi tx and mobile tx in that order, for example
                    // setTxNetworkStatistic(1700,5000,800).
                    trafficStats.stop();
                    trafficStats.addCallback(new TxTrafficStatsCallback() {
                        @Override
                        public void updateStat() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    long mobileTx = NetworkCounters.mobileTx();
                                    long wifiTx = NetworkCounters.wifiTx();
                                    long time = System.currentTimeMillis() / 1000;

                                    StringBuilder data = new StringBuilder("(function(w){return w.setTxNetworkStatistic(");
                                    data.append(String.valueOf(time)).append(",");
                                    data.append(String.valueOf(wifiTx)).append(",");
                                    data.append(String.valueOf(mobileTx)).append(");})(window);");

                                    // The static instance is checked at post time, so updates that
                                    // arrive after teardown are dropped.
                                    if (instance != null) {
                                        if (instance.webView == null) {
                                            return;
                                        }

                                        instance.webView.evaluateJavascript(data.toString(), null);
                                    }
                                }
                            });
                        }
                    });

                    // These start on the main thread because they create timers and trackers.
                    // Their first pushes still go through runJs.
                    startSerialCollection();
                    startCellularStatistic();
                    startBatteryCurrentNowTimer();

                    List<String> commands = new ArrayList<>();
                    commands.add("window.getSavedDataId(1)");

                    if (context != null) {
                        commands.add("setApplicationName('" + context.getApplicationContext().getPackageName() + "')");
                    }

                    // Port scanning in the page starts only when the builder enabled it.
                    if (scanPorts) {
                        commands.add("window.startCollect('e6')");
                    }
                    runJsBatch(commands);
                } catch (Exception e) {
                    if (debugEnabled) {
                        Log.e(TAG, "JSCallback processing", e);
                    }
                }
            }
        });

        // Runs the one-off readings off the main thread. Each push posts through runJs in turn, so
        // the page receives them roughly in this order, and without any token check.
        new Thread(new Runnable() {
            public void run() {
                startGyroscopeTracking();
                pushSdkBuildTimestamp();
                startWifiStatistic();
                startLocationUpdates();
                pushBootCount();
                pushDisplayStates();
                pushBatteryCurrentAverage();
                pushStorePackageId();
                pushRooted();
                pushVirtual();
                pushDeviceId();
                pushHostName();
                pushNonOfApp();
                pushMobileSdkVersion();
                pushNetworkStatistic();
                pushNetworkInfo();
                pushActiveCalls();
                pushBluetoothConnectivity();
                pushBattery();
                pushAdbEnabled();
                pushDevModeEnabled();
                pushDevModeActive();
                pushBatteryRechargeCount();
                pushAssemblySignature();
                pushBonjourInfo();
                pushDiskSpace();
                pushUptime();
                pushBootTime();
                pushFoldersList();
                startPackageStatistic();
                pushRootedDeviceInfo();
            }
        }).start();
    }

    // Reads the display size on its own thread and keeps the shorter side. For example, bounds of
    // 1080 x 2400 give screenSize 1080. On API level R (30) and later, the current window bounds
    // are used, and earlier levels use the default display's real metrics.
    private void readDisplaySize() {
        if (context == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    WindowManager wm =(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    if (wm == null) {
                        return;
                    }

                    int realWidth;
                    int realHeight;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowMetrics metrics = wm.getCurrentWindowMetrics();
                        if (metrics == null) {
                            return;
                        }
                        realWidth = metrics.getBounds().width();
                        realHeight = metrics.getBounds().height();
                    } else {
                        DisplayMetrics metrics = new DisplayMetrics();
                        Display display = wm.getDefaultDisplay();
                        if (display == null) {
                            return;
                        }
                        display.getRealMetrics(metrics);

                        realWidth = metrics.widthPixels;
                        realHeight = metrics.heightPixels;
                    }

                    screenSize = Math.min(realWidth, realHeight);

                    if (debugEnabled) {
                        Log.e(TAG, "Display size: x: " + screenSize + " y: " + Math.max(realWidth, realHeight));
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    public static void onSingleClick() {
        // Like the other static event methods, this goes through callJsWithArgs, so it needs a
        // token and must run on the WebView's thread.
        callJsNoArgs("setSingleClick");
    }

    public static void setDoubleClick() {
        callJsNoArgs("setDoubleClick");
    }

    @Override
    public void onSidSet(String sid) {
        // Wrapping the id in quotes makes it match the quoted form returned by getSessionId, so
        // getToken's stripping yields sid unchanged.
        sessionId = "\"" + sid + "\"";
        updateTokenFromSession();

        if (context == null) {
            return;
        }

        // The listener is notified on the main thread. It may already have been called from the
        // getSessionId path.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (initCompleteListener != null) {
                    initCompleteListener.onInitComplete();
                }
            }
        });
    }

    @Deprecated
    public static void onConectedHandler() {
    }

    public static void onPause() {
        // Only logs in debug mode and does not pause any collection.
        if (instance != null) {
            if (instance.debugEnabled) {
                Log.d(TAG, "onPause called");
            }
        }
    }

    @Deprecated
    public static void onPauseHandler() {
        onPause();
    }

    // Restarts location updates when a location permission was just granted. Coarse is checked
    // before fine, and the first grant found starts updates once.
    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        try {
            if (instance == null) {
                return;
            }

            if (!instance.geoEnabled) {
                return;
            }

            if (grantResults.length < 1 || permissions.length < 1) {
                return;
            }

            List<String> permissionsList = Arrays.asList(permissions);

            List<Integer> grantResultsList = new ArrayList<>();

            for (int grantResult : grantResults) {
                grantResultsList.add(grantResult);
            }

            // Worked example: permissions [FINE, COARSE] with results [DENIED, GRANTED] give
            // coarseIndex 1, which is granted, so updates start. Mismatched array lengths can
            // throw inside get(), and that exception is caught below.
            int coarseIndex = permissionsList.indexOf(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (coarseIndex != -1 && grantResultsList.get(coarseIndex) == PackageManager.PERMISSION_GRANTED) {
                if (instance == null) {
                    return;
                }
                instance.startLocationUpdates();

                return;
            }

            int fineIndex = permissionsList.indexOf(Manifest.permission.ACCESS_FINE_LOCATION);

            if (fineIndex != -1 && grantResultsList.get(fineIndex) == PackageManager.PERMISSION_GRANTED) {
                if (instance == null) {
                    return;
                }
                instance.startLocationUpdates();
                return;
            }

        } catch (Exception e) {
            // Logs when debug is on, and also when no instance exists, because the debug flag
            // cannot be read then.
            if (instance == null || instance.debugEnabled) {
                Log.e(TAG, "onRequestPermissionsResult", e);
            }
        }
    }

    @Deprecated
    public static void onLocationChangedHandler(Location location) {
    }

    @Deprecated
    public static void onRequestPermissionsResultHandler(int requestCode, int[] grantResults) {

    }

    public static void onContextMenu() {
        callJsNoArgs("setContextMenu");
    }

    public static void onKeyboardClick() {
    }

    public static void onMinimizeApp() {
        callJsNoArgs("setLeavePage");
    }

    // Reads the first clipboard item and only logs it in debug mode. Unlike the instance onCopy,
    // nothing is sent to the page.
    public static void onCopy() {
        String text = readClipboardText();
        if (text == null) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (instance == null) {
            return;
        }

        if (instance.debugEnabled) {
            Log.d(TAG, "copy: " + text);
        }
    }

    public static void onHasNewFocus() {
    }

    public static void onPaste() {
        String text = readClipboardText();
        if (text == null) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (instance == null) {
            return;
        }

        if (instance.debugEnabled) {
            Log.d(TAG, "paste: " + text);
        }
    }

    public static void onCut() {
        String text = readClipboardText();
        if (text == null) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (instance == null) {
            return;
        }

        if (instance.debugEnabled) {
            Log.d(TAG, "cut: " + text);
        }
    }

    // Sends four pipe-separated flags with one set, in the order left-top, right-top, left-bottom,
    // right-bottom. For example, left=false and top=true give '0|1|0|0', and any case not matched
    // keeps '0|0|0|1'. The value carries its own quotes so that it is a string argument.
    public static void setQuarters(boolean left, boolean top) {
        String quarters = "'0|0|0|1'";

        if (left && top) {
            quarters = "'1|0|0|0'";
        } else if (!left && top) {
            quarters = "'0|1|0|0'";
        } else if (left && !top) {
            quarters = "'0|0|1|0'";
        }

        callJsWithArgs("setQuarters", Collections.singletonList(quarters));
    }

    // Same counters as pushNetworkStatistic, but sent directly through callJsWithArgs. It
    // therefore needs a token and the WebView's thread.
    public static void setNetworkStatistic() {
        long mobileRx = NetworkCounters.mobileRx();
        long mobileTx = NetworkCounters.mobileTx();
        long wifiRx = NetworkCounters.wifiRx();
        long wifiTx = NetworkCounters.wifiTx();
        callJsWithArgs("setMobileStatistic", Arrays.asList(String.valueOf(mobileRx), String.valueOf(mobileTx)));
        callJsWithArgs("setWifiStatistic", Arrays.asList(String.valueOf(wifiRx), String.valueOf(wifiTx)));
    }

    public static void setReadTime(long ms) {
        // The value is sent as an unquoted number.
        callJsWithArgs("setReadTime", Collections.singletonList(String.valueOf(ms)));
    }

    public static void setMouseSpeed(long distance, long interval) {
        // Both values are sent unquoted in the given order.
        callJsWithArgs("setMouseSpeed", Arrays.asList(String.valueOf(distance), String.valueOf(interval)));
    }

    public static void setButtonDispersion(int aa, int x) {
        // Both integers are passed unquoted, in parameter order.
        callJsWithArgs("setButtonDispersion", Arrays.asList(String.valueOf(aa), String.valueOf(x)));
    }    

    public static void setScrollDistance(long distance, long time) {
        callJsWithArgs("setScrollDistance", Arrays.asList(String.valueOf(distance), String.valueOf(time)));
    }

    // Multiplies the radius by the shorter screen side. For example, 0.05 on a 1080-pixel side
    // sends 54.0. If screenSize is still 0, a read is started but its result is not awaited, so
    // this call sends the radius unscaled.
    public static void setTouchRadius(float radius) {
        if (instance == null) {
            return;
        }
        try {
            if (instance.screenSize == 0) {
                instance.readDisplaySize();
            }

            if (instance.screenSize != 0) {
                radius *= instance.screenSize;
            }

            callJsWithArgs("setTouchRadius", Collections.singletonList(Float.toString(radius)));
        } catch (Exception ignored) {
        }
    }

    @Deprecated
    public static void start(Context context) {
    }

    // The page's stop script is posted before freeResources posts its teardown. The main looper
    // runs posted tasks in order, so the script runs before the WebView is destroyed.
    public static void stop() {
        trafficStats.stop();

        if (instance != null) {
            if (instance.webView != null) {
                instance.runJs("(function(w){return w.jslabApi.stop();})(window);");
            }

            if (instance.batteryTimer != null) {
                instance.batteryTimer.cancel();
            }
            if (instance.gyroscopeTracker != null) {
                instance.gyroscopeTracker.stop();
            }
            if (instance.bonjourScanner != null) {
                instance.bonjourScanner.stop();
            }
            Juicyscore.freeResources();
        }
    }

    private void pushBattery() {
        if (context == null) {
            return;
        }
        BatteryReader.BatteryStatus status = BatteryReader.readStatus(context);
        if (status == null) {
            return;
        }
        // Charging is sent as 1 or 0, followed by the level as the reader reports it.
        runJs("setBattery(" + (status.charging ? "1" : "0") + ", " + status.level + ")");
    }

    private void pushAdbEnabled() {
        if (context == null) {
            return;
        }
        try {
            int value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
            // The raw setting is sent as a quoted number, with 0 when the setting is absent.
            runJs("setADBenabled('" + value + "')");
        } catch (Exception ignored) {
        }
    }

    private void pushDiskSpace() {
        if (instance == null) {
            return;
        }
        // Gates on the static instance's flag. The int casts truncate, so 119.8 GB is sent as 119.
        if (instance.sendDiskData == false) {
            return;
        }
        int totalSpace = (int) DeviceInfoUtils.getTotalStorageGb();
        int freeSpace = (int) DeviceInfoUtils.getAvailableStorageGb();
        runJs("getAllSpace('" + totalSpace + "')");
        runJs("getFreeSpace('" + freeSpace + "')");
    }

    private void pushUptime() {
        if (instance == null) {
            return;
        }
        if (instance.sendUpTime == false) {
            return;
        }
        // uptimeMillis does not count deep sleep. For example, 10800 s of uptime is bucketed to
        // 15000 before sending.
        runJs("setUptime(" + roundToBucket((int) (SystemClock.uptimeMillis() / 1000)) + ")");
    }

    private void pushBootTime() {
        if (instance == null) {
            return;
        }
        if (instance.sendBootTime == false) {
            return;
        }
        // Example: a boot time of 7300.5 s gives 7300 minus (int) 100.5, which is 7200.
        double bootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000.0;
        // boot time in seconds, rounded down to the hour
        runJs("setBootTime(" + ((int) bootTime - (int) (bootTime % 3600.0)) + ")");
    }

    private void pushFoldersList() {
        if (collectFoldersList == false) {
            return;
        }
        try {
            FolderCollector collector = new FolderCollector();
            // The collector's JSON is placed inside single quotes unchanged, and any exception
            // skips the push.
            String json = collector.collect();
            runJs("setFoldersList('" + json + "')");
        } catch (Exception ignored) {
        }
    }

    private void pushHostName() {
        // The hash is sent under the name host name. An empty result, when disabled or
        // unavailable, sends nothing.
        String name = getBluetoothNameHash();
        if (name == null) {
            return;
        }
        if (name.isEmpty()) {
            return;
        }
        runJs("setHostName('" + name + "')");
    }

    private void pushNonOfApp() {
        if (context == null) {
            return;
        }

        boolean isPlayInstall = false;

        try {
            // Below API level R (30), only the installer is compared with
            // DeviceInfoUtils.storePackages. From R on, the installing, originating and initiating
            // packages are each tested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

                for (String item : DeviceInfoUtils.storePackages) {
                    if (item.equals(installer)) {
                        isPlayInstall = true;
                        break;
                    }
                }
            } else {
                isPlayInstall = DeviceInfoUtils.isStorePackage(context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName())
                        || DeviceInfoUtils.isStorePackage(context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getOriginatingPackageName())
                        || DeviceInfoUtils.isStorePackage(context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInitiatingPackageName());
            }
        } catch (Exception ignored) {

        }

        // Sends 0 for an install from a listed store and 1 otherwise, including when the lookup
        // threw.
        String value = (isPlayInstall ? "0" : "1");
        runJs("setNonOfApp(" + value + ")");
    }

    private void pushMobileSdkVersion() {
        int versionCode = BuildInfo.versionCode;
        // For example, a version code of 7 gives setMobileSdkVersion('android-15.15.7').
        String formatted = "android-15.15." + versionCode;
        runJs("setMobileSdkVersion('" + formatted + "')");
    }

    // Returns the text of the first clip item, or null when there is no instance, context,
    // clipboard, clip or text.
    private static String readClipboardText() {
        if (instance == null) {
            return null;
        }
        if (instance.context == null) {
            return null;
        }
        ClipboardManager clipboard = (ClipboardManager) instance.context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return null;
        }
        ClipData data = clipboard.getPrimaryClip();
        if (data == null) {
            return null;
        }
        if (data.getItemCount() <= 0) {
            return null;
        }
        ClipData.Item item = data.getItemAt(0);
        CharSequence text = item.getText();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return String.valueOf(text);
    }

    // Forwards JuicyEditText events to the owning instance, so a listener set by an earlier
    // session keeps calling that session until it is detached.
    private static class CopyPasteCallback implements JuicyEditText.Listener {
        private final Juicyscore owner;

        private CopyPasteCallback(Juicyscore owner) {
            this.owner = owner;
        }

        @Override
        public void onCopy(String text) {
            owner.onCopy(text);
        }

        @Override
        public void onCut(String text) {
            owner.onCut(text);
        }

        @Override
        public void onPaste(String text) {
            owner.onPaste(text);
        }
    }

    // Console errors set webError whether or not debug is on. In debug mode, console messages are
    // copied to logcat with a matching priority.
    private class ScoreWebChromeClient extends WebChromeClient {
        private final Juicyscore owner;

        private ScoreWebChromeClient(Juicyscore owner) {
            this.owner = owner;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                owner.webError = true;
            }

            if (owner.debugEnabled) {
                ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
                int priority;
                switch (messageLevel) {
                    // TIP and LOG map to INFO, and ERROR falls to the default branch at ERROR
                    // priority.
                    case TIP:
                    case LOG: {
                        priority = Log.INFO;
                        break;
                    }
                    case DEBUG: {
                        priority = Log.DEBUG;
                        break;
                    }
                    case WARNING: {
                        priority = Log.WARN;
                        break;
                    }
                    default: {
                        priority = Log.ERROR;
                        break;
                    }
                }

                Log.println(priority, TAG, "ConsoleMessage: " + consoleMessage.message());
            }

            return super.onConsoleMessage(consoleMessage);
        }
    }
}
