/*
 * Imports a user-chosen .wushi audio package on a background thread. The package is either moved
 * out of the app cache or copied from a stream into a temporary file in the storage directory,
 * then renamed onto the file for its packageId. Package identity is checked against entries
 * through PackageVerifier up to three times: on the cached file before the move, on the streamed
 * header before copying, and on the saved copy. After the rename, older .wushi files of the same
 * collection and language that the new package supersedes are deleted. Success or failure is
 * posted back to the UI thread through TaskRunnable.
 */
package app.channel;

import app.audio.PackageVerifier;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/* ── 外部音频包的本地导入 ────────────────────────────────────────────────────
   用户挑出的 .wushi：先校验包头与包身份，写入存储目录后替换为正式文件，
   再清理同一合集、同一语言下被新包覆盖的旧版本。 */

public final class PackageImportTask implements Runnable {
    public final String language;
    /**
     * Passed to every verifyPackage call and must be non-empty for the import to start.
     */
    public final Map entries;
    public final ListeningController store;
    public final File sourceFile;
    /**
     * Invoked only when the cached file was not moved; its result is cast to InputStream and
     * closed here.
     */
    public final Function0 streamOpener;
    public final MethodChannel.Result callback;

    public PackageImportTask(String language, Map entries, ListeningController store,
                             File sourceFile, Function0 streamOpener,
                             MethodChannel.Result callback) {
        this.language = language;
        this.entries = entries;
        this.store = store;
        this.sourceFile = sourceFile;
        this.streamOpener = streamOpener;
        this.callback = callback;
    }

