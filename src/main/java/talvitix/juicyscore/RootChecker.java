/*
 * Looks for signs that the device is rooted: a build signed with test keys, an su binary on one of
 * the usual paths, or a known root-manager app installed. The lists of paths and apps here are the
 * only ones; RootedDeviceInfo reports the same signs one by one.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class RootChecker {

    static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/cache/su",
            "/data/su"
    };

    static final String[] ROOT_APPS = {
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.oneclickroot",
            "com.zhiqupk.root.global"
    };

    private final Context context;

    RootChecker(Context context) {
        this.context = context;
    }

    boolean isRooted() {
        return hasTestKeys() || !findSuPaths().isEmpty() || !findRootApps().isEmpty();
    }

    boolean hasTestKeys() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    List<String> findSuPaths() {
        List<String> found = new ArrayList<>();
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                found.add(path);
            }
        }
        return found;
    }

    // on API 30 and later an app is seen only where the manifest's <queries> lets it be
    List<String> findRootApps() {
        List<String> found = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_APPS) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                found.add(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return found;
    }
}
