/*
 * Tells whether a network over Bluetooth (tethering through a paired phone) is up, as
 * ConnectivityManager sees it: any current network whose capabilities carry TRANSPORT_BLUETOOTH.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class BluetoothConnectivity {

    public static class Status {
        public final boolean connected;

        Status(boolean connected) {
            this.connected = connected;
        }
    }

    /**
     * Returns null without a ConnectivityManager, or when the networks cannot be read (for
     * example without ACCESS_NETWORK_STATE).
     */
    public static Status read(Context context) {
        if (context == null) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            boolean connected = false;
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    connected = true;
                    break;
                }
            }
            return new Status(connected);
        } catch (Exception e) {
        }
        return null;
    }
}