    /* 在后台线程运行；结果回调统一派回 UI 线程。 */
    @Override
    public final void run() {
        // Declared outside the try so the finally block can delete whatever temporary file was
        // created.
        File tmp = null;
        try {
            boolean valid = false;
            // Only "zh" or "foreign" with non-empty entries pass; anything else throws
            // IllegalArgumentException, which the catch reports as package_import_failed with the
            // damaged-package message.
            if (CollectionsKt.listOf(new String[]{"zh", "foreign"}).contains(language)) {
                if (!entries.isEmpty()) {
                    valid = true;
                }
            }
            if (!valid) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The temp file sits in the storage directory so the final renameTo stays inside one
            // directory, and its .partial suffix keeps it out of the later .wushi scans.
            tmp = File.createTempFile("import-", ".partial",
                    store.storageDir);
            /* 只有应用缓存目录内的 .wushi 才允许直接移动 */
            boolean inCache = false;
            if (sourceFile != null && sourceFile.isFile()) {
                String name = sourceFile.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                if (name.endsWith(".wushi")) {
                    String canonical = sourceFile.getCanonicalPath();
                    Intrinsics.checkNotNullExpressionValue(canonical, "getCanonicalPath(...)");
                    String cache = store.activity.getCacheDir().getCanonicalPath();
                    // Appending the separator stops a sibling directory that shares the prefix
                    // from matching, e.g. a file under ".../cache2/" against a cache directory
                    // ".../cache".
                    inCache = canonical.startsWith(
                            cache + File.separator);
                }
            }
            if (inCache) {
                if (sourceFile == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // Verifying before the move means a mismatching cached file is left where it was.
                ParsedPackage cached = ListeningController.parsePack(sourceFile);
                JSONObject manifest = cached.json;
                String packLanguage = manifest.getString("language");
                Intrinsics.checkNotNullExpressionValue(packLanguage, "getString(...)");
                String packageId = manifest.getString("packageId");
                Intrinsics.checkNotNullExpressionValue(packageId, "getString(...)");
                PackageVerifier.verifyPackage(language, packLanguage, packageId, cached.digest, entries);
            }
            File rootDir = store.storageDir;
            boolean moved = false;
            if (inCache) {
                if (sourceFile == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // If renameTo returns false, moved stays false and the stream copy below runs
                // instead.
                moved = sourceFile.renameTo(tmp);
            }
            /* 无法直接移动时，从所选文件的流复制 */
            if (!moved) {
                Closeable closeable = (Closeable) streamOpener.invoke();
                try {
                    InputStream input = (InputStream) closeable;
                    BufferedInputStream bis = new BufferedInputStream(input);
                    // The mark limit 262156 is 8 magic bytes plus 4 length bytes plus the
                    // 262144-byte maximum header, so reset() can still reach the start after the
                    // header is read.
                    bis.mark(262156);
                    DataInputStream dis = new DataInputStream(bis);
                    byte[] magicBytes = new byte[8];
                    dis.readFully(magicBytes);
                    String magic = new String(magicBytes, Charsets.US_ASCII);
                    if (!magic.equals("WUSHIA01")) {
                        throw new ImportException(
                                "package_format_invalid",
                                "文件不是有效的加密音频包，请选择.wushi文件，无需解压");
                    }
                    // readInt reads a big-endian 4-byte length; only 1 through 262144 are
                    // accepted, so a zero, negative or oversized length fails before the array is
                    // allocated.
                    int headLen = dis.readInt();
                    if (1 > headLen || headLen >= 262145) {
                        throw new ImportException("package_format_invalid", "音频包头损坏，请重新下载完整文件");
                    }
                    byte[] headBytes = new byte[headLen];
                    dis.readFully(headBytes);
                    String headText = new String(headBytes, Charsets.UTF_8);
                    JSONObject head = new JSONObject(headText);
                    // The SHA-256 of the raw header bytes, joined into a string through
                    // ValueMapper, is the digest handed to verifyPackage.
                    byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(headBytes);
                    Intrinsics.checkNotNullExpressionValue(hashBytes, "digest(...)");
                    String digest = ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", new ValueMapper(0));
                    String pkgLang = head.getString("language");
                    Intrinsics.checkNotNullExpressionValue(pkgLang, "getString(...)");
                    String packageId = head.getString("packageId");
                    Intrinsics.checkNotNullExpressionValue(packageId, "getString(...)");
                    PackageVerifier.verifyPackage(language, pkgLang, packageId, digest, entries);
                    // Rewinding to the mark makes the copy below write the whole package,
                    // including magic and header, not only what follows the header.
                    bis.reset();
                    Intrinsics.checkNotNull(tmp);
                    FileOutputStream output = new FileOutputStream(tmp);
                    try {
                        byte[] buffer = new byte[262144];
                        long total = 0;
                        while (true) {
                            int read = bis.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            total += read;
                            // Caps the running total at 8589934592 bytes (8 GiB); the check runs
                            // after adding the chunk, so exactly 8 GiB is accepted and the first
                            // chunk that pushes past it aborts.
                            if (total <= 8589934592L) {
                                // Before each write the volume must have more than the chunk size
                                // plus 1048576 bytes free, e.g. a full 262144-byte chunk needs
                                // over 1310720 usable bytes.
                                if (rootDir.getUsableSpace() <= read + 1048576L) {
                                    throw new ImportException("package_no_space", "手机存储空间不足，请清理空间后重新导入");
                                }
                                output.write(buffer, 0, read);
                            } else {
                                throw new ImportException("package_size_invalid", "音频包超过支持的大小");
                            }
                        }
                    } catch (Throwable t) {
                        // closeFinally closes the stream and attaches any close failure to t as
                        // suppressed, so t stays the exception that propagates.
                        CloseableKt.closeFinally(output, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(output, null);
                } catch (Throwable t) {
                    CloseableKt.closeFinally(closeable, t);
                    throw t;
                }
                CloseableKt.closeFinally(closeable, null);
            }
            Intrinsics.checkNotNull(tmp);
            // The saved copy is parsed and verified again, and this parse result, not the header
            // read from the stream, is what success returns.
            ParsedPackage saved = ListeningController.parsePack(tmp);
            JSONObject json = saved.json;
            String packageId = json.getString("packageId");
            String packLanguage = json.getString("language");
            Intrinsics.checkNotNullExpressionValue(packLanguage, "getString(...)");
            Intrinsics.checkNotNull(packageId);
            PackageVerifier.verifyPackage(language, packLanguage, packageId, saved.digest, entries);
            // dest depends only on packageId, so importing an id that is already stored replaces
            // that file.
            File dest = store.fileForId(packageId);
            File[] existingFiles = rootDir.listFiles();
            if (existingFiles == null) {
                existingFiles = new File[0];
            }
            // Collected before the rename, so this list includes dest when it already exists.
            ArrayList<File> existingPackages = new ArrayList<>();
            for (int i = 0; i < existingFiles.length; i++) {
                File candidate = existingFiles[i];
                String name = candidate.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                if (name.endsWith(".wushi")) {
                    existingPackages.add(candidate);
                }
            }
            // A false result aborts before the rename, leaving any existing package untouched.
            if (!ReminderScheduler.bumpLastModified(tmp, existingPackages)) {
                throw new ImportException("package_save_failed", "音频包保存失败，请检查手机剩余空间后重试");
            }
            // When this rename fails, the file already at dest stays as it was and the finally
            // block deletes tmp.
            if (!tmp.renameTo(dest)) {
                throw new ImportException("package_save_failed", "音频包保存失败，原有音频未替换，请重试");
            }
            // After a successful move sourceFile no longer exists and delete has no effect; it
            // matters when the move failed and the cached file was streamed instead.
            if (inCache && sourceFile != null) {
                sourceFile.delete();
            }
            File[] remainingFiles = rootDir.listFiles();
            if (remainingFiles == null) {
                remainingFiles = new File[0];
            }
            // Every .wushi in storage except the newly written dest.
            ArrayList<File> extras = new ArrayList<>();
            for (int i = 0; i < remainingFiles.length; i++) {
                File file = remainingFiles[i];
                if (!Intrinsics.areEqual(file, dest)) {
                    String name = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    if (name.endsWith(".wushi")) {
                        extras.add(file);
                    }
                }
            }
            /* 同一合集、同一语言的旧包：被完整版或更全的曲目覆盖时删除 */
            for (File oldFile : extras) {
                // A failure reading or comparing one old package is swallowed, so that file is
                // kept, the loop goes on and the import still succeeds.
                try {
                    Intrinsics.checkNotNull(oldFile);
                    JSONObject oldJson = ListeningController.parsePack(oldFile).json;
                    // An old package is considered only when its collection equals the new one and
                    // its language equals the requested language, not the new package's header
                    // language.
                    if (!Intrinsics.areEqual(oldJson.getString("collection"), json.getString("collection"))) {
                        continue;
                    } else if (!Intrinsics.areEqual(oldJson.getString("language"), language)) {
                        continue;
                    } else {
                        String newEdition = json.getString("edition");
                        Intrinsics.checkNotNullExpressionValue(newEdition, "getString(...)");
                        IntRange newRange = RangesKt.until(0, json.getJSONArray(
                                "tracks").length());
                        ArrayList newNumbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(newRange, 10));
                        Iterator newIter = newRange.iterator();
                        while (((IntIterator) newIter).hasNext()) {
                            int index = ((IntIterator) newIter).nextInt();
                            org.json.JSONArray newTracks = json.getJSONArray("tracks");
                            JSONObject newTrack = newTracks.getJSONObject(index);
                            int num = newTrack.getInt("number");
                            newNumbers.add(num);
                        }
                        Set newSet = CollectionsKt.toSet(newNumbers);
                        String oldEdition = oldJson.getString("edition");
                        Intrinsics.checkNotNullExpressionValue(oldEdition, "getString(...)");
                        IntRange oldRange = RangesKt.until(0, oldJson.getJSONArray(
                                "tracks").length());
                        ArrayList oldNumbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(oldRange, 10));
                        Iterator oldIter = oldRange.iterator();
                        while (((IntIterator) oldIter).hasNext()) {
                            int index = ((IntIterator) oldIter).nextInt();
                            org.json.JSONArray oldTracks = oldJson.getJSONArray("tracks");
                            JSONObject oldTrack = oldTracks.getJSONObject(index);
                            int num = oldTrack.getInt("number");
                            oldNumbers.add(num);
                        }
                        Set oldSet = CollectionsKt.toSet(oldNumbers);
                        // An old package is kept unless the new edition is "full" or the old one
                        // is "preview"; past that, for "zh" it is deleted, for "foreign" only when
                        // the new track numbers cover the old, e.g. new preview {1,2,3} removes
                        // old preview {1,2} but keeps {1,4}.
                        if (!newEdition.equals("full") && !oldEdition.equals("preview")) {
                            continue;
                        } else if (!language.equals("foreign") || newSet.containsAll(oldSet)) {
                            oldFile.delete();
                        }
                    }
                } catch (Exception e) {
                }
            }
            // On success the callback, the parsed package and dest are handed to the UI thread.
            store.activity.runOnUiThread(new TaskRunnable(callback, saved,
                    dest, 3));
        } catch (Exception e) {
            // An ImportException keeps its own code and message. Every other exception gets
            // package_import_failed.
            String code = e instanceof ImportException
                    ? ((ImportException) e).code
                    : "package_import_failed";
            // ImportException is tested first; FileNotFoundException must come before IOException,
            // its superclass, or it would get the generic read/write message.
            String message = e instanceof ImportException
                ? e.getMessage()
                : e instanceof SecurityException
                    ? "无法读取所选文件，请保存到手机的下载目录后重新选择"
                    : e instanceof EOFException
                        || e instanceof IllegalArgumentException
                        || e instanceof JSONException
                    ? "音频包内容不完整或格式损坏，请重新下载后导入"
                    : e instanceof FileNotFoundException
                        ? "找不到或无法读取所选文件，请下载完整后重新选择"
                        : e instanceof IOException
                            ? "文件读取或写入失败，请检查手机剩余空间，并将文件保存到下载目录后重试"
                            : "音频包保存失败，请重试；若仍失败请联系客服";
            // Failures reach the caller as a code and message posted on the UI thread.
            store.activity.runOnUiThread(new TaskRunnable(callback, code, message, 4));
        } finally {
            if (tmp != null) {
                // After a successful rename tmp no longer exists, so this only removes a partial
                // or unrenamed copy.
                tmp.delete();
            }
        }
    }
}
