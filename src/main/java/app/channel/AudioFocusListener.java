package app.channel;

import android.media.AudioManager;

import com.brateno.app.ListeningPlaybackService;

import playback.ListeningPlayer;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final ListeningPlaybackService service;

    public AudioFocusListener(ListeningPlaybackService service) {
        this.service = service;
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int focusChange) {
        // Any value other than AUDIOFOCUS_GAIN, including transient or duck losses, pauses and
        // gives up focus. Regaining focus never resumes playback.
        if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
            ListeningPlaybackService listeningPlaybackService = this.service;
            ListeningPlayer listeningPlayer = listeningPlaybackService.currentPlayer;
            if (listeningPlayer != null) {
                listeningPlayer.pause();
            }
            listeningPlaybackService.releaseAudioFocus();
            listeningPlaybackService.refreshPlayback();
        }
    }
}
