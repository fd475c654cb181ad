/*
 * Builds one of five values on demand, picked by the kind fixed at construction: a preferences
 * store from a playback controller, a stream over a file, a service's audio manager, a reminder
 * token that has been checked, or the key of the current reminder entry. The target is cast to the
 * type its kind expects, so a mismatched pair fails with a ClassCastException when get is called.
 */
package app.listening.channel;

import android.media.AudioManager;

import com.google.crypto.tink.shaded.protobuf.o0_2;
import com.brateno.app.ListeningPlaybackService;
import com.brateno.app.ReminderAlarmActivity;
import com.brateno.app.ReminderAlarmPlaybackService;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

public final class LazySupplier implements functions.Provider {
    public final int kind;
    public final Object target;

    public LazySupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object get() {
        try {
            switch (kind) {
                case 0:
                    // Mode 0 opens the listening_position preferences privately.
                    return ((PlaybackController) target).context.getSharedPreferences("listening_position", 0);
                case 1:
                    // A missing file throws FileNotFoundException, which the catch rethrows
                    // unchecked.
                    return new FileInputStream((File) target);
                case 2:
                    return ((ListeningPlaybackService) target).getSystemService(AudioManager.class);
                case 3: {
                    // The activity's token is only returned while it matches the stored one
                    String token = ((ReminderAlarmActivity) target).alarmToken;
                    if (token != null) {
                        Map<?, ?> stored = o0_2.f();
                        // A null stored map compares as null, so the non-null token is rejected.
                        if (token.equals(stored != null ? (String) stored.get("token") : null)) {
                            return token;
                        }
                    }
                    return null;
                }
                // Any kind other than 0 to 3 lands here, giving null when no entry is current.
                default: {
                    PlaybackEntry entry = ((ReminderAlarmPlaybackService) target).alarmPlayer.currentEntry;
                    return entry != null ? entry.key : null;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
