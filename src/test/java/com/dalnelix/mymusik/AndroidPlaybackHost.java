/*
 * Each instance creates one MyMusikPlaybackService, clears the shared record of native calls, and
 * then feeds that service every intent the application has started, numbering the start ids
 * itself. The static helpers reach QtMediaSessionBridge's session through reflection, so they need
 * initialize to have run first.
 */
package com.dalnelix.mymusik;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import java.util.Arrays;

import nativeplayer.ShadowQtMediaSessionBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the playback service and the media session: runs the service intents
 * that the app started on one service instance, and calls the session's callback binder as the
 * system's media service does.
 */
final class AndroidPlaybackHost {
    final Application application = RuntimeEnvironment.getApplication();
    final ServiceController<MyMusikPlaybackService> service =
            Robolectric.buildService(MyMusikPlaybackService.class).create();
    /**
     * Holds the last start id handed out; the pre-increment in deliver gives the first delivery 1
     * and each later delivery the next number.
     */
    private int startId;

    AndroidPlaybackHost() {
        // receivedCalls is static and shared by all tests, so each new host starts from an empty
        // record.
        ShadowQtMediaSessionBridge.receivedCalls.clear();
    }

    void runStartedServices() {
        Intent intent;
        // Keeps pulling until the queue is empty, so intents that are started while an earlier one
        // is delivered also run.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    void deliver(Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
        // Runs the work the service posted to the main looper, so the notification and stop state
        // are settled before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 23041; the tests expect null here once it has
        // been removed.
        return shadowOf(manager).getNotification(23041);
    }

    static void callSession(String method, ClassParameter<?>... arguments) {
        // Reads the bridge's private static field, which is why QtMediaSessionBridge.initialize
        // must have run.
        MediaSession session = ReflectionHelpers.getStaticField(QtMediaSessionBridge.class, "mediaSession");
        ClassParameter<?>[] caller = {
                ClassParameter.from(String.class, "com.android.systemui"),
                ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, 1000)};
        // Puts the three caller arguments first and the method's own arguments after them, so
        // onSeekTo with one argument is called with four.
        ClassParameter<?>[] all = Arrays.copyOf(caller, caller.length + arguments.length);
        System.arraycopy(arguments, 0, all, caller.length, arguments.length);
        // Calls the method on the callback binder held in the session's mCbStub field, then idles
        // the main looper so the posted callback reaches the bridge.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), method, all);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressMediaButton(int action, int keyCode) {
        // Wraps the key event in a media-button intent, which is the form onMediaButton receives
        // it in; a sequence of 0 and a null result receiver fill the remaining arguments.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        callSession("onMediaButton", ClassParameter.from(Intent.class, intent),
                ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
    }
}
