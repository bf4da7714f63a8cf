/*
 * Runs a media-playback service that mirrors the state published by QtMediaSessionBridge into a
 * media-style notification with previous, play/pause and next actions, and forwards taps on those
 * actions back to the bridge. Static request methods turn app events into service intents, using a
 * foreground start for transport actions or whenever the published state is non-zero. Each
 * onStartCommand cancels any pending stop, promotes the service to the foreground when required,
 * dispatches the action, and then refreshes the notification or schedules a delayed stop when the
 * service is idle. Artwork loads asynchronously and is applied only if it is still the current
 * request. Instance fields are touched only on the main thread.
 */
package com.dalnelix.mymusik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ServiceCompat;

import java.lang.reflect.Field;

public final class MyMusikPlaybackService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "mymusik_playback_channel";
    private static final int NOTIFICATION_ID = 23041;

    public static final String ACTION_START = "com.dalnelix.mymusik.action.START";
    public static final String ACTION_UPDATE = "com.dalnelix.mymusik.action.UPDATE";
    public static final String ACTION_STOP = "com.dalnelix.mymusik.action.STOP";
    public static final String ACTION_PLAY_PAUSE = "com.dalnelix.mymusik.action.PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.dalnelix.mymusik.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.dalnelix.mymusik.action.PREVIOUS";
    /**
     * Tells startServiceCompat to use startForegroundService and tells onStartCommand to promote
     * the service immediately.
     */
    private static final String EXTRA_REQUIRE_FOREGROUND = "com.dalnelix.mymusik.extra.REQUIRE_FOREGROUND";
    /**
     * The 800 ms delay lets a quick follow-up command cancel a stop before it runs.
     */
    private static final long STOP_SELF_DELAY_MILLISECONDS = 800L;
    /**
     * After a play attempt from the notification, the service stays foreground for this long even
     * while the published state is still 0.
     */
    private static final long FOREGROUND_GRACE_PERIOD_MILLISECONDS = 3500L;

    private static final String TAG = "MyMusikPlaybackService";
    private static final boolean ENABLE_VERBOSE_LOGS = false;

    /**
     * Delayed work runs on the main looper, the same thread as the lifecycle callbacks, so the
     * instance fields need no locking.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedStopRunnable = new Runnable() {
        @Override
        public void run() {
            executeDelayedStop();
        }
    };

    private boolean isInForeground = false;
    /**
     * The newest start id, which stopSelfResult is given so that it matches the latest command.
     */
    private int lastStartIdValue = 0;
    private boolean isStopScheduled = false;
    /**
     * Set once stopServiceNow has run; it blocks new delayed stops until a non-stop command
     * arrives.
     */
    private boolean isStopInProgress = false;
    /**
     * The elapsedRealtime of the last play attempt, or 0 before any attempt.
     */
    private long lastPlaybackStartAttemptTimestampMilliseconds = 0L;
    /**
     * The trimmed URL of the artwork last requested, used to skip repeat requests and to reject
     * stale load results.
     */
    private String lastRequestedArtworkUrl = null;
    private Bitmap lastArtworkBitmap = null;
    /**
     * True from onCreate to onDestroy, so that an idle update still reaches a running service.
     */
    private static boolean isServiceRunning = false;

    /**
     * START never requires the foreground, so it always goes through plain startService.
     */
    public static void requestStart(Context context) {
        requestAction(context, ACTION_START,  false);
    }

    public static void requestUpdate(Context context) {
        // Requires a foreground start whenever the published state is non-zero.
        requestAction(context, ACTION_UPDATE, isForegroundRequiredForPublishedState(QtMediaSessionBridge.getLastStateValue()));
    }

    public static void requestStop(Context context) {
        requestAction(context, ACTION_STOP, false);
    }

    private static void requestAction(Context context, String action, boolean requireForeground) {
        if (context == null) {
            return;
        }
        // An idle state with no loaded item would only schedule a stop, so no service start is
        // issued unless a running service has to get that stop.
        if (ACTION_UPDATE.equals(action)) {
            // A state value of 0 counts as idle.
            boolean isIdleState = QtMediaSessionBridge.getLastStateValue() == 0;
            boolean hasActiveMediaItem = QtMediaSessionBridge.hasActiveMediaItem();
            if (isIdleState && !hasActiveMediaItem && !isServiceRunning) {
                return;
            }
        }

        Intent serviceIntent = new Intent(context, MyMusikPlaybackService.class);
        serviceIntent.setAction(action);
        serviceIntent.putExtra(EXTRA_REQUIRE_FOREGROUND, requireForeground);
        startServiceCompat(context, serviceIntent);
    }

    /**
     * These are the notification's transport actions. On O and later they arrive through
     * getForegroundService PendingIntents, so the service must promote itself.
     */
    private static boolean isForegroundServiceStartAction(String action) {
        if (action == null) {
            return false;
        }
        return ACTION_PLAY_PAUSE.equals(action)
                || ACTION_NEXT.equals(action)
                || ACTION_PREVIOUS.equals(action);
    }

    private static void startServiceCompat(Context context, Intent serviceIntent) {
        if (context == null || serviceIntent == null) {
            return;
        }
        String action = serviceIntent.getAction();
        boolean requireForeground = serviceIntent.getBooleanExtra(EXTRA_REQUIRE_FOREGROUND, false);
        // Below O there is no foreground-start requirement, so plain startService is always used
        // there.
        boolean shouldStartAsForegroundService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (isForegroundServiceStartAction(action) || requireForeground);
        if (shouldStartAsForegroundService) {
            try {
                context.startForegroundService(serviceIntent);
            } catch (RuntimeException ignored) {
                return;
            }
            return;
        }
        try {
            context.startService(serviceIntent);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the first onStartCommand, so idle updates from now on still reach the
        // service.
        isServiceRunning = true;
        ensureNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartIdValue = startId;
        // Any new command cancels a pending delayed stop; the stop is scheduled again below if the
        // service is still idle.
        cancelPendingStopRequest();
        String action = intent != null ? intent.getAction() : null;
        boolean requireForeground =
                intent != null && intent.getBooleanExtra(EXTRA_REQUIRE_FOREGROUND, false);
        // A command other than STOP re-enables stopping after an earlier stop attempt.
        if (!ACTION_STOP.equals(action)) {
            isStopInProgress = false;
        }

        if (!ACTION_UPDATE.equals(action)) {
            logDebug(
                    TAG,
                    "onStartCommand source=serviceIntent action="
                            + action
                            + " requireForeground="
                            + requireForeground
                            + " isInForeground="
                            + isInForeground
                            + " publishedState="
                            + QtMediaSessionBridge.getLastStateValue());
        }

        // startForeground has to follow startForegroundService promptly, so promotion happens
        // before the action is dispatched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (isForegroundServiceStartAction(action) || requireForeground)) {
            ensureForegroundNow();
        }

        if (ACTION_STOP.equals(action)) {
            logDebug(TAG, "onStartCommand received ACTION_STOP");
            stopServiceNow();
            // START_NOT_STICKY keeps the system from recreating a service that was stopped on
            // purpose.
            return START_NOT_STICKY;
        }

        if (ACTION_PLAY_PAUSE.equals(action)) {
            onPlayPauseActionRequested();
        } else if (ACTION_NEXT.equals(action)) {
            dispatchNext();
        } else if (ACTION_PREVIOUS.equals(action)) {
            dispatchPrevious();
        }
        updateNotificationAndForegroundState(startId);
        // START_STICKY lets the system recreate the service with a null intent, which then follows
        // the null-action update path.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        cancelPendingStopRequest();
        isServiceRunning = false;
        super.onDestroy();
    }

    /**
     * The media-playback type is only passed from Q onward; earlier versions get 0.
     */
    private int resolveForegroundServiceType() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0;
        }
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    /**
     * Does nothing if the service is already foreground. On failure isInForeground stays false, so
     * a later call tries again.
     */
    private void ensureForegroundNow() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (isInForeground) {
            return;
        }
        Notification notification = buildNotification();
        try {
            ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    resolveForegroundServiceType());
            isInForeground = true;
            logDebug(TAG, "ensureForegroundNow entered foreground bridgeState=" + QtMediaSessionBridge.getLastStateValue());
        } catch (SecurityException exception) {
            logDebug(TAG, "ensureForegroundNow missing notification permission; keeping service alive");
            isInForeground = false;
        } catch (RuntimeException ignored) {
            isInForeground = false;
        }
    }

    private void onPlayPauseActionRequested() {
        dispatchPlayPause();
    }

    private boolean hasNotificationContent() {
        return QtMediaSessionBridge.hasActiveMediaItem();
    }

    /**
     * Removing the runnable only when a stop is flagged makes repeated calls harmless.
     */
    private void cancelPendingStopRequest() {
        if (!isStopScheduled) {
            return;
        }

        mainThreadHandler.removeCallbacks(delayedStopRunnable);
        isStopScheduled = false;
    }

    /**
     * Records the start id even when a stop is already pending, so the eventual stop uses the
     * newest id.
     */
    private void scheduleStopIfIdle(int startId) {
        lastStartIdValue = startId;
        if (isStopScheduled || isStopInProgress) {
            return;
        }

        isStopScheduled = true;
        mainThreadHandler.postDelayed(delayedStopRunnable, STOP_SELF_DELAY_MILLISECONDS);
    }

    /**
     * Rechecks at fire time because the bridge state may have changed during the delay.
     */
    private void executeDelayedStop() {
        isStopScheduled = false;
        if (shouldKeepForeground() || hasNotificationContent()) {
            return;
        }

        stopServiceNow();
    }

    /**
     * Leaves the foreground and removes the notification, then cancels the notification as well.
     * If a newer start id makes stopSelfResult return false, stopSelf stops the service anyway.
     */
    private void stopServiceNow() {
        if (isStopInProgress) {
            return;
        }
        isStopInProgress = true;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (isInForeground) {
            try {
                stopForeground(true);
            } catch (RuntimeException ignored) {
            }
            isInForeground = false;
        }
        if (notificationManager != null) {
            try {
                notificationManager.cancel(NOTIFICATION_ID);
            } catch (RuntimeException ignored) {
            }
        }
        if (!stopSelfResult(lastStartIdValue)) {
            stopSelf();
        }
    }

    /**
     * Creates a low-importance channel with no sound, vibration, lights or badge, whose
     * notifications are visible on the lock screen.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Playback",
                NotificationManager.IMPORTANCE_LOW);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * For example, with state 0 and a play tap 1200 ms ago, elapsed is 1200 < 3500, so the result
     * is true; at 4000 ms it is false. The elapsed >= 0 check rejects negative differences.
     */
    private boolean shouldKeepForeground() {
        int publishedState = QtMediaSessionBridge.getLastStateValue();
        boolean statePrefersForeground = isForegroundRequiredForPublishedState(publishedState);
        if (statePrefersForeground) {
            return true;
        }
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastPlaybackStartAttemptTimestampMilliseconds;
        return elapsed >= 0 && elapsed < FOREGROUND_GRACE_PERIOD_MILLISECONDS;
    }

    /**
     * Has three outcomes. An idle service with no media item schedules a stop. A service that
     * should be foreground is promoted and posts the notification. Otherwise the service leaves
     * the foreground but keeps the notification posted as an ordinary one.
     */
    private void updateNotificationAndForegroundState(int startId) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        boolean shouldBeForeground = shouldKeepForeground();
        boolean hasNotificationContent = hasNotificationContent();
        if (!shouldBeForeground && !hasNotificationContent) {
            logDebug(TAG, "updateNotificationAndForegroundState scheduleStop shouldBeForeground=false hasNotificationContent=false");
            scheduleStopIfIdle(startId);
            return;
        }
        cancelPendingStopRequest();
        // Artwork is resolved before the notification is built, so a cleared URL also removes the
        // large icon.
        maybeRequestArtwork(notificationManager);
        Notification notification = buildNotification();

        if (shouldBeForeground) {
            if (!isInForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                logDebug(TAG, "updateNotificationAndForegroundState promotingToForeground");
                ensureForegroundNow();
            }
            if (notificationManager != null) {
                try {
                    // Notifies again even after promotion, because ensureForegroundNow does
                    // nothing when the service is already foreground and the content may have
                    // changed.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (RuntimeException ignored) {
                }
            }
            return;
        }

        if (isInForeground) {
            logDebug(TAG, "updateNotificationAndForegroundState leavingForeground");
            try {
                // Passing false keeps the notification on screen while the service leaves the
                // foreground.
                stopForeground(false);
            } catch (RuntimeException ignored) {
            }
            isInForeground = false;
        }

        if (notificationManager != null) {
            try {
                notificationManager.notify(NOTIFICATION_ID, notification);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * An empty or whitespace-only URL clears the artwork, and an unchanged URL does nothing. A new
     * URL clears the old bitmap and starts a load whose result is posted to the main thread. For
     * example, if A is requested and then B, a late bitmap for A is dropped because the current
     * request is B.
     */
    private void maybeRequestArtwork(NotificationManager notificationManager) {
        String artworkUrl = QtMediaSessionBridge.getLastArtworkUrl();
        String normalized = artworkUrl == null ? "" : artworkUrl.trim();
        if (normalized.isEmpty()) {
            lastRequestedArtworkUrl = null;
            lastArtworkBitmap = null;
            QtMediaSessionBridge.updateArtworkBitmap(null);
            return;
        }
        if (lastRequestedArtworkUrl != null && lastRequestedArtworkUrl.equals(normalized)) {
            return;
        }
        lastRequestedArtworkUrl = normalized;
        lastArtworkBitmap = null;
        QtMediaSessionBridge.updateArtworkBitmap(null);
        ArtworkBitmapRepository.requestBitmap(normalized, bitmap -> mainThreadHandler.post(() -> {
            // A failed load leaves the artwork cleared.
            if (bitmap == null) {
                return;
            }
            // Ignore results for artwork that is no longer the current request.
            if (lastRequestedArtworkUrl == null || !lastRequestedArtworkUrl.equals(normalized)) {
                return;
            }
            lastArtworkBitmap = bitmap;
            QtMediaSessionBridge.updateArtworkBitmap(bitmap);
            if (notificationManager != null) {
                try {
                    notificationManager.notify(NOTIFICATION_ID, buildNotification());
                } catch (RuntimeException ignored) {
                }
            }
        }));
    }

    private Notification buildNotification() {
        String title = QtMediaSessionBridge.getLastTitle();
        String artist = QtMediaSessionBridge.getLastArtist();

        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Distinct request codes 10 to 13 keep the four PendingIntents separate.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(
                this,
                10,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent previousPendingIntent = buildPlaybackActionPendingIntent(11, ACTION_PREVIOUS);
        PendingIntent playPausePendingIntent = buildPlaybackActionPendingIntent(12, ACTION_PLAY_PAUSE);
        PendingIntent nextPendingIntent = buildPlaybackActionPendingIntent(13, ACTION_NEXT);

        // State 1 means playing; only then is the notification ongoing and the middle button a
        // pause.
        boolean isPlaying = QtMediaSessionBridge.getLastStateValue() == 1;
        int playPauseIcon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playPauseLabel = isPlaying ? "Pause" : "Play";
        // Semantic action constants are read by reflection and resolve to 0 when the field is
        // absent.
        int previousSemanticAction = resolveSemanticActionValue("SEMANTIC_ACTION_PREVIOUS");
        int playPauseSemanticAction = isPlaying
                ? resolveSemanticActionValue("SEMANTIC_ACTION_PAUSE")
                : resolveSemanticActionValue("SEMANTIC_ACTION_PLAY");
        int nextSemanticAction = resolveSemanticActionValue("SEMANTIC_ACTION_NEXT");

        MediaSession.Token sessionToken = QtMediaSessionBridge.getSessionToken();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On S and later this shows the notification without the platform's delay for
            // foreground-service notifications.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentTitle(title == null || title.isEmpty() ? "MyMusik" : title);
        builder.setContentText(artist == null ? "" : artist);
        builder.setContentIntent(openAppPendingIntent);
        builder.setCategory(Notification.CATEGORY_TRANSPORT);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(isPlaying);
        builder.setShowWhen(false);
        builder.setWhen(0L);

        // Without channels, sound and defaults are turned off on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(null);
            builder.setDefaults(0);
        }

        if (lastArtworkBitmap != null) {
            builder.setLargeIcon(lastArtworkBitmap);
        }

        builder.addAction(buildTransportAction(android.R.drawable.ic_media_previous, "Previous", previousPendingIntent, previousSemanticAction));
        builder.addAction(buildTransportAction(playPauseIcon, playPauseLabel, playPausePendingIntent, playPauseSemanticAction));
        builder.addAction(buildTransportAction(android.R.drawable.ic_media_next, "Next", nextPendingIntent, nextSemanticAction));

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        if (sessionToken != null) {
            mediaStyle.setMediaSession(sessionToken);
        }
        // Indices 0, 1 and 2 refer to previous, play/pause and next, in the order they were added.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        builder.setStyle(mediaStyle);

        return builder.build();
    }

    private Notification.Action buildTransportAction(int iconResId, CharSequence title, PendingIntent pendingIntent, int semanticAction) {
        Notification.Action.Builder actionBuilder = new Notification.Action.Builder(iconResId, title, pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            actionBuilder.setSemanticAction(semanticAction);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            actionBuilder.setAuthenticationRequired(false);
        }
        return actionBuilder.build();
    }

    /**
     * Returns the public static int constant with this name on Notification.Action, or 0 when it
     * cannot be read.
     */
    private int resolveSemanticActionValue(String fieldName) {
        try {
            Field field = Notification.Action.class.getField(fieldName);
            return field.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException | SecurityException exception) {
            return 0;
        }
    }

    /**
     * On O and later a tap starts the service through startForegroundService, which is why
     * onStartCommand promotes it for these actions.
     */
    private PendingIntent buildPlaybackActionPendingIntent(int requestCode, String action) {
        Intent intent = new Intent(this, MyMusikPlaybackService.class);
        intent.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(
                    this,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * When playback is not running, a tap opens the grace window and promotes the service before
     * the bridge reports the playing state.
     */
    private void dispatchPlayPause() {
        int publishedState = QtMediaSessionBridge.getLastStateValue();
        boolean isCurrentlyPlaying = publishedState == 1;
        logDebug(TAG, "dispatchPlayPause source=serviceIntent publishedState=" + publishedState + " isCurrentlyPlaying=" + isCurrentlyPlaying);
        if (!isCurrentlyPlaying) {
            lastPlaybackStartAttemptTimestampMilliseconds = SystemClock.elapsedRealtime();
            ensureForegroundNow();
        }
        QtMediaSessionBridge.requestPlayPauseFromNotification();
    }

    private void dispatchNext() {
        logDebug(TAG, "dispatchNext source=serviceIntent publishedState=" + QtMediaSessionBridge.getLastStateValue());
        QtMediaSessionBridge.requestNextFromNotification();
    }

    private void dispatchPrevious() {
        logDebug(TAG, "dispatchPrevious source=serviceIntent publishedState=" + QtMediaSessionBridge.getLastStateValue());
        QtMediaSessionBridge.requestPreviousFromNotification();
    }

    /**
     * Every state other than 0 requires the foreground.
     */
    private static boolean isForegroundRequiredForPublishedState(int publishedState) {
        return publishedState != 0;
    }

    private static void logDebug(String tag, String message) {
        // Verbose logging is disabled.
    }
}
