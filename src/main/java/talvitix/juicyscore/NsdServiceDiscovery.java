/*
 * Collects local-network services reported by NsdManager discovery into collections the caller
 * passes in and shares. When resolveEnabled is false, onServiceFound only queues each service
 * name. When it is true, each found service is resolved, and the listener from
 * createResolveListener builds a ServiceRecord from the name, type, host, port and filtered TXT
 * attributes. That record is appended to the services list unless an equal one is already there.
 * The collections are concurrent types because NsdManager delivers these callbacks on its own
 * threads.
 */
package talvitix.juicyscore;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

class NsdServiceDiscovery implements NsdManager.DiscoveryListener {

    private NsdManager nsdManager;
    private boolean resolveEnabled;
    private CopyOnWriteArrayList<ServiceRecord> services;
    private ConcurrentLinkedQueue<String> serviceNames;
    /**
     * Attribute keys are lower-cased before this lookup, so "ID" and "DeviceId" also match.
     * Arrays.asList gives a fixed-size list, so add and remove throw.
     */
    private final List<String> idKeys = Arrays.asList(new String[]{
            "gid",
            "id",
            "deviceid",
            "identifier"
    });

    NsdServiceDiscovery(NsdManager manager, boolean resolveEnabled, CopyOnWriteArrayList<ServiceRecord> services,
                        ConcurrentLinkedQueue<String> serviceNames) {
        this.nsdManager = manager;
        this.resolveEnabled = resolveEnabled;
        this.services = services;
        this.serviceNames = serviceNames;
    }

    NsdManager.ResolveListener createResolveListener() {
        return new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                if (services == null) return;
                if (nsdServiceInfo == null) return;
                try {
                    Map<String, byte[]> data = nsdServiceInfo.getAttributes();
                    Map<String, String> attributes = new HashMap<String, String>();
                    // Each attribute has its own try. A value that fails drops only that key,
                    // while the others are kept. Keys with a null value are skipped.
                    data.forEach((key, value) -> {
                        if (value == null) return;
                        try {
                            // The bytes are decoded with the platform default charset.
                            String text = new String(value);
                            // A "mac" key, in any letter case, is left out of the record entirely.
                            if ("mac".equalsIgnoreCase(key)) {
                                return;
                            }
                            // identifier-like values are stored only as an MD5 hash
                            if (idKeys.contains(key.toLowerCase())) {
                                // Signum 1 makes the digest a positive number, and %032x zero-pads
                                // it. The result is always 32 lower-case hex characters, even when
                                // the digest starts with zero bytes.
                                text = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
                            }
                            attributes.put(key, text);
                        } catch (Exception exception) {
                        }
                    });
                    String host = null;
                    // The host stays null when the resolved info has no address.
                    if (nsdServiceInfo.getHost() != null) host = nsdServiceInfo.getHost().getHostName();
                    String port = String.valueOf(nsdServiceInfo.getPort());
                    ServiceRecord record = new ServiceRecord(nsdServiceInfo.getServiceName(), nsdServiceInfo.getServiceType(), host, port, attributes);
                    // Duplicates are judged by ServiceRecord's own equality, so a repeated resolve
                    // of the same service adds nothing.
                    if (!services.contains(record)){
                        services.add(record);
                    }
                } catch (Exception exception) {
                }
            }
        };
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
        // With resolving off, only the name is kept. A null info or queue falls through to the
        // next line, which returns.
        if (!resolveEnabled && nsdServiceInfo != null && serviceNames != null) {
            serviceNames.add(nsdServiceInfo.getServiceName());
            return;
        }
        if (!resolveEnabled) return;
        if (nsdManager == null) return;
        // A new listener is made for each service because NsdManager rejects a ResolveListener
        // that is already in use.
        NsdManager.ResolveListener resolveListener = createResolveListener();
        nsdManager.resolveService(nsdServiceInfo, resolveListener);
    }
    @Override
    public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
    }
    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }
    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
