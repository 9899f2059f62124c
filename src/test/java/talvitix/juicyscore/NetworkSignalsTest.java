/*
 * Checks the network signals the SDK pushes to its page: Wi-Fi name and level, cellular data state
 * with the data network type, active calls, a JSON summary of a network, Bluetooth, traffic
 * counters and Bonjour services found through NsdManager. Each test shapes the shadows of the
 * connectivity, Wi-Fi, telephony, audio, traffic and NSD services. It then starts the SDK through
 * Page and waits for or reads what the page received. Several values come from worker threads or
 * timers. So the tests poll with Page.settle, or with idle, which also moves the main looper clock
 * forward.
 */
package talvitix.juicyscore;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class NetworkSignalsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * net registers capabilities on this manager, and the SDK's network callbacks are read back
     * from its shadow.
     */
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

    @After
    public void tearDown() {
        Page.stop();
    }

    /**
     * Builds a network with the given id and transports, always marked VALIDATED, and registers
     * its capabilities on cm so getNetworkCapabilities returns them for that network.
     */
    private Network net(int id, int... transports) {
        Network n = ShadowNetwork.newInstance(id);
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        for (int t : transports) shadowOf(c).addTransportType(t);
        shadowOf(c).addCapability(NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(n, c);
        return n;
    }

    /**
     * Moves the main looper clock s seconds ahead, running timers due in that span, then settles
     * so worker threads can push their results.
     */
    private static void idle(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
        Page.settle();
    }

    /**
     * An SSID with an apostrophe must reach the page unchanged, and RSSI -70 must come out as
     * level 2.
     */
    @Test
    public void wifiNameWithApostropheAndItsLevel() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_WIFI_STATE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Bob's");
        shadowOf(info).setRssi(-70);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // Makes the Wi-Fi network info the active one on the shadow.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        Network wifi = net(1, TRANSPORT_WIFI);
        NetworkCapabilities caps = cm.getNetworkCapabilities(wifi);
        // The callbacks below get capabilities with INTERNET and the WifiInfo attached as
        // transport info.
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        shadowOf(caps).setTransportInfo(info);
        Page.start(Page.builder());
        // the cellular watch is there at the handshake, Wi-Fi's comes from a worker thread
        for (int i = 0; i < 500 && shadowOf(cm).getNetworkCallbacks().size() < 2; i++) Page.settle();
        // Hands the Wi-Fi capabilities to every registered callback, iterating a copy of the
        // shadow's collection rather than the live one.
        for (NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) cb.onCapabilitiesChanged(wifi, caps);
        assertEquals("[\"Bob's\",2]", Page.await("setConnectivityWifi"));
    }

    /**
     * With READ_PHONE_STATE and NETWORK_TYPE_LTE (13), each cellular push carries 13. Its flag
     * turns true when the watched callback gets onAvailable and false again on onLost.
     */
    @Test
    public void noWifiAndCellularComingUpAfterStart() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        Page.start(Page.builder());
        // No Wi-Fi connection: no name and level 0.
        assertEquals("[null,0]", Page.await("setConnectivityWifi"));
        // Robolectric's mobile network lacks INTERNET, so it is no data network
        assertEquals("[false,13]", Page.await("setConnectivityCellular"));
        // an MMS network without INTERNET coming up is no data network either
        NetworkCapabilities mms = ShadowNetworkCapabilities.newInstance();
        shadowOf(mms).addTransportType(TRANSPORT_CELLULAR);
        for (int c : new int[] {NET_CAPABILITY_MMS, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED,
                NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_NOT_VCN_MANAGED}) shadowOf(mms).addCapability(c);
        // Registering the network on the shadow invokes no callback; the settle then gives the SDK
        // a chance to react anyway.
        shadowOf(cm).setNetworkCapabilities(ShadowNetwork.newInstance(8), mms);
        Page.settle();
        assertEquals("[false,13]", Page.received("setConnectivityCellular"));
        // The test takes the first callback in the shadow's collection as the one watching
        // cellular data.
        NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network cell = net(9, TRANSPORT_CELLULAR);
        cb.onAvailable(cell);
        Page.settle();
        assertEquals("[true,13]", Page.received("setConnectivityCellular"));
        cb.onLost(cell);
        Page.settle();
        assertEquals("[false,13]", Page.received("setConnectivityCellular"));
    }

    /**
     * MODE_IN_CALL must give active calls "1". Network 0, cellular over VPN with NOT_METERED and
     * VALIDATED, must give the JSON summary below. A connected Bluetooth network with id 7 must
     * make setConnectivityBluetooth true.
     */
    @Test
    public void callOnVpnAndBluetoothTethering() {
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        Network active = net(0, TRANSPORT_CELLULAR, TRANSPORT_VPN);
        shadowOf(cm.getNetworkCapabilities(active)).addCapability(NET_CAPABILITY_NOT_METERED);
        // Network 7 is added as a connected TYPE_BLUETOOTH network, and net(7, ...) then gives the
        // same id Bluetooth transport capabilities.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_BLUETOOTH, 0, true, true));
        net(7, TRANSPORT_BLUETOOTH);
        Page.start(Page.builder());
        assertEquals("[\"1\"]", Page.await("setActiveCalls"));
        // The summary is a JSON string inside the argument array, hence the double escaping.
        assertEquals("[\"{\\\"transport\\\":\\\"cellular\\\",\\\"vpn\\\":true,\\\"metered\\\":false,\\\"validated\\\":true}\"]",
                Page.await("setNetworkInfo"));
        assertEquals("[true]", Page.await("setConnectivityBluetooth"));
    }

    /**
     * Mobile counters 100/40 and totals 1100/540 give Wi-Fi as total minus mobile: 1100 - 100 =
     * 1000 received and 540 - 40 = 500 sent.
     */
    @Test
    public void countersThatGrew() {
        ShadowTrafficStats.setMobileRxBytes(100);
        ShadowTrafficStats.setMobileTxBytes(40);
        ShadowTrafficStats.setTotalRxBytes(1100);
        ShadowTrafficStats.setTotalTxBytes(540);
        Page.start(Page.builder().setBonjour(false));
        assertEquals("[100,40]", Page.await("setMobileStatistic"));
        assertEquals("[1000,500]", Page.await("setWifiStatistic"));
        // One second with no counter change must bring no transmit push.
        idle(1);
        assertEquals("null", Page.received("setTxNetworkStatistic"));
        // Mobile sent grows from 40 to 60 and total sent from 540 to 900, so Wi-Fi sent is 900 -
        // 60 = 840. The push leads with a number that the regex strips, then 840 and 60.
        ShadowTrafficStats.setMobileTxBytes(60);
        ShadowTrafficStats.setTotalTxBytes(900);
        idle(1);
        assertEquals(",840,60]", Page.await("setTxNetworkStatistic").replaceAll("^\\[\\d+", ""));
        // Asks the SDK to push the counters again: received stays 100 and 1000, sent is now 60 and
        // 840.
        Juicyscore.setNetworkStatistic();
        assertEquals("[100,60]", Page.received("setMobileStatistic"));
        assertEquals("[1000,840]", Page.received("setWifiStatistic"));
        // pushed right after Bonjour's turn on the same thread
        Page.await("getFreeSpace");
        // Seven more seconds with Bonjour turned off must still leave setBonjourInfo unset.
        idle(7);
        assertEquals("null", Page.received("setBonjourInfo"));
    }

    @Test
    public void twoServicesFoundAndResolved() throws Exception {
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        List<NsdManager.DiscoveryListener> types = null;
        Page.start(Page.builder());
        // Up to 500 settles for the meta-type discovery listener to be registered.
        for (int i = 0; i < 500 && types == null; i++) {
            Page.settle();
            types = nsd.getDiscoveryListeners("_services._dns-sd._udp");
        }
        // The same type is reported twice; http.size() of 1 below shows only one browse started
        // for it.
        types.get(0).onServiceFound(info("_http", "_tcp.local."));
        types.get(0).onServiceFound(info("_http", "_tcp.local."));
        List<NsdManager.DiscoveryListener> http = null;
        // Up to nine one-second steps for the _http._tcp browse to appear.
        for (int i = 0; i < 9 && http == null; i++) {
            idle(1);
            http = nsd.getDiscoveryListeners("_http._tcp");
        }
        assertEquals(1, http.size());
        NsdServiceInfo printer = info("Printer", "_http._tcp");
        // The page must get the host name printer.local and port 631 as the string "631".
        printer.setHost(InetAddress.getByAddress("printer.local", new byte[] {127, 0, 0, 1}));
        printer.setPort(631);
        printer.setAttribute("id", "abc123");
        printer.setAttribute("mac", "aa:bb");
        printer.setAttribute("note", "a\"b\\c\n");
        NsdServiceInfo nas = info("NAS", "_http._tcp");
        // Printer is found and resolved twice and NAS once, NAS with no host; the page must list
        // two entries, NAS with host null.
        for (NsdServiceInfo s : new NsdServiceInfo[] {printer, nas, printer}) {
            http.get(0).onServiceFound(s);
            nsd.getResolveListeners(s).get(0).onServiceResolved(s);
        }
        for (int i = 0; i < 9 && "null".equals(Page.received("setBonjourInfo")); i++) idle(1);
        // MD5 of the UTF-8 id, written as 32 lowercase hex digits with zero padding by %032x, is
        // what the page must get instead of abc123.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("abc123".getBytes("UTF-8"))));
        // The script JSON.parses the first setBonjourInfo argument, so that argument is itself a
        // JSON string.
        assertEquals("[2,\"Printer\",\"printer.local\",\"631\",\"" + md5 + "\",null,\"a\\\"b\\\\c\\n\",\"NAS\",null]",
                RhinoWebView.last.eval("(function(a){var p=a[0].attributes;return [a.length,a[0].name,a[0].host,a[0].port,"
                        + "p.id,p.mac,p.note,a[1].name,a[1].host]})(JSON.parse(received.setBonjourInfo[0]))"));
    }

    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo s = new NsdServiceInfo();
        s.setServiceName(name);
        s.setServiceType(type);
        return s;
    }
}
