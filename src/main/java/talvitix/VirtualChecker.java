/*
 * Tells whether the app runs on an emulator, from the well-known emulator values in Build's fields
 * (generic fingerprints, SDK models and products, goldfish or ranchu hardware, Genymotion). In
 * strict mode it also looks for the emulator's device files such as /dev/socket/qemud.
 */
package talvitix;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class VirtualChecker {

    private static final String[] EMULATOR_FILES = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/dev/goldfish_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props"
    };

    private boolean strict;

    // the checks read Build and the file system only, so the context is not kept
    public VirtualChecker(Context context) {
    }

    public VirtualChecker withStrict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean check() {
        if (hasEmulatorBuild()) {
            return true;
        }
        return strict && hasEmulatorFiles();
    }

    private static boolean hasEmulatorBuild() {
        String fingerprint = text(Build.FINGERPRINT);
        String model = text(Build.MODEL);
        String product = text(Build.PRODUCT);
        String hardware = text(Build.HARDWARE);
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || text(Build.MANUFACTURER).contains("Genymotion")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu")
                || hardware.equals("vbox86")
                || product.equals("sdk")
                || product.equals("google_sdk")
                || product.startsWith("sdk_")
                || product.equals("vbox86p")
                || (text(Build.BRAND).startsWith("generic") && text(Build.DEVICE).startsWith("generic"));
    }

    private static boolean hasEmulatorFiles() {
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
