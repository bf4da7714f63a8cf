/*
 * Connects a native playback engine to an Android MediaSession. The native side pushes metadata,
 * artwork and playback state through the public static methods. Session callbacks, media buttons
 * and notification actions go back through the native methods, using the pointer given to
 * initialize. All mutable state is static and guarded by one lock, and session changes are made on
 * the main thread, either inline when already there or by posting to a main-looper handler.
 * Metadata and artwork updates made before initialize only fill the cached fields, which
 * initialize then publishes. release zeroes the pointer first so late commands are dropped, tears
 * the session down, clears the cache and asks the playback service to stop.
 */
package com.dalnelix.mymusik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class QtMediaSessionBridge {
    private static final String TAG = "QtMediaSessionBridge";
    /**
     * When false, logDebug writes nothing.
     */
    private static final boolean ENABLE_VERBOSE_LOGS = false;
    /**
     * Minimum gap between two dispatched next commands, or two dispatched previous commands; see
     * dispatchNextRequested.
     */
    private static final long TRANSPORT_ACTION_DEBOUNCE_MILLISECONDS = 300L;

    /**
     * Guards every static field below; the notify methods are always called after this lock has
     * been released.
     */
    private static final Object synchronizationLock = new Object();
    /**
     * Bound to the main looper; session callbacks and all posted work run here, in posting order.
     */
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only between initializeOnMainThread and releaseOnMainThread; isReady reports
     * exactly this.
     */
    private static MediaSession mediaSession;
    private static Context applicationContextValue;
    /**
     * Handle passed to every native callback; 0 means not yet initialized or already released, and
     * the notify methods drop commands while it is 0.
     */
    private static long nativePointerValue;
    private static String lastTitleValue;
    private static String lastArtistValue;
    private static String lastAlbumValue;
    private static long lastDurationMsValue;
    private static String lastArtworkUrlValue;
    private static Bitmap lastArtworkBitmapValue;
    /**
     * Native playback state code: 1 means playing, 2 paused, anything else stopped (0 after
     * release).
     */
    private static int lastStateValue;
    private static long lastPositionMsValue;
    private static float lastSpeedValue;
    /**
     * Elapsed-realtime moment when lastPositionMsValue was last set; position extrapolation starts
     * from here, and 0 means no baseline.
     */
    private static long lastPlaybackStateUpdateElapsedRealtimeMsValue;
    /**
     * State last considered for a notification update; -1 means none since release.
     */
    private static int lastRequestedNotificationStateValue = -1;
    /**
     * Elapsed-realtime time of the last dispatched next command, 0 when none yet; suppressed
     * commands leave it unchanged.
     */
    private static long lastNextCommandElapsedRealtimeMsValue;
    private static long lastPreviousCommandElapsedRealtimeMsValue;

    private QtMediaSessionBridge() {
    }

    /**
     * Asks MainActivity for the notification permission only on Android 13 (TIRAMISU) and later,
     * where notifications need that runtime permission; on older releases it returns at once.
     */
    private static void maybeRequestNotificationPermissionForPlayback(String requestSource) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        // A runtime failure is swallowed so the playback state update that calls this still goes
        // on to request the service update.
        try {
            MainActivity.requestNotificationPermissionIfNeeded(requestSource);
        } catch (RuntimeException ignored) {
            // Errors from the permission request are ignored.
        }
    }

    /**
     * Native entry points; each receives the pointer stored by initialize and is reached only
     * through the notify methods, which skip the call while that pointer is 0.
     */
    private static native void nativeOnPlayRequested(long nativePointer);

    private static native void nativeOnPauseRequested(long nativePointer);

    private static native void nativeOnStopRequested(long nativePointer);

    private static native void nativeOnNextRequested(long nativePointer);

    private static native void nativeOnPreviousRequested(long nativePointer);

    private static native void nativeOnSeekRequested(long nativePointer, long positionMs);

    /**
     * True from the moment initialize has created the session until release has torn it down.
     */
    public static boolean isReady() {
        synchronized (synchronizationLock) {
            return mediaSession != null;
        }
    }

    /**
     * Returns null before initialize and after release.
     */
    public static MediaSession.Token getSessionToken() {
        synchronized (synchronizationLock) {
            return mediaSession != null ? mediaSession.getSessionToken() : null;
        }
    }

    /**
     * These getters read the cached values under the lock; release clears them, so afterwards the
     * text fields read null, the state 0 and the speed 1.0.
     */
    public static String getLastTitle() {
        synchronized (synchronizationLock) {
            return lastTitleValue;
        }
    }

    public static String getLastArtist() {
        synchronized (synchronizationLock) {
            return lastArtistValue;
        }
    }

    public static String getLastAlbum() {
        synchronized (synchronizationLock) {
            return lastAlbumValue;
        }
    }

    public static long getLastDurationMs() {
        synchronized (synchronizationLock) {
            return lastDurationMsValue;
        }
    }

    public static String getLastArtworkUrl() {
        synchronized (synchronizationLock) {
            return lastArtworkUrlValue;
        }
    }

    public static int getLastStateValue() {
        synchronized (synchronizationLock) {
            return lastStateValue;
        }
    }

    public static long getLastPositionMs() {
        synchronized (synchronizationLock) {
            return lastPositionMsValue;
        }
    }

    public static float getLastSpeed() {
        synchronized (synchronizationLock) {
            return lastSpeedValue;
        }
    }

    /**
     * Stores the application context and native pointer, creates the session on the main thread
     * and waits for it, then asks the playback service to start. A null context leaves everything
     * unchanged. A repeated call keeps the existing session but replaces the pointer.
     */
    public static void initialize(final Context context, long nativePointer) {
        if (context == null) {
            return;
        }

        // The application context is kept rather than the caller's, so holding it in a static
        // field does not keep an activity alive.
        applicationContextValue = context.getApplicationContext();
        nativePointerValue = nativePointer;

        logDebug(TAG, "initialize nativePointer=" + nativePointer);

        // Waiting here means the session normally exists before the service is started below; from
        // another thread the wait lasts at most five seconds.
        runOnMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                initializeOnMainThread(applicationContextValue);
            }
        });

        MyMusikPlaybackService.requestStart(applicationContextValue);
    }

    public static void release() {
        logDebug(TAG, "release requested");

        final Context localContext;
        // Zeroing the pointer before teardown makes commands arriving meanwhile get dropped in the
        // notify methods instead of being sent with the old pointer.
        synchronized (synchronizationLock) {
            // The context is captured first because the field is nulled below but is still needed
            // to stop the service.
            localContext = applicationContextValue;
            nativePointerValue = 0;
        }

        runOnMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                releaseOnMainThread();
            }
        });

        // Resetting the cache means a later initialize starts from empty metadata; the speed goes
        // back to 1.0 and the notification marker to -1.
        synchronized (synchronizationLock) {
            applicationContextValue = null;
            lastTitleValue = null;
            lastArtistValue = null;
            lastAlbumValue = null;
            lastDurationMsValue = 0;
            lastArtworkUrlValue = null;
            lastArtworkBitmapValue = null;
            lastStateValue = 0;
            lastPositionMsValue = 0;
            lastSpeedValue = 1.0f;
            lastPlaybackStateUpdateElapsedRealtimeMsValue = 0L;
            lastRequestedNotificationStateValue = -1;
            lastNextCommandElapsedRealtimeMsValue = 0L;
            lastPreviousCommandElapsedRealtimeMsValue = 0L;
        }

        if (localContext != null) {
            MyMusikPlaybackService.requestStop(localContext);
        }
    }

    /**
     * Updates do not wait: from the main thread they run inline, and from any other thread they
     * are posted and run later in posting order.
     */
    public static void updateMetadata(
            final String title, final String artist, final String album, final long durationMs) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                updateMetadataOnMainThread(title, artist, album, durationMs);
            }
        });
    }

    public static void updateArtworkUrl(final String artworkUrl) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                updateArtworkUrlOnMainThread(artworkUrl);
            }
        });
    }

    public static void updateArtworkBitmap(final Bitmap artworkBitmap) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                updateArtworkBitmapOnMainThread(artworkBitmap);
            }
        });
    }

    public static void updatePlaybackState(final int stateValue, final long positionMs, final float speed) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                updatePlaybackStateOnMainThread(stateValue, positionMs, speed);
            }
        });
    }

    /**
     * Re-reads the position from the session and forwards it to native as a seek; see
     * synchronizePositionFromControllerOnMainThread.
     */
    public static void synchronizePositionFromController() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronizePositionFromControllerOnMainThread();
            }
        });
    }

    /**
     * True when any metadata field holds a value; see hasActiveMediaItemLocked.
     */
    public static boolean hasActiveMediaItem() {
        synchronized (synchronizationLock) {
            return hasActiveMediaItemLocked();
        }
    }

    /**
     * Toggles playback: it pauses when the session reports STATE_PLAYING and plays otherwise. If
     * the session or its state is unavailable, the cached state decides, where 1 means playing.
     * The decision is taken under the lock, and the native call is made after the lock is
     * released.
     */
    public static void requestPlayPauseFromNotification() {
        boolean shouldPause;
        String dispatchAction;
        synchronized (synchronizationLock) {
            PlaybackState platformPlaybackState =
                    mediaSession != null && mediaSession.getController() != null
                            ? mediaSession.getController().getPlaybackState()
                            : null;
            shouldPause = platformPlaybackState != null
                    ? platformPlaybackState.getState() == PlaybackState.STATE_PLAYING
                    : lastStateValue == 1;
            dispatchAction = shouldPause ? "pause" : "play";
        }

        logDebug(TAG, "notification.playPause dispatch=" + dispatchAction);

        if (shouldPause) {
            notifyNativePauseRequested();
        } else {
            notifyNativePlayRequested();
        }
    }

    /**
     * Shares its debounce timestamp with session callbacks and media buttons, so next commands
     * from any of these routes within 300 ms of each other are dispatched once.
     */
    public static void requestNextFromNotification() {
        logDebug(TAG, "notification.next");
        dispatchNextRequested("notificationAction");
    }

    public static void requestPreviousFromNotification() {
        logDebug(TAG, "notification.previous");
        dispatchPreviousRequested("notificationAction");
    }

    /**
     * Drops a next command that comes less than 300 ms after the last dispatched one. Example:
     * with the last dispatch at 10,000 ms elapsed, a command at 10,200 (delta 200) is suppressed
     * and one at 10,350 (delta 350) is dispatched. Suppression does not move the timestamp, so a
     * steady stream of taps still lets one through every 300 ms.
     */
    private static void dispatchNextRequested(String source) {
        // The clock is read before taking the lock, so the delta can be negative when another
        // thread stored a later time in between; such a delta is not suppressed.
        long currentElapsedRealtimeMs = SystemClock.elapsedRealtime();
        synchronized (synchronizationLock) {
            long deltaMs = currentElapsedRealtimeMs - lastNextCommandElapsedRealtimeMsValue;
            // The > 0 test lets the very first command through, since the timestamp starts at 0.
            boolean shouldSuppressTransportCommand =
                    lastNextCommandElapsedRealtimeMsValue > 0L
                            && deltaMs >= 0L
                            && deltaMs < TRANSPORT_ACTION_DEBOUNCE_MILLISECONDS;
            if (shouldSuppressTransportCommand) {
                logDebug(TAG, "transport.next suppressed source=" + source + " deltaMs=" + deltaMs);
                return;
            }
            lastNextCommandElapsedRealtimeMsValue = currentElapsedRealtimeMs;
        }

        logDebug(TAG, "transport.next dispatch source=" + source);
        notifyNativeNextRequested();
    }

    /**
     * Same debounce as dispatchNextRequested but with its own timestamp, so a previous right after
     * a next is not suppressed.
     */
    private static void dispatchPreviousRequested(String source) {
        long currentElapsedRealtimeMs = SystemClock.elapsedRealtime();
        synchronized (synchronizationLock) {
            long deltaMs = currentElapsedRealtimeMs - lastPreviousCommandElapsedRealtimeMsValue;
            boolean shouldSuppressTransportCommand =
                    lastPreviousCommandElapsedRealtimeMsValue > 0L
                            && deltaMs >= 0L
                            && deltaMs < TRANSPORT_ACTION_DEBOUNCE_MILLISECONDS;
            if (shouldSuppressTransportCommand) {
                logDebug(TAG, "transport.previous suppressed source=" + source + " deltaMs=" + deltaMs);
                return;
            }
            lastPreviousCommandElapsedRealtimeMsValue = currentElapsedRealtimeMs;
        }

        logDebug(TAG, "transport.previous dispatch source=" + source);
        notifyNativePreviousRequested();
    }

    /**
     * Creates, configures and activates the session once; a second call finds it non-null and
     * changes nothing.
     */
    private static void initializeOnMainThread(Context context) {
        synchronized (synchronizationLock) {
            if (mediaSession != null) {
                return;
            }

            mediaSession = new MediaSession(context, "MyMusikSession");
            mediaSession.setFlags(
                    MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                            | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // Callbacks are delivered on mainThreadHandler, so they run in sequence with every
            // session update this class makes.
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    // Keys this class recognizes are consumed; anything else falls back to the
                    // default MediaSession.Callback handling.
                    if (handleMediaButtonEventIntent(mediaButtonIntent)) {
                        return true;
                    }

                    return super.onMediaButtonEvent(mediaButtonIntent);
                }

                @Override
                public void onPlay() {
                    logDebug(
                            TAG,
                            "callback.onPlay source=mediaSessionCallback publishedState="
                                    + lastStateValue
                                    + " positionMs="
                                    + lastPositionMsValue);
                    notifyNativePlayRequested();
                }

                @Override
                public void onPause() {
                    // Before pausing, the cached position is frozen at the larger of the
                    // extrapolated cached position and the session's reported one, and the
                    // timestamp is reset so extrapolation restarts from now. Example: 30,000 ms
                    // cached while playing at speed 1.0 and set 2,000 ms ago gives 32,000; with
                    // the session reporting 31,500, the cache becomes 32,000.
                    synchronized (synchronizationLock) {
                        PlaybackState platformPlaybackState =
                                mediaSession != null && mediaSession.getController() != null
                                        ? mediaSession.getController().getPlaybackState()
                                        : null;
                        long snapshotPositionMs = resolveStoredPlaybackPositionLocked();
                        lastPositionMsValue = platformPlaybackState != null
                                ? Math.max(snapshotPositionMs, Math.max(0L, platformPlaybackState.getPosition()))
                                : snapshotPositionMs;
                        lastPlaybackStateUpdateElapsedRealtimeMsValue = SystemClock.elapsedRealtime();
                    }
                    logDebug(
                            TAG,
                            "callback.onPause source=mediaSessionCallback publishedState="
                                    + lastStateValue
                                    + " positionMs="
                                    + lastPositionMsValue);
                    notifyNativePauseRequested();
                }

                @Override
                public void onSkipToNext() {
                    logDebug(
                            TAG,
                            "callback.onSkipToNext source=mediaSessionCallback publishedState="
                                    + lastStateValue);
                    dispatchNextRequested("mediaSessionCallback");
                }

                @Override
                public void onSkipToPrevious() {
                    logDebug(
                            TAG,
                            "callback.onSkipToPrevious source=mediaSessionCallback publishedState="
                                    + lastStateValue);
                    dispatchPreviousRequested("mediaSessionCallback");
                }

                @Override
                public void onSeekTo(long positionMs) {
                    synchronized (synchronizationLock) {
                        // Negative targets are stored and sent as 0.
                        lastPositionMsValue = Math.max(0L, positionMs);
                        // The cache is updated at once, ahead of the native state update, so reads
                        // made in between already see the target.
                        lastPlaybackStateUpdateElapsedRealtimeMsValue = SystemClock.elapsedRealtime();
                    }
                    logDebug(
                            TAG,
                            "callback.onSeekTo source=mediaSessionCallback publishedState="
                                    + lastStateValue
                                    + " requestedPositionMs="
                                    + Math.max(0L, positionMs));
                    notifyNativeSeekRequested(Math.max(0L, positionMs));
                }
            }, mainThreadHandler);

            // The session starts active and published as paused at position 0 with speed 0, and
            // the cache is set to state 2, position 0, speed 1.0 and notification marker 2.
            mediaSession.setActive(true);
            lastStateValue = 2;
            lastPositionMsValue = 0;
            lastSpeedValue = 1.0f;
            lastRequestedNotificationStateValue = 2;

            // Metadata cached by updates made before initialize, if any, is published here.
            mediaSession.setMetadata(buildMetadataLocked());
            final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
            // Every action is advertised whatever the state; updatePlaybackStateOnMainThread
            // publishes the same set.
            stateBuilder.setActions(
                    PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SEEK_TO);
            stateBuilder.setState(PlaybackState.STATE_PAUSED, 0, 0.0f);
            mediaSession.setPlaybackState(stateBuilder.build());

        }
    }

    private static void releaseOnMainThread() {
        synchronized (synchronizationLock) {
            if (mediaSession == null) {
                return;
            }

            // Clearing the callback first stops transport commands from arriving while the session
            // is deactivated and released.
            mediaSession.setCallback(null);
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    /**
     * Must be called with the lock held, as every caller here does. Null or empty text is left
     * out, and the duration is clamped to 0 or more. Artwork goes under both the album-art and
     * general art keys, as a URI and as a bitmap, so controllers that read either key find it.
     */
    private static MediaMetadata buildMetadataLocked() {
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        if (lastTitleValue != null && !lastTitleValue.isEmpty()) {
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, lastTitleValue);
        }

        if (lastArtistValue != null && !lastArtistValue.isEmpty()) {
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, lastArtistValue);
        }

        if (lastAlbumValue != null && !lastAlbumValue.isEmpty()) {
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, lastAlbumValue);
        }

        metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0L, lastDurationMsValue));

        // Whitespace-only URLs count as empty and are left out.
        final String normalizedArtworkUri = lastArtworkUrlValue != null
                ? lastArtworkUrlValue.trim()
                : "";
        if (!normalizedArtworkUri.isEmpty()) {
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, normalizedArtworkUri);
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ART_URI, normalizedArtworkUri);
        }

        if (lastArtworkBitmapValue != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, lastArtworkBitmapValue);
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, lastArtworkBitmapValue);
        }

        return metadataBuilder.build();
    }

    /**
     * The values are cached even without a session so that initialize can publish them later. The
     * service update is requested only when a session exists, and only after the lock is released.
     */
    private static void updateMetadataOnMainThread(
            String title, String artist, String album, long durationMs) {
        // Negative durations are stored as 0.
        final long normalizedDurationMs = Math.max(0L, durationMs);
        synchronized (synchronizationLock) {
            lastTitleValue = title;
            lastArtistValue = artist;
            lastAlbumValue = album;
            lastDurationMsValue = normalizedDurationMs;

            if (mediaSession == null) {
                return;
            }

            mediaSession.setMetadata(buildMetadataLocked());
        }
        MyMusikPlaybackService.requestUpdate(applicationContextValue);
    }

    private static void updateArtworkUrlOnMainThread(String artworkUrl) {
        // A null URL is stored as an empty string.
        final String normalizedArtworkUrl = artworkUrl != null
                ? artworkUrl.trim()
                : "";
        synchronized (synchronizationLock) {
            // Both sides are trimmed, so "a.jpg " followed by "a.jpg" counts as unchanged and
            // keeps the current bitmap.
            final boolean hasArtworkUrlChanged = lastArtworkUrlValue == null
                    || !lastArtworkUrlValue.equals(normalizedArtworkUrl);
            lastArtworkUrlValue = normalizedArtworkUrl;

            // Remove the old bitmap from the published artwork immediately so MediaSession
            // cannot temporarily fall back to the previous track's cover.
            if (hasArtworkUrlChanged || normalizedArtworkUrl.isEmpty()) {
                lastArtworkBitmapValue = null;
            }

            if (mediaSession == null) {
                return;
            }

            mediaSession.setMetadata(buildMetadataLocked());
        }
        MyMusikPlaybackService.requestUpdate(applicationContextValue);
    }

    private static void updateArtworkBitmapOnMainThread(Bitmap artworkBitmap) {
        synchronized (synchronizationLock) {
            // The bitmap is stored as given, null included. Unlike the metadata and artwork URL
            // paths, no service update is requested.
            lastArtworkBitmapValue = artworkBitmap;

            if (mediaSession == null) {
                return;
            }

            mediaSession.setMetadata(buildMetadataLocked());
        }
    }

    /**
     * Resolves a position and sends it to native as a seek, but only when a positive duration is
     * known.
     */
    private static void synchronizePositionFromControllerOnMainThread() {
        final long resolvedPositionMs;

        final long currentDurationMs;

        synchronized (synchronizationLock) {
            if (mediaSession == null) {
                return;
            }

            currentDurationMs = lastDurationMsValue;
            // While the session reports playing, the larger of its position and the extrapolated
            // cached one wins; otherwise the session's position is taken as is. Example: the
            // session says 40,000 ms, and the cache holds 39,000 ms set 1,500 ms ago at speed 1.0;
            // the result is 40,500.
            final PlaybackState platformPlaybackState = mediaSession.getController().getPlaybackState();
            if (platformPlaybackState != null) {
                long platformPositionMs = Math.max(0L, platformPlaybackState.getPosition());
                if (platformPlaybackState.getState() == PlaybackState.STATE_PLAYING) {
                    platformPositionMs = Math.max(platformPositionMs, resolveStoredPlaybackPositionLocked());
                }
                resolvedPositionMs = platformPositionMs;
            } else {
                // Without a session state, the extrapolated cached position is used.
                resolvedPositionMs = resolveStoredPlaybackPositionLocked();
            }

            lastPositionMsValue = resolvedPositionMs;
            lastPlaybackStateUpdateElapsedRealtimeMsValue = SystemClock.elapsedRealtime();
        }

        logDebug(
                TAG,
                "synchronizePositionFromController durationMs="
                        + currentDurationMs
                        + " resolvedPositionMs="
                        + resolvedPositionMs
                        + " willNotifyNativeSeek="
                        + (currentDurationMs > 0));

        // A duration of 0 or less means no track length is known, so no seek is sent, though the
        // cache has already been updated.
        if (currentDurationMs <= 0) {
            return;
        }

        notifyNativeSeekRequested(resolvedPositionMs);
    }

    /**
     * Publishes a native state to the session when it differs enough from the cached one, then may
     * request a notification refresh. It does nothing without a session, so unlike metadata the
     * state is not cached before initialize.
     */
    private static void updatePlaybackStateOnMainThread(int stateValue, long positionMs, float speed) {
        final long clampedPositionMs = Math.max(0L, positionMs);
        final boolean shouldRequestNotificationUpdate;

        synchronized (synchronizationLock) {
            if (mediaSession == null) {
                return;
            }

            final PlaybackState platformPlaybackState =
                    mediaSession.getController() != null
                            ? mediaSession.getController().getPlaybackState()
                            : null;

            final int previousStateValue = lastStateValue;
            final long previousPositionMs = lastPositionMsValue;
            final float previousSpeed = lastSpeedValue;
            final boolean stateChanged = previousStateValue != stateValue;
            // Speed must differ by more than 0.001 and position by more than 250 ms. Example: with
            // the cache at 10,000 ms, an update to 10,200 with the same state and speed is
            // unchanged and skipped entirely, leaving the cache and its timestamp as they were.
            final boolean speedChanged = Math.abs(previousSpeed - speed) > 0.001f;
            final boolean positionChanged = Math.abs(previousPositionMs - clampedPositionMs) > 250L;

            // The skip applies only when the session already holds a state; with none, the update
            // is always published.
            if (platformPlaybackState != null && !stateChanged && !speedChanged && !positionChanged) {
                return;
            }

            lastStateValue = stateValue;
            lastPositionMsValue = clampedPositionMs;
            lastSpeedValue = speed;
            lastPlaybackStateUpdateElapsedRealtimeMsValue = SystemClock.elapsedRealtime();

            int mediaPlaybackState;
            // Native codes: 1 is playing, 2 paused, and anything else, including 0, stopped.
            switch (stateValue) {
                case 1:
                    mediaPlaybackState = PlaybackState.STATE_PLAYING;
                    break;
                case 2:
                    mediaPlaybackState = PlaybackState.STATE_PAUSED;
                    break;
                default:
                    mediaPlaybackState = PlaybackState.STATE_STOPPED;
                    break;
            }

            // Speed is published only while playing, with negative values as 0. Paused and stopped
            // states get 0, so controllers do not advance the position on their own.
            final float effectiveSpeed =
                    mediaPlaybackState == PlaybackState.STATE_PLAYING
                            ? Math.max(0.0f, speed)
                            : 0.0f;

            final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
            stateBuilder.setActions(
                    PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SEEK_TO);
            stateBuilder.setState(mediaPlaybackState, clampedPositionMs, effectiveSpeed);
            mediaSession.setPlaybackState(stateBuilder.build());

            // An update reactivates a session that has been made inactive.
            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }

            // A notification refresh is requested for a state or speed change, or while the marker
            // still holds -1. Position-only changes, such as a seek, republish the session state
            // without it.
            final boolean isFirstPublishedState = lastRequestedNotificationStateValue == -1;
            shouldRequestNotificationUpdate =
                    isFirstPublishedState || stateChanged || speedChanged;

            if (stateChanged || isFirstPublishedState) {
                logDebug(
                        TAG,
                        "updatePlaybackState previousState="
                                + previousStateValue
                                + " state="
                                + lastStateValue
                                + " positionMs="
                                + lastPositionMsValue
                                + " previousPositionMs="
                                + previousPositionMs
                                + " speed="
                                + lastSpeedValue
                                + " requestNotificationUpdate="
                                + shouldRequestNotificationUpdate);
            }

            lastRequestedNotificationStateValue = lastStateValue;
        }

        if (shouldRequestNotificationUpdate) {
            // Permission is requested only for non-zero states; state 0 still gets a service
            // update.
            if (stateValue != 0) {
                maybeRequestNotificationPermissionForPlayback("playback_state_update");
            }
            // Both calls run after the lock has been released.
            MyMusikPlaybackService.requestUpdate(applicationContextValue);
        }
    }

    private static long getNativePointerSnapshot() {
        synchronized (synchronizationLock) {
            return nativePointerValue;
        }
    }

    /**
     * Must be called with the lock held. Returns the cached position, advanced by elapsed time
     * times speed only while the cached state is 1 and a baseline timestamp exists. Example:
     * 30,000 ms at speed 1.5, set 2,000 ms ago, gives 30,000 + 3,000 = 33,000. Negative speeds
     * count as 0, and a non-positive elapsed delta adds nothing.
     */
    private static long resolveStoredPlaybackPositionLocked() {
        long resolvedPositionMs = Math.max(0L, lastPositionMsValue);

        if (lastStateValue == 1 && lastPlaybackStateUpdateElapsedRealtimeMsValue > 0L) {
            long elapsedRealtimeDeltaMs = SystemClock.elapsedRealtime()
                    - lastPlaybackStateUpdateElapsedRealtimeMsValue;
            if (elapsedRealtimeDeltaMs > 0L) {
                float effectiveSpeed = Math.max(0.0f, lastSpeedValue);
                // The product is computed in double and truncated toward zero.
                resolvedPositionMs += (long) (elapsedRealtimeDeltaMs * (double) effectiveSpeed);
            }
        }

        return Math.max(0L, resolvedPositionMs);
    }

    /**
     * Each notify method reads the pointer under the lock and calls native outside it. With a
     * pointer of 0, which is the case before initialize and after release, the command is dropped.
     */
    private static void notifyNativePlayRequested() {
        long nativePointer = getNativePointerSnapshot();
        if (nativePointer == 0) {
            logDebug(TAG, "notifyNativePlayRequested dropped reason=nativePointer0");
            return;
        }
        logDebug(TAG, "notifyNativePlayRequested nativePointer=" + nativePointer);
        nativeOnPlayRequested(nativePointer);
    }

    private static void notifyNativePauseRequested() {
        long nativePointer = getNativePointerSnapshot();
        if (nativePointer == 0) {
            logDebug(TAG, "notifyNativePauseRequested dropped reason=nativePointer0");
            return;
        }
        logDebug(TAG, "notifyNativePauseRequested nativePointer=" + nativePointer);
        nativeOnPauseRequested(nativePointer);
    }

    private static void notifyNativeStopRequested() {
        long nativePointer = getNativePointerSnapshot();
        if (nativePointer == 0) {
            logDebug(TAG, "notifyNativeStopRequested dropped reason=nativePointer0");
            return;
        }
        logDebug(TAG, "notifyNativeStopRequested nativePointer=" + nativePointer);
        nativeOnStopRequested(nativePointer);
    }

    private static void notifyNativeNextRequested() {
        long nativePointer = getNativePointerSnapshot();
        if (nativePointer == 0) {
            logDebug(TAG, "notifyNativeNextRequested dropped reason=nativePointer0");
            return;
        }
        logDebug(TAG, "notifyNativeNextRequested nativePointer=" + nativePointer);
        nativeOnNextRequested(nativePointer);
    }

    private static void notifyNativePreviousRequested() {
        long nativePointer = getNativePointerSnapshot();
        if (nativePointer == 0) {
            logDebug(TAG, "notifyNativePreviousRequested dropped reason=nativePointer0");
            return;
        }
        logDebug(TAG, "notifyNativePreviousRequested nativePointer=" + nativePointer);
        nativeOnPreviousRequested(nativePointer);
    }

    private static void notifyNativeSeekRequested(long positionMs) {
        long nativePointer = getNativePointerSnapshot();
        if (nativePointer == 0) {
            logDebug(
                    TAG,
                    "notifyNativeSeekRequested dropped reason=nativePointer0 positionMs="
                            + Math.max(0L, positionMs));
            return;
        }
        logDebug(
                TAG,
                "notifyNativeSeekRequested nativePointer="
                        + nativePointer
                        + " positionMs="
                        + Math.max(0L, positionMs));
        // The position is passed as given; every caller here passes a value of 0 or more.
        nativeOnSeekRequested(nativePointer, positionMs);
    }

    /**
     * Returns true when the event is consumed. Only ACTION_DOWN triggers a command, and every
     * other action is consumed without effect, whatever its key. Unknown key codes on key-down
     * return false and go to default handling.
     */
    private static boolean handleMediaButtonEventIntent(Intent mediaButtonIntent) {
        if (mediaButtonIntent == null) {
            return false;
        }

        // Intents without a KeyEvent extra are left to default handling.
        KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null) {
            return false;
        }

        final int action = keyEvent.getAction();
        final int keyCode = keyEvent.getKeyCode();
        logDebug(TAG, "callback.onMediaButtonEvent action=" + action + " keyCode=" + keyCode + " publishedState=" + getLastStateValue());

        if (action != KeyEvent.ACTION_DOWN) {
            return true;
        }

        switch (keyCode) {
            // Play/pause uses the same toggle as the notification action, deciding from the
            // session's current state.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                requestPlayPauseFromNotification();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                notifyNativePlayRequested();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                notifyNativePauseRequested();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                notifyNativeStopRequested();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                dispatchNextRequested("mediaButtonEvent");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                dispatchPreviousRequested("mediaButtonEvent");
                return true;
            default:
                return false;
        }
    }

    private static void logDebug(String tag, String message) {
        if (ENABLE_VERBOSE_LOGS) {
            Log.d(tag, message);
        }
    }

    /**
     * From the main thread the work runs inline and synchronously; from any other thread it is
     * posted, so the caller returns before it has run.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainThreadHandler.post(runnable);
        }
    }

    /**
     * Runs inline on the main thread, since blocking that thread would keep the posted work from
     * running until the timeout. Elsewhere it posts and blocks for up to 5 seconds. On timeout the
     * caller continues while the work may still run later, and an interrupt ends the wait and
     * restores the thread's interrupt flag.
     */
    private static void runOnMainThreadAndWait(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }

        final CountDownLatch completionLatch = new CountDownLatch(1);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // countDown sits in finally so a throwing runnable still releases the waiting
                    // thread.
                    completionLatch.countDown();
                }
            }
        });

        try {
            completionLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Must be called with the lock held. Any non-blank text, any artwork or a positive duration
     * counts; for example, a title of "  " with no other field set gives false.
     */
    private static boolean hasActiveMediaItemLocked() {
        boolean hasTitle = lastTitleValue != null && !lastTitleValue.trim().isEmpty();
        boolean hasArtist = lastArtistValue != null && !lastArtistValue.trim().isEmpty();
        boolean hasAlbum = lastAlbumValue != null && !lastAlbumValue.trim().isEmpty();
        boolean hasArtworkUrl = lastArtworkUrlValue != null && !lastArtworkUrlValue.trim().isEmpty();
        boolean hasArtworkBitmap = lastArtworkBitmapValue != null;
        boolean hasDuration = lastDurationMsValue > 0;
        return hasTitle || hasArtist || hasAlbum || hasArtworkUrl || hasArtworkBitmap || hasDuration;
    }
}
