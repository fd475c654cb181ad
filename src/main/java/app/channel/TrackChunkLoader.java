package app.channel;

import app.ui.ActivityTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/* ── 后台：解析音频包、查找曲目、建立分块读取器 ─────────────── */
public final class TrackChunkLoader implements Runnable {
    public final long chunkCount;
    public final PackageStore store;
    public final String packageId;
    public final String expectedId;
    public final String key;
    public final int trackNumber;
    public final int requestCode;
    public final h2.j_2 callback;

    public TrackChunkLoader(long chunkCount, PackageStore store,
                            String packageId, String expectedId, String key,
                            int trackNumber, int requestCode,
                            h2.j_2 callback) {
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
        h2.j_2 callback = this.callback;
        PackageStore pkg = store;
        Object obj = null;
        AudioChunkReader audioChunkReader = null;
        try {
            // chunkCount must be in the range 1 to 90000.
            if (!(1 <= max && max < 90001)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            File packageFile = pkg.packageFile(str);
            ParsedPackage a = PackageStore.parsePack(packageFile);
            boolean z = false;
            // The stored package's digest must match expectedId, otherwise loading is refused.
            if (C2.h_2.a(a.digest, str2)) {
                z = true;
            }
            if (!z) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            JSONArray jsonArray = a.json.getJSONArray("tracks");
            G2.a_2 range = s1.a_2.m(0, jsonArray.length());
            ArrayList<JSONObject> tracks = new ArrayList<>(r2.j_2.h(range));
            Iterator rangeIter = range.iterator();
            while (((G2.b_2) rangeIter).c) {
                tracks.add(jsonArray.getJSONObject(((G2.b_2) rangeIter).a()));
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
                byte[] keyBytes = PackageStore.hexToBytes(32, str3);
                long payloadStart = a.payload;
                long byteLength = track.getLong("size");
                long byteOffset = track.getLong("offset");
                String noncePrefixHex = track.getString("noncePrefix");
                C2.h_2.d("getString(...)", noncePrefixHex);
                byte[] noncePrefix = PackageStore.hexToBytes(8, noncePrefixHex);
                audioChunkReader = new AudioChunkReader(packageFile,
                        payloadStart, str,
                        trackNumber, byteLength,
                        byteOffset,
                        noncePrefix,
                        keyBytes,
                        new ChunkCallback(0),
                        max);
                r2.g_2.D(keyBytes);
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
