/*
 * Test helper: starts Juicyscore as an app does, on this machine only, and reads what the page
 * (run by RhinoWebView) received.
 */
package talvitix.juicyscore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

final class Page {

    private Page() {
    }

    /** Points every known host at this machine, so that no lookup or packet leaves it. */
    static void hostsHere() {
        for (int i = 0; i < DeviceInfoUtils.knownHosts.size(); i++) {
            DeviceInfoUtils.knownHosts.set(i, "127.0.0.1");
        }
    }

    static Juicyscore.Builder builder() {
        hostsHere();
        return Juicyscore.Builder.with(RuntimeEnvironment.getApplication());
    }

    /** Starts the SDK and waits for the page's handshake. */
    static String start(Juicyscore.Builder builder) {
        builder.init();
        for (int i = 0; i < 500 && Juicyscore.getToken() == null; i++) {
            settle();
        }
        return Juicyscore.getToken();
    }

    /** Runs what is due on the main looper and lets background threads go on. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The JSON of the last arguments that the page's function `name` received, or "null". */
    static String received(String name) {
        return RhinoWebView.last.eval("received['" + name + "']");
    }

    /** Waits up to five seconds for the page's function `name` to be called. */
    static String await(String name) {
        String value = received(name);
        for (int i = 0; i < 500 && "null".equals(value); i++) {
            settle();
            value = received(name);
        }
        return value;
    }

    static void stop() {
        Juicyscore.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
