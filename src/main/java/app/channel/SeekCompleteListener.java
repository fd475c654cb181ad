/*
 * Waits for a seek on one player to finish, then reports the player ready through
 * ListeningController.onPlaybackReady, but only if isCurrentPlayer confirms that the captured
 * generation and player are still current.
 */
package app.channel;

import android.media.MediaPlayer;

import playback.ListeningPlayer;

public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final int generation;
    public final ListeningPlayer item;
    public final MediaPlayer player;
    public final ListeningController controller;

    public SeekCompleteListener(int generation, ListeningPlayer item, ListeningController controller, MediaPlayer player) {
        this.player = player;
        this.controller = controller;
        this.generation = generation;
        this.item = item;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        if (!ListeningController.isCurrentPlayer(this.controller, this.generation, this.player)) {
            return;
        }
        // The listener is removed before readiness is signalled, so a later seek on the same
        // player does not fire it again.
        this.player.setOnSeekCompleteListener(null);
        ListeningController.onPlaybackReady(this.generation, this.item, this.controller, this.player);
    }
}
