/*
 * Static helpers that read device facts: free and total size of the data partition, launcher app
 * labels and installed package names. They also hex-encode bytes and produce a repeated-hex
 * SHA-256 digest, and hold fixed lists of host strings and store package names. No method keeps
 * state apart from these constant tables.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DeviceInfoUtils {
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static float getAvailableStorageGb() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Block size times block count gives bytes, and dividing by 1024³ in float gives GiB. For
        // example, 4096-byte blocks × 2,621,440 blocks = 10,737,418,240 bytes, which returns 10.0.
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        return bytesAvailable / (1024.f * 1024.f * 1024.f);
    }

    public static float getTotalStorageGb() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesTotal = stat.getBlockSizeLong() * stat.getBlockCountLong();
        return bytesTotal / (1024.f * 1024.f * 1024.f);
    }

    private static String stripQuotes(String str) {
        // The regex matches a single apostrophe, so every apostrophe is removed: "It's Time"
        // becomes "Its Time".
        return str.replaceAll("\\'",  "");
    }

    public static String getLauncherAppNames(Context context) {
        if (context == null) return "";
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager packageManager = context.getPackageManager();
            // Only activities with both MAIN and LAUNCHER are listed, meaning apps that show a
            // home-screen entry.
            List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
            List<String> launcherAppNames = new ArrayList<>();
            for (ResolveInfo info: pkgAppsList) {
                String label = info.loadLabel(packageManager).toString();
                launcherAppNames.add(stripQuotes(label));
            }
            String serialized = launcherAppNames.toString();
            // List.toString yields "[a, b]". Cutting the brackets leaves "a, b", and an empty list
            // gives "". A label that itself contains ", " cannot be told apart from a separator
            // afterwards.
            return serialized.substring(1, serialized.length() - 1);
        } catch (Exception e) {}
        return "";
    }

    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0..255 before the shift. For example,
            // byte -1 becomes 255 and then "FF". The output is upper-case, with two characters per
            // byte.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Arrays.asList returns a fixed-size list, so add and remove throw
     * UnsupportedOperationException. set still works, and these public lists can be changed that
     * way.
     */
    public static final List<String> knownHosts = Arrays.asList(new String[]{
        "api.analytics.example",
        "analytics.example",
        "analytics-ru.example",
        "8.8.8.8",
        "1.1.1.1"
    });

    public static final List<String> storePackages = Arrays.asList(new String[]{
            "com.google.android",
            "com.android.vending",
            "com.huawei.appmarket",
            "ru.vk.store"
    });

    public static final List<String> serverHosts = Arrays.asList(new String[]{
        "api.analytics.example",
        "api.analytics-net.example",
        "analytics.example",
        "analytics-ai.example",
        "analytics-ru.example",
        "8.8.8.8",
        "1.1.1.1",
        "callwithus.com",
        "viagenie.ca",
        "api.analytics.example",
        "api.collector.example",
        "api.analytics-ai.example",
        "ams.analytics.example",
        "api.analytics-net.example",
        "127.0.0.1",
        "api.test.analytics-net.example",
        "spb01-static.analytics.example",
        "mum01-static.analytics.example",
        "was01-static.analytics.example",
        "ams01-static.analytics.example",
        "sin01-static.analytics.example",
        "abd01-static.analytics.example",
        "vnm01-static.analytics.example",
        "idn01-static.analytics.example",
        "spb01-static.analytics-net.example",
        "mum01-static.analytics-net.example",
        "was01-static.analytics-net.example",
        "ams01-static.analytics-net.example",
        "sin01-static.analytics-net.example",
        "abd01-static.analytics-net.example",
        "vnm01-static.analytics-net.example",
        "idn01-static.analytics-net.example",
        "spb01-static.collector.example",
        "mum01-static.collector.example",
        "was01-static.collector.example",
        "ams01-static.collector.example",
        "sin01-static.collector.example",
        "abd01-static.collector.example",
        "vnm01-static.collector.example",
        "idn01-static.collector.example",
        ".d.analytics.example",
        ".d.collector.example",
    });

    /**
     * The match is exact and case-sensitive against whole entries, so a longer package name that
     * starts with an entry does not match.
     */
    public static boolean isStorePackage(String packageName) {
        for (String storePackage : storePackages) {
            if (storePackage.equals(packageName)) return true;
        }
        return false;
    }

    // hashes the hex form repeated (last nibble + 1) times with SHA-256
    static String hashHex(byte[] bytes) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String hex = DeviceInfoUtils.toHex(bytes);
        // The low four bits of the last byte give a count from 1 to 16: a last byte of 0x3A gives
        // 10 + 1 = 11 copies. An empty array throws an index exception here.
        int repeatCount = (bytes[bytes.length - 1] & 0x0f) + 1;
        StringBuilder hashedInput = new StringBuilder();
        for (int i = 0; i < repeatCount; ++i) {
            hashedInput.append(hex);
        }
        // The digest is taken over the UTF-8 bytes of the repeated hex string. The result is 64
        // upper-case hex characters, the same string DeviceIdProvider derives from the same bytes.
        byte[] hashed = MessageDigest.getInstance("SHA-256").digest(
                hashedInput.toString().getBytes("UTF-8")
        );
        return DeviceInfoUtils.toHex(hashed);
    }

    static List<String> getInstalledPackageNames(Context context) {
        if (context == null) return null;
        // On API 30 and later, the platform's package-visibility rules limit which applications
        // this returns to the calling app.
        List<ApplicationInfo> installedPackages = context.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA
        );
        List<String> packageNames = new ArrayList<>();
        for (ApplicationInfo info : installedPackages) {
            packageNames.add(info.packageName);
        }
        return packageNames;
    }

    /**
     * Null, an empty string and strings of length 1 or 2 all give "". Longer strings lose their
     * first and last characters, so "[ab]" becomes "ab".
     */
    static String stripOuterChars(String data) {
        if (data == null) return "";
        if (data.isEmpty()) return data;
        if (data.length() < 3) return "";
        return data.substring(1, data.length() - 1);
    }

}
