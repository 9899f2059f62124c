/*
 * A countdown on the main looper: start() calls onTick at once and then every interval while the
 * duration lasts, and onFinish once the duration has passed. cancel() drops what is still pending.
 * It posts to a Handler itself, so it runs wherever the main looper runs, Robolectric's paused
 * looper included.
 */
package talvitix.juicyscore;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class BatteryTimer {

    interface Listener {
        void onTick();
        void onFinish();
    }

    private final long duration;
    private final long interval;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long stopTime;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            long left = stopTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                listener.onFinish();
                return;
            }
            listener.onTick();
            // 15 s with 1 s steps ticks at 0, 1, ..., 14 s and finishes at 15 s
            handler.postDelayed(this, Math.min(interval, left));
        }
    };

    BatteryTimer(long duration, long interval, Listener listener) {
        this.duration = duration;
        this.interval = interval;
        this.listener = listener;
    }

    void start() {
        handler.removeCallbacks(step);
        stopTime = SystemClock.elapsedRealtime() + duration;
        handler.post(step);
    }

    void cancel() {
        handler.removeCallbacks(step);
    }
}
