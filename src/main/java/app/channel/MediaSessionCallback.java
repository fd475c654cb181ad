/*
 * Maps media session transport commands onto the playback service. Pause pauses the current
 * player, releases audio focus and refreshes the service. Play hands off to startPlayback, and
 * stop stops the player and then ends the service.
 */
package app.channel;

import android.media.session.MediaSession;

import com.brateno.app.ListeningPlaybackService;

import playback.ListeningPlayer;

public final class MediaSessionCallback extends MediaSession.Callback {
    public final ListeningPlaybackService service;

    public MediaSessionCallback(ListeningPlaybackService service) {
        this.service = service;
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onPause() {
        // With no current player, only the focus release and the refresh run.
        ListeningPlaybackService listeningPlaybackService = this.service;
        ListeningPlayer listeningPlayer = listeningPlaybackService.currentPlayer;
        if (listeningPlayer != null) {
            listeningPlayer.pause();
        }
        listeningPlaybackService.releaseAudioFocus();
        listeningPlaybackService.refreshPlayback();
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onPlay() {
        this.service.startPlayback();
    }

    @Override // android.media.session.MediaSession.Callback
    public final void onStop() {
        ListeningPlaybackService listeningPlaybackService = this.service;
        ListeningPlayer listeningPlayer = listeningPlaybackService.currentPlayer;
        if (listeningPlayer != null) {
            listeningPlayer.stop();
        }
        // This path stops the service without calling releaseAudioFocus or refreshPlayback itself.
        listeningPlaybackService.stopSelf();
    }
}
