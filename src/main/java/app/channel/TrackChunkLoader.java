package app.channel;

import tasks.ActivityTask;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import result.ImageResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/* ── 后台：解析音频包、查找曲目、建立分块读取器 ─────────────── */
public final class TrackChunkLoader implements Runnable {
    public final long chunkCount;
    public final ListeningController store;
    public final String packageId;
    public final String expectedId;
    public final String key;
    public final int trackNumber;
    public final int requestCode;
    public final ImageResultCallback callback;

    public TrackChunkLoader(long chunkCount, ListeningController store,
                            String packageId, String expectedId, String key,
                            int trackNumber, int requestCode,
                            ImageResultCallback callback) {
        this.chunkCount = chunkCount;
        this.store = store;
        this.packageId = packageId;
        this.expectedId = expectedId;
        this.key = key;
        this.trackNumber = trackNumber;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String str = packageId;
        String str2 = expectedId;
        String str3 = key;
        int i = requestCode;
        long max = chunkCount;
        ImageResultCallback callback = this.callback;
        ListeningController pkg = store;
        Object obj = null;
        EncryptedAudioReader audioChunkReader = null;
        try {
            // chunkCount must be in the range 1 to 90000.
            if (!(1 <= max && max < 90001)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            File packageFile = pkg.fileForId(str);
            ParsedPackage a = ListeningController.parsePack(packageFile);
            boolean z = false;
            // The stored package's digest must match expectedId, otherwise loading is refused.
            if (Intrinsics.areEqual(a.digest, str2)) {
                z = true;
            }
            if (!z) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            JSONArray jsonArray = a.json.getJSONArray("tracks");
            IntRange range = RangesKt.until(0, jsonArray.length());
            ArrayList<JSONObject> tracks = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
            Iterator rangeIter = range.iterator();
            while (((IntIterator) rangeIter).hasNext()) {
                tracks.add(jsonArray.getJSONObject(((IntIterator) rangeIter).nextInt()));
            }
            // The first track with the requested number wins; later duplicates are ignored.
            Iterator<JSONObject> it = tracks.iterator();
            while (it.hasNext()) {
                JSONObject candidate = it.next();
                if (candidate.getInt("number") == trackNumber) {
                    obj = candidate;
                    break;
                }
            }
            if (obj != null) {
                JSONObject track = (JSONObject) obj;
                // The key is decoded with an expected length of 32 bytes and the nonce prefix with
                // 8.
                byte[] keyBytes = ListeningController.hexToBytes(32, str3);
                long payloadStart = a.payload;
                long byteLength = track.getLong("size");
                long byteOffset = track.getLong("offset");
                String noncePrefixHex = track.getString("noncePrefix");
                Intrinsics.checkNotNullExpressionValue(noncePrefixHex, "getString(...)");
                byte[] noncePrefix = ListeningController.hexToBytes(8, noncePrefixHex);
                audioChunkReader = new EncryptedAudioReader(packageFile,
                        payloadStart, str,
                        trackNumber, byteLength,
                        byteOffset,
                        noncePrefix,
                        keyBytes,
                        new ValueSupplier(0),
                        max);
                ArraysKt.fill(keyBytes, (byte) 0, 0, keyBytes.length);
                pkg.activity.runOnUiThread(new PlayerPrepareTask(pkg,
                        i, audioChunkReader,
                        callback, str, trackNumber,
                        max,
                        str2, track));
                // Returning here skips the "not found" exception below.
                return;
            }
            throw new IllegalArgumentException("Required value was null.");
        } catch (Exception e) {
            // The reader is closed only if it was built before the failure. Once handed to the UI
            // thread, it is no longer closed here.
            if (audioChunkReader != null) {
                audioChunkReader.close();
            }
            // Every failure, including a missing track, reports through the same callback without
            // detail.
            pkg.activity.runOnUiThread(new ActivityTask(5, callback));
        }
    }
}
