/*
 * Robolectric tests of MainActivity's back handling and of its swipe from the right edge that
 * moves a WebView forward. Each test gets a fresh activity whose content holds a WebView with two
 * history entries, "b" being current. ShadowWebView counts the goBack and goForward calls. The
 * swipe helper sends synthetic touches through dispatchTouchEvent and moves the shadow clock on by
 * each swipe's duration, so the toast debounce sees real gaps between swipes.
 */
package com.dalnelix.mymusik;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewHistoryNavigatorTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView history;
    private int width;

    @Before
    public void showWebViewInMainActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Qt's web view adds a WebView to the activity's window.
        webView = new WebView(activity);
        activity.addContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        history = shadowOf(webView);
        history.pushEntryToHistory("https://example.com/a");
        history.pushEntryToHistory("https://example.com/b");
        // The swipes are placed relative to this width in pixels, so "width - 5" is 5 px inside
        // the right edge.
        width = activity.getWindow().getDecorView().getWidth();
        // The toast debounce counts from uptime 0.
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
    }

    /** Dispatches a one-finger swipe in four steps over durationMs; true when any step was consumed. */
    private boolean swipe(float fromX, float fromY, float toX, float toY, long durationMs) {
        // Each event time is downTime plus durationMs * step / 3 in long integer division, so a
        // 100 ms swipe moves at 33, 66 and 100 ms.
        long downTime = SystemClock.uptimeMillis();
        boolean consumed = activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 3; step++) {
            // The moves go in even thirds: from width-5 to width-125 they land at width-45,
            // width-85 and width-125.
            float x = fromX + (toX - fromX) * step / 3;
            float y = fromY + (toY - fromY) * step / 3;
            consumed |= activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + durationMs * step / 3, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        consumed |= activity.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + durationMs, MotionEvent.ACTION_UP, toX, toY, 0));
        // The clock moves only after the swipe, so the next swipe's down time comes durationMs
        // later.
        ShadowSystemClock.advanceBy(durationMs, TimeUnit.MILLISECONDS);
        return consumed;
    }

    @Test
    public void backGoesBackInTheWebViewElseTheActivityFinishes() {
        // "b" is current, so the first back goes to "a" and leaves nothing to go back to.
        activity.onBackPressed();
        assertEquals(1, history.getGoBackInvocations());
        assertFalse(webView.canGoBack());
        assertFalse(activity.isFinishing());

        // With no back history, goBack is not called again and the activity finishes.
        activity.onBackPressed();
        assertEquals(1, history.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leftwardSwipeFromTheRightEdgeGoesForward() {
        // Going back makes "b" a forward entry, so a forward swipe has somewhere to go.
        webView.goBack();
        assertTrue(swipe(width - 5, 200, width - 125, 210, 100));
        assertEquals(1, history.getGoForwardInvocations());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void swipeWithoutForwardHistoryShowsOneToastWithin900Ms() {
        // This test never goes back, so there is no forward history and the first swipe shows the
        // toast.
        swipe(width - 5, 200, width - 125, 200, 100);
        assertEquals("No forward history", ShadowToast.getTextOfLatestToast());
        // This swipe starts 100 ms after the first, inside the debounce, so no second toast
        // appears.
        swipe(width - 5, 200, width - 125, 200, 100);
        assertEquals(1, ShadowToast.shownToastCount());

        // The third swipe now starts 1100 ms after the first, beyond the 900 ms window, so it
        // toasts again.
        ShadowSystemClock.advanceBy(900, TimeUnit.MILLISECONDS);
        swipe(width - 5, 200, width - 125, 200, 100);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, history.getGoForwardInvocations());
    }

    @Test
    public void swipesAwayFromTheEdgeTooShortTooVerticalOrTooSlowDoNothing() {
        webView.goBack();
        // The limits are in dp, so each distance is scaled by density to pixels.
        float density = activity.getResources().getDisplayMetrics().density;
        // The start points sit 23 dp and 25 dp from the right edge, and the test expects the edge
        // zone to lie between them.
        float edge = width - 23 * density;
        float awayFromEdge = width - 25 * density;
        // In turn, the rejected swipes start too far from the edge, move 71 dp, drift 60 dp down,
        // and take 300 ms.
        swipe(awayFromEdge, 200, awayFromEdge - 120 * density, 200, 100);
        swipe(edge, 200, edge - 71 * density, 200, 100);
        swipe(edge, 200, edge - 90 * density, 200 + 60 * density, 100);
        swipe(edge, 200, edge - 90 * density, 200, 300);
        assertEquals(0, history.getGoForwardInvocations());

        // 73 dp across with 40 dp down in 100 ms is expected to count.
        assertTrue(swipe(edge, 200, edge - 73 * density, 200 + 40 * density, 100));
        assertEquals(1, history.getGoForwardInvocations());
    }
}
