/*
 * Holds an import request that is still waiting: the requested language, a map of approved
 * strings, and the channel result that answers the caller. cancel answers it with an
 * import_cancelled error.
 */
package app.channel;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

public final class PendingImport {
    public final String language;
    public final Map approved;
    public final MethodChannel.Result result;

    public PendingImport(String language, Map<String, String> approved, MethodChannel.Result result) {
        this.language = language;
        this.approved = approved;
        this.result = result;
    }

    /**
     * Equality includes the result object, so two requests with equal data but different result
     * objects are not equal.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingImport)) {
            return false;
        }
        PendingImport pendingImport = (PendingImport) obj;
        if (!this.language.equals(pendingImport.language)) {
            return false;
        }
        if (!this.approved.equals(pendingImport.approved)) {
            return false;
        }
        if (!this.result.equals(pendingImport.result)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.result.hashCode() + ((this.approved.hashCode() + (this.language.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "PendingImport(language=" + this.language + ", approved=" + this.approved + ", result=" + this.result + ")";
    }
}
