/*
 * Runs a foreground service that plays the ListeningPlayer handed over through the static
 * pendingPlayer field, and keeps audio focus, a partial wake lock, a MediaSession and a
 * media-style notification in step with that player. onStartCommand dispatches on the intent
 * action: START, PAUSE and RESUME, with any other action treated as a stop. startPlayback starts
 * the MediaPlayer only after focus is granted and while the controller still accepts the player.
 * refreshPlayback saves controller state, reads the player and updates the wake lock, focus,
 * session and notification, or stops the service. The notification's buttons send actions back to
 * this same service, and onDestroy releases everything that onCreate and playback acquired.
 */
package com.brateno.app;

import compat.Api26Helpers;

import kotlin.jvm.internal.Intrinsics;

import tasks.PeriodicUpdater;

import playback.ListeningPlayer;

import app.channel.AudioFocusListener;
import app.channel.ListeningController;
import app.channel.MediaSessionCallback;
import app.channel.NoisyReceiver;
import app.channel.PlaybackStatus;
import app.channel.ServiceLookup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ListeningPlaybackService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so an
     * older instance being destroyed cannot clear a newer one.
     */
    public static ListeningPlaybackService instance;
    /**
     * Taken over by a START command; onDestroy clears it only when it is the player this service
     * held, so a player queued for a later START survives.
     */
    public static ListeningPlayer pendingPlayer;
    public AudioFocusRequest focusRequest;
    /**
     * Lets requestAudioFocus return at once when focus is already held; releaseAudioFocus resets
     * it to false.
     */
    public boolean hasAudioFocus;
    public ListeningPlayer currentPlayer;
    /**
     * The elapsedRealtime at which refreshPlayback first saw the player paused; 0 means no pause
     * is being timed.
     */
    public long pausedAtMillis;
    public MediaSession mediaSession;
    public PowerManager.WakeLock wakeLock;
    /**
     * Resolved on first use; every caller casts the value to AudioManager.
     */
    public final Lazy audioManagerHolder = LazyKt.lazy(new ServiceLookup(2, this));

    /**
     * Main-looper handler that runs periodicUpdater, and on API 26+ also delivers audio focus
     * changes to focusChangeListener.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AudioFocusListener focusChangeListener = new AudioFocusListener(this);
    public final NoisyReceiver noisyReceiver = new NoisyReceiver(this);
    public final PeriodicUpdater periodicUpdater = new PeriodicUpdater(11, this);

    @Override
    public final IBinder onBind(Intent intent) {
        // Only started, never bound: a null binder means no client can bind.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from API 26; this one is created here, before
        // onStartCommand posts the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = Api26Helpers.createChannel();
            notificationChannel.setShowBadge(false);
            Api26Helpers.configureChannel(notificationChannel);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        MediaSession mediaSession = new MediaSession(this, "WushiListening");
        mediaSession.setCallback(new MediaSessionCallback(this));
        // The session is made active at creation, so MediaSessionCallback can receive transport
        // commands before playback starts.
        mediaSession.setActive(true);
        this.mediaSession = mediaSession;
        // AUDIO_BECOMING_NOISY goes to noisyReceiver; onDestroy unregisters it, matching this
        // registration made in every onCreate.
        IntentFilter intentFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api26Helpers.registerReceiverCompat(this, this.noisyReceiver, intentFilter);
        } else {
            registerReceiver(this.noisyReceiver, intentFilter);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs first on every start command, even one that then stops the service,
        // using the no-status notification. It uses id 5810, the same id refreshPlayback later
        // posts under, so later updates replace this notification.
        startForeground(5810, buildNotification(null));
        String action = null;
        // START adopts pendingPlayer. If there is none, stopSelfResult(startId) stops the service
        // only when no newer start command has arrived since.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "wushi.listening.START")) {
            ListeningPlayer listeningPlayer = pendingPlayer;
            this.currentPlayer = listeningPlayer;
            if (listeningPlayer == null) {
                stopSelfResult(startId);
            } else {
                startPlayback();
            }
        } else if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "wushi.listening.PAUSE")) {
            ListeningPlayer registeredPlayer = this.currentPlayer;
            if (registeredPlayer != null) {
                registeredPlayer.pause();
            }
            releaseAudioFocus();
            refreshPlayback();
        } else {
            if (intent != null) {
                action = intent.getAction();
            }
            // RESUME goes through startPlayback so focus is requested again. Any other action,
            // including STOP or a null intent, stops both the player and the service.
            if (Intrinsics.areEqual(action, "wushi.listening.RESUME")) {
                startPlayback();
            } else {
                ListeningPlayer registeredPlayer = this.currentPlayer;
                if (registeredPlayer != null) {
                    registeredPlayer.stop();
                }
                stopSelfResult(startId);
            }
        }
        // Removing before posting leaves at most one pending periodicUpdater, however many start
        // commands arrive.
        this.handler.removeCallbacks(this.periodicUpdater);
        this.handler.post(this.periodicUpdater);
        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Drops the pending periodicUpdater and any other posts, so nothing runs against the
        // torn-down service.
        this.handler.removeCallbacksAndMessages(null);
        ListeningPlayer registeredPlayer = this.currentPlayer;
        this.currentPlayer = null;
        if (pendingPlayer == registeredPlayer) {
            pendingPlayer = null;
        }
        if (instance == this) {
            instance = null;
        }
        if (registeredPlayer != null) {
            registeredPlayer.stop();
        }
        releaseAudioFocus();
        releaseWakeLock();
        MediaSession mediaSession = this.mediaSession;
        if (mediaSession != null) {
            mediaSession.release();
        }
        this.mediaSession = null;
        unregisterReceiver(this.noisyReceiver);
        // The notification is removed too.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        ListeningPlayer registeredPlayer = this.currentPlayer;
        if (registeredPlayer != null) {
            registeredPlayer.stop();
        }
        stopSelf();
    }

    /**
     * Plays only when three things hold: focus is granted, the controller still treats this player
     * and generation as current, and the time is before playbackDeadline. In every other case, and
     * on any exception, it stops the player and the service. On success it completes the
     * controller's pending Flutter result once with null, clears it, and publishes the playing
     * state.
     */
    public final void startPlayback() {
        try {
            if (requestAudioFocus()) {
                ListeningPlayer registeredPlayer = this.currentPlayer;
                if (registeredPlayer != null) {
                    ListeningController controller = registeredPlayer.controller;
                    int generation = registeredPlayer.generation;
                    MediaPlayer player = registeredPlayer.player;
                    // A player from an earlier generation is never started. A playbackDeadline
                    // already in the past, for example after a long delay before START, also leads
                    // to a stop instead of playback.
                    if (ListeningController.isCurrentPlayer(controller, generation, player) && SystemClock.elapsedRealtime() < controller.playbackDeadline) {
                        player.start();
                        MethodChannel.Result pendingResult = controller.pendingPlayResult;
                        if (pendingResult != null) {
                            pendingResult.success(null);
                        }
                        controller.pendingPlayResult = null;
                        refreshPlayback();
                        return;
                    }
                }
            }
            ListeningPlayer registeredPlayer = this.currentPlayer;
            if (registeredPlayer != null) {
                registeredPlayer.stop();
            }
            stopSelf();
        } catch (Exception e) {
            ListeningPlayer registeredPlayer = this.currentPlayer;
            if (registeredPlayer != null) {
                registeredPlayer.stop();
            }
            stopSelf();
        }
    }

    /**
     * Only AUDIOFOCUS_REQUEST_GRANTED counts as success, so any other result returns false and
     * makes startPlayback stop. On API 26+ the built request is kept in focusRequest so that
     * releaseAudioFocus can abandon that same request.
     */
    public final boolean requestAudioFocus() {
        if (this.hasAudioFocus) {
            return true;
        }
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        int requestResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = Api26Helpers.prepareFocusRequest(Api26Helpers.newFocusRequestBuilder().setAudioAttributes(attributes))
                    .setOnAudioFocusChangeListener(this.focusChangeListener, this.handler).build();
            this.focusRequest = request;
            requestResult = ((AudioManager) this.audioManagerHolder.getValue()).requestAudioFocus(request);
        } else {
            requestResult = ((AudioManager) this.audioManagerHolder.getValue()).requestAudioFocus(this.focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        this.hasAudioFocus = requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return this.hasAudioFocus;
    }

    /**
     * Returns false whenever it stops the service. The status stays null when there is no player,
     * the player is stale, or reading it throws; the service then stops.
     */
    public final boolean refreshPlayback() {
        ListeningPlayer registeredPlayer = this.currentPlayer;
        PlaybackStatus playbackStatus = null;
        if (registeredPlayer != null) {
            ListeningController controller = registeredPlayer.controller;
            int generation = registeredPlayer.generation;
            MediaPlayer player = registeredPlayer.player;
            if (ListeningController.isCurrentPlayer(controller, generation, player)) {
                try {
                    controller.saveState();
                    playbackStatus = new PlaybackStatus(player.isPlaying(), player.getCurrentPosition(), player.getDuration(), registeredPlayer.title);
                } catch (Exception e) {
                }
            }
        }
        if (playbackStatus == null) {
            stopSelf();
            return false;
        }
        boolean playing = playbackStatus.playing;
        // While playing, the pause timer resets and a wake lock is created only when none is held.
        // Because the lock is not reference-counted, repeated refreshes do not stack it and one
        // release frees it.
        if (playing) {
            this.pausedAtMillis = 0L;
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if (wakeLock == null || !wakeLock.isHeld()) {
                PowerManager.WakeLock newWakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wushi:listening-playback");
                newWakeLock.setReferenceCounted(false);
                newWakeLock.acquire();
                this.wakeLock = newWakeLock;
            }
        } else {
            // While paused, the wake lock and focus are released on every refresh, but
            // pausedAtMillis is set only on the first paused refresh.
            releaseWakeLock();
            releaseAudioFocus();
            // Example: first paused refresh at 100000 ms stores 100000; a refresh at 161000 ms
            // gives 61000 > 60000, so the service stops.
            if (this.pausedAtMillis == 0) {
                this.pausedAtMillis = SystemClock.elapsedRealtime();
            }
            // Stop the service once playback has stayed paused for more than a minute.
            if (SystemClock.elapsedRealtime() - this.pausedAtMillis > 60000) {
                ListeningPlayer registeredPlayer2 = this.currentPlayer;
                if (registeredPlayer2 != null) {
                    registeredPlayer2.stop();
                }
                stopSelf();
                return false;
            }
        }
        MediaSession mediaSession = this.mediaSession;
        if (mediaSession != null) {
            // Speed is 1 while playing and 0 while paused, so the session reports position as
            // advancing only during playback.
            PlaybackState.Builder builder = new PlaybackState.Builder().setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY);
            float speed = playing ? 1.0f : 0.0f;
            int state = playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            mediaSession.setPlaybackState(builder.setState(state, playbackStatus.position, speed).build());
        }
        MediaSession mediaSession2 = this.mediaSession;
        if (mediaSession2 != null) {
            mediaSession2.setMetadata(new MediaMetadata.Builder().putString("android.media.metadata.TITLE", playbackStatus.title).putLong("android.media.metadata.DURATION", playbackStatus.duration).build());
        }
        // Posting under id 5810 replaces the foreground notification from onStartCommand instead
        // of adding a second one.
        getSystemService(NotificationManager.class).notify(5810, buildNotification(playbackStatus));
        return true;
    }

    /**
     * Called even when focus may not be held, for example on pause and destroy. On API 26+ it
     * abandons focus only if a request was stored.
     */
    public final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest audioFocusRequest = this.focusRequest;
            if (audioFocusRequest != null) {
                Api26Helpers.abandonAudioFocusRequest((AudioManager) this.audioManagerHolder.getValue(), audioFocusRequest);
            }
        } else {
            ((AudioManager) this.audioManagerHolder.getValue()).abandonAudioFocus(this.focusChangeListener);
        }
        this.hasAudioFocus = false;
        this.focusRequest = null;
    }

    /**
     * Releases only a held lock, then drops the reference so the next playing refresh creates a
     * new one.
     */
    public final void releaseWakeLock() {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        this.wakeLock = null;
    }

    /**
     * A null status is treated as playing, which is the state at startup: pause button, ongoing
     * flag and fallback title. Only a paused status makes the notification dismissible and offers
     * RESUME.
     */
    public final Notification buildNotification(PlaybackStatus playbackStatus) {
        // SINGLE_TOP brings back an existing MainActivity through onNewIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 5810, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Api26Helpers.createNotificationBuilder(this) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(playbackStatus != null ? playbackStatus.title : "你听").setContentText((playbackStatus == null || playbackStatus.playing) ? "正在播放 · 熄屏后继续" : "已暂停，点击返回你听").setContentIntent(contentIntent).setOnlyAlertOnce(true).setOngoing(playbackStatus == null || playbackStatus.playing).setVisibility(Notification.VISIBILITY_PUBLIC);
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        MediaSession mediaSession = this.mediaSession;
        builder.setStyle(mediaStyle.setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null).setShowActionsInCompactView(0));
        // Request codes 5811 and 5812 keep the play/pause and stop PendingIntents distinct from
        // each other and from the 5810 content intent. FLAG_UPDATE_CURRENT lets the 5811 intent
        // switch between PAUSE and RESUME.
        builder.addAction(new Notification.Action.Builder((playbackStatus == null || playbackStatus.playing) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, (playbackStatus == null || playbackStatus.playing) ? "暂停" : "继续播放", PendingIntent.getService(this, 5811, new Intent(this, ListeningPlaybackService.class).setAction((playbackStatus == null || playbackStatus.playing) ? "wushi.listening.PAUSE" : "wushi.listening.RESUME"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "停止", PendingIntent.getService(this, 5812, new Intent(this, ListeningPlaybackService.class).setAction("wushi.listening.STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        return builder.build();
    }
}
