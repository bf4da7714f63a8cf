package com.dalnelix.mymusik;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import nativeplayer.ShadowQtMediaSessionBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays Android, and this class plays the native Qt player's calls.
 * Run it with: mvn -q test -Dtest=MyMusikExample
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusikExample {
    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();

        // Android opens MainActivity with the OAuth link.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mymusik://oauth/callback?code=example-code"))).setup();
        System.out.println("OAuth callback: " + MainActivity.consumePendingOAuthCallbackUrl());

        // The native player starts the session and publishes a track that plays.
        QtMediaSessionBridge.initialize(application, 42L);
        QtMediaSessionBridge.updateMetadata("Example Title", "Example Artist", "Example Album", 180000L);
        QtMediaSessionBridge.updatePlaybackState(1, 0L, 1.0f);

        // Android runs the service intents that this asked for, on one service instance.
        ServiceController<MyMusikPlaybackService> service = Robolectric.buildService(MyMusikPlaybackService.class).create();
        Intent serviceIntent;
        int startId = 0;
        while ((serviceIntent = shadowOf(application).getNextStartedService()) != null) {
            service.withIntent(serviceIntent).startCommand(0, ++startId);
        }
        NotificationManager notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        System.out.println("Notification title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("Notification text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("Notification action: " + action.title);
        }

        // Android's media service hands a media button to the session's callback binder.
        MediaSession session = ReflectionHelpers.getStaticField(QtMediaSessionBridge.class, "mediaSession");
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), "onMediaButton",
                ClassParameter.from(String.class, "com.android.systemui"),
                ClassParameter.from(int.class, 1000),
                ClassParameter.from(int.class, 1000),
                ClassParameter.from(Intent.class, mediaButton),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(android.os.ResultReceiver.class, null));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Native player received: " + ShadowQtMediaSessionBridge.receivedCalls);
    }
}
