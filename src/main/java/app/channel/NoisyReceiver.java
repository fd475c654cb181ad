/*
 * Pauses playback on every broadcast it receives, then releases audio focus and refreshes the
 * service. The intent is never inspected, so the filter used at registration alone decides which
 * events pause.
 */
package app.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brateno.app.ListeningPlaybackService;

import playback.ListeningPlayer;

public final class NoisyReceiver extends BroadcastReceiver {
    public final ListeningPlaybackService service;

    public NoisyReceiver(ListeningPlaybackService service) {
        this.service = service;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        ListeningPlaybackService listeningPlaybackService = this.service;
        ListeningPlayer listeningPlayer = listeningPlaybackService.currentPlayer;
        if (listeningPlayer != null) {
            listeningPlayer.pause();
        }
        listeningPlaybackService.releaseAudioFocus();
        listeningPlaybackService.refreshPlayback();
    }
}
