/*
 * Handles a MediaPlayer error for the reminder service. The failed player is released, and the
 * service then either plays a system default sound in its place or reports an audio failure.
 */
package app.channel;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.brateno.app.ReminderAlarmPlaybackService;

public final class ErrorFallbackListener implements MediaPlayer.OnErrorListener {

    public final ReminderAlarmPlaybackService service;
    public final boolean fallbackAllowed;
    public final Uri currentUri;

    public ErrorFallbackListener(ReminderAlarmPlaybackService service, boolean fallbackAllowed, Uri uri) {
        this.service = service;
        this.fallbackAllowed = fallbackAllowed;
        this.currentUri = uri;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        ReminderAlarmPlaybackService service = this.service;
        // Errors from a player that is no longer the service's current one are swallowed without
        // any action.
        if (service.mediaPlayer == mediaPlayer) {
            Log.e("ReminderPlayback", "Alarm audio failed: " + what + "/" + extra);
            mediaPlayer.release();
            if (service.mediaPlayer == mediaPlayer) {
                service.mediaPlayer = null;
            }
            // Prefer the default alarm sound, then the default notification sound.
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (defaultUri == null) {
                defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            // The fallback is skipped when it is disabled, when no default sound exists, or when
            // the default is the URI that just failed, so the same failing sound is never retried.
            if (!this.fallbackAllowed || defaultUri == null || defaultUri.equals(this.currentUri)) {
                service.showAudioFailure();
            } else {
                service.playAlarmSound(false, defaultUri);
            }
        }
        // Returning true tells MediaPlayer that the error is handled, so its completion listener
        // is not called afterwards.
        return true;
    }
}
