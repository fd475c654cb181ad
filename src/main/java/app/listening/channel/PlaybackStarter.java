/*
 * Starts one playback request on the controller. If the request is still current, it installs a
 * new MediaPlayer fed from the audio source, wires the prepared, error and completion listeners,
 * arms a delayed task and begins asynchronous preparation. A stale request or a released
 * controller instead closes the source and reports a cancellation through the callback. Any
 * failure during setup passes to the controller's abort.
 */
package app.listening.channel;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;

import org.json.JSONObject;

public final class PlaybackStarter implements Runnable {
    public final PlaybackController controller;
    public final String path;
    public final long delayMs;
    public final String title;
    public final int position;
    public final JSONObject extras;
    public final AudioSource source;
    public final callbacks.PlaybackCallback callback;
    public final int requestId;

    public PlaybackStarter(PlaybackController controller, int requestId, AudioSource audioSource, callbacks.PlaybackCallback playbackCallback, String path, int position, long delayMs, String title, JSONObject extras) {
        this.controller = controller;
        this.requestId = requestId;
        this.source = audioSource;
        this.callback = playbackCallback;
        this.path = path;
        this.position = position;
        this.delayMs = delayMs;
        this.title = title;
        this.extras = extras;
    }

    @Override
    public final void run() {
        // Proceeds only while the controller is not released and its active request id still
        // equals this starter's id.
        if (!this.controller.released && this.controller.activeRequestId == this.requestId) {
            try {
                this.controller.audioSource = this.source;
                this.controller.currentPath = this.path;
                this.controller.currentPosition = this.position;
                MediaPlayer mediaPlayer = new MediaPlayer();
                // The player is stored before its listeners are attached, so PreparedListener's
                // identity check matches only this player.
                this.controller.mediaPlayer = mediaPlayer;
                this.controller.pendingCallback = this.callback;
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mediaPlayer.setDataSource(new StreamDataSource(this.source));
                mediaPlayer.setOnPreparedListener(new PreparedListener(this.controller, this.path, this.title, this.position, this.extras));
                mediaPlayer.setOnErrorListener(new ErrorListener(this.controller, 1));
                mediaPlayer.setOnCompletionListener(new CompletionListener(this.controller, 1));
                // Example: delayMs 15000 at elapsed time 100000 gives timeoutAt 115000, which
                // matches when the task posted below runs.
                this.controller.timeoutAt = SystemClock.elapsedRealtime() + this.delayMs;
                Handler handler = this.controller.handler;
                // Clears every pending message so a task posted for an earlier request cannot fire
                // during this one.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new tasks.DelayedTask(2, this.controller), this.delayMs);
                // Called last so every listener is in place before preparation can finish.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                this.controller.abort(true);
            }
        } else {
            this.source.close();
            this.callback.error("play_cancelled", "播放已取消", null);
        }
    }
}
