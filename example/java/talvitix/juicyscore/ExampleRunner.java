/*
 * The example's runner: plays the host's part for com.example.juicyapp.MainActivity under
 * Robolectric, with the page run by RhinoWebView. It keeps the SDK on this machine, grants the
 * location permission, gives the battery state, starts the Activity, sends one tap and one paste,
 * then prints the token, the version and what the page received, and stops the SDK.
 * Run: mvn -B -q test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
package talvitix.juicyscore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.example.juicyapp.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        Page.hostsHere();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the battery state the system keeps as a sticky broadcast (Robolectric keeps none)
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 500 && Juicyscore.getToken() == null; i++) {
            Page.settle();
        }
        Page.await("setBattery");
        Page.await("setBootTime");

        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("example", "pasted text"));
        JuicyEditText editText = activity.findViewById(android.R.id.edit);
        editText.onTextContextMenuItem(android.R.id.paste);
        Page.await("setSingleClick");
        Page.await("detectPaste");

        System.out.println("token:    " + Juicyscore.getToken());
        System.out.println("shown:    " + ((TextView) activity.findViewById(android.R.id.text1)).getText());
        System.out.println("version:  " + Juicyscore.getJuicyScoreVersion());
        System.out.println("edit box: " + editText.getText());
        System.out.println("the page received:");
        JSONArray names = new JSONArray(RhinoWebView.last.eval("Object.keys(received).sort()"));
        for (int i = 0; i < names.length(); i++) {
            System.out.println("  " + names.getString(i) + " " + Page.received(names.getString(i)));
        }
        Juicyscore.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
