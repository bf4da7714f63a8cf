package com.dalnelix.mymusik;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import nativeplayer.ShadowQtMediaSessionBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays Android, and this class plays the native Qt player's calls.
 * Run it with: mvn -q test -Dtest=MyMusikExample
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusikExample {
    @Test
    public void run() {
        // Android opens MainActivity with the OAuth link.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mymusik://oauth/callback?code=example-code"))).setup();
        System.out.println("OAuth callback: " + MainActivity.consumePendingOAuthCallbackUrl());

        // The native player starts the session and publishes a track that plays.
        AndroidPlaybackHost host = new AndroidPlaybackHost();
        QtMediaSessionBridge.initialize(host.application, 42L);
        QtMediaSessionBridge.updateMetadata("Example Title", "Example Artist", "Example Album", 180000L);
        QtMediaSessionBridge.updatePlaybackState(1, 0L, 1.0f);

        // Android runs the service intents that this asked for.
        host.runStartedServices();
        Notification notification = host.notification();
        System.out.println("Notification title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("Notification text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("Notification action: " + action.title);
        }

        // Android's media service hands a media button to the session's callback binder.
        AndroidPlaybackHost.pressMediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        System.out.println("Native player received: " + ShadowQtMediaSessionBridge.receivedCalls);
    }
}
