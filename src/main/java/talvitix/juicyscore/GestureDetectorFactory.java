/*
 * Builds the gesture detector used by TouchTracker. A confirmed single tap, a double tap and a
 * long press are reported to Juicyscore as a single click, a double click and a context menu.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

class GestureDetectorFactory {

    static GestureDetectorCompat createDetector(Context context) {
        return new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Juicyscore.onSingleClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Juicyscore.setDoubleClick();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Juicyscore.onContextMenu();
            }
        });
    }
}
