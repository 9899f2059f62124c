/*
 * Device, identity and integrity signals: the page receives values made from the device state the
 * test sets, and an option turned off keeps its value out.
 */
package talvitix.juicyscore;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.*;
import android.media.MediaDrm;
import android.os.*;
import android.provider.Settings.Global;
import android.provider.Settings.Secure;
import android.view.Display;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Drm shadows MediaDrm in every test here, so the library's device unique id read returns Drm.id,
 * and RhinoWebView serves as the page's web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RhinoWebView.class, DeviceSignalsTest.Drm.class})
public class DeviceSignalsTest {

    /* Device stand-in: Robolectric has no MediaDrm; this one gives the unique id the test sets. */
    @Implements(MediaDrm.class)
    public static class Drm {
        /**
         * Static so a test can set it before Page.start; nothing resets it, and each test that
         * needs it sets it first.
         */
        static byte[] id;

        @Implementation
        protected void __constructor__(UUID scheme) {
        }

        @Implementation
        protected byte[] getPropertyByteArray(String name) {
            // Only the device unique id property is answered; any other name gives null.
            return MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(name) ? id : null;
        }

        @Implementation
        protected void release() {
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    @After
    public void tearDown() {
        Page.stop();
    }

    // Formats one value as the page's record of a single string argument, for example q(7) is
    // ["7"].
    private static String q(Object value) {
        return "[\"" + value + "\"]";
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void batteryReachesPageAndCurrentNowForFifteenSeconds() {
        // Level 21 of scale 50 is expected as 42 percent (21 * 100 / 50) in setBattery, and the
        // cycle count 7 arrives as a string.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, 21)
                .putExtra(EXTRA_SCALE, 50).putExtra(EXTRA_STATUS, BATTERY_STATUS_CHARGING)
                .putExtra(EXTRA_CYCLE_COUNT, 7));
        ShadowBatteryManager battery = shadowOf(app.getSystemService(BatteryManager.class));
        battery.setIntProperty(BATTERY_PROPERTY_CURRENT_AVERAGE, -350);
        battery.setIntProperty(BATTERY_PROPERTY_CURRENT_NOW, -400);
        Page.start(Page.builder());
        assertEquals("[1," + 21 * 100 / 50 + "]", Page.await("setBattery"));
        assertEquals(q(7), Page.await("setBatteryRechargeCount"));
        assertEquals(q(-350), Page.await("setBatteryCurrentAverage"));
        assertEquals(q(-400), Page.await("setBatteryCurrentNow"));
        // The current now is changed after 13 s, and one more second shows the new value, so it is
        // still being read at that point.
        idle(13);
        battery.setIntProperty(BATTERY_PROPERTY_CURRENT_NOW, -500);
        idle(1);
        assertEquals(q(-500), Page.received("setBatteryCurrentNow"));
        // A change made at 14 s is still unseen 5 s later, so no read happens by 19 s, in line
        // with the fifteen seconds of the test's name.
        battery.setIntProperty(BATTERY_PROPERTY_CURRENT_NOW, -600);
        idle(5);
        assertEquals(q(-500), Page.received("setBatteryCurrentNow"));
    }

    @Test
    public void identityAndSystemStateReachPage() throws Exception {
        // This android id reaches setDeviceId only as its DeviceInfoUtils.hashHex, as do the DRM
        // id and the Bluetooth name.
        Secure.putString(cr, Secure.ANDROID_ID, "9774d56d682e549c");
        Drm.id = new byte[] {0x10, 0x2a, 0x3b};
        // BLUETOOTH_CONNECT is granted so the adapter name can be set and read;
        // setSendHostname(true) below sends its hash as setHostName.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.getSystemService(BluetoothManager.class).getAdapter().setName("Kitchen");
        // setStorePackageId gets the installer, com.android.vending, not the initiating package.
        pm.setInstallSourceInfo(app.getPackageName(), "org.example.browser", "com.android.vending");
        SigningInfo signing = new SigningInfo();
        Signature now = new Signature(new byte[] {3, 4});
        shadowOf(signing).setSignatures(new Signature[] {now});
        // Past certificates are listed old then current; setAssemblySignature joins their
        // Arrays.hashCode values with |, oldest first.
        shadowOf(signing).setPastSigningCertificates(new Signature[] {new Signature(new byte[] {1, 2}), now});
        pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        Global.putInt(cr, Global.BOOT_COUNT, 12);
        // The default display off plus one added display give the states 0|1, in that order.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        ShadowDisplayManager.addDisplay("");
        // Robolectric's StatFs uses 4096-byte blocks, so 10 << 18 blocks are 10 GiB and 4 << 18
        // available blocks 4 GiB, sent as 10 and 4.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10 << 18, 0, 4 << 18);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4000));
        Page.start(Page.builder().setSendHostname(true));
        assertEquals(q(DeviceInfoUtils.hashHex("9774d56d682e549c".getBytes())), Page.await("setDeviceId"));
        assertEquals(q(DeviceInfoUtils.hashHex(Drm.id)), Page.await("setSerial"));
        assertEquals(q(DeviceInfoUtils.hashHex("Kitchen".getBytes())), Page.await("setHostName"));
        assertEquals(q("com.android.vending"), Page.await("setStorePackageId"));
        assertEquals("[0]", Page.await("setNonOfApp"));
        assertEquals(q(Arrays.hashCode(new byte[] {1, 2}) + "|" + Arrays.hashCode(new byte[] {3, 4})),
                Page.await("setAssemblySignature"));
        assertEquals("[12]", Page.await("setBootCount"));
        assertEquals(q("0|1"), Page.await("setDisplayStates"));
        assertEquals(q(10), Page.await("getAllSpace"));
        assertEquals(q(4), Page.await("getFreeSpace"));
        assertEquals("[5000]", Page.await("setUptime"));
        // The exact boot time is the wall clock less elapsed realtime; the page gets a multiple of
        // 3600 at or below it and less than 7200 s below it.
        long boot = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
        long sent = Long.parseLong(Page.await("setBootTime").replaceAll("\\D", ""));
        assertTrue(sent % 3600 == 0 && sent <= boot && boot - sent < 7200);
        // Ten digits, a timestamp in whole seconds.
        assertTrue(Page.await("setSDKBuildTimestamp").matches("\\[\\d{10}]"));
        assertEquals(q("android-15.15." + Juicyscore.getVersionCode()), Page.await("setMobileSdkVersion"));
        // With no root sign and no emulator fingerprint set here, both flags are 0.
        assertEquals("[0]", Page.await("setRooted"));
        assertEquals("[0]", Page.await("setVirtual"));
    }

    // Sets the Magisk package, which is in RootChecker.ROOT_APPS, the test-keys build tag, and two
    // external-storage entries.
    private void rootAppTestKeysAndFolder() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.topjohnwu.magisk";
        pm.installPackage(info);
        ShadowBuild.setTags("test-keys");
        // The apostrophe in this folder name is dropped in the reported list (Bobs), and
        // notes.txt, being a file, is not listed.
        new File(Environment.getExternalStorageDirectory(), "Bob's").mkdir();
        new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();
    }

