/*
 * Reports the current Wi-Fi connection's WifiInfo to a single WifiInfoListener, or reports null
 * when Wi-Fi is absent or the network is blocked. start stores the listener and checks
 * connectivity on the caller's thread. It then starts a worker thread. Below API 31, the worker
 * reads WifiManager.getConnectionInfo once. On API 31 and later, it registers a NetworkCallback
 * and waits for capabilities that carry a WifiInfo, and the callback unregisters itself through
 * stop. The listener can therefore be called on the caller's thread, the worker thread or a
 * ConnectivityManager callback thread.
 */
package talvitix.juicyscore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class WifiConnectionMonitor {


    /**
     * A null argument means there is no usable Wi-Fi connection or the network was blocked.
     */
    interface WifiInfoListener {
        void onWifiInfo(WifiInfo info);
    }

    private WifiInfoListener listener;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private Context context;

    public WifiConnectionMonitor(Context context) {
        this.context = context;
    }

    private boolean isWifiConnected(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) return false;
            // Both conditions must hold. A Wi-Fi network without INTERNET capability, or a
            // mobile-data network, counts as not connected.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {}
        return false;
    }

    private void registerCallback() {
        if (this.context == null) return;
        // Without ACCESS_WIFI_STATE the method returns silently, and on API 31 and later nothing
        // is ever reported.
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) return;
        if (this.connectivityManager == null || this.networkCallback == null) return;

        // The request matches Wi-Fi or VPN transports, and removing NOT_VPN lets VPN networks
        // match too.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();

        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    private void initCallback() {
        if (this.context == null) return;
        this.connectivityManager = this.context.getSystemService(ConnectivityManager.class);
        // FLAG_INCLUDE_LOCATION_INFO asks the system not to redact location-sensitive fields in
        // the WifiInfo passed to this callback.
        this.networkCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {


            public void onBlockedStatusChanged(Network network, boolean blocked) {
                if (blocked && listener != null) {
                    listener.onWifiInfo(null);
                }
            }


            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                try {
                    // For a network whose transport info is not a WifiInfo, this cast throws and
                    // the catch ignores the event.
                    WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                    if (wifiInfo != null) {
                        if (listener != null) {
                            listener.onWifiInfo(wifiInfo);
                        }
                        // Unregistering after the first WifiInfo makes the callback a one-shot
                        // read.
                        stop();
                    }
                } catch (Exception e) {}
            }

        };

        registerCallback();
    }

    private void reportConnectionInfo() {
        try {
            if (this.context == null) return;
            if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) return;

            WifiManager manager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();

            // The field is copied to a local so that the null check and the call see the same
            // reference.
            WifiInfoListener listener = this.listener;
            if (listener != null) {
                listener.onWifiInfo(wifiInfo);
            }
        } catch (Exception e) {
        }
    }

    public void stop() {
        // This does nothing until initCallback has created both objects. If the callback is not
        // registered, the exception is absorbed.
        if (this.connectivityManager == null || this.networkCallback == null) return;
        try {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
        } catch (Exception e) {}
    }

    public void start(WifiInfoListener listener) {
        this.listener = listener;
        if (this.context == null) return;
        // The connectivity check runs before any thread starts, so the null report arrives
        // synchronously on the caller's thread.
        if (!isWifiConnected(this.context)) {
            this.listener.onWifiInfo(null);
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback path runs only when a listener is set. Otherwise the code falls
                // back to reportConnectionInfo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && WifiConnectionMonitor.this.listener != null) {
                    initCallback();
                } else {
                    reportConnectionInfo();
                }
            }
        });
        thread.start();
    }
}
