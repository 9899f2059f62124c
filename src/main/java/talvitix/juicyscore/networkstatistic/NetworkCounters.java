/*
 * Byte counters since boot, read from android.net.TrafficStats. The mobile counters come straight
 * from the platform. The Wi-Fi counters are the device totals less the mobile ones, so any other
 * interface (Ethernet, USB tethering) is counted as Wi-Fi too.
 */
package talvitix.juicyscore.networkstatistic;

public class NetworkCounters {

    public static long mobileRx() {
        return android.net.TrafficStats.getMobileRxBytes();
    }

    public static long mobileTx() {
        return android.net.TrafficStats.getMobileTxBytes();
    }

    public static long wifiRx() {
        return android.net.TrafficStats.getTotalRxBytes() - android.net.TrafficStats.getMobileRxBytes();
    }

    public static long wifiTx() {
        return android.net.TrafficStats.getTotalTxBytes() - android.net.TrafficStats.getMobileTxBytes();
    }
}
