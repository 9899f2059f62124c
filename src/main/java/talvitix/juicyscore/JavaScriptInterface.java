/*
 * The object the scoring page calls as `android`. The page sends each message as the JSON text of
 * one object: {"error":…} keeps the error and {"ready":true} announces the page, both through
 * onJavaScriptCallback; the error belongs to the load that reported it, so a later ready (from a
 * reloaded page) clears it; {"sid":…} goes to onSidSet; {"savedDataId":…} is kept for
 * getSavedDataId; {"log":…} goes to log.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

    interface Callback {
        void log(String logText);

        void onJavaScriptCallback();

        void onSidSet(String sid);
    }

    private final Callback callback;
    private volatile String error;
    private volatile String savedDataId;

    JavaScriptInterface(Context context, Callback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void callback(String json) {
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            callback.log("Unreadable message: " + json);
            return;
        }
        if (message.has("error")) {
            error = message.optString("error");
            callback.onJavaScriptCallback();
        } else if (message.optBoolean("ready")) {
            error = null;
            callback.onJavaScriptCallback();
        } else if (message.has("sid")) {
            callback.onSidSet(message.optString("sid"));
        } else if (message.has("savedDataId")) {
            savedDataId = message.optString("savedDataId");
        } else if (message.has("log")) {
            callback.log(message.optString("log"));
        }
    }

    String getError() {
        return error;
    }

    String getSavedDataId() {
        return savedDataId;
    }
}
