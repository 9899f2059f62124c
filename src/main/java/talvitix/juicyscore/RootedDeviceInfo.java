/*
 * Reports the root signs RootChecker finds as JSON, for example
 * {"testKeys":true,"suPaths":["/system/xbin/su"],"rootApps":["com.topjohnwu.magisk"]}. Only the signs
 * found appear, and root-manager apps are looked for and listed only when apps may be collected.
 * Gives "" when nothing is found.
 */
package talvitix.juicyscore;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

class RootedDeviceInfo {

    String read(Context context, boolean withApps) {
        RootChecker checker = new RootChecker(context);
        JSONObject json = new JSONObject();
        try {
            if (checker.hasTestKeys()) {
                json.put("testKeys", true);
            }
            List<String> suPaths = checker.findSuPaths();
            if (!suPaths.isEmpty()) {
                json.put("suPaths", new JSONArray(suPaths));
            }
            if (withApps) {
                List<String> apps = checker.findRootApps();
                if (!apps.isEmpty()) {
                    json.put("rootApps", new JSONArray(apps));
                }
            }
        } catch (JSONException e) {
            return "";
        }
        if (json.length() == 0) {
            return "";
        }
        return json.toString();
    }
}
