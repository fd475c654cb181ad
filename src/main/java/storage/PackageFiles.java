/*
 * Checks package ids and turns them into file paths under one directory.
 */
package storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Resolves stored listening packages by id. */
public final class PackageFiles {
    /**
     * Maps each package id to its file, storageDir/<id>.wushi, without deleting anything: the
     * caller deletes the returned files on its executor. An id that is not a package UUID throws,
     * so no path outside storageDir can be named.
     */
    public static ArrayList<File> deletePackages(File storageDir, List<String> ids) {
        // Only length and characters are checked: 36 of a-f, 0-9 and '-'. So "../x" or uppercase
        // hex fails, while hyphen positions are not checked.
        Pattern pattern = Pattern.compile("^[a-f0-9-]{36}$");
        ArrayList<File> files = new ArrayList<>();
        for (String id : ids) {
            if (id == null || !pattern.matcher(id).matches()) {
                // One bad id throws for the whole list, so no files are returned.
                throw new IllegalArgumentException("Failed requirement.");
            }
            files.add(new File(storageDir, id.concat(".wushi")));
        }
        return files;
    }
}
