/*
 * Opens one track of a stored package for playback on a background thread. It checks the validity
 * window and the stored package's digest, finds the track by number in the manifest's tracks
 * array, and builds an EncryptedAudioReader over that track's byte range with a key and a nonce
 * prefix decoded from hex. The reader is handed to PlayerPrepareTask on the UI thread along with
 * generation and the track. Any failure closes a reader that was already built and posts
 * ActivityTask to the callback instead.
 */
package app.channel;

import tasks.ActivityTask;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/* ── 后台：解析音频包、查找曲目、建立分块读取器 ─────────────── */
public final class TrackChunkLoader implements Runnable {
    /**
     * Handed to both the reader and PlayerPrepareTask.
     */
    public final long validForMillis;
    public final ListeningController controller;
    public final String packageId;
    public final String manifestSha256;
    public final String key;
    public final int trackNumber;
    /**
     * Passed unchanged to PlayerPrepareTask.
     */
    public final int generation;
    public final MethodChannel.Result callback;

    public TrackChunkLoader(long validForMillis, ListeningController controller,
                            String packageId, String manifestSha256, String key,
                            int trackNumber, int generation,
                            MethodChannel.Result callback) {
        this.validForMillis = validForMillis;
        this.controller = controller;
        this.packageId = packageId;
        this.manifestSha256 = manifestSha256;
        this.key = key;
        this.trackNumber = trackNumber;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        JSONObject track = null;
        EncryptedAudioReader reader = null;
        try {
            // validForMillis must be in the range 1 to 90000.
            if (!(1 <= validForMillis && validForMillis < 90001)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            File packageFile = controller.fileForId(packageId);
            // Always the file fileForId maps packageId to; a parse failure goes to the catch.
            ParsedPackage parsed = ListeningController.parsePack(packageFile);
            boolean digestMatches = false;
            // The stored package's digest must match manifestSha256, otherwise loading is refused.
            if (Intrinsics.areEqual(parsed.digest, manifestSha256)) {
                digestMatches = true;
            }
            if (!digestMatches) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            JSONArray jsonArray = parsed.json.getJSONArray("tracks");
            IntRange range = RangesKt.until(0, jsonArray.length());
            ArrayList<JSONObject> tracks = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
            Iterator rangeIter = range.iterator();
            while (((IntIterator) rangeIter).hasNext()) {
                tracks.add(jsonArray.getJSONObject(((IntIterator) rangeIter).nextInt()));
            }
            Iterator<JSONObject> it = tracks.iterator();
            while (it.hasNext()) {
                JSONObject candidate = it.next();
                // The first track whose number equals trackNumber wins and later duplicates are
                // ignored; getInt throws when an entry has no number, which ends in the failure
                // path.
                if (candidate.getInt("number") == trackNumber) {
                    track = candidate;
                    break;
                }
            }
            if (track != null) {
                // hexToBytes is given 32 for the key and 8 for the nonce prefix; malformed hex
                // ends in the catch.
                byte[] keyBytes = ListeningController.hexToBytes(32, key);
                long payloadStart = parsed.payloadStart;
                // size and offset come from the track entry, while payloadStart comes from the
                // parsed package.
                long byteLength = track.getLong("size");
                long byteOffset = track.getLong("offset");
                String noncePrefixHex = track.getString("noncePrefix");
                Intrinsics.checkNotNullExpressionValue(noncePrefixHex, "getString(...)");
                byte[] noncePrefix = ListeningController.hexToBytes(8, noncePrefixHex);
                reader = new EncryptedAudioReader(packageFile,
                        payloadStart, packageId,
                        trackNumber, byteLength,
                        byteOffset,
                        noncePrefix,
                        keyBytes,
                        new ValueSupplier(0),
                        validForMillis);
                // The local key array is zeroed once the reader has been constructed.
                ArraysKt.fill(keyBytes, (byte) 0, 0, keyBytes.length);
                controller.activity.runOnUiThread(new PlayerPrepareTask(controller,
                        generation, reader,
                        callback, packageId, trackNumber,
                        validForMillis,
                        manifestSha256, track));
                // Returning here skips the throw below, which is reached only when no track
                // matched.
                return;
            }
            throw new IllegalArgumentException("Required value was null.");
        } catch (Exception e) {
            // reader is non-null only when the failure came after it was constructed, e.g. while
            // posting to the UI thread.
            if (reader != null) {
                reader.close();
            }
            // Every failure, including an out-of-range validity, a digest mismatch, a missing
            // track, bad hex or bad JSON, reaches the callback through ActivityTask on the UI
            // thread.
            controller.activity.runOnUiThread(new ActivityTask(5, callback));
        }
    }
}
