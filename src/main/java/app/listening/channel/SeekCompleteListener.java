/*
 * Finishes a seek on one player when it completes, but only while the controller still treats that
 * token and that player as current.
 */
package app.listening.channel;

import android.media.MediaPlayer;

public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final MediaPlayer player;
    public final PlaybackController controller;
    public final int seekToken;
    public final sessions.PlaybackSession session;

    public SeekCompleteListener(int seekToken, sessions.PlaybackSession session, PlaybackController controller, MediaPlayer player) {
        this.player = player;
        this.controller = controller;
        this.seekToken = seekToken;
        this.session = session;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        int token = this.seekToken;
        sessions.PlaybackSession session = this.session;
        PlaybackController controller = this.controller;
        MediaPlayer player = this.player;
        if (PlaybackController.isSeekCurrent(controller, token, player)) {
            // Detaches itself first so it does not run again for this player, then lets the
            // controller complete the seek with its session.
            player.setOnSeekCompleteListener(null);
            PlaybackController.completeSeek(token, session, controller, player);
        }
    }
}
