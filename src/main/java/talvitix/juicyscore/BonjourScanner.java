/*
 * Scans the local network for DNS-SD (Bonjour) services and reports them once as a JSON array.
 * The first phase runs the DNS-SD meta-query, which lists the service types on the network; the
 * NsdServiceDiscovery for it queues each type's first label (such as "_http"). When the phase
 * ends, each queued label is discovered as a TCP type with resolving on, so the discoveries
 * collect a ServiceRecord per resolved service. When the second phase ends, all discoveries are
 * stopped and the records are reported. Each phase lasts PHASE_MS on a main-looper Handler.
 * start may be called from any thread, and the result arrives on the main thread.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class BonjourScanner {

    public interface Listener {
        void onResult(String value);
    }

    private static final String META_QUERY_TYPE = "_services._dns-sd._udp";
    private static final long PHASE_MS = 3000;

    private Context context;
    private Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NsdManager nsdManager;
    private boolean running;
    // One NsdServiceDiscovery per discovery, because NsdManager rejects a listener in use.
    private final List<NsdServiceDiscovery> discoveries = new ArrayList<NsdServiceDiscovery>();
    private final CopyOnWriteArrayList<ServiceRecord> services = new CopyOnWriteArrayList<ServiceRecord>();
    private final ConcurrentLinkedQueue<String> typeNames = new ConcurrentLinkedQueue<String>();

    private final Runnable typesPhaseEnd = new Runnable() {
        @Override
        public void run() {
            discoverTypes();
        }
    };

    private final Runnable servicesPhaseEnd = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public BonjourScanner(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void start() {
        if (running || context == null) return;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) return;
        running = true;
        discover(META_QUERY_TYPE, false);
        handler.postDelayed(typesPhaseEnd, PHASE_MS);
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(typesPhaseEnd);
        handler.removeCallbacks(servicesPhaseEnd);
        stopDiscoveries();
    }

    private synchronized void discoverTypes() {
        if (!running) return;
        stopDiscoveries();
        // The meta-query's answers name the type's first label only, and the transport label
        // is not queued, so TCP is assumed. A type seen twice is discovered once.
        Set<String> types = new LinkedHashSet<String>();
        for (String name : typeNames) {
            if (name != null && !name.isEmpty()) types.add(name + "._tcp");
        }
        if (types.isEmpty()) {
            handler.post(servicesPhaseEnd);
            return;
        }
        for (String type : types) {
            discover(type, true);
        }
        handler.postDelayed(servicesPhaseEnd, PHASE_MS);
    }

    private void finish() {
        String result;
        synchronized (this) {
            if (!running) return;
            stop();
            JSONArray array = new JSONArray();
            for (ServiceRecord record : services) {
                try {
                    array.put(record.toJson());
                } catch (Exception e) {
                }
            }
            // The text goes into setBonjourInfo('...'), so apostrophes are dropped. They are
            // never part of JSON's own syntax, so the array stays valid. Backslashes (JSON's
            // escapes, as in \" or \n) are doubled, so the page gets them as they are.
            result = array.toString().replace("\\", "\\\\").replace("'", "");
        }
        if (listener != null) {
            listener.onResult(result);
        }
    }

    private void discover(String type, boolean resolve) {
        NsdServiceDiscovery discovery = new NsdServiceDiscovery(nsdManager, resolve, services, resolve ? null : typeNames);
        try {
            nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery);
            discoveries.add(discovery);
        } catch (Exception e) {
        }
    }

    private void stopDiscoveries() {
        for (NsdServiceDiscovery discovery : discoveries) {
            try {
                nsdManager.stopServiceDiscovery(discovery);
            } catch (Exception e) {
            }
        }
        discoveries.clear();
    }
}
