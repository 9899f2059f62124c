/*
 * A one-shot timer on the main looper, whatever thread creates it: when the time is up it ticks
 * once, then finishes. Until then isRunning() is true, so what depends on it (copy/cut/paste
 * reports) stays on for the whole time.
 */
package talvitix.juicyscore;

import android.os.Handler;
import android.os.Looper;

abstract class CleanupTimer {

    private final long millis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            running = false;
            onTick();
            onFinish();
        }
    };

    CleanupTimer(long millis) {
        this.millis = millis;
    }

    abstract void onTick();

    abstract void onFinish();

    CleanupTimer start() {
        running = true;
        handler.postDelayed(end, millis);
        return this;
    }

    boolean isRunning() {
        return running;
    }

    void cancel() {
        running = false;
        handler.removeCallbacks(end);
    }
}
