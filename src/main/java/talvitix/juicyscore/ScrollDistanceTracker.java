/*
 * Watches a view's scroll position through its ViewTreeObserver. Each non-zero horizontal or
 * vertical change is passed to the static setScrollDistance sink, together with the milliseconds
 * since the previous change.
 */
package talvitix.juicyscore;

import android.view.View;
import android.view.ViewTreeObserver;

public class ScrollDistanceTracker {

    // monitors horizontal and vertical scroll distance change
    public static void trackScrolling(View view)
    {
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            // The baseline is taken at registration, so the first callback measures from where the
            // view was when tracking began.
            private int startX = view.getScrollX();
            private int startY = view.getScrollY();
            private long startTime = System.currentTimeMillis();
            public void onScrollChanged()
            {
                int incrementX = 0;
                int incrementY = 0;
                final int currentX = view.getScrollX();
                final int currentY = view.getScrollY();

                long endTime = System.currentTimeMillis();
                incrementX = Math.abs(startX - currentX);
                incrementY = Math.abs(startY - currentY);
                long spentTime = endTime - startTime;

                // The baseline moves to the current position on every call, so each report is one
                // step: scrolling from 0 to 30 to 50 reports 30, then 20.
                startX = currentX;
                startY = currentY;
                startTime = endTime;

                // The two axes are reported separately with the same elapsed time, so a diagonal
                // move of 10 by 40 gives two reports.
                if(incrementX != 0) Juicyscore.setScrollDistance(incrementX, spentTime);
                if(incrementY != 0) Juicyscore.setScrollDistance(incrementY, spentTime);
            }
        });
    }

}
