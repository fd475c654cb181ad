/*
 * Creates a MediaPlayer for one track and starts preparing it, with the audio read through a
 * ChunkMediaDataSource over the given reader. run first checks that the controller is not stopped
 * and that its generation still equals the one captured at construction. Only then does it put the
 * reader, package id, track number, player and pending result on the shared controller, attach the
 * prepared, error and completion listeners, arm the deadline and call prepareAsync. A stale or
 * stopped request closes the reader instead and fails the callback with play_cancelled.
 */
package app.channel;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodChannel;
import runnables.DelayedRunnable;

import org.json.JSONObject;

public final class PlayerPrepareTask implements Runnable {
    public final String packageId;
    public final MethodChannel.Result callback;
    public final long validForMillis;
    public final int generation;
    public final JSONObject track;
    public final ListeningController owner;
    public final EncryptedAudioReader reader;
    public final int trackNumber;
    public final String manifestSha256;

    public PlayerPrepareTask(ListeningController owner, int generation, EncryptedAudioReader reader, MethodChannel.Result callback, String packageId, int trackNumber, long validForMillis, String manifestSha256, JSONObject track) {
        this.owner = owner;
        this.generation = generation;
        this.reader = reader;
        this.callback = callback;
        this.packageId = packageId;
        this.trackNumber = trackNumber;
        this.validForMillis = validForMillis;
        this.manifestSha256 = manifestSha256;
        this.track = track;
    }

    @Override
    public final void run() {
        ListeningController owner = this.owner;
        boolean released = owner.stopped;
        EncryptedAudioReader reader = this.reader;
        // Only start if the store is alive and no newer request has replaced this one
        if (!released && owner.generation == this.generation) {
            try {
                // From here the controller holds this request's reader and player, so stopPlayback
                // in the catch below and the attached listeners act on this request.
                owner.reader = reader;
                owner.packageId = this.packageId;
                owner.trackNumber = this.trackNumber;
                MediaPlayer player = new MediaPlayer();
                owner.player = player;
                owner.pendingPlayResult = this.callback;
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                player.setDataSource(new ChunkMediaDataSource(reader));
                player.setOnPreparedListener(new PlayerPreparedListener(owner, this.packageId, this.manifestSha256, this.trackNumber, this.track));
                player.setOnErrorListener(new ErrorListener(owner));
                player.setOnCompletionListener(new CompletionListener(2, owner));
                // playbackDeadline and the posted DelayedRunnable use the same delay, so both mark the same
                // deadline.
                owner.playbackDeadline = SystemClock.elapsedRealtime() + this.validForMillis;
                // Clears every pending callback and message on the main handler, including any
                // earlier deadline, before posting the new one; with validForMillis 30000 the
                // DelayedRunnable fires 30 s after this point.
                owner.mainHandler.removeCallbacksAndMessages(null);
                owner.mainHandler.postDelayed(new DelayedRunnable(2, owner), this.validForMillis);
                player.prepareAsync();
            } catch (Exception e) {
                // Any failure while configuring, such as setDataSource throwing, goes through the
                // same stop path that player errors use.
                owner.stopPlayback(true);
            }
        } else {
            // The reader was never handed to the controller on this branch, so this task closes it
            // itself.
            reader.close();
            this.callback.error("play_cancelled", "播放已取消", null);
        }
    }
}
