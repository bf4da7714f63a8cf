/*
 * Tests QtMediaSessionBridge with session id 7 and a playing track published before each test.
 * Media buttons and transport callbacks arrive through AndroidPlaybackHost in the form the
 * system's media service sends them, and each one reaches the native player as a recorded call.
 * The tests also cover the separate debounce of next and previous, the position resync worked out
 * from elapsed time and speed, and that release cuts the player off.
 */
package com.dalnelix.mymusik;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static com.dalnelix.mymusik.AndroidPlaybackHost.callSession;
import static com.dalnelix.mymusik.AndroidPlaybackHost.pressMediaButton;
import static nativeplayer.ShadowQtMediaSessionBridge.receivedCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QtMediaSessionBridgeTest {
    private AndroidPlaybackHost host;

    @Before
    public void startSession() {
        host = new AndroidPlaybackHost();
        QtMediaSessionBridge.initialize(host.application, 7L);
        QtMediaSessionBridge.updateMetadata("Song", "Artist", "Album", 60000L);
        QtMediaSessionBridge.updatePlaybackState(1, 0L, 1.0f);
    }

    @After
    public void releaseSession() {
        QtMediaSessionBridge.release();
    }

    private static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            pressMediaButton(KeyEvent.ACTION_DOWN, keyCode);
        }
    }

    @Test
    public void publishedTrackIsReportedAndMediaButtonsReachThePlayer() {
        QtMediaSessionBridge.updateArtworkUrl(" http://127.0.0.1:9/cover.png ");
        host.runStartedServices();
        assertEquals("Song", host.notification().extras.getCharSequence("android.title").toString());
        assertEquals("Artist", host.notification().extras.getCharSequence("android.text").toString());
        // The artwork URL is stored with the surrounding spaces trimmed.
        assertEquals("http://127.0.0.1:9/cover.png", QtMediaSessionBridge.getLastArtworkUrl());

        // With state 1 published, play/pause becomes pause; after state 2 is published, the same
        // key becomes play.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        QtMediaSessionBridge.updatePlaybackState(2, 1000L, 1.0f);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(Arrays.asList("pause 7", "play 7", "next 7", "previous 7", "stop 7", "play 7", "pause 7"), receivedCalls);
    }

    @Test
    public void transportControlsReachThePlayer() {
        callSession("onPlay");
        callSession("onPause");
        callSession("onNext");
        callSession("onPrevious");
        // Seek passes its position through unchanged, here 42000.
        callSession("onSeekTo", ClassParameter.from(long.class, 42000L));
        assertEquals(Arrays.asList("play 7", "pause 7", "next 7", "previous 7", "seek 7 42000"), receivedCalls);
    }

    @Test
    public void nextAndPreviousAreDebouncedSeparatelyFor300Ms() {
        // All at one clock time: next runs, previous runs because it has its own window, and the
        // second next is dropped.
        press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT);
        ShadowSystemClock.advanceBy(299, TimeUnit.MILLISECONDS);
        // 299 ms after the first next this press is still inside its 300 ms window, so it is
        // dropped.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
        // Exactly 300 ms after the accepted next it runs again, so the dropped presses did not
        // restart the window.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(Arrays.asList("next 7", "previous 7", "next 7"), receivedCalls);
    }

    @Test
    public void keyReleasesAreConsumedWithoutACommand() {
        // Key releases are taken by the session but send nothing to the player.
        pressMediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        pressMediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(receivedCalls.isEmpty());
    }

    @Test
    public void positionResyncSeeksToTheExtrapolatedPositionOnlyWithADuration() {
        // Playing at position 30000 with speed 1.5.
        QtMediaSessionBridge.updatePlaybackState(1, 30000L, 1.5f);
        ShadowSystemClock.advanceBy(2000, TimeUnit.MILLISECONDS);
        // After 2000 ms the extrapolated position is 30000 + 2000 × 1.5 = 33000, and the player is
        // told to seek there.
        QtMediaSessionBridge.synchronizePositionFromController();
        assertEquals(Arrays.asList("seek 7 33000"), receivedCalls);

        QtMediaSessionBridge.updateMetadata("Song", "Artist", "Album", 0L);
        // The duration is now 0, so the resync sends no seek and the record keeps its single
        // entry.
        QtMediaSessionBridge.synchronizePositionFromController();
        assertEquals(1, receivedCalls.size());
    }

    @Test
    public void afterReleaseNothingReachesThePlayerAndTheServiceIsAskedToStop() {
        // Drains the start intents left from setup so that the next queued start is the one
        // release makes.
        host.runStartedServices();
        QtMediaSessionBridge.release();
        QtMediaSessionBridge.requestPlayPauseFromNotification();
        QtMediaSessionBridge.requestNextFromNotification();
        QtMediaSessionBridge.synchronizePositionFromController();
        // After release neither the notification requests nor the resync reach the player.
        assertTrue(receivedCalls.isEmpty());
        // Release asks the service to stop by starting it with ACTION_STOP.
        assertEquals(MyMusikPlaybackService.ACTION_STOP, shadowOf(host.application).getNextStartedService().getAction());
    }
}
