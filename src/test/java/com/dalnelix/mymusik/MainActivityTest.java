/*
 * Tests MainActivity's process-wide state: the pending OAuth callback link taken from launch and
 * new intents, and the single request for the notification permission. That request is made on a
 * resumed activity or deferred to the next resume. Because this state is static, every test starts
 * by clearing it through the public consume call and through reflection.
 */
package com.dalnelix.mymusik;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] POST_NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

    @Before
    public void resetProcessState() {
        // Consuming throws away any link left by an earlier test.
        MainActivity.consumePendingOAuthCallbackUrl();
        ReflectionHelpers.setStaticField(MainActivity.class, "pendingNotificationPermissionRequest", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "notificationPermissionRequestAttempted", false);
        // An empty weak reference means no activity counts as the active one.
        ReflectionHelpers.setStaticField(MainActivity.class, "activeInstanceReference", new WeakReference<MainActivity>(null));
    }

    @After
    public void releaseBridge() {
        QtMediaSessionBridge.release();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static String[] requested(MainActivity activity) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Returns null when the activity has not asked for any permission.
        return request == null ? null : request.requestedPermissions;
    }

    @Test
    public void oauthLinkIsHandedOutOnceAndALaterLinkReplacesIt() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, link("mymusik://oauth/callback?code=1")).setup();
        assertEquals("mymusik://oauth/callback?code=1", MainActivity.peekPendingOAuthCallbackUrl());
        // Peeking twice gives the same link, so peek leaves it pending.
        assertEquals("mymusik://oauth/callback?code=1", MainActivity.peekPendingOAuthCallbackUrl());

        controller.newIntent(link("mymusik://oauth/callback?code=2"));
        // A link from a later intent replaces the earlier one. Consuming hands it out and clears
        // it, so the next consume returns an empty string.
        assertEquals("mymusik://oauth/callback?code=2", MainActivity.consumePendingOAuthCallbackUrl());
        assertEquals("", MainActivity.consumePendingOAuthCallbackUrl());
    }

    @Test
    public void oauthLinkMatchesSchemeAndHostInAnyCaseAndPathAsCaseSensitivePrefix() {
        // A mixed-case scheme and host are accepted, and a path that only starts with /callback
        // also matches.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, link("MyMusik://OAUTH/callback/done?code=3")).setup();
        assertEquals("MyMusik://OAUTH/callback/done?code=3", MainActivity.consumePendingOAuthCallbackUrl());

        controller.newIntent(link("mymusik://other/callback?code=4"));
        controller.newIntent(link("mymusik://oauth/Callback?code=5"));
        controller.newIntent(link("https://oauth/callback?code=6"));
        // A different host, a path that differs in case and a different scheme are all ignored, so
        // nothing is pending.
        assertEquals("", MainActivity.consumePendingOAuthCallbackUrl());
    }

    @Test
    public void notificationPermissionIsAskedOnTheResumedActivityOrAtTheNextResume() {
        // No activity exists yet, so the request is remembered rather than made.
        MainActivity.requestNotificationPermissionIfNeeded("no activity yet");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The deferred request is made once setup resumes the first activity.
        assertArrayEquals(POST_NOTIFICATIONS, requested(first));
        // The activity asks with request code 3001.
        assertEquals(3001, shadowOf(first).getLastRequestedPermission().requestCode);

        // Clears the pending and attempted flags so the next activity starts with no deferred
        // request.
        resetProcessState();
        MainActivity resumed = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is asked on resume when no request is pending.
        assertNull(requested(resumed));
        // With an activity already resumed, the request is made at once.
        MainActivity.requestNotificationPermissionIfNeeded("playback");
        assertArrayEquals(POST_NOTIFICATIONS, requested(resumed));
    }

    @Test
    public void notificationPermissionIsAskedOncePerProcessAndNotWhenGranted() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission is already granted, so nothing is asked, and this call does not use up
        // the single attempt, as the next call shows.
        MainActivity.requestNotificationPermissionIfNeeded("granted");
        assertNull(requested(first));

        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity.requestNotificationPermissionIfNeeded("denied");
        // Once the permission is denied, the request is made on the resumed activity.
        assertArrayEquals(POST_NOTIFICATIONS, requested(first));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.requestNotificationPermissionIfNeeded("again");
        // A later activity is not asked again, because the attempt has already been made in this
        // process.
        assertNull(requested(second));
    }

    @Test
    public void aPublishedPlaybackStateAsksForTheNotificationPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        QtMediaSessionBridge.initialize(activity, 5L);
        // Starting the session alone does not ask for the permission.
        assertNull(requested(activity));

        QtMediaSessionBridge.updatePlaybackState(1, 0L, 1.0f);
        // Publishing state 1 asks for it on the resumed activity.
        assertArrayEquals(POST_NOTIFICATIONS, requested(activity));
    }
}
