/*
 * Lists the installed apps, other than this one, that request the mock location permission. The
 * package manager's installed packages are read with their requested permissions. The result is
 * null when that list cannot be read.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MockAppScanner {

    private static final String MOCK_LOCATION = "android.permission.ACCESS_MOCK_LOCATION";

    // returns package names of other apps requesting ACCESS_MOCK_LOCATION, or null
    static List<String> scan(Context context) {
        List<PackageInfo> packages;
        try {
            packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        } catch (RuntimeException e) {
            return null;
        }
        if (packages == null) return null;
        List<String> found = new ArrayList<>();
        for (PackageInfo info : packages) {
            if (context.getPackageName().equals(info.packageName)) continue;
            if (info.requestedPermissions == null) continue;
            if (Arrays.asList(info.requestedPermissions).contains(MOCK_LOCATION)) {
                found.add(info.packageName);
            }
        }
        return found;
    }
}
