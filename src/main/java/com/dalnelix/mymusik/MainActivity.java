/*
 * Hosts the Qt app and captures OAuth redirect URLs from launch or new intents so other code can
 * poll for them later. It routes back presses and touch events to a web-view history helper before
 * Qt sees them, and requests the notification permission on Android 13 and later. A static weak
 * reference to the currently resumed instance lets static callers reach the UI thread. When no
 * instance is resumed, a pending flag defers the permission request until the next onResume. All
 * shared static state is guarded by the class monitor, the same lock the static synchronized
 * methods take.
 */
package com.dalnelix.mymusik;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

import org.qtproject.qt.android.bindings.QtActivity;

public final class MainActivity extends QtActivity {
    private static final String TAG = "MainActivityOAuth";
    private static final String OAUTH_CALLBACK_SCHEME = "mymusik";
    private static final String OAUTH_CALLBACK_HOST = "oauth";
    private static final String OAUTH_CALLBACK_PATH_PREFIX = "/callback";
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 3001;

    /**
     * Holds the last captured callback URL, where an empty string means none is pending; it is
     * shared across activity instances and guarded by the class lock.
     */
    private static String pendingOAuthCallbackUrl = "";
    private static boolean pendingNotificationPermissionRequest = false;
    /**
     * Once set, no further permission prompt is issued for the rest of the process, even if the
     * user denied the first one.
     */
    private static boolean notificationPermissionRequestAttempted = false;
    /**
     * Refers to an instance only between its onResume and onPause; the weak reference does not
     * keep a destroyed activity alive.
     */
    private static WeakReference<MainActivity> activeInstanceReference = new WeakReference<>(null);
    private WebViewHistoryNavigator webViewHistoryNavigator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webViewHistoryNavigator = new WebViewHistoryNavigator(this);
        // On a cold start through the redirect, the callback URL arrives in the launch intent
        // rather than through onNewIntent.
        captureOAuthCallbackIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (MainActivity.class) {
            // Registered before the pending request is handled, so static calls made from now on
            // post straight to this instance.
            activeInstanceReference = new WeakReference<>(this);
        }
        maybeRequestPendingNotificationPermission();
    }

    @Override
    protected void onPause() {
        synchronized (MainActivity.class) {
            MainActivity activeInstance = activeInstanceReference.get();
            // Clears the reference only if it still points here, so a newer instance that resumed
            // before this one paused stays registered.
            if (activeInstance == this) {
                activeInstanceReference = new WeakReference<>(null);
            }
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the redirect intent
        // instead of the original launch intent.
        setIntent(intent);
        captureOAuthCallbackIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A true result means the helper consumed the back press, so the default handling is
        // skipped.
        if (webViewHistoryNavigator != null && webViewHistoryNavigator.handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A consumed forward swipe is not passed on to the Qt views.
        if (webViewHistoryNavigator != null && webViewHistoryNavigator.handleForwardSwipe(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the pending URL and resets it, so each captured callback is handed out once; returns
     * an empty string when nothing is pending.
     */
    public static synchronized String consumePendingOAuthCallbackUrl() {
        String callbackUrl = pendingOAuthCallbackUrl;
        pendingOAuthCallbackUrl = "";
        return callbackUrl;
    }

    /**
     * Reads the pending URL without clearing it, so a later consume still returns it.
     */
    public static synchronized String peekPendingOAuthCallbackUrl() {
        return pendingOAuthCallbackUrl;
    }

    /**
     * May be called from any thread. If no instance is resumed, it only sets the pending flag for
     * the next onResume; otherwise the request is posted to the UI thread.
     */
    public static void requestNotificationPermissionIfNeeded(String reason) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        final MainActivity activeInstance;
        synchronized (MainActivity.class) {
            activeInstance = activeInstanceReference.get();
            if (activeInstance == null) {
                pendingNotificationPermissionRequest = true;
                return;
            }
        }

        activeInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activeInstance.ensureNotificationPermissionSafely();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_POST_NOTIFICATIONS) {
            return;
        }
        // An empty or null result array logs false.
        Log.i(TAG, "POST_NOTIFICATIONS permission granted="
                + (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
    }

    private void captureOAuthCallbackIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        if (!isOauthCallbackUri(data)) {
            return;
        }

        synchronized (MainActivity.class) {
            pendingOAuthCallbackUrl = data.toString();
        }

        Log.i(TAG, "Captured OAuth callback URL");
    }

    private static boolean isOauthCallbackUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null || !OAUTH_CALLBACK_SCHEME.equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        if (host == null || !OAUTH_CALLBACK_HOST.equalsIgnoreCase(host)) {
            return false;
        }
        String path = uri.getPath();
        return path != null && path.startsWith(OAUTH_CALLBACK_PATH_PREFIX);
    }

    private void ensureNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // An already granted permission returns here without touching either flag.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The check and the set happen under one lock, so concurrent callers issue at most one
        // prompt.
        synchronized (MainActivity.class) {
            if (notificationPermissionRequestAttempted) {
                return;
            }
            notificationPermissionRequestAttempted = true;
            pendingNotificationPermissionRequest = false;
        }

        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATIONS);
    }

    /**
     * Catches runtime failures so a failed request neither crashes the posted runnable nor breaks
     * onResume.
     */
    private void ensureNotificationPermissionSafely() {
        try {
            ensureNotificationPermission();
        } catch (RuntimeException exception) {
            Log.e(TAG, "Failed to request POST_NOTIFICATIONS permission", exception);
        }
    }

    /**
     * Reads the flag under the lock but requests outside it, because the request itself takes the
     * lock again.
     */
    private void maybeRequestPendingNotificationPermission() {
        boolean shouldRequest;
        synchronized (MainActivity.class) {
            shouldRequest = pendingNotificationPermissionRequest;
        }
        if (!shouldRequest) {
            return;
        }
        ensureNotificationPermissionSafely();
    }
}
