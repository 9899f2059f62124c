/*
 * Collects the installed package names and the launcher app labels (from DeviceInfoUtils) into one
 * JSON object, {"packages":[...],"launcherApps":"label, label"}, and hands it to the listener. The
 * page takes it inside single quotes, so JSON's backslashes (its escapes, as in \") are doubled
 * (the labels come without apostrophes). It warns when package visibility leaves nothing but this
 * app in the list.
 */
package talvitix.juicyscore;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

class PackageStatistic {

    interface Listener {
        void onStatistic(String json);
        void onDebug(String message);
        void onWarning(String message);
    }

    void start(Context context, Listener listener) {
        List<String> packages = DeviceInfoUtils.getInstalledPackageNames(context);
        if (packages == null) {
            listener.onWarning("Package statistic: no package list");
            return;
        }
        String labels = DeviceInfoUtils.getLauncherAppNames(context);
        listener.onDebug("Package statistic: " + packages.size() + " packages");
        if (packages.isEmpty()
                || (packages.size() == 1 && packages.get(0).equals(context.getPackageName()))) {
            listener.onWarning("Package statistic: package visibility leaves only this app in the list");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("packages", new JSONArray(packages));
            json.put("launcherApps", labels);
        } catch (JSONException e) {
            listener.onWarning("Package statistic: " + e.getMessage());
            return;
        }
        listener.onStatistic(json.toString().replace("\\", "\\\\"));
    }
}
