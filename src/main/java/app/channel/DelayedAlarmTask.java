/*
 * A Runnable for the service's handler that does one of two jobs, chosen by kind. Kind 0 stops the
 * reminder only if its token is still current and the state was never marked started. Any other
 * kind attaches volume controls for the token, using the current request's title.
 */
package app.channel;

import com.brateno.app.ReminderAlarmPlaybackService;

import kotlin.jvm.internal.Intrinsics;
import playback.PlaybackRequest;

public final class DelayedAlarmTask implements Runnable {
    public final int kind;
    public final ReminderAlarmPlaybackService service;
    public final String token;

    public DelayedAlarmTask(ReminderAlarmPlaybackService service, String token, int kind) {
        this.kind = kind;
        this.service = service;
        this.token = token;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ReminderPlaybackState reminderPlaybackState = this.service.playbackState;
                // A null current request yields a null token, and a null token matches only a task
                // whose own token is null.
                if (Intrinsics.areEqual(reminderPlaybackState.current == null ? null : reminderPlaybackState.current.token, this.token) && !reminderPlaybackState.started) {
                    this.service.stopReminderByToken(this.token);
                }
                return;
            }
            default: {
                PlaybackRequest spec = this.service.playbackState.current;
                String title = spec != null ? spec.title : null;
                // A missing request or a null title falls back to an empty title rather than
                // passing null.
                this.service.applyVolumeControls(this.token, title == null ? "" : title);
                return;
            }
        }
    }
}
