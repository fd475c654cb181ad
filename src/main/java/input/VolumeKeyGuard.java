/*
 * Decides for each volume key event whether to consume it. The first key-down of a new press stops
 * the active reminder if there is one, and every later event of that press gets the same answer.
 */
package input;

import app.channel.Press;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.LinkedHashMap;

/**
 * Volume-key guard: a volume up or down press stops the active reminder. tokenSupplier gives the
 * token of the reminder to stop (null when none), stopFn stops it. Each key's last press is kept in
 * presses until the owner clears it (onStop); the repeats and the key-up of a consumed press are
 * consumed too, so the volume does not move.
 */
public final class VolumeKeyGuard {
    public final Function0 tokenSupplier;
    public final Function1 stopFn;
    /**
     * Keyed by key code, so each volume key remembers only its latest press.
     */
    public final LinkedHashMap<Integer, Press> presses = new LinkedHashMap<>();

    public VolumeKeyGuard(Function0 tokenSupplier, Function1 stopFn) {
        this.tokenSupplier = tokenSupplier;
        this.stopFn = stopFn;
    }

    /**
     * Returns true when the key is consumed.
     */
    public boolean handleKey(int keyCode, long downTime, int action, int repeatCount) {
        // 24 is KEYCODE_VOLUME_UP, 25 KEYCODE_VOLUME_DOWN.
        if (keyCode != 24 && keyCode != 25) {
            return false;
        }
        Press press = presses.get(keyCode);
        // All events of one physical press share its downTime.
        if (press != null && press.downTime == downTime) {
            // A repeat or the key-up of a press already seen gets the same answer as its key-down.
            return press.consumed;
        }
        // 0 is ACTION_DOWN. A key-up without its key-down, or a held key whose first key-down came
        // before this guard saw it, passes through.
        if (action != 0 || repeatCount != 0) {
            return false;
        }
        Object token = tokenSupplier.invoke();
        if (token == null) {
            // Recorded as not consumed, so this press keeps passing through even if a reminder
            // starts while the key is held.
            presses.put(keyCode, new Press(downTime, false));
            return false;
        }
        // For example, a key-down with a token stops that reminder and returns true, and its
        // repeats and key-up then also return true through the stored Press.
        stopFn.invoke(token);
        presses.put(keyCode, new Press(downTime, true));
        return true;
    }
}
