/*
 * Supplies a lazily computed value chosen by kind from the source object. Kind 0 gives the
 * controller activity's private listening_position preferences, 1 a FileInputStream on a File, and
 * 2 the AudioManager of a ListeningPlaybackService. Kind 3 gives an alarm activity's token, but
 * only while that token matches the current alarm. Any other kind gives the token of the reminder
 * service's current playback request, or null. Checked exceptions such as FileNotFoundException
 * are rethrown unchanged through sneakyThrow, because Function0.invoke declares none.
 */
package app.channel;

import android.content.Context;
import android.media.AudioManager;

import kotlin.jvm.functions.Function0;
import playback.PlaybackRequest;
import reminders.ReminderPlayback;

import com.brateno.app.ListeningPlaybackService;
import com.brateno.app.ReminderAlarmActivity;
import com.brateno.app.ReminderAlarmPlaybackService;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

public final class ServiceLookup implements Function0 {
    public final int kind;
    public final Object source;

    public ServiceLookup(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    return ((ListeningController) this.source).activity.getSharedPreferences("listening_position", Context.MODE_PRIVATE);
                case 1:
                    return new FileInputStream((File) this.source);
                case 2:
                    return ((ListeningPlaybackService) this.source).getSystemService(AudioManager.class);
                case 3: {
                    String token = ((ReminderAlarmActivity) this.source).token;
                    if (token != null) {
                        // Only valid while it matches the token of the currently active alarm
                        Map currentAlarm = ReminderPlayback.currentAlarm();
                        // With no current alarm the token is compared against null; equals returns
                        // false for that, so the result is null.
                        if (token.equals(currentAlarm != null ? (String) currentAlarm.get("token") : null)) {
                            return token;
                        }
                    }
                    return null;
                }
                default: {
                    PlaybackRequest playbackRequest = ((ReminderAlarmPlaybackService) this.source).playbackState.current;
                    if (playbackRequest != null) {
                        return playbackRequest.token;
                    }
                    return null;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be rethrown without being declared; the
     * RuntimeException return type only lets callers write throw to end the branch.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
