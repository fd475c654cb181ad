package app.channel;

import android.media.MediaPlayer;

import playback.MediaItem;

/**
 * Reports readiness once after a resume seek, for the player and generation it was created for.
 */
public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final int generation;
    public final MediaItem item;
    public final MediaPlayer player;
    public final ListeningController service;

    public SeekCompleteListener(int i, MediaItem mediaItem, ListeningController packageStore, MediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
        this.service = packageStore;
        this.generation = i;
        this.item = mediaItem;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        ListeningController packageStore = this.service;
        int i = this.generation;
        MediaPlayer mediaPlayer2 = this.player;
        // Does nothing if the store has moved on to another player or generation in the meantime.
        if (!ListeningController.isCurrentPlayer(packageStore, i, mediaPlayer2)) {
            return;
        }
        // Removed first, so a later seek on the same player does not report readiness again.
        mediaPlayer2.setOnSeekCompleteListener(null);
        ListeningController.onPlaybackReady(this.generation, this.item, this.service, this.player);
    }
}
