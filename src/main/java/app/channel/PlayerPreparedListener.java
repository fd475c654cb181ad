/*
 * Runs when a MediaPlayer finishes preparing a track. If the player is still the controller's
 * current one, it marks the controller active under a track identity and wraps the player in a
 * ListeningPlayer tagged with the controller's generation. It then compares that identity with the
 * one saved in preferences to pick a resume position. Readiness goes to
 * ListeningController.onPlaybackReady, either directly or through a SeekCompleteListener after
 * seeking.
 */
package app.channel;

import android.content.SharedPreferences;
import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;
import playback.ListeningPlayer;

import org.json.JSONObject;

/**
 * Finishes a prepare. It records the track identity, builds the ListeningPlayer and resumes a saved
 * position when one applies.
 */
public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final String packageId;
    public final JSONObject track;
    public final ListeningController owner;
    public final int trackNumber;
    /**
     * Forms the identity together with packageId and trackNumber, so the same package id and track
     * under another digest do not match the saved position.
     */
    public final String manifestSha256;

    public PlayerPreparedListener(ListeningController owner, String packageId, String manifestSha256, int trackNumber, JSONObject track) {
        this.owner = owner;
        this.packageId = packageId;
        this.manifestSha256 = manifestSha256;
        this.trackNumber = trackNumber;
        this.track = track;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        try {
            ListeningController owner = this.owner;
            // Ignores callbacks from a player that has since been replaced.
            if (owner.player == mediaPlayer) {
                // Joins package id, manifest digest and track number, for example "abc:x:1".
                String trackIdentity = this.packageId + ":" + this.manifestSha256 + ":" + this.trackNumber;
                // getString throws if "title" is missing, and the exception escapes the listener.
                String title = this.track.getString("title");
                // Controller state changes only after the title read succeeds, so a missing title
                // leaves it untouched.
                owner.active = true;
                owner.identity = trackIdentity;
                // The generation is captured now so that the ListeningPlayer and the readiness
                // callback can later be told apart from a newer prepare.
                int generation = owner.generation;
                ListeningPlayer item = new ListeningPlayer();
                item.controller = owner;
                item.player = mediaPlayer;
                item.generation = generation;
                item.title = title;
                owner.currentItem = item;
                String savedIdentity = ((SharedPreferences) owner.preferences.getValue()).getString("identity", null);
                // Equals trackIdentity, set just above.
                String currentIdentity = owner.identity;
                SharedPreferences preferences = (SharedPreferences) owner.preferences.getValue();
                int resumePosition = 0;
                // An absent saved position reads as 0, which never resumes.
                int savedPosition = preferences.getInt("position", 0);
                int duration = mediaPlayer.getDuration();
                // Resume only the same track, and not within its last second
                if (Intrinsics.areEqual(savedIdentity, currentIdentity) && savedPosition > 0) {
                    // For a 60000 ms track, a saved 58000 resumes, but 59000 or later starts from
                    // 0.
                    duration -= 1000;
                    if (savedPosition < duration) {
                        resumePosition = savedPosition;
                    }
                }
                // When resuming, readiness is reported only after the seek completes. Otherwise it
                // is reported at once.
                if (resumePosition > 0) {
                    // The listener is set before seekTo so the completion callback cannot be
                    // missed, and it carries the same four values as the direct call below.
                    mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(generation, item, owner, mediaPlayer));
                    mediaPlayer.seekTo(resumePosition);
                } else {
                    ListeningController.onPlaybackReady(generation, item, owner, mediaPlayer);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows without wrapping, so checked exceptions leave onPrepared unchanged even
            // though the interface declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as an unchecked type and the cast is erased, so any Throwable can be thrown
     * from a method that declares no checked exceptions.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
