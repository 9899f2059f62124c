/*
 * Reads the Wi-Fi facts the page is given: a 0..4 signal level computed from a WifiInfo's RSSI,
 * and the current network's name from WifiManager, written as a JavaScript string literal (or
 * the text null) so that it can go into a script as it is.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;

public class WifiInfoReader {

    // The RSSI range that is spread over the levels: at or below MIN_RSSI is level 0, at or
    // above MAX_RSSI is the top level.
    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -55;
    private static final int LEVELS = 5;
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private Context context;

    public WifiInfoReader(Context context) {
        this.context = context;
    }

    public int signalLevel(WifiInfo info) {
        if (info == null) return 0;
        int rssi = info.getRssi();
        if (rssi <= MIN_RSSI) return 0;
        if (rssi >= MAX_RSSI) return LEVELS - 1;
        // Linear steps: -100 < rssi < -55 gives 0..3, e.g. -70 gives (30 * 4) / 45 = 2.
        return (rssi - MIN_RSSI) * (LEVELS - 1) / (MAX_RSSI - MIN_RSSI);
    }

    /**
     * The current network's name as a double-quoted JavaScript literal, or the text null when no
     * name is known (no WifiManager, no permission, or "<unknown ssid>"). WifiManager wraps a
     * UTF-8 name in double quotes, which are removed before quoting. JSONObject.quote escapes
     * quotes and backslashes, and an apostrophe is harmless inside double quotes.
     */
    public String ssid() {
        if (context == null) return "null";
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) return "null";
            WifiInfo info = manager.getConnectionInfo();
            if (info == null) return "null";
            String name = info.getSSID();
            if (name == null || UNKNOWN_SSID.equals(name)) return "null";
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            return JSONObject.quote(name);
        } catch (Exception e) {
        }
        return "null";
    }
}
