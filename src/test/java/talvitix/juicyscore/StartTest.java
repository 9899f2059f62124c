package talvitix.juicyscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
public class StartTest {

    @After
    public void tearDown() {
        Page.stop();
    }

    @Test
    public void handshakeGivesTokenFromPage() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String token = Page.start(Page.builder().setApiKey("k1").debug(true));
        assertNotNull(token);
        assertEquals("\"" + token + "\"", RhinoWebView.last.eval("getSessionId()"));
        System.out.println("received battery " + Page.await("setBattery") + " version " + Juicyscore.getJuicyScoreVersion());
    }
}
