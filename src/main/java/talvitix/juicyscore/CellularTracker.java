/*
 * Reports whether a cellular data network is up, together with TelephonyManager's data network
 * type. start reports once from the current networks' capabilities, then registers a
 * NetworkCallback on a TRANSPORT_CELLULAR request with INTERNET and reports again each time such a
 * network comes or goes. The network type needs READ_PHONE_STATE; without it NETWORK_TYPE_UNKNOWN is
 * reported. Later reports arrive on a ConnectivityManager callback thread. stop unregisters.
 */
package talvitix.juicyscore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CellularTracker {

    public interface Listener {
        void onStatus(boolean available, int networkType);
    }

    private Context context;
    private Listener listener;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    // The cellular networks that are up now. Only a change to this set is reported, so the
    // onAvailable the system sends at registration for a network already seen adds nothing.
    private final Set<Network> networks = Collections.synchronizedSet(new HashSet<Network>());

    public CellularTracker(Context context) {
        this.context = context;
    }

    public void start(Listener listener) {
        this.listener = listener;
        if (context == null) return;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        try {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (isCellularData(capabilities)) {
                    networks.add(network);
                }
            }
        } catch (Exception e) {
        }
        report();

        // INTERNET is asked for, and the builder's defaults leave VPNs out, as isCellularData does
        // for the first report.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (networks.add(network)) report();
            }

            @Override
            public void onLost(Network network) {
                if (networks.remove(network)) report();
            }
        };
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (Exception e) {
            networkCallback = null;
        }
    }

    public void stop() {
        if (connectivityManager == null || networkCallback == null) return;
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
        }
        networkCallback = null;
    }

    /**
     * A cellular network that carries internet traffic. IMS or MMS-only networks lack INTERNET,
     * and a VPN lists the transport of the network under it, so both are left out.
     */
    private static boolean isCellularData(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private void report() {
        Listener listener = this.listener;
        if (listener == null) return;
        listener.onStatus(!networks.isEmpty(), dataNetworkType());
    }

    private int dataNetworkType() {
        if (context == null) return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) return telephonyManager.getDataNetworkType();
        } catch (Exception e) {
        }
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }
}
