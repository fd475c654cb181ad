package app.channel;

import android.media.MediaPlayer;
import android.util.Log;

import com.brateno.app.ListeningPlaybackService;
import com.brateno.app.ReminderAlarmPlaybackService;

import kotlin.jvm.internal.Intrinsics;
import playback.MediaItem;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final ReminderAlarmPlaybackService service;
    public final String soundKey;

    public PreparedListener(ReminderAlarmPlaybackService service, String str) {
        this.service = service;
        this.soundKey = str;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        ReminderAlarmPlaybackService service = this.service;
        // Ignore a player that has since been replaced, or playback that is no longer valid.
        if (service.mediaPlayer != mediaPlayer || !service.isPlaybackValid()) {
            return;
        }
        try {
            // Pause other listening playback and give up its audio focus before the alarm sound
            // starts.
            ListeningPlaybackService listeningPlaybackService = ListeningPlaybackService.instance;
            if (listeningPlaybackService != null) {
                MediaItem player = listeningPlaybackService.playerHolder;
                if (player != null) {
                    player.pause();
                }
                listeningPlaybackService.releaseAudioFocus();
                listeningPlaybackService.refreshPlayback();
            }
            mediaPlayer.start();
            ReminderPlaybackState reminderPlaybackState = service.playbackState;
            String soundKey = this.soundKey;
            reminderPlaybackState.getClass();
            // Marks the spec started only if this sound still belongs to the current spec and that
            // spec rings. Otherwise the start timeout may still stop it.
            if (Intrinsics.areEqual(reminderPlaybackState.current == null ? null : reminderPlaybackState.current.token, soundKey) && Intrinsics.areEqual(reminderPlaybackState.current != null ? reminderPlaybackState.current.mode : null, "ring")) {
                reminderPlaybackState.started = true;
            }
            // Audio began, so the pending start timeout is cancelled.
            Runnable runnable = service.timeoutTask;
            if (runnable != null) {
                service.handler.removeCallbacks(runnable);
            }
            service.timeoutTask = null;
            Log.i("ReminderPlayback", "Alarm audio started");
            // Volume-key routing starts on the next handler turn.
            service.handler.post(new DelayedAlarmTask(service, soundKey, 1));
        } catch (RuntimeException e) {
            ReminderAlarmPlaybackService service2 = this.service;
            Log.e("ReminderPlayback", "Unable to start alarm audio", e);
            service2.showAudioFailure();
        }
    }
}
