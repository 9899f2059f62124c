/*
 * Checks how the SDK reports gyroscope readings and the device location to its page, and when it
 * releases the sensor and location listeners. Each test sets up shadow sensors, permissions or
 * last known fixes. It then starts the SDK through Page and reads the last arguments each page
 * function received. Locations reach the page as strings with two decimals plus an integer
 * accuracy. A separate setFakeGeo flag of 1 or 0 tells whether the fix counts as mocked.
 */
package talvitix.juicyscore;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.FUSED_PROVIDER;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class MotionAndPlaceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's LocationManager; fixes simulated on it reach the SDK's
     * listeners, and the tests read the registered listeners back from it.
     */
    private final ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @After
    public void tearDown() {
        // Ends the session the test started and runs what that posts on the main looper, before
        // the next test starts its own.
        Page.stop();
    }

    /**
     * Every fix has accuracy 12.7, which the page must get as "12": truncated, not rounded.
     */
    private static Location loc(String provider, double lat, double lon, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(12.7f);
        l.setTime(time);
        return l;
    }

    /**
     * Polls up to 500 settles (each idles the main looper and sleeps 10 ms, about five seconds)
     * until the page's arguments match, then asserts, so a timeout reports the last value seen.
     */
    private static void expect(String value, String name) {
        for (int i = 0; i < 500 && !value.equals(Page.received(name)); i++) Page.settle();
        assertEquals(value, Page.received(name));
    }

    // setMobileSdkVersion is pushed after the gyroscope and location have started
    private static void start(Juicyscore.Builder b) {
        Page.start(b);
        Page.await("setMobileSdkVersion");
    }

    /**
     * Readings keep three decimals (0.12345 to 0.123, -1.0006 to -1.001, 2f to 2), and the single
     * listener must be gone once the twentieth sample arrives.
     */
    @Test
    public void gyroscopeSamplesArriveRoundedTwentyThenReleased() {
        ShadowSensorManager ssm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        ssm.addSensor(gyro);
        start(Page.builder());
        // One listener shows the SDK registered for the gyroscope during start.
        assertEquals(1, ssm.getListeners().size());
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0.12345f, -1.0006f, 2f}).build());
        expect("[0.123,-1.001,2]", "setGyroscopeAngles");
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0.0004f, 3.14159f, -0.5f}).build());
        expect("[0,3.142,-0.5]", "setGyroscopeAngles");
        // Samples three to nineteen; after nineteen samples the listener must still be registered.
        for (int i = 3; i < 20; i++) {
            ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {i, 0, 0}).build());
        }
        assertEquals(1, ssm.getListeners().size());
        // The twentieth sample empties the listener list, and its value still reaches the page.
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {20, 0, 0}).build());
        assertTrue(ssm.getListeners().isEmpty());
        expect("[20,0,0]", "setGyroscopeAngles");
    }

    @Test
    public void changedLocationArrivesRoundedWithMockFlagThenUpdatesStop() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        start(Page.builder());
        assertEquals(1, slm.getLocationUpdateListeners(FUSED_PROVIDER).size());
        // -33.8671 and 151.2069 must arrive as "-33.87" and "151.21", rounded to two decimals.
        Location changed = loc(FUSED_PROVIDER, -33.8671, 151.2069, 2000);
        changed.setMock(true);
        slm.simulateLocation(changed);
        expect("[\"-33.87\",\"151.21\",\"12\"]", "setLoc");
        assertEquals("[1]", Page.received("setFakeGeo"));
        // One fix is enough: the fused listener is removed after it.
        assertTrue(slm.getLocationUpdateListeners(FUSED_PROVIDER).isEmpty());
    }

    /**
     * The fix itself is not a mock; only the installed package requesting ACCESS_MOCK_LOCATION
     * makes setFakeGeo [1].
     */
    @Test
    public void installedMockLocationAppMarksLocationFake() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.fakegps";
        pi.requestedPermissions = new String[] {"android.permission.INTERNET", "android.permission.ACCESS_MOCK_LOCATION"};
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        start(Page.builder());
        slm.simulateLocation(loc(FUSED_PROVIDER, 1, 2, 1000));
        expect("[1]", "setFakeGeo");
    }

    @Test
    public void withoutPermissionNothingUntilGrantThenGpsAndNetworkNewestFirst() {
        // The GPS fix at time 1000 is older than the network fix at 5000, so the page must get the
        // network one, 30.333 as "30.33".
        slm.setLastKnownLocation(GPS_PROVIDER, loc(GPS_PROVIDER, 10.111, 20.222, 1000));
        slm.setLastKnownLocation(NETWORK_PROVIDER, loc(NETWORK_PROVIDER, 30.333, 40.444, 5000));
        // With this option the test expects separate GPS and network listeners after the grant and
        // no fused one; debug(true) turns on the log read below.
        start(Page.builder().setSendGeoWithoutGoogleServices(true).debug(true));
        assertEquals("null", Page.received("setLoc"));
        assertTrue(slm.getLocationUpdateListeners().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Juicyscore").stream().anyMatch(l -> "NULL sensor".equals(l.msg)));
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // Results -1 (denied) for fine and 0 (granted) for coarse: coarse alone is enough for the
        // last fix to be sent and updates to start.
        Juicyscore.onRequestPermissionsResult(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, new int[] {-1, 0});
        // the last known location, asked for after the handshake
        expect("[\"30.33\",\"40.44\",\"12\"]", "setLoc");
        // A fix without the mock flag and no mock-location app installed gives setFakeGeo [0].
        assertEquals("[0]", Page.received("setFakeGeo"));
        assertEquals(1, slm.getLocationUpdateListeners(GPS_PROVIDER).size());
        assertEquals(1, slm.getLocationUpdateListeners(NETWORK_PROVIDER).size());
        assertTrue(slm.getLocationUpdateListeners(FUSED_PROVIDER).isEmpty());
    }

    @Test
    public void geoOffKeepsLocationOutEvenAfterGrant() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        slm.setLastKnownLocation(FUSED_PROVIDER, loc(FUSED_PROVIDER, 1, 2, 1000));
        start(Page.builder().collectGeoInfo(false));
        Juicyscore.onRequestPermissionsResult(new String[] {ACCESS_FINE_LOCATION}, new int[] {0});
        // One settle gives the permission result a chance to act before the checks.
        Page.settle();
        assertEquals("null", Page.received("setLoc"));
        assertTrue(slm.getLocationUpdateListeners().isEmpty());
    }
}
