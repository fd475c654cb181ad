/*
 * Handles MediaPlayer completion according to kind. Kinds 0 and 1 both treat the target as a
 * MainActivity and release its player. Any other kind treats the target as a ListeningController
 * and stops playback with false.
 */
package app.channel;

import android.media.MediaPlayer;

import com.brateno.app.MainActivity;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {

    public final int kind;
    public final Object target;

    public CompletionListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCompletion(final MediaPlayer mediaPlayer) {
        // The cast of target depends on kind, so a kind paired with the wrong kind of target
        // throws ClassCastException when playback completes.
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                activity.releasePlayer();
                return;
            }

            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.releasePlayer();
                return;
            }

            default:
                ListeningController listeningController = (ListeningController) target;
                listeningController.stopPlayback(false);
                return;
        }
    }
}
