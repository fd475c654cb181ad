/*
 * Drives the listening channel end to end through Dart. It builds encrypted .wushi packages as the
 * server does and imports them by path, picker, share or view intent. It then checks the stored
 * files, the package list, playback through ListeningPlaybackService, and the authorization window
 * with its renewal. Every call, service start and timed step must idle the main looper. Helpers
 * share the activity's files/listening directory and a content provider that serves shared
 * documents. A reply is [value] on success and [code, message, null] on error.
 */
package com.brateno.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaDataSource;
import android.net.Uri;
import android.os.Looper;

import app.channel.ChunkMediaDataSource;
import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The listening channel and the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
    /**
     * CH is the channel every call uses. AUTH is the authority of Provider, registered in setUp.
     * NONCE is the 16-hex-digit nonce prefix written into every track.
     */
    static final String CH = "com.brateno.app/listening", AUTH = "com.brateno.test.files", NONCE = "0123456789abcdef";
    /**
     * BAD_KEY differs from KEY only in its first byte, so it parses as a valid 32-byte key that
     * fails every chunk's authentication.
     */
    static final String KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", BAD_KEY = "ff" + KEY.substring(2);
    /**
     * DONE is the envelope of a null success. CORRUPT is the error that every structural manifest
     * fault below must produce.
     */
    static final List<Object> DONE = Collections.singletonList(null), CORRUPT = err("package_import_failed", "音频包内容不完整或格式损坏，请重新下载后导入");
    /**
     * With 262144-byte chunks, track 1's 262150 bytes make chunks of 262144 and 6. Every other
     * track t gets 4 + t bytes, for example 7 for track 3, so it fits in one chunk.
     */
    static final IntUnaryOperator SIZES = t -> t == 1 ? 262150 : 4 + t; // track 1 spans two chunks

    /**
     * Runs after the data is encrypted and before the manifest is serialized and hashed. A tweak
     * can therefore break one manifest rule while the approved digest still matches.
     */
    interface Tweak { void apply(JSONObject manifest) throws Exception; }

    static JSONObject track(JSONObject manifest, int i) throws Exception { return manifest.getJSONArray("tracks").getJSONObject(i); }

    /**
     * One built package: its id, the SHA-256 hex of its manifest, its language and its file bytes.
     * approved() is the map that import expects.
     */
    static final class Pack {
        String id, sha, lang;
        byte[] bytes;
        Map<String, String> approved() { return Map.of(id, sha); }
    }

    /**
     * The error envelope is a list of three elements whose details are always null here.
     */
    static List<Object> err(String code, String message) { return Arrays.asList(code, message, null); }

    /**
     * Deterministic plaintext, byte i = i*7 + track, so any slice can be recomputed to check
     * decryption.
     */
    static byte[] plain(int track, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + track);
        return b;
    }

    /** A .wushi package as the server makes it: WUSHIA01, manifest length, manifest, AES-GCM chunks. */
    static Pack pack(int n, String collection, String lang, String edition, Integer from, Integer to, IntUnaryOperator sizes, Tweak tweak) throws Exception {
        // The number fills the last 12 digits of the id, so n = 6 gives
        // 00000000-0000-0000-0000-000000000006.
        String id = String.format("00000000-0000-0000-0000-%012d", n);
        // putOpt leaves rangeStart and rangeEnd out of the manifest when they are null.
        JSONObject m = new JSONObject().put("version", 1).put("chunkSize", 262144).put("packageId", id)
                .put("collection", collection).put("language", lang).put("edition", edition).putOpt("rangeStart", from).putOpt("rangeEnd", to);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        JSONArray tracks = new JSONArray();
        m.put("tracks", tracks);
        // The tracks run from rangeStart (default 1) to rangeEnd, which defaults to 50 for a full
        // edition and 5 for anything else.
        for (int t = from == null ? 1 : from; t <= (to != null ? to : edition.equals("full") ? 50 : 5); t++) {
            byte[] plain = plain(t, sizes.applyAsInt(t));
            // Ceiling division: 262150 + 262143 = 524293, which divided by 262144 gives 2 chunks.
            // A 7-byte track gives 1.
            int chunks = (plain.length + 262143) / 262144;
            // The offset is the data length before this track, so it counts the 16-byte GCM tag of
            // every earlier chunk. Track 1 therefore takes 262144+16 + 6+16 = 262182 bytes.
            tracks.put(new JSONObject().put("number", t).put("title", "Track " + t).put("size", plain.length)
                    .put("offset", data.size()).put("chunks", chunks).put("noncePrefix", NONCE));
            for (int c = 0; c < chunks; c++) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES"),
                        new GCMParameterSpec(128, ByteBuffer.allocate(12).put(HexFormat.of().parseHex(NONCE)).putInt(c).array()));
                // The AAD binds each chunk to the package id, track number and chunk index, so a
                // chunk read at another place fails GCM authentication.
                cipher.updateAAD(("wushi-audio-v1|" + id + "|" + t + "|" + c).getBytes(UTF_8));
                // Each chunk is encrypted separately from its own slice. The last chunk takes only
                // the remainder, here 6 bytes for track 1.
                data.write(cipher.doFinal(plain, c * 262144, Math.min(262144, plain.length - c * 262144)));
            }
        }
        if (tweak != null) tweak.apply(m);
        byte[] manifest = m.toString().getBytes(UTF_8);
        Pack p = new Pack();
        p.id = m.getString("packageId");
        p.lang = lang;
        // The digest is taken over the exact manifest bytes written into the file, after any
        // tweak.
        p.sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(manifest));
        // Layout: the 8-byte magic, then the manifest length as a 4-byte big-endian int
        // (ByteBuffer's default order), then the manifest, then the encrypted data. That header is
        // why the total adds 12.
        p.bytes = ByteBuffer.allocate(12 + manifest.length + data.size()).put("WUSHIA01".getBytes(UTF_8)).putInt(manifest.length)
                .put(manifest).put(data.toByteArray()).array();
        return p;
    }

    static Pack pack(int n, String collection, String lang, String edition, Integer from, Integer to) throws Exception {
        return pack(n, collection, lang, edition, from, to, SIZES, null);
    }

    /** A foreign preview of collection "c", its manifest changed by tweak. */
    static Pack pack(int n, Tweak tweak) throws Exception { return pack(n, "c", "foreign", "preview", null, null, SIZES, tweak); }

    /** The document provider: its _size column is "?size=" or null; its streams are registered with the resolver. */
    public static final class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with a single _size row taken from the URI's size parameter. A URI
         * without one reports null, an unknown size.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_size"});
            cursor.addRow(new Object[]{uri.getQueryParameter("size")});
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A shared document; without bytes, reading it is refused (no grant). */
    static Uri shared(String path, byte[] bytes) {
        Uri uri = Uri.parse("content://" + AUTH + "/" + path);
        // The supplier runs on every open of the stream, so a URI registered without bytes fails
        // each read with SecurityException.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            if (bytes == null) throw new SecurityException("no grant");
            return new ByteArrayInputStream(bytes);
        });
        return uri;
    }

    @Before
    public void setUp() {
        // Registers Provider under AUTH for every test, so the shared() URIs resolve their size
        // queries.
        Robolectric.setupContentProvider(Provider.class, AUTH);
        // ShadowMediaPlayer prepares only sources it has MediaInfo for. This entry gives the null
        // MediaDataSource key a 600000 ms duration and no preparation delay, which is the
        // durationMs that at() expects.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((MediaDataSource) null), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // These static fields outlive a test, so each test starts with no running service and no
        // waiting player.
        ListeningPlaybackService.instance = null;
        ListeningPlaybackService.pendingPlayer = null;
    }

    static File storage(Dart d) { return new File(d.activity.getFilesDir(), "listening"); }

    /**
     * Sorted into a TreeSet so it compares equal to files() whatever order the directory lists in.
     */
    static Set<String> stored(Dart d) { return new TreeSet<>(Arrays.asList(storage(d).list())); }

    static Set<String> files(Pack... packs) {
        Set<String> names = new TreeSet<>();
        for (Pack p : packs) names.add(p.id + ".wushi");
        return names;
    }

    static File write(File dir, String name, byte[] bytes) throws IOException {
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    /**
     * The channel receives the path as a string, plus the language and the id-to-digest approval
     * map.
     */
    static Object imp(Dart d, File f, String lang, Map<String, String> approved) {
        return d.call(CH, "import", Map.of("path", f.getPath(), "language", lang, "approved", approved));
    }

    static Object imp(Dart d, byte[] bytes, String lang, Map<String, String> approved) throws IOException {
        // Every byte import overwrites files/dl/p.bin, so successive imports in one test reuse
        // that one path.
        return imp(d, write(new File(d.activity.getFilesDir(), "dl"), "p.bin", bytes), lang, approved);
    }

    static Object imp(Dart d, Pack p) throws IOException { return imp(d, p.bytes, p.lang, p.approved()); }

    /**
     * Fails with the reply printed unless it is a one-element success list, then returns that
     * element as the saved package's map.
     */
    static Map<?, ?> ok(Object reply) {
        assertTrue(String.valueOf(reply), reply instanceof List && ((List<?>) reply).size() == 1);
        return (Map<?, ?>) ((List<?>) reply).get(0);
    }

    /**
     * Returns element 0 of the reply. That is the value on success, but the error code when the
     * reply is an error.
     */
    static Object value(Dart d, String method, Object args) { return ((List<?>) d.call(CH, method, args)).get(0); }

    /**
     * Unlike Dart.call it does not wait. A test can answer a picker or start a service first, then
     * call Dart.await.
     */
    static AtomicReference<Object> send(Dart d, String method, Object args) {
        AtomicReference<Object> reply = new AtomicReference<>(Dart.NO_REPLY);
        d.activity.getFlutterEngine().getDartExecutor().send(CH, new MethodCall(method, args), reply::set);
        return reply;
    }

    /** Answers the document picker's request 4132 as Android does. */
    static void pick(Dart d, int resultCode, Uri uri) {
        // Takes and removes the recorded picker start. The test fails unless it is
        // ACTION_OPEN_DOCUMENT with request code 4132.
        ShadowActivity.IntentForResult picker = shadowOf(d.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(4132, picker.requestCode);
        // A cancelled pick is delivered with null data, as Android does when nothing is chosen.
        shadowOf(d.activity).receiveResult(picker.intent, resultCode, uri == null ? null : new Intent().setData(uri));
    }

    /** Android's delivery of a new intent to the running singleTop activity. */
    static void newIntent(Dart d, Intent intent) {
        ((Instrumentation) ReflectionHelpers.getField(d.activity, "mInstrumentation")).callActivityOnNewIntent(d.activity, intent);
    }

    /**
     * Advances the looper's clock by ms and runs the tasks due by then. Playback position and
     * authorization windows move without real waiting.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The service start that PlaybackLauncher asked Android for. */
    static Intent started() throws InterruptedException {
        // The start request may be posted after other work has run, so the loop idles until a
        // started service is recorded or five seconds pass.
        BooleanSupplier done = () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // getNextStartedService removes the recorded start, so the next started() sees only a
        // later start.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("wushi.listening.START", start.getAction());
        return start;
    }

    static Map<String, Object> playArgs(Pack p, int number, int validForMs, String key) {
        return Map.of("packageId", p.id, "manifestSha256", p.sha, "key", key, "number", number, "validForMs", validForMs);
    }

    /** "play" of track 1, the recorded start delivered to ListeningPlaybackService; answers when playback starts. */
    static ServiceController<ListeningPlaybackService> play(Dart d, Pack p, int validForMs, String key) throws InterruptedException {
        AtomicReference<Object> reply = send(d, "play", playArgs(p, 1, validForMs, key));
        // The service is built from the recorded intent and gets start id 1. Only after that does
        // the pending play reply arrive.
        ServiceController<ListeningPlaybackService> service = Robolectric.buildService(ListeningPlaybackService.class, started()).create().startCommand(0, 1);
        assertEquals(DONE, Dart.await(reply));
        return service;
    }

    /**
     * The status of an active player, with the 600000 ms duration registered in setUp.
     */
    static Map<String, Object> at(boolean playing, int position) {
        return Map.of("active", true, "playing", playing, "positionMs", position, "durationMs", 600000);
    }

    static Object status(Dart d) { return value(d, "status", null); }

    static final Map<String, Object> STOPPED = Map.of("active", false, "playing", false, "positionMs", 0, "durationMs", 0);

    static Dart withPack(Pack p) throws IOException {
        Dart d = new Dart();
        // Imports from the cache directory by path and asserts success, so every later step begins
        // with the package stored.
        ok(imp(d, write(d.activity.getCacheDir(), "a.wushi", p.bytes), "foreign", p.approved()));
        return d;
    }

    @Test
    public void j18_importByPathAndByPicker() throws Exception {
        Dart d = new Dart();
        // a is a foreign preview of collection c with tracks 1-5. b is the full edition of the
        // same collection and language.
        Pack a = pack(1, null), b = pack(2, "c", "foreign", "full", null, null);
        File cached = write(d.activity.getCacheDir(), "a.wushi", a.bytes);
        Map<?, ?> saved = ok(imp(d, cached, "foreign", a.approved()));
        // fileSize comes back as a long and is compared with the package's total byte length.
        assertEquals(List.of(a.id, a.sha, (long) a.bytes.length), List.of(saved.get("packageId"), saved.get("manifestSha256"), saved.get("fileSize")));
        assertArrayEquals(a.bytes, Files.readAllBytes(new File(storage(d), a.id + ".wushi").toPath()));
        assertFalse(cached.exists()); // moved out of the cache

        AtomicReference<Object> reply = send(d, "pickAndImport", Map.of("language", "foreign", "approved", b.approved()));
        // A second pickAndImport while the first one waits for the picker is refused with
        // import_busy.
        assertEquals("import_busy", ((List<?>) d.call(CH, "pickAndImport", null)).get(0));
        pick(d, Activity.RESULT_OK, shared("b.bin", b.bytes));
        assertEquals(b.id, ok(Dart.await(reply)).get("packageId"));
        assertEquals(files(b), stored(d)); // the full edition replaced the preview

        reply = send(d, "pickAndImport", Map.of("language", "foreign", "approved", b.approved()));
        pick(d, Activity.RESULT_CANCELED, null);
        // Cancelling the picker is not an error: the pending call answers a null success.
        assertEquals(DONE, Dart.await(reply));
    }

    @Test
    public void j18_sharedFile() throws Exception {
        Pack a = pack(1, null);
        Uri uri = shared("a.wushi", a.bytes);
        // Launched with ACTION_SEND and an EXTRA_STREAM content URI, the activity holds that file
        // as a pending external session identified by a token.
        Dart d = new Dart(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri));
        String token = (String) value(d, "externalPending", null);
        // externalInfo reads the package's header and manifest from the shared document without
        // importing it.
        assertEquals(Map.of("packageId", a.id, "language", "foreign", "edition", "preview", "manifestSha256", a.sha),
                value(d, "externalInfo", Map.of("token", token)));
        // A token that is not the pending one is refused with external_expired.
        assertEquals("external_expired", ((List<?>) d.call(CH, "importExternal", Map.of("token", "old"))).get(0));
        Map<String, Object> args = Map.of("token", token, "language", "foreign", "approved", a.approved());
        assertEquals(a.id, ok(d.call(CH, "importExternal", args)).get("packageId"));
        assertEquals(files(a), stored(d));
        assertEquals("external_expired", ((List<?>) d.call(CH, "importExternal", args)).get(0)); // once only
        assertNull(value(d, "externalPending", null));

        // Re-entry: a VIEW of a content file opens a new session; a file:// view does not.
        newIntent(d, new Intent(Intent.ACTION_VIEW, shared("x.bin", new byte[]{1, 2})));
        String token2 = (String) value(d, "externalPending", null);
        assertNotEquals(token, token2);
        newIntent(d, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/a.wushi"))));
        assertEquals(token2, value(d, "externalPending", null));
        // The view-opened document holds two bytes, not a package, so externalInfo reports it
        // unreadable.
        assertEquals(err("external_unreadable", "无法读取此文件，请从微信重新打开"), d.call(CH, "externalInfo", Map.of("token", token2)));
        // Dismissing an unknown token still answers DONE and leaves the current session pending.
        assertEquals(DONE, d.call(CH, "externalDismiss", Map.of("token", "old")));
        assertEquals(token2, value(d, "externalPending", null));
        d.call(CH, "externalDismiss", Map.of("token", token2));
        assertNull(value(d, "externalPending", null));
    }

    @Test
    public void j19_packagesAndDelete() throws Exception {
        Dart d = new Dart();
        // a covers only tracks 2-3, so its listing below shows those two tracks alone. b is a
        // Chinese preview of collection d.
        Pack a = pack(2, "c", "foreign", "preview", 2, 3), b = pack(1, "d", "zh", "preview", null, null);
        ok(imp(d, a));
        ok(imp(d, b));
        write(storage(d), "00000000-0000-0000-0000-000000000009.wushi", new byte[]{1, 2, 3}); // damaged: left out
        List<?> list = (List<?>) value(d, "packages", null);
        assertEquals(2, list.size());
        // Each listed package carries its manifest digest, language, collection, edition, file
        // size, and the number and title of each track.
        assertEquals(Map.of("packageId", a.id, "manifestSha256", a.sha, "language", "foreign", "collection", "c", "edition", "preview",
                "fileSize", (long) a.bytes.length, "tracks", List.of(Map.of("number", 2, "title", "Track 2"), Map.of("number", 3, "title", "Track 3"))), list.get(0));
        assertEquals(b.id, ((Map<?, ?>) list.get(1)).get("packageId")); // oldest first

        // The same id twice is accepted, and the file is gone afterwards.
        assertEquals(DONE, d.call(CH, "deletePackages", Map.of("ids", List.of(a.id, a.id))));
        assertFalse(new File(storage(d), a.id + ".wushi").exists());
        // An id shaped like a path is refused with package_delete_invalid instead of being
        // resolved outside the storage directory.
        assertEquals(err("package_delete_invalid", "无法删除此音频，请刷新后重试"), d.call(CH, "deletePackages", Map.of("ids", List.of("../../shared_prefs"))));
    }

    @Test
    public void j20_playback() throws Exception {
        Pack p = pack(1, null);
        Dart d = withPack(p);
        ServiceController<ListeningPlaybackService> controller = play(d, p, 60000, KEY);
        assertEquals(5810, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals(at(true, 0), status(d));
        // The player's source decrypts track 1 across its chunk boundary.
        byte[] read = new byte[20];
        // Reading 20 bytes at 262130 takes 14 bytes from the end of chunk 0 (which ends at 262144)
        // and 6 from chunk 1.
        assertEquals(20, new ChunkMediaDataSource(d.activity.listeningController.reader).readAt(262130, read, 0, 20));
        assertArrayEquals(Arrays.copyOfRange(plain(1, 262150), 262130, 262150), read);

        d.call(CH, "seek", Map.of("positionMs", 5000));
        assertEquals(at(true, 5000), status(d));
        d.call(CH, "pause", null);
        assertEquals(at(false, 5000), status(d));
        assertEquals(DONE, d.call(CH, "resume", null));
        // Resume records a new service start. It is delivered as start id 2, and only then does
        // status show playing again.
        controller.withIntent(started()).startCommand(0, 2);
        assertEquals(at(true, 5000), status(d));
        assertEquals(DONE, d.call(CH, "stop", null));
        assertEquals(STOPPED, status(d));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        play(d, p, 60000, KEY); // the same track resumes where it stopped
        assertEquals(at(true, 5000), status(d));
        // 599500 ms leaves 500 ms of the 600000 ms track, which is inside its last second.
        d.call(CH, "seek", Map.of("positionMs", 599500));
        d.call(CH, "stop", null);
        play(d, p, 60000, KEY); // not resumed within the track's last second
        assertEquals(at(true, 0), status(d));
        d.call(CH, "deletePackages", Map.of("ids", List.of(p.id))); // deleting the playing package stops it
        assertEquals(STOPPED, status(d));
    }

    @Test
    public void j21_acceptanceConfig() throws Exception {
        Dart d = new Dart();
        // A plain build answers null, a null success.
        assertNull(d.call(CH, "acceptanceConfig", null));
        d.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertNull(d.call(CH, "acceptanceConfig", null)); // debuggable, but not the .listeningtest package
        // The acceptance build's package name (the manifest here names com.brateno.app).
        ReflectionHelpers.setField(ReflectionHelpers.getField(d.activity.getBaseContext(), "mPackageInfo"), "mPackageName", "com.brateno.app.listeningtest");
        // With the acceptance package name but no config file, the reply is the
        // acceptance_not_ready error.
        assertEquals("acceptance_not_ready", ((List<?>) d.call(CH, "acceptanceConfig", null)).get(0));
        // A listening-acceptance.json in the files directory supplies the baseUrl and controlToken
        // that come back as a map.
        write(d.activity.getFilesDir(), "listening-acceptance.json", "{\"baseUrl\":\"http://localhost:8080\",\"controlToken\":\"t1\"}".getBytes(UTF_8));
        assertEquals(Map.of("baseUrl", "http://localhost:8080", "controlToken", "t1"), value(d, "acceptanceConfig", null));
    }

    @Test
    public void importRejectsBadHeaderManifestSizeApprovalOrSource() throws Exception {
        Dart d = new Dart();
        Pack a = pack(1, null);
        byte[] bytes = a.bytes.clone();
        // Byte 7 is the last character of the magic, so the header no longer matches and the file
        // is refused as a non-package.
        bytes[7] = '2';
        assertEquals(err("package_format_invalid", "文件不是有效的加密音频包，请选择.wushi文件，无需解压"), imp(d, bytes, "foreign", a.approved()));
        bytes = a.bytes.clone();
        // Zeroing the four length bytes declares an empty manifest, which is refused with the
        // header error.
        Arrays.fill(bytes, 8, 12, (byte) 0);
        assertEquals(err("package_format_invalid", "音频包头损坏，请重新下载完整文件"), imp(d, bytes, "foreign", a.approved()));
        // A single extra trailing byte after valid data is refused as CORRUPT.
        assertEquals(CORRUPT, imp(d, Arrays.copyOf(a.bytes, a.bytes.length + 1), "foreign", a.approved()));
        // Each package below breaks one rule of ListeningController.parsePack and nothing else.
        for (Pack p : new Pack[]{
                pack(2, m -> m.put("version", 2)),
                pack(6, "c", "foreign", "preview", 4, 6), // the preview has tracks 1-5 only
                pack(7, m -> track(m, 2).put("offset", track(m, 2).getLong("offset") + 1)),
                pack(8, m -> track(m, 0).put("chunks", 1)),
                pack(9, m -> track(m, 1).put("noncePrefix", NONCE.toUpperCase())),
                pack(11, "c", "foreign", "preview", null, null, t -> t == 3 ? 3 : 5, null)}) { // a track under 4 bytes
            // The package id is the assertion message, so a failure names the package that was
            // accepted.
            assertEquals(p.id, CORRUPT, imp(d, p));
        }
        // The picker's document reports its size before anything is read.
        AtomicReference<Object> reply = send(d, "pickAndImport", Map.of("language", "foreign", "approved", a.approved()));
        // The document reports a 12-byte size, only a header's worth, while the package is larger,
        // so the import fails before reading.
        pick(d, Activity.RESULT_OK, shared("g.wushi?size=12", a.bytes));
        assertEquals(err("package_size_invalid", "音频包大小不正确，请确认文件已下载完整"), Dart.await(reply));

        // Approval and a readable source.
        File cached = write(d.activity.getCacheDir(), "a.wushi", a.bytes);
        // The approval map names the package with a different digest.
        assertEquals(err("package_not_approved", "音频包未经授权或版本不符，请下载最新音频包后导入"), imp(d, cached, "foreign", Map.of(a.id, "0".repeat(64))));
        assertTrue(cached.exists()); // verified before it is moved
        assertEquals(err("package_language_mismatch", "音频包语言与所选语言不一致，请重新选择"), imp(d, cached, "zh", a.approved()));
        // An approval map without the package gives CORRUPT, not package_not_approved.
        assertEquals(CORRUPT, imp(d, cached, "foreign", Map.of()));
        // A path that does not exist gives package_import_failed with the unreadable-file message.
        assertEquals(err("package_import_failed", "找不到或无法读取所选文件，请下载完整后重新选择"), imp(d, new File(storage(d), "none.wushi"), "foreign", a.approved()));
        reply = send(d, "pickAndImport", Map.of("language", "foreign", "approved", a.approved()));
        // The size is readable through the provider, but opening the stream throws
        // SecurityException.
        pick(d, Activity.RESULT_OK, shared("denied?size=100", null));
        assertEquals(err("package_import_failed", "无法读取所选文件，请保存到手机的下载目录后重新选择"), Dart.await(reply));
        assertEquals(Set.of(), stored(d)); // nothing saved, no temporary file left
    }

    @Test
    public void importReplacesOnlyCoveredPackagesOfItsCollectionAndLanguage() throws Exception {
        Dart d = new Dart();
        // late covers tracks 3-5 and early covers 1-2, both previews of c in foreign. zh differs
        // only in language, other only in collection. full is the full edition of c in foreign.
        Pack late = pack(1, "c", "foreign", "preview", 3, 5), early = pack(2, "c", "foreign", "preview", 1, 2),
                zh = pack(3, "c", "zh", "preview", null, null), other = pack(4, "d", "foreign", "preview", null, null),
                full = pack(5, "c", "foreign", "full", null, null);
        for (Pack p : new Pack[]{late, early, zh, other}) ok(imp(d, p));
        assertEquals(files(late, early, zh, other), stored(d)); // tracks 1-2 do not cover tracks 3-5
        ok(imp(d, full));
        // The full edition covers tracks 1-50, so it replaces both foreign previews of c, but not
        // zh or other.
        assertEquals(files(zh, other, full), stored(d));
        Pack preview = pack(6, null);
        ok(imp(d, preview));
        assertEquals(files(zh, other, full, preview), stored(d)); // a preview never replaces the full edition
    }

    @Test
    public void playRequiresDigestTrackKeyAndWindow() throws Exception {
        Pack p = pack(1, null);
        Dart d = withPack(p);
        List<Object> failed = err("play_failed", "音频加载失败，请重新导入后重试");
        // The digest given is not the stored manifest's, so play fails.
        assertEquals(failed, d.call(CH, "play", Map.of("packageId", p.id, "manifestSha256", "0".repeat(64), "key", KEY, "number", 1, "validForMs", 1000)));
        // Track 6 is outside the preview's tracks 1-5.
        assertEquals(failed, d.call(CH, "play", playArgs(p, 6, 1000, KEY)));
        // An upper-case key is refused even though it is the same hex value.
        assertEquals(failed, d.call(CH, "play", playArgs(p, 1, 1000, KEY.toUpperCase())));
        // 90001 ms is one over the longest window accepted, since 90000 succeeds later.
        assertEquals(failed, d.call(CH, "play", playArgs(p, 1, 90001, KEY)));

        // A newer play cancels the one still loading; a stop answers the one waiting for its service.
        AtomicReference<Object> first = send(d, "play", playArgs(p, 1, 1000, KEY)), second = send(d, "play", playArgs(p, 1, 1000, KEY));
        // The first play is still loading when the second arrives, so it is answered
        // play_cancelled.
        assertEquals(err("play_cancelled", "播放已取消"), Dart.await(first));
        // Takes the second play's service start without delivering it, so that play keeps waiting
        // until stop answers it.
        started();
        d.call(CH, "stop", null);
        assertEquals(err("play_stopped", "播放已停止，请重试"), Dart.await(second));

        play(d, p, 1000, BAD_KEY); // another key prepares, but no chunk decrypts with it
        ChunkMediaDataSource source = new ChunkMediaDataSource(d.activity.listeningController.reader);
        // A wrong key makes GCM authentication fail on the first chunk, which surfaces as
        // IOException from readAt.
        assertThrows(IOException.class, () -> source.readAt(0, new byte[4], 0, 4));
    }

    @Test
    public void authorizationWindowAndRenewal() throws Exception {
        Pack p = pack(1, null);
        Dart d = withPack(p);
        // Each row breaks one renewal rule: the wrong track, a 90001 ms window, or the wrong key.
        for (Object[] r : new Object[][]{{p.id, 2, KEY, 3000}, {p.id, 1, KEY, 90001}, {p.id, 1, BAD_KEY, 3000}}) {
            play(d, p, 1000, KEY);
            assertEquals(err("renew_failed", "播放授权已失效"), d.call(CH, "renew", Map.of("packageId", r[0], "number", r[1], "key", r[2], "validForMs", r[3])));
            assertEquals(STOPPED, status(d)); // a refused renewal stops playback
        }
        play(d, p, 1000, KEY);
        // Renewal replaces the 1000 ms window with one of 3000 ms.
        assertEquals(DONE, d.call(CH, "renew", Map.of("packageId", p.id, "number", 1, "key", KEY, "validForMs", 3000)));
        idleFor(2000);
        // The shadow player advances with the clock, so 2000 ms of idling gives position 2000.
        assertEquals(at(true, 2000), status(d));
        assertEquals(4, d.activity.listeningController.reader.read(0, new byte[4], 0, 4)); // the reader's window moved too
        idleFor(1500);
        // 2000 + 1500 = 3500 ms is past the 3000 ms window.
        assertEquals(STOPPED, status(d)); // the window's end stops playback

        play(d, p, 90000, KEY);
        d.call(CH, "pause", null);
        idleFor(59000);
        assertEquals(at(false, 3000), status(d)); // resumed where the window ended
        idleFor(3000);
        // 59000 + 3000 = 62000 ms paused, still inside the 90000 ms window, so the stop comes from
        // the pause limit.
        assertEquals(STOPPED, status(d)); // paused over a minute, the service stops playback
    }
}
