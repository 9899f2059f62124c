/*
 * Reads facts about the current connection. networkInfo describes the active network from its
 * NetworkCapabilities as a JSON object: its transport, and whether it is a VPN, metered and
 * validated. activeCalls tells from AudioManager's mode whether a phone or VoIP call is going on.
 */
package talvitix.juicyscore.networkstatistic;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONObject;

public class NetworkInfoReader {

    /**
     * Returns null when there is no ConnectivityManager, no active network or no capabilities for
     * it, or when the read fails (for example without ACCESS_NETWORK_STATE).
     */
    public static String networkInfo(Context context) {
        if (context == null) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network network = cm.getActiveNetwork();
            if (network == null) return null;
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) return null;

            JSONObject json = new JSONObject();
            json.put("transport", transportName(capabilities));
            json.put("vpn", capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            json.put("metered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            json.put("validated", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            return json.toString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A VPN network also lists the transports of the network under it, so the physical ones are
     * checked first and "vpn" is named only when none of them is present.
     */
    private static String transportName(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) return "bluetooth";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        return "other";
    }

    /**
     * "1" while the audio mode is a phone call or a VoIP communication, "0" otherwise, and null
     * when there is no AudioManager.
     */
    public static String activeCalls(Context context) {
        if (context == null) return null;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return null;
        int mode = audioManager.getMode();
        boolean inCall = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
        return inCall ? "1" : "0";
    }
}
