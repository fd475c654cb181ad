/*
 * Handles the end of asynchronous preparation for the player that PlaybackStarter created, passing
 * it to the controller with a key and a title. A callback from a player the controller no longer
 * holds is ignored.
 */
package app.listening.channel;

import android.media.MediaPlayer;

import org.json.JSONObject;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final PlaybackController controller;
    public final String artist;
    public final String album;
    public final int trackId;
    public final JSONObject metadata;

    public PreparedListener(PlaybackController controller, String artist, String album, int trackId, JSONObject metadata) {
        this.controller = controller;
        this.artist = artist;
        this.album = album;
        this.trackId = trackId;
        this.metadata = metadata;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        try {
            PlaybackController controller = this.controller;
            if (controller.mediaPlayer != mediaPlayer) {
                return;
            }
            // The fields receive PlaybackStarter's path, title and position, so a.mp3, Intro and
            // 30 give the key a.mp3:Intro:30.
            String key = this.artist + ":" + this.album + ":" + this.trackId;
            // Throws JSONException when title is absent, and the catch rethrows it unchecked.
            String string = this.metadata.getString("title");
            controller.startPrepared(mediaPlayer, key, string);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
