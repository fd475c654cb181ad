/*
 * Stops the reminder for its token when a MediaPlayer finishes, but only if that player is still
 * the service's current one.
 */
package app.channel;

import android.media.MediaPlayer;

import com.brateno.app.ReminderAlarmPlaybackService;

public final class CompletionStopListener implements MediaPlayer.OnCompletionListener {
    public final ReminderAlarmPlaybackService service;
    public final String token;

    public CompletionStopListener(ReminderAlarmPlaybackService service, String token) {
        this.service = service;
        this.token = token;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A player that has been replaced since this listener was attached is ignored, so an old
        // completion cannot stop a newer reminder.
        if (this.service.mediaPlayer == mediaPlayer) {
            this.service.stopReminderByToken(this.token);
        }
    }
}
