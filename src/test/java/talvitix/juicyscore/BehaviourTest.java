/*
 * Drives the library's behaviour signals under Robolectric and checks what the scoring page
 * received, read back through Page.received and Page.await. Each test starts the page from
 * Page.builder(), feeds it touches, scrolls or clipboard actions, and moves the main looper's
 * clock with idle so that timed reports fire. tearDown stops the page after every test. touch and
 * second build MotionEvents by hand and pass them straight to a TouchTracker, so the times, sizes
 * and positions in the asserts follow from their arguments.
 */
package talvitix.juicyscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * RhinoWebView is registered as a shadow, and forget works on its last instance through eval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class BehaviourTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final IMotionEventDetector tracker = new TouchTracker(app);
    /**
     * Down time of the latest ACTION_DOWN; every later event of the same gesture carries it, since
     * one gesture's events share a down time.
     */
    private long down;

    @After
    public void tearDown() {
        Page.stop();
    }

    // an event now on the main looper's clock, touch size 0.1
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        // After x and y come pressure 1, size 0.1, meta state 0, x and y precision 1, device id 0
        // and edge flags 0.
        tracker.onDispatchTouchEvent(MotionEvent.obtain(down, now, action, x, y, 1, 0.1f, 0, 1, 1, 0, 0));
    }

    // the second finger's press or lift at (x, y), size 0.2, while the first stays at (10, 10)
    private void second(int action, float x, float y) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // New PointerProperties start at id 0, so without this both pointers would share one id.
        ids[1].id = 1;
        // The first finger keeps size 0, as only its x and y are set.
        at[0].x = at[0].y = 10;
        at[1].x = x;
        at[1].y = y;
        at[1].size = 0.2f;
        // Pointer index 1 is shifted into the action, so ACTION_POINTER_DOWN or ACTION_POINTER_UP
        // refers to the second finger, with a pointer count of 2.
        tracker.onDispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void idle(long ms) {
        // Runs the main looper's due tasks while moving its clock forward by ms, which also moves
        // the SystemClock.uptimeMillis that touch stamps on events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void forget(String name) {
        // Removes the page's record of calls to name, so a later received reads "null" again
        // unless a new call arrives.
        RhinoWebView.last.eval("delete received." + name);
    }

    @Test
    public void callsBeforeHandshakeDroppedAfterReachPage() {
        Juicyscore.Builder b = Page.builder();
        // init and the two calls below happen before Page.start, and the first asserts after start
        // show they never reach the page.
        b.init();
        Juicyscore.setReadTime(7);
        Juicyscore.onMinimizeApp();
        Page.start(b.saveLastInstance(true));
        assertEquals("null", Page.received("setReadTime"));
        assertEquals("null", Page.received("setLeavePage"));
        // After start the same calls do arrive: [9], an empty argument list for setLeavePage, and
        // [3,4].
        Juicyscore.setReadTime(9);
        Juicyscore.onMinimizeApp();
        Juicyscore.setButtonDispersion(3, 4);
        assertEquals("[9]", Page.received("setReadTime"));
        assertEquals("[]", Page.received("setLeavePage"));
        assertEquals("[3,4]", Page.received("setButtonDispersion"));
    }

    @Test
    public void pressMoveReleaseGiveQuarterRadiusAndSpeed() {
        Page.start(Page.builder());
        // (10, 10) lies in the top-left quarter, reported as 1|0|0|0.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("[\"1|0|0|0\"]", Page.received("setQuarters"));
        // 0.1 of the 320-pixel smaller side
        assertEquals("[32]", Page.received("setTouchRadius"));
        idle(100);
        // From (10, 10) to (310, 410) is 300 across and 400 down, a 500-pixel move in the 100 ms
        // idled, hence [500,100]; the point is in the bottom-right quarter.
        touch(MotionEvent.ACTION_MOVE, 310, 410);
        assertEquals("[\"0|0|0|1\"]", Page.received("setQuarters"));
        assertEquals("[500,100]", Page.received("setMouseSpeed"));
        idle(50);
        // Back to x 10 at the same y is 300 pixels in 50 ms, now in the bottom-left quarter.
        touch(MotionEvent.ACTION_UP, 10, 410);
        assertEquals("[\"0|0|1|0\"]", Page.received("setQuarters"));
        assertEquals("[300,50]", Page.received("setMouseSpeed"));
    }

    @Test
    public void secondFingerIsSizedAndItsLastSegmentReported() {
        Page.start(Page.builder());
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The second finger's size 0.2 of the 320-pixel side gives radius 64.
        second(MotionEvent.ACTION_POINTER_DOWN, 310, 10);
        assertEquals("[64]", Page.received("setTouchRadius"));
        idle(100);
        // The second finger goes from (310, 10) to (310, 110), 100 pixels in 100 ms, and that
        // segment is the one reported.
        second(MotionEvent.ACTION_POINTER_UP, 310, 110);
        assertEquals("[100,100]", Page.received("setMouseSpeed"));
    }

    @Test
    public void tapDoubleTapAndLongPress() {
        Page.start(Page.builder());
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        idle(50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        // A single tap is not reported at once; it shows up only after the 1000 ms idle.
        assertEquals("null", Page.received("setSingleClick"));
        idle(1000);
        assertEquals("[]", Page.received("setSingleClick"));
        forget("setSingleClick");
        // Two taps 50 ms apart give setDoubleClick on the second press, and no setSingleClick even
        // a second later.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        idle(50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        idle(50);
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals("[]", Page.received("setDoubleClick"));
        touch(MotionEvent.ACTION_UP, 50, 50);
        idle(1000);
        assertEquals("null", Page.received("setSingleClick"));
        assertEquals("null", Page.received("setContextMenu"));
        // Holding the press for 1000 ms without lifting gives setContextMenu.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        idle(1000);
        assertEquals("[]", Page.received("setContextMenu"));
    }

    @Test
    public void scrollReportsEachStep() throws Exception {
        Page.start(Page.builder());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        ScrollDistanceTracker.trackScrolling(view);
        // what the view root does on the next frame after a scroll
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        view.scrollTo(0, 30);
        scrolled.invoke(view.getViewTreeObserver());
        assertTrue(Page.received("setScrollDistance").startsWith("[30,"));
        view.scrollTo(0, 50);
        scrolled.invoke(view.getViewTreeObserver());
        // The reported distance is the change since the previous report: 50 - 30 = 20, while the
        // first report is the full 30.
        assertTrue(Page.received("setScrollDistance").startsWith("[20,"));
    }

    @Test
    public void copyAndPasteArriveWhileTimerRuns() {
        JuicyEditText edit = new JuicyEditText(app);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Passing the edit text to collectCopyCutPasteEventsWith makes its context-menu copy and
        // paste reported.
        Page.start(Page.builder().collectCopyCutPasteEventsWith(edit));
        edit.setText("hello world");
        // Selection 5..0 runs backwards but still covers "hello", which is what lands on the
        // clipboard.
        edit.setSelection(5, 0);
        edit.onTextContextMenuItem(android.R.id.copy);
        assertEquals("[]", Page.await("detectCopy"));
        assertEquals("hello", clip.getPrimaryClip().getItemAt(0).getText().toString());
        clip.setPrimaryClip(ClipData.newPlainText("", "XY"));
        // Paste replaces the still-selected "hello" with "XY", giving "XY world".
        edit.onTextContextMenuItem(android.R.id.paste);
        assertEquals("[]", Page.await("detectPaste"));
        assertEquals("XY world", edit.getText().toString());
        forget("detectCopy");
        // the five-minute timer runs out; copying still works but is no longer reported
        idle(301_000);
        edit.setSelection(0, 2);
        edit.onTextContextMenuItem(android.R.id.copy);
        Page.settle();
        // The clipboard still receives "XY" (selection 0..2), while detectCopy, cleared above,
        // stays null.
        assertEquals("null", Page.received("detectCopy"));
        assertEquals("XY", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
