/*
 * Holds the result of a successful parsePack: the checked manifest JSON, the digest string of the
 * raw manifest bytes, and the file offset where track data begins. toMap turns these into plain
 * maps and lists for a method-channel reply, and equals, hashCode and toString cover all three
 * fields.
 */
package app.channel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ParsedPackage {
    public final JSONObject json;
    public final String digest;
    /**
     * Track offsets in the manifest are counted from this position.
     */
    public final long payloadStart;

    public ParsedPackage(JSONObject json, String digest, long payloadStart) {
        Intrinsics.checkNotNullParameter(digest, "digest");
        this.json = json;
        this.digest = digest;
        this.payloadStart = payloadStart;
    }

    /**
     * Reads the manifest fields again on every call; fileSize comes from the caller and is
     * reported as given. Each track becomes a map with only its number and title, in manifest
     * order, and its other fields are left out.
     */
    public final Map toMap(long fileSize) {
        try {
            String packageId = this.json.getString("packageId");
            String language = this.json.getString("language");
            String collection = this.json.getString("collection");
            String edition = this.json.getString("edition");
            JSONArray tracks = this.json.getJSONArray("tracks");
            IntRange range = RangesKt.until(0, tracks.length());
            ArrayList trackList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
            Iterator it = range.iterator();
            while (((IntIterator) it).hasNext()) {
                int index = ((IntIterator) it).nextInt();
                JSONObject track = tracks.getJSONObject(index);
                trackList.add(MapsKt.mapOf(new Pair[]{new Pair("number", track.getInt("number")), new Pair("title", track.getString("title"))}));
            }
            return MapsKt.mapOf(new Pair[]{new Pair("fileSize", fileSize), new Pair("packageId", packageId), new Pair("manifestSha256", this.digest), new Pair("language", language), new Pair("collection", collection), new Pair("edition", edition), new Pair("tracks", trackList)});
        } catch (Throwable th) {
            // A JSONException or any other failure passes through sneakyThrow unchecked, so toMap
            // needs no throws clause.
            throw sneakyThrow(th);
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParsedPackage)) {
            return false;
        }
        ParsedPackage parsedPackage = (ParsedPackage) obj;
        if (!Intrinsics.areEqual(this.json, parsedPackage.json)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.digest, parsedPackage.digest)) {
            return false;
        }
        return this.payloadStart == parsedPackage.payloadStart;
    }

    public final int hashCode() {
        // Combines as 31 * (31 * json + digest) + payloadStart, covering the same three fields as
        // equals.
        return Long.hashCode(this.payloadStart) + ((this.digest.hashCode() + (this.json.hashCode() * 31)) * 31);
    }

    /**
     * The printed label is Pack, not the class name.
     */
    public final String toString() {
        return "Pack(json=" + this.json + ", digest=" + this.digest + ", payload=" + this.payloadStart + ")";
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is rethrown as it is and
        // the return is never reached.
        throw (T) thrown;
    }
}
