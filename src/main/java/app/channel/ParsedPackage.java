package app.channel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ParsedPackage {
    public final JSONObject json;
    public final String digest;
    public final long payload;

    /**
     * Pairs a manifest with its digest and the start of the track data; toMap builds the map sent
     * over the channel.
     */
    public ParsedPackage(JSONObject jSONObject, String str, long j) {
        C2.h_2.e("digest", str);
        this.json = jSONObject;
        this.digest = str;
        this.payload = j;
    }

    /**
     * Returns fileSize (taken from the argument, not from the manifest), the manifest fields and
     * manifestSha256 (the digest). Each track keeps only its number and title.
     */
    public final Map toMap(long j) {
        try {
            Long valueOf2 = Long.valueOf(j);
            JSONObject jSONObject = this.json;
            String string = jSONObject.getString("packageId");
            String string2 = jSONObject.getString("language");
            String string3 = jSONObject.getString("collection");
            String string4 = jSONObject.getString("edition");
            JSONArray jSONArray = jSONObject.getJSONArray("tracks");
            G2.a_2 range = s1.a_2.m(0, jSONArray.length());
            ArrayList arrayList = new ArrayList(r2.j_2.h(range));
            Iterator it = range.iterator();
            while (((G2.b_2) it).c) {
                int index = ((G2.b_2) it).a();
                JSONObject jSONObject2 = jSONArray.getJSONObject(index);
                arrayList.add(r2.s_2.n(new q2.b_2[]{new q2.b_2("number", Integer.valueOf(jSONObject2.getInt("number"))), new q2.b_2("title", jSONObject2.getString("title"))}));
            }
            return r2.s_2.n(new q2.b_2[]{new q2.b_2("fileSize", valueOf2), new q2.b_2("packageId", string), new q2.b_2("manifestSha256", this.digest), new q2.b_2("language", string2), new q2.b_2("collection", string3), new q2.b_2("edition", string4), new q2.b_2("tracks", arrayList)});
        } catch (Throwable th) {
            // JSON errors such as a missing key propagate unchecked from this method.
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
        if (!C2.h_2.a(this.json, parsedPackage.json)) {
            return false;
        }
        if (!C2.h_2.a(this.digest, parsedPackage.digest)) {
            return false;
        }
        return this.payload == parsedPackage.payload;
    }

    public final int hashCode() {
        // Combines as 31 * (31 * json + digest) + payload, covering the same three fields as
        // equals.
        return Long.hashCode(this.payload) + ((this.digest.hashCode() + (this.json.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Pack(json=" + this.json + ", digest=" + this.digest + ", payload=" + this.payload + ")";
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
