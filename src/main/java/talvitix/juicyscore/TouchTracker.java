/*
 * Turns dispatched touch events into behavioural metrics: which screen quadrant was touched, touch
 * size at press, and distance/time pairs for pointer movement. The last known position and event
 * time of each pointer id are kept in a SparseArray. An entry is added on press, replaced on move,
 * and removed on release after its final segment is reported. Every event is also passed to a
 * gesture detector built by GestureDetectorFactory.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

public class TouchTracker implements IMotionEventDetector {

    private class TouchPoint {
        private float x;
        private float y;
        private long time;

        TouchPoint(float tx, float ty, long ms) {
            x = tx;
            y = ty;
            time = ms;
        }
    }

    private GestureDetectorCompat gestureDetector;
    private Context context;
    private SparseArray<TouchPoint> pointers = new SparseArray<>();

    public TouchTracker(Context context) {
        this.context = context;
        this.gestureDetector = GestureDetectorFactory.createDetector(context);
    }

    private void reportMovement(float ax, float ay, long ams,
                                float bx, float by, long bms) {
        long interval = bms - ams;
        // This is the Euclidean distance rounded to whole pixels: a move from (0,0) to (3,4) gives
        // 5 over the event-time difference in ms. Zero-length moves are not reported.
        long distance = Math.round(Math.sqrt(Math.pow(bx - ax, 2) + Math.pow(by - ay, 2)));
        if (distance > 0) {
            Juicyscore.setMouseSpeed(distance, interval);
        }
    }

    public void onDispatchTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        for (int i = 0; i < event.getPointerCount(); ++i) {
            int id = event.getPointerId(i);
            float x = event.getX(i);
            float y = event.getY(i);
            long ms = event.getEventTime();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // True means the left half and the top half respectively. For example, x = 100 on a
            // 1080-pixel-wide screen gives true for the first flag.
            Juicyscore.setQuarters(metrics.widthPixels / 2.0f > x, metrics.heightPixels / 2.0f > y);
            // A later finger's press or lift concerns only the pointer at the action index.
            if ((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) && i != event.getActionIndex()) continue;
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                TouchPoint point = new TouchPoint(x, y, ms);
                pointers.put(id, point);
                Juicyscore.setTouchRadius(event.getSize(i));
                // On a press the loop stops after the pressed pointer, so only that pointer is
                // stored and sized for this event.
                break;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                TouchPoint before = pointers.get(id);
                // An up returns after examining the lifted pointer, whether or not a start point
                // was stored for it.
                if (before == null) return;
                reportMovement(before.x, before.y, before.time, x, y, ms);
                pointers.delete(id);
                return;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                TouchPoint before = pointers.get(id);
                if (before != null){
                    reportMovement(before.x, before.y, before.time, x, y, ms);
                }
                // The stored point is replaced on every move, so each report covers one segment
                // since the previous event, and the up then reports only the last segment.
                pointers.put(id, new TouchPoint(x, y, ms));
            }
        }
    }

}
