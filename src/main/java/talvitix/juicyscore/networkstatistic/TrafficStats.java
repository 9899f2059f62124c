/*
 * Watches the device's count of sent bytes (android.net.TrafficStats.getTotalTxBytes) once a
 * second on a Handler of the main looper, and calls every registered callback when the count has
 * grown since the previous poll. The first addCallback starts the watch. stop ends it and drops
 * the callbacks, so a later addCallback starts a new watch. addCallback is meant for the main
 * thread, while stop may be called from any thread.
 */
package talvitix.juicyscore.networkstatistic;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class TrafficStats {

    private static final long POLL_INTERVAL_MS = 1000;

    private final CopyOnWriteArrayList<TxTrafficStatsCallback> callbacks = new CopyOnWriteArrayList<TxTrafficStatsCallback>();
    private Handler handler;
    private boolean running;
    private long lastTxBytes;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            boolean grew;
            synchronized (TrafficStats.this) {
                if (!running) return;
                long txBytes = android.net.TrafficStats.getTotalTxBytes();
                grew = txBytes > lastTxBytes;
                lastTxBytes = txBytes;
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
            if (!grew) return;
            for (TxTrafficStatsCallback callback : callbacks) {
                callback.updateStat();
            }
        }
    };

    public void addCallback(TxTrafficStatsCallback callback) {
        if (callback == null) return;
        callbacks.add(callback);
        synchronized (this) {
            if (running) return;
            running = true;
            handler = new Handler(Looper.getMainLooper());
            lastTxBytes = android.net.TrafficStats.getTotalTxBytes();
            handler.postDelayed(poll, POLL_INTERVAL_MS);
        }
    }

    public void stop() {
        synchronized (this) {
            running = false;
            if (handler != null) {
                handler.removeCallbacks(poll);
            }
        }
        callbacks.clear();
    }
}
