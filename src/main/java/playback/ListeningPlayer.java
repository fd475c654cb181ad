/*
 * A handle the controller gives out for one prepared player, whose pause and stop act only while
 * it is still the controller's current player.
 */
package playback;

import android.media.MediaPlayer;

import app.channel.ListeningController;

/**
 * The registered listening player: the controller that owns it, its MediaPlayer, the controller
 * generation it was prepared under, and the track title. Calls from a handle that is no longer
 * current (the controller has stopped or moved on to another generation or player) do nothing.
 */
public final class ListeningPlayer {
    public ListeningController controller;
    public MediaPlayer player;
    public int generation;
    public String title;

    /** Pauses the player if it is playing and saves the resume point. */
    public final void pause() {
        ListeningController listeningController = this.controller;
        // Compares controller, generation and player, so a handle from an earlier prepare cannot
        // pause the player that replaced it.
        if (ListeningController.isCurrentPlayer(listeningController, this.generation, this.player)) {
            if (this.player.isPlaying()) {
                this.player.pause();
            }
            // Saved even when the player was already paused.
            listeningController.saveState();
        }
    }

    /** Stops playback through the controller, keeping the resume point. */
    public final void stop() {
        ListeningController listeningController = this.controller;
        if (ListeningController.isCurrentPlayer(listeningController, this.generation, this.player)) {
            listeningController.stopPlayback(true);
        }
    }
}
