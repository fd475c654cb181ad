package app.channel;

import android.media.MediaPlayer;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final ListeningController owner;

    public ErrorListener(ListeningController packageStore) {
        this.owner = packageStore;
    }

    /**
     * Always stops playback. Returning true marks the error as handled, so MediaPlayer does not
     * also call the completion listener.
     */
    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        this.owner.stopPlayback(true);
        return true;
    }
}
