/*
 * Handles any MediaPlayer error by stopping the owner's playback with true and returning true, so
 * the error counts as handled.
 */
package app.channel;

import android.media.MediaPlayer;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final ListeningController owner;

    public ErrorListener(ListeningController owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.owner.stopPlayback(true);
        return true;
    }
}
