/*
 * Starts reminder audio once the MediaPlayer is prepared. It first pauses any listening player and
 * releases that player's audio focus, then starts this player. It marks the state started for a
 * ring-mode request with the same token and cancels the pending timeout. Finally it posts a task
 * that attaches volume controls. Runtime failures go to the service's audio-failure path.
 */
package app.channel;

import android.media.MediaPlayer;
import android.util.Log;

import com.brateno.app.ListeningPlaybackService;
import com.brateno.app.ReminderAlarmPlaybackService;

import kotlin.jvm.internal.Intrinsics;
import playback.ListeningPlayer;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final ReminderAlarmPlaybackService service;
    public final String token;

    public PreparedListener(ReminderAlarmPlaybackService service, String token) {
        this.service = service;
        this.token = token;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        ReminderAlarmPlaybackService service = this.service;
        // A prepare is ignored for a replaced player, or when the service reports that playback is
        // no longer valid.
        if (service.mediaPlayer != mediaPlayer || !service.isPlaybackValid()) {
            return;
        }
        try {
            // The listening player is paused and its focus released before start, so the two do
            // not play at the same time.
            ListeningPlaybackService listeningPlaybackService = ListeningPlaybackService.instance;
            if (listeningPlaybackService != null) {
                ListeningPlayer player = listeningPlaybackService.currentPlayer;
                if (player != null) {
                    player.pause();
                }
                listeningPlaybackService.releaseAudioFocus();
                listeningPlaybackService.refreshPlayback();
            }
            mediaPlayer.start();
            ReminderPlaybackState reminderPlaybackState = service.playbackState;
            // Only a ring-mode request whose token matches this listener's token sets started;
            // other modes leave it false.
            if (Intrinsics.areEqual(reminderPlaybackState.current == null ? null : reminderPlaybackState.current.token, this.token) && Intrinsics.areEqual(reminderPlaybackState.current != null ? reminderPlaybackState.current.mode : null, "ring")) {
                reminderPlaybackState.started = true;
            }
            // Audio has started, so the timeout is cancelled; the field is cleared even when no
            // timeout was set.
            Runnable timeoutTask = service.timeoutTask;
            if (timeoutTask != null) {
                service.handler.removeCallbacks(timeoutTask);
            }
            service.timeoutTask = null;
            Log.i("ReminderPlayback", "Alarm audio started");
            // Volume controls are attached on a later handler turn, after start has returned,
            // using DelayedAlarmTask kind 1.
            service.handler.post(new DelayedAlarmTask(service, this.token, 1));
        } catch (RuntimeException e) {
            Log.e("ReminderPlayback", "Unable to start alarm audio", e);
            service.showAudioFailure();
        }
    }
}
