/*
 * Example app screen using the SDK from the app's side: it starts Juicyscore in onCreate, lets it
 * watch copy/cut/paste in a JuicyEditText, touches (through a TouchTracker) and scrolling, passes
 * permission results on, and shows the token once init completes.
 */
package com.example.juicyapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import talvitix.juicyscore.JuicyEditText;
import talvitix.juicyscore.Juicyscore;
import talvitix.juicyscore.JuicyscoreInitCompleteInterface;
import talvitix.juicyscore.ScrollDistanceTracker;
import talvitix.juicyscore.TouchTracker;

/**
 * Builds the screen in code, with a token label and a JuicyEditText in a ScrollView, and connects
 * it to the SDK. onCreate sets up the trackers and starts init, dispatchTouchEvent feeds each
 * touch to touchTracker, and onRequestPermissionsResult passes permission results on.
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate and read on each touch in dispatchTouchEvent.
     */
    private TouchTracker touchTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Final so the init-complete callback can write the token into it.
        final TextView tokenView = new TextView(this);
        // The fixed ids text1 and edit let ExampleRunner find both views with findViewById.
        tokenView.setId(android.R.id.text1);
        tokenView.setText("Starting...");
        JuicyEditText editText = new JuicyEditText(this);
        editText.setId(android.R.id.edit);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(tokenView);
        column.addView(editText);
        // The ScrollView is the root so that trackScrolling can watch the whole screen.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(column);
        setContentView(scrollView);

        touchTracker = new TouchTracker(this);
        ScrollDistanceTracker.trackScrolling(scrollView);

        Juicyscore.Builder.with(this)
                .setApiKey("your-api-key")
                .debug(true)
                .collectCopyCutPasteEventsWith(editText)
                .setOnInitComplete(new JuicyscoreInitCompleteInterface() {
                    @Override
                    public void onInitComplete() {
                        // called on the main thread
                        tokenView.setText(Juicyscore.getToken());
                    }
                })
                .init();

        // Asks only when the permission is missing; request code 1 is not checked later, because
        // every result is forwarded.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The tracker sees the event before the views do, and the super call keeps normal dispatch
        // and its return value.
        touchTracker.onDispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after super, whatever the request code.
        Juicyscore.onRequestPermissionsResult(permissions, grantResults);
    }
}
