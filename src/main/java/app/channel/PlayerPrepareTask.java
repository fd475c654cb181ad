package app.channel;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;

import result.ImageResultCallback;
import runnables.DelayedRunnable;

import org.json.JSONObject;

/**
 * Starts preparing a MediaPlayer for a queued request, or cancels the request when it is stale.
 */
public final class PlayerPrepareTask implements Runnable {
    public final String trackToken;
    public final ImageResultCallback callback;
    public final long delayMillis;
    public final int generation;
    public final JSONObject metadata;
    public final ListeningController owner;
    public final EncryptedAudioReader source;
    public final int startPosition;
    public final String tag;

    public PlayerPrepareTask(ListeningController packageStore, int i, EncryptedAudioReader audioChunkReader, ImageResultCallback imageResultCallback, String str, int i2, long j, String str2, JSONObject jSONObject) {
        this.owner = packageStore;
        this.generation = i;
        this.source = audioChunkReader;
        this.callback = imageResultCallback;
        this.trackToken = str;
        this.startPosition = i2;
        this.delayMillis = j;
        this.tag = str2;
        this.metadata = jSONObject;
    }

    @Override
    public final void run() {
        String trackToken = this.trackToken;
        int startPosition = this.startPosition;
        long delayMillis = this.delayMillis;
        String tag = this.tag;
        JSONObject metadata = this.metadata;
        ListeningController owner = this.owner;
        boolean released = owner.stopped;
        EncryptedAudioReader source = this.source;
        ImageResultCallback callback = this.callback;
        // Only start if the store is alive and no newer request has replaced this one
        if (!released && owner.generation == this.generation) {
            try {
                owner.reader = source;
                owner.packId = trackToken;
                owner.attempt = startPosition;
                MediaPlayer player = new MediaPlayer();
                // The player is stored before the listeners are set, because the prepared listener
                // acts only while owner.player is this player.
                owner.player = player;
                owner.eventSink = callback;
                // Usage 1 is USAGE_MEDIA and content type 2 is CONTENT_TYPE_MUSIC.
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build());
                player.setDataSource(new ChunkMediaDataSource(source));
                player.setOnPreparedListener(new PreparedListener2(owner, trackToken, tag, startPosition, metadata));
                player.setOnErrorListener(new ErrorListener(owner));
                player.setOnCompletionListener(new CompletionListener(2, owner));
                // seekTarget and the posted DelayedRunnable use the same delay, so both mark the same
                // deadline.
                owner.seekTarget = SystemClock.elapsedRealtime() + delayMillis;
                Handler handler = owner.mainHandler;
                // Clears every pending callback and message on the main handler, not only earlier
                // timeouts.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new DelayedRunnable(2, owner), delayMillis);
                // Called last, so the listeners and the timeout are in place before preparation
                // can finish.
                player.prepareAsync();
            } catch (Exception e) {
                // Any setup failure stops playback through the owner with the flag set to true.
                owner.stopPlayback(true);
            }
        } else {
            // No player will own the reader, so it is closed here and the caller gets
            // play_cancelled.
            source.close();
            callback.error("play_cancelled", "播放已取消", null);
        }
    }
}
