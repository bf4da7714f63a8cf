/*
 * Drives WebView history for an activity. handleBack moves a suitable visible WebView back.
 * handleForwardSwipe, fed every touch event, recognizes a leftward swipe that starts at the right
 * screen edge and moves a WebView forward. Per-gesture state (pointer id, start point, velocity
 * tracker, trigger flag) is set on ACTION_DOWN and cleared on UP, CANCEL or when the tracked
 * pointer lifts. Target WebViews come from walking the window's view tree. The WebView last
 * navigated is remembered weakly and preferred for forward swipes while it is still shown.
 */
package com.dalnelix.mymusik;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class WebViewHistoryNavigator {
  private static final float HORIZONTAL_DOMINANCE_FACTOR = 1.5f;
  private static final float MIN_FORWARD_DISTANCE_DP = 72.0f;
  private static final float MIN_FORWARD_VELOCITY_PX_PER_SECOND = 350.0f;
  private static final long NO_FORWARD_TOAST_DEBOUNCE_MS = 900L;
  private static final float RIGHT_EDGE_ZONE_DP = 24.0f;

  private final Activity activity;
  private final float minForwardDistancePx;
  private final float rightEdgeZonePx;
  private int activePointerId = MotionEvent.INVALID_POINTER_ID;
  private long lastNoForwardToastAtMs;
  /**
   * Held weakly so a WebView removed from the screen can still be collected; it starts empty.
   */
  private WeakReference<WebView> lastHistoryWebViewReference = new WeakReference<>(null);
  private boolean didTriggerForwardForCurrentGesture;
  private float downX;
  private float downY;
  private boolean trackingRightEdgeSwipe;
  private VelocityTracker velocityTracker;

  /**
   * Thresholds are converted from dp once using display density, e.g. density 2.0 gives a 48 px
   * edge zone and 144 px minimum travel.
   */
  public WebViewHistoryNavigator(Activity activity) {
    this.activity = activity;
    this.rightEdgeZonePx = dpToPx(activity, RIGHT_EDGE_ZONE_DP);
    this.minForwardDistancePx = dpToPx(activity, MIN_FORWARD_DISTANCE_DP);
  }

  /**
   * Returns true only when a WebView actually went back, so the caller can fall back to its
   * default back handling otherwise.
   */
  public boolean handleBack() {
    WebView historyWebView = findBackNavigationWebView();
    if (historyWebView == null || !historyWebView.canGoBack()) {
      return false;
    }

    historyWebView.goBack();
    lastHistoryWebViewReference = new WeakReference<>(historyWebView);
    return true;
  }

  public boolean handleForwardSwipe(MotionEvent event) {
    if (event == null) {
      return false;
    }

    int action = event.getActionMasked();
    // Every new gesture resets state and may begin tracking; false lets the down event still reach
    // the views.
    if (action == MotionEvent.ACTION_DOWN) {
      startGestureTracking(event);
      return false;
    }

    // Gestures that did not start at the right edge are ignored, but their end still clears state.
    if (!trackingRightEdgeSwipe) {
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        clearGestureTracking();
      }
      return false;
    }

    if (velocityTracker != null) {
      velocityTracker.addMovement(event);
    }

    // Forward fires at most once per gesture, on the first move passing all thresholds. The flag
    // makes the later UP return true even if no WebView moved forward.
    if (action == MotionEvent.ACTION_MOVE
        && !didTriggerForwardForCurrentGesture) {
      if (shouldTriggerForward(event)) {
        didTriggerForwardForCurrentGesture = true;
        return tryNavigateForward();
      }
      return false;
    }

    // If the tracked finger lifts while others stay down, tracking ends for the rest of the
    // gesture.
    if (action == MotionEvent.ACTION_POINTER_UP
        && event.getPointerId(event.getActionIndex()) == activePointerId) {
      clearGestureTracking();
      return false;
    }

    if (action == MotionEvent.ACTION_UP
        || action == MotionEvent.ACTION_CANCEL) {
      boolean handledForwardOnMove = didTriggerForwardForCurrentGesture;
      clearGestureTracking();
      return handledForwardOnMove;
    }

    return false;
  }

  private void startGestureTracking(MotionEvent event) {
    clearGestureTracking();

    if (!startsInRightEdgeZone(event)) {
      return;
    }

    trackingRightEdgeSwipe = true;
    didTriggerForwardForCurrentGesture = false;
    // At ACTION_DOWN only one pointer exists, so index 0 is the gesture's finger.
    activePointerId = event.getPointerId(0);
    downX = event.getX(0);
    downY = event.getY(0);
    velocityTracker = VelocityTracker.obtain();
    velocityTracker.addMovement(event);
  }

  private boolean startsInRightEdgeZone(MotionEvent event) {
    View rootView = getRootView();
    if (rootView == null) {
      return false;
    }

    int rootWidth = rootView.getWidth();
    if (rootWidth <= 0) {
      return false;
    }

    // E.g. width 1080 px with a 48 px zone: a touch at x of 1032 or more starts tracking.
    return event.getX(0) >= rootWidth - rightEdgeZonePx;
  }

  private boolean shouldTriggerForward(MotionEvent event) {
    int pointerIndex = event.findPointerIndex(activePointerId);
    if (pointerIndex < 0) {
      return false;
    }

    float currentX = event.getX(pointerIndex);
    float currentY = event.getY(pointerIndex);
    // deltaX is positive for leftward motion; deltaY's sign does not matter because only its
    // magnitude is compared.
    float deltaX = downX - currentX;
    float deltaY = currentY - downY;

    // E.g. start x=1050, now x=900: deltaX 150 passes a 144 px minimum, and |deltaY| must be under
    // 100 so that 150 exceeds deltaY times 1.5.
    if (deltaX < minForwardDistancePx) {
      return false;
    }

    if (Math.abs(deltaX) <= Math.abs(deltaY) * HORIZONTAL_DOMINANCE_FACTOR) {
      return false;
    }

    if (velocityTracker == null) {
      return false;
    }

    // Units of 1000 give velocity in pixels per second, matching the threshold.
    velocityTracker.computeCurrentVelocity(1000);
    // Leftward swipes have negative X velocity.
    float velocityX = -velocityTracker.getXVelocity(activePointerId);
    return velocityX >= MIN_FORWARD_VELOCITY_PX_PER_SECOND;
  }

  private boolean tryNavigateForward() {
    WebView historyWebView = findForwardNavigationWebView();
    if (historyWebView == null) {
      return false;
    }

    if (historyWebView.canGoForward()) {
      historyWebView.goForward();
      lastHistoryWebViewReference = new WeakReference<>(historyWebView);
      return true;
    }

    showNoForwardHistoryToast();
    return false;
  }

  private void showNoForwardHistoryToast() {
    long nowMs = SystemClock.uptimeMillis();

    // Repeated swipes within 900 ms of the last toast show nothing.
    if (nowMs - lastNoForwardToastAtMs < NO_FORWARD_TOAST_DEBOUNCE_MS) {
      return;
    }

    lastNoForwardToastAtMs = nowMs;
    Toast.makeText(activity, "No forward history", Toast.LENGTH_SHORT).show();
  }

  private WebView findBackNavigationWebView() {
    return findNavigationWebView(true);
  }

  private WebView findForwardNavigationWebView() {
    // The remembered WebView is returned without a history check. tryNavigateForward then chooses
    // between going forward and the toast.
    WebView lastVisibleHistoryWebView = lastHistoryWebViewReference.get();
    if (lastVisibleHistoryWebView != null
        && lastVisibleHistoryWebView.getVisibility() == View.VISIBLE
        && lastVisibleHistoryWebView.isShown()) {
      return lastVisibleHistoryWebView;
    }

    return findNavigationWebView(false);
  }

  /**
   * Preference order: a focused WebView with the needed history, any WebView with it, a focused
   * one, then the top-most. The result is null only when no visible WebView exists, which is why
   * handleBack still checks canGoBack.
   */
  private WebView findNavigationWebView(boolean requireBackHistory) {
    View rootView = getRootView();
    if (rootView == null) {
      return null;
    }

    List<WebView> visibleWebViews = new ArrayList<>();
    collectVisibleWebViews(rootView, visibleWebViews);

    if (visibleWebViews.isEmpty()) {
      return null;
    }

    for (WebView webView : visibleWebViews) {
      if (canNavigate(webView, requireBackHistory)
          && webView.hasFocus()) {
        return webView;
      }
    }

    for (WebView webView : visibleWebViews) {
      if (canNavigate(webView, requireBackHistory)) {
        return webView;
      }
    }

    for (WebView webView : visibleWebViews) {
      if (webView.hasFocus()) {
        return webView;
      }
    }

    return visibleWebViews.get(0);
  }

  private boolean canNavigate(WebView webView, boolean requireBackHistory) {
    return requireBackHistory ? webView.canGoBack() : webView.canGoForward();
  }

  private View getRootView() {
    if (activity.getWindow() == null) {
      return null;
    }

    return activity.getWindow().getDecorView();
  }

  private void collectVisibleWebViews(View view, List<WebView> outWebViews) {
    // A WebView ends the descent; isShown also requires every ancestor to be visible and attached.
    if (view instanceof WebView) {
      WebView webView = (WebView) view;
      if (webView.getVisibility() == View.VISIBLE && webView.isShown()) {
        outWebViews.add(webView);
      }
      return;
    }

    if (!(view instanceof ViewGroup)) {
      return;
    }

    ViewGroup viewGroup = (ViewGroup) view;

    // Walk children top-most first so the front WebView comes first.
    for (int index = viewGroup.getChildCount() - 1; index >= 0; --index) {
      View childView = viewGroup.getChildAt(index);
      if (childView.getVisibility() != View.VISIBLE) {
        continue;
      }

      collectVisibleWebViews(childView, outWebViews);
    }
  }

  private static float dpToPx(Activity activity, float dp) {
    return dp * activity.getResources().getDisplayMetrics().density;
  }

  /**
   * A recycled tracker returns to the system pool and must not be touched again, hence the null.
   */
  private void clearGestureTracking() {
    activePointerId = MotionEvent.INVALID_POINTER_ID;
    downX = 0.0f;
    downY = 0.0f;
    trackingRightEdgeSwipe = false;
    didTriggerForwardForCurrentGesture = false;

    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }
}
