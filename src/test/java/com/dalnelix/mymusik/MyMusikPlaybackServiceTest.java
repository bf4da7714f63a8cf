/*
 * Tests MyMusikPlaybackService through AndroidPlaybackHost. The bridge is initialized with session
 * id 9, each test publishes metadata and playback states, and the host runs the service intents
 * that this starts. The tests then check the notification, the foreground status, the self-stop
 * and the calls recorded for the native player, each written as the command name followed by the
 * session id. A non-zero state keeps the service in the foreground, and an idle service with no
 * track stops itself after 800 ms.
 */
package com.dalnelix.mymusik;

import android.app.Notification;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;

import static nativeplayer.ShadowQtMediaSessionBridge.receivedCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyMusikPlaybackServiceTest {
    private AndroidPlaybackHost host;
    private ShadowService service;

    @Before
    public void startSession() {
        host = new AndroidPlaybackHost();
        // This is the shadow of the one service instance that the host delivers every intent to,
        // and it is read for foreground and self-stop status.
        service = shadowOf(host.service.get());
        // Session id 9 appears in every recorded native call.
        QtMediaSessionBridge.initialize(host.application, 9L);
    }

    @After
    public void releaseSession() {
        QtMediaSessionBridge.release();
    }

    private static void idleMainLooperFor(long milliseconds) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Advances the main looper's clock and runs the delayed work that falls due, such as a
        // pending self-stop.
        looper.idleFor(Duration.ofMillis(milliseconds));
    }

    private String[] actionTitles() {
        // Returns the notification's button titles in order; index 1 is the play or pause button.
        return Arrays.stream(host.notification().actions).map(action -> action.title.toString()).toArray(String[]::new);
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsReachThePlayer() {
        QtMediaSessionBridge.updateMetadata("Song", "Artist", "Album", 60000L);
        QtMediaSessionBridge.updatePlaybackState(1, 0L, 1.0f);
        host.runStartedServices();

        Notification notification = host.notification();
        assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.MediaStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // State 1 means playing, so the middle button offers Pause.
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), Arrays.asList(actionTitles()));
        assertNotNull(service.getLastForegroundNotification());

        for (Notification.Action action : notification.actions) {
            // Delivers each button's saved intent to the service, as a tap would; every one
            // becomes a call for the native player.
            host.deliver(shadowOf(action.actionIntent).getSavedIntent());
        }
        assertEquals(Arrays.asList("previous 9", "pause 9", "next 9"), receivedCalls);
    }

    @Test
    public void staysInTheForegroundWhileANonZeroStateIsPublished() {
        ShadowSystemClock.advanceBy(4, TimeUnit.SECONDS);
        QtMediaSessionBridge.updateMetadata("Song", "Artist", "Album", 60000L);
        QtMediaSessionBridge.updatePlaybackState(2, 0L, 1.0f);
        host.runStartedServices();
        // State 2 gives a Play button instead of Pause.
        assertEquals("Play", actionTitles()[1]);
        // State 2 still keeps the service in the foreground.
        assertFalse(service.isForegroundStopped());

        QtMediaSessionBridge.updatePlaybackState(0, 0L, 1.0f);
        host.runStartedServices();
        // State 0 takes the service out of the foreground.
        assertTrue(service.isForegroundStopped());
        // The notification stays, and its Play button still reaches the player.
        host.deliver(shadowOf(host.notification().actions[1].actionIntent).getSavedIntent());
        assertEquals(Arrays.asList("play 9"), receivedCalls);
    }

    @Test
    public void clearingTheQueueWhilePlayingStopsTheRunningService() {
        ShadowSystemClock.advanceBy(4, TimeUnit.SECONDS);
        QtMediaSessionBridge.updateMetadata("Song", "Artist", "Album", 60000L);
        QtMediaSessionBridge.updatePlaybackState(1, 0L, 1.0f);
        host.runStartedServices();

        // Empty metadata with zero duration clears the track while the state is still 1.
        QtMediaSessionBridge.updateMetadata("", "", "", 0L);
        host.runStartedServices();
        QtMediaSessionBridge.updatePlaybackState(0, 0L, 1.0f);
        host.runStartedServices();
        // 800 ms of looper time lets the delayed stop run, so the notification is gone and the
        // service has stopped itself.
        idleMainLooperFor(800);
        assertNull(host.notification());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void idleServiceStopsItselfAfter800MsUnlessAStartCommandComesFirst() {
        ShadowSystemClock.advanceBy(4, TimeUnit.SECONDS);
        // With no track and state 0 the service is idle and schedules its stop 800 ms later.
        QtMediaSessionBridge.updatePlaybackState(0, 0L, 1.0f);
        host.runStartedServices();
        idleMainLooperFor(799);
        // A start command 799 ms in cancels the pending stop and starts the 800 ms wait again.
        MyMusikPlaybackService.requestStart(host.application);
        host.runStartedServices();
        idleMainLooperFor(799);
        // 799 ms after the restart the service is still running.
        assertFalse(service.isStoppedBySelf());

        idleMainLooperFor(1);
        // The 800th ms after the restart stops it.
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void requestStopRemovesTheNotificationAndStopsTheService() {
        ShadowSystemClock.advanceBy(4, TimeUnit.SECONDS);
        QtMediaSessionBridge.updateMetadata("Song", "Artist", "Album", 60000L);
        QtMediaSessionBridge.updatePlaybackState(0, 0L, 1.0f);
        host.runStartedServices();
        // With a track in state 0 the service leaves the foreground but keeps its notification.
        assertTrue(service.isForegroundStopped());
        assertNotNull(host.notification());

        // An explicit stop request removes the notification at once, without the 800 ms wait, and
        // stops the service.
        MyMusikPlaybackService.requestStop(host.application);
        host.runStartedServices();
        assertNull(host.notification());
        assertTrue(service.isStoppedBySelf());
    }
}