    @Test
    public void integrityReachesPage() throws Exception {
        rootAppTestKeysAndFolder();
        // A generic emulator fingerprint, which goes with setVirtual being 1.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A/1:userdebug/dev-keys");
        Global.putInt(cr, Global.ADB_ENABLED, 1);
        Global.putInt(cr, Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // These three switches turned on go with setADBenabled, setDevModeEnabled and
        // setDevModeActive all being 1 below.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new File(Environment.getExternalStorageDirectory(), "Say \"hi\"").mkdir();
        ResolveInfo launcher = new ResolveInfo();
        // A launcher label with double quotes, checked to come through the JSON round trip intact
        // in launcherApps.
        launcher.nonLocalizedLabel = "The \"Best\" App";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        // collectAppsList(true) lets root apps and the package statistic in, while the three
        // options turned off keep disk space, uptime and boot time out.
        Page.start(Page.builder().collectAppsList(true).setDiskData(false).setUpTime(false).setBootTime(false));
        // No su path exists here, so only testKeys and rootApps appear; the JSON arrives as one
        // string argument, hence the escaped quotes.
        assertEquals(q("{\\\"testKeys\\\":true,\\\"rootApps\\\":[\\\"com.topjohnwu.magisk\\\"]}"),
                Page.await("setRootedDeviceInfo"));
        assertEquals("[1]", Page.received("setRooted"));
        assertEquals("[1]", Page.received("setVirtual"));
        assertEquals(q(1), Page.received("setADBenabled"));
        assertEquals(q(1), Page.received("setDevModeEnabled"));
        assertEquals(q(1), Page.received("setDevModeActive"));
        // the page reads both as JSON, a " in a name included
        assertEquals("[[\"Bobs\",\"Say \\\"hi\\\"\"],\"The \\\"Best\\\" App\",true]", RhinoWebView.last.eval(
                "(function(s){return [JSON.parse(received.setFoldersList[0]).sort(), s.launcherApps,"
                + " s.packages.indexOf('com.topjohnwu.magisk') >= 0]})(JSON.parse(received.setPackageIdStatistic[0]))"));
        assertEquals("nullnullnull", Page.received("getAllSpace") + Page.received("setUptime") + Page.received("setBootTime"));
    }

    @Test
    public void optionsTurnedOffKeepValuesOut() throws Exception {
        rootAppTestKeysAndFolder();
        Secure.putString(cr, Secure.ANDROID_ID, "9774d56d682e549c");
        Drm.id = new byte[] {0x10, 0x2a, 0x3b};
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.getSystemService(BluetoothManager.class).getAdapter().setName("Kitchen");
        // Device id, GDID and folder list are turned off, and apps are not collected.
        Page.start(Page.builder().collectDeviceId(false).collectGDID(false).setCollectFoldersList(false));
        // Without app collection RootedDeviceInfo skips root apps, leaving only testKeys.
        assertEquals(q("{\\\"testKeys\\\":true}"), Page.await("setRootedDeviceInfo"));
        assertEquals("[1]", Page.received("setNonOfApp"));
        for (String name : new String[] {"setDeviceId", "setSerial", "setHostName", "setFoldersList",
                "setPackageIdStatistic", "setStorePackageId"}) {
            // The key is the assert message, so a failure names the value that reached the page.
            assertEquals(name, "null", Page.received(name));
        }
    }
}
