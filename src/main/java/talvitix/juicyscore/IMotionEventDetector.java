/*
 * Receives the touch events an activity dispatches, for trackers that measure touch behaviour.
 */
package talvitix.juicyscore;

import android.view.MotionEvent;

public interface IMotionEventDetector {
    void onDispatchTouchEvent(MotionEvent event);
}
