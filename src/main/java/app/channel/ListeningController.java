/*
 * Bridges a Flutter method channel to package files kept in app storage and to a single
 * MediaPlayer. handleIntent records a content URI and a fresh session id from an incoming share or
 * view intent. parsePack checks a package file's header, manifest and exact size before it is
 * used. All playback teardown goes through stopPlayback, which bumps a generation counter;
 * together with the stopped flag, isCurrentPlayer uses it to reject callbacks from a player that
 * has since been stopped or replaced. Background work has a single-thread executor and main-thread
 * work a Handler; cancel shuts both down.
 */
package app.channel;

import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brateno.app.ListeningPlaybackService;
import com.brateno.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import playback.PlaybackLauncher;
import playback.ListeningPlayer;
import tracks.TrackPlan;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import io.flutter.plugin.common.BinaryMessenger;

public final class ListeningController {
    public final MainActivity activity;
    public final MethodChannel channel;
    /**
     * Single worker thread, so submitted tasks run one at a time in submission order; cancel shuts
     * it down.
     */
    public final ExecutorService executor;
    /**
     * Posts to the main looper; stopPlayback removes every pending callback and message on it.
     */
    public final Handler mainHandler;
    public final File storageDir;
    /**
     * Reader and player belong to the current playback; stopPlayback closes or releases them and
     * sets both to null.
     */
    public EncryptedAudioReader reader;
    public MediaPlayer player;
    public String packageId;
    /**
     * stopPlayback answers this with an error if it is still waiting, so the channel caller is not
     * left waiting when playback stops.
     */
    public MethodChannel.Result pendingPlayResult;
    public ListeningPlayer currentItem;
    /**
     * Empty means nothing is playing; saveState writes nothing while it is empty.
     */
    public String identity = "";
    /**
     * Long.MAX_VALUE while unset; stopPlayback restores that value.
     */
    public long playbackDeadline = Long.MAX_VALUE;
    public boolean active;
    /**
     * Set by cancel; while true, isCurrentPlayer rejects every player callback.
     */
    public boolean stopped;
    /**
     * Incremented by each stopPlayback; a callback holding an older value is treated as stale by
     * isCurrentPlayer.
     */
    public int generation;
    public int trackNumber;
    /**
     * Content URI and random session id recorded by handleIntent for an accepted share or view
     * intent.
     */
    public Uri sourceUri;
    public String sessionId;
    public PendingImport pendingImport;
    /**
     * Resolved on the first getValue and cast to SharedPreferences where it is used.
     */
    public final Lazy preferences;

    public ListeningController(MainActivity activity, BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "com.brateno.app/listening");
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Package files live in a listening subdirectory of app-private storage; mkdirs does
        // nothing when the directory already exists, and its result is not checked.
        File storageDir = new File(activity.getFilesDir(), "listening");
        storageDir.mkdirs();
        this.storageDir = storageDir;
        this.preferences = LazyKt.lazy(new ServiceLookup(0, this));
        // Registered last, so the channel handler is installed only after every field is set.
        this.channel.setMethodCallHandler(new CallHandler(3, this));
    }

    // Layout: 8-byte magic, 4-byte manifest length, JSON manifest, then the track data.
    public static ParsedPackage parsePack(File file) throws IOException, NoSuchAlgorithmException, JSONException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        ParsedPackage parsedPackage;
        try {
            // The file must hold at least 13 bytes (8 magic, 4 length, 1 manifest byte) and at
            // most 8589934592. Every failed check in this method throws the same
            // IllegalArgumentException message, so the message does not show which check failed.
            if (!(13 <= randomAccessFile.length() && randomAccessFile.length() < 8589934593L)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[] magic = new byte[8];
            randomAccessFile.readFully(magic);
            if (!new String(magic, Charsets.US_ASCII).equals("WUSHIA01")) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // readInt reads four bytes big-endian; the manifest must be 1 to 262144 bytes long.
            int manifestLength = randomAccessFile.readInt();
            if (!(1 <= manifestLength && manifestLength < 262145)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[] manifestBytes = new byte[manifestLength];
            randomAccessFile.readFully(manifestBytes);
            JSONObject manifest = new JSONObject(new String(manifestBytes, Charsets.UTF_8));
            // Only version 1 with a chunk size of 262144 is accepted; the chunk arithmetic below
            // hard-codes that size.
            if (manifest.getInt("version") != 1 || manifest.getInt("chunkSize") != 262144) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String packageId = manifest.getString("packageId");
            Intrinsics.checkNotNullExpressionValue(packageId, "getString(...)");
            // packageId must be 36 characters of lowercase hex or hyphens, the same rule fileForId
            // applies, so it cannot contain a slash or a dot.
            Pattern packageIdPattern = Pattern.compile("^[a-f0-9-]{36}$");
            Intrinsics.checkNotNullExpressionValue(packageIdPattern, "compile(...)");
            if (!packageIdPattern.matcher(packageId).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String collection = manifest.getString("collection");
            Intrinsics.checkNotNullExpressionValue(collection, "getString(...)");
            Pattern collectionPattern = Pattern.compile("^[a-zA-Z0-9_-]{1,64}$");
            Intrinsics.checkNotNullExpressionValue(collectionPattern, "compile(...)");
            if (!collectionPattern.matcher(collection).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Language must be exactly zh or foreign; it is then read again and passed to
            // TrackPlan.
            if (!CollectionsKt.listOf(new String[]{"zh", "foreign"}).contains(manifest.getString("language"))) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String language = manifest.getString("language");
            Intrinsics.checkNotNullExpressionValue(language, "getString(...)");
            String edition = manifest.getString("edition");
            Intrinsics.checkNotNullExpressionValue(edition, "getString(...)");
            // Both range bounds are optional and are passed as null when absent.
            Integer rangeStart = manifest.has("rangeStart") ? Integer.valueOf(manifest.getInt("rangeStart")) : null;
            Integer rangeEnd = manifest.has("rangeEnd") ? Integer.valueOf(manifest.getInt("rangeEnd")) : null;
            // TrackPlan gives the track numbers that this language, edition and range must
            // contain; the manifest must list exactly that many tracks, in the same order.
            List trackNumbers = TrackPlan.trackNumbers(language, edition, rangeStart, rangeEnd);
            int trackCount = trackNumbers.size();
            JSONArray tracks = manifest.getJSONArray("tracks");
            if (!(tracks.length() == trackCount)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // nextOffset is the expected start of the next track, counted from the end of the
            // manifest; tracks must follow one another with no gaps.
            long nextOffset = 0;
            for (int i = 0; i < trackCount; i++) {
                JSONObject track = tracks.getJSONObject(i);
                long trackSize = track.getLong("size");
                if (!(track.getInt("number") == ((Number) trackNumbers.get(i)).intValue())) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (!(track.getString("title").length() <= 160)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Each track holds 4 to 536870912 bytes.
                if (!(4 <= trackSize && trackSize < 536870913)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Ceiling division by the chunk size; for a size of 600000, (600000 + 262143) /
                // 262144 = 3 chunks.
                long chunks = (trackSize + 262143L) / 262144;
                if (!(track.getLong("offset") == nextOffset && track.getLong("chunks") == chunks)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String noncePrefix = track.getString("noncePrefix");
                Intrinsics.checkNotNullExpressionValue(noncePrefix, "getString(...)");
                Pattern noncePrefixPattern = Pattern.compile("^[a-f0-9]{16}$");
                Intrinsics.checkNotNullExpressionValue(noncePrefixPattern, "compile(...)");
                if (!noncePrefixPattern.matcher(noncePrefix).matches()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Each chunk adds 16 bytes on top of the track data, so the 600000-byte example
                // takes 600000 + 3 * 16 = 600048 bytes and the next track must start there.
                nextOffset += (chunks * 16) + trackSize;
            }
            // The file must end exactly after the last track: 12 header bytes plus the manifest
            // plus every track's span, with no trailing bytes.
            if (!(randomAccessFile.length() == (12L + manifestLength) + nextOffset)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The digest covers the raw manifest bytes as read, not the parsed JSON;
            // ValueMapper(2) maps each byte and the results are joined with no separator, where a
            // limit of -1 means no truncation.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(manifestBytes);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            String hex = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ValueMapper(2));
            // payloadStart is the point the manifest's track offsets are counted from.
            parsedPackage = new ParsedPackage(manifest, hex, 12L + manifestLength);
        } catch (Throwable th) {
            // Close the file, passing on the failure, then rethrow it.
            CloseableKt.closeFinally(randomAccessFile, th);
            throw th;
        }
        // On success the file is closed with no pending failure before the result is returned.
        CloseableKt.closeFinally(randomAccessFile, null);
        return parsedPackage;
    }

    /**
     * Runs when a player reports it is ready; a callback from a stopped or replaced player is
     * ignored. If starting playback throws, playback stops and keeps its resume point.
     */
    public static final void onPlaybackReady(int generation, ListeningPlayer listeningPlayer, ListeningController listeningController, MediaPlayer mediaPlayer) {
        if (isCurrentPlayer(listeningController, generation, mediaPlayer)) {
            try {
                Context applicationContext = listeningController.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                PlaybackLauncher.start(applicationContext, listeningPlayer);
            } catch (Exception unused) {
                listeningController.stopPlayback(true);
            }
        }
    }

    /**
     * True only if cancel has not run, no stopPlayback has happened since the callback's
     * generation was captured, and the same MediaPlayer is still installed.
     */
    public static final boolean isCurrentPlayer(ListeningController listeningController, int generation, MediaPlayer mediaPlayer) {
        return !listeningController.stopped && listeningController.generation == generation && listeningController.player == mediaPlayer;
    }

    /**
     * Turns each pair of hex digits into one byte; for byteCount 2 and hex 0aff the result is {10,
     * -1}, because 255 cast to byte wraps to -1.
     */
    public static byte[] hexToBytes(int byteCount, String hex) {
        // Exactly 2 * byteCount lowercase hex characters; uppercase is rejected.
        if (hex.length() != byteCount * 2 || !Pattern.compile("^[a-f0-9]+$").matcher(hex).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] bytes = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            int start = i * 2;
            String digits = hex.substring(start, start + 2);
            Intrinsics.checkNotNullExpressionValue(digits, "substring(...)");
            CharsKt.checkRadix(16);
            bytes[i] = (byte) Integer.parseInt(digits, 16);
        }
        return bytes;
    }

    /**
     * Final teardown. stopped is set first, so any callback that arrives during or after teardown
     * fails isCurrentPlayer; stopPlayback(true) keeps the resume point.
     */
    public final void cancel() {
        this.stopped = true;
        stopPlayback(true);
        PendingImport pendingImport = this.pendingImport;
        if (pendingImport != null) {
            // An import request that is still waiting is answered with an error rather than left
            // open.
            pendingImport.result.error("import_cancelled", "文件选择已取消", null);
        }
        this.pendingImport = null;
        // Clearing the handler stops new channel calls; shutdown lets tasks already submitted to
        // the executor finish but rejects new ones.
        this.channel.setMethodCallHandler(null);
        this.executor.shutdown();
    }

    /**
     * Maps a package id to its file in storageDir. The pattern admits only lowercase hex and
     * hyphens, so the name cannot point outside that directory; an invalid id throws
     * IllegalArgumentException.
     */
    public final File fileForId(String packageId) {
        Pattern packageIdPattern = Pattern.compile("^[a-f0-9-]{36}$");
        Intrinsics.checkNotNullExpressionValue(packageIdPattern, "compile(...)");
        if (packageIdPattern.matcher(packageId).matches()) {
            return new File(this.storageDir, packageId.concat(".wushi"));
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * Takes a single content URI from a SEND or VIEW intent; any other action, a missing URI, a
     * non-content scheme or an exception leaves sourceUri and sessionId unchanged.
     */
    public final void handleIntent(Intent intent) {
        Uri uri = null;
        try {
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                // The hash comparison only pre-filters; equals still confirms the exact action.
                int hashCode = action.hashCode();
                if (hashCode == -1173264947) {
                    if (action.equals("android.intent.action.SEND")) {
                        // SEND prefers the stream extra and falls back to the clip data only when
                        // it holds exactly one item.
                        uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                        if (uri == null) {
                            ClipData clipData = intent.getClipData();
                            if (clipData != null) {
                                if (clipData.getItemCount() != 1) {
                                    clipData = null;
                                }
                                if (clipData != null) {
                                    ClipData.Item item = clipData.getItemAt(0);
                                    uri = item != null ? item.getUri() : null;
                                }
                            }
                        }
                    }
                } else if (hashCode == -1173171990 && action.equals("android.intent.action.VIEW")) {
                    uri = intent.getData();
                }
            }
        } catch (Exception unused) {
        }
        // Only URIs with the content scheme are accepted; file and other schemes are ignored.
        if (uri == null || !Intrinsics.areEqual(uri.getScheme(), "content")) {
            return;
        }
        this.sourceUri = uri;
        // Each accepted intent gets a new random session id, replacing any earlier one.
        this.sessionId = UUID.randomUUID().toString();
    }

    /**
     * Saves identity and the player position in milliseconds (0 with no player) as the resume
     * point. It must run while active and identity are still set, which is why stopPlayback calls
     * it before clearing them. apply writes asynchronously, and errors are ignored.
     */
    public final void saveState() {
        if (!this.active || this.identity.length() == 0) {
            return;
        }
        try {
            ((SharedPreferences) this.preferences.getValue()).edit().putString("identity", this.identity).putInt("position", this.player != null ? this.player.getCurrentPosition() : 0).apply();
        } catch (Exception unused) {
        }
    }

    /**
     * Single teardown path for playback; the resume point is handled first because saveState reads
     * active, identity and the player before they are cleared below.
     */
    public final void stopPlayback(boolean keepResumePoint) {
        if (keepResumePoint) {
            saveState();
        } else {
            SharedPreferences sharedPreferences = (SharedPreferences) this.preferences.getValue();
            // The resume point is cleared only when it belongs to the current identity, so a saved
            // point for another item survives; clear removes every key in those preferences.
            if (Intrinsics.areEqual(sharedPreferences.getString("identity", null), this.identity)) {
                sharedPreferences.edit().clear().apply();
            }
        }
        // Bumping generation makes every callback bound to the old player fail isCurrentPlayer.
        this.generation++;
        ListeningPlayer listeningPlayer = this.currentItem;
        if (listeningPlayer != null) {
            // The item is detached from the service only if the service still holds this item, so
            // state for a newer item is left alone.
            if (ListeningPlaybackService.pendingPlayer == listeningPlayer) {
                ListeningPlaybackService.pendingPlayer = null;
            }
            ListeningPlaybackService listeningPlaybackService = ListeningPlaybackService.instance;
            if (listeningPlaybackService != null) {
                if (!(listeningPlaybackService.currentPlayer == listeningPlayer)) {
                    listeningPlaybackService = null;
                }
                if (listeningPlaybackService != null) {
                    listeningPlaybackService.currentPlayer = null;
                    listeningPlaybackService.releaseAudioFocus();
                    listeningPlaybackService.releaseWakeLock();
                    // Removes the notification and stops the service once its item is gone.
                    listeningPlaybackService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    listeningPlaybackService.stopSelf();
                }
            }
        }
        this.currentItem = null;
        this.active = false;
        this.identity = "";
        this.playbackDeadline = Long.MAX_VALUE;
        // Drops every pending runnable and message on the main handler, not only those for
        // playback.
        this.mainHandler.removeCallbacksAndMessages(null);
        MethodChannel.Result pendingPlayResult = this.pendingPlayResult;
        if (pendingPlayResult != null) {
            pendingPlayResult.error("play_stopped", "播放已停止，请重试", null);
        }
        this.pendingPlayResult = null;
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            try {
                // Release failures are ignored so the rest of the teardown still runs.
                mediaPlayer.release();
            } catch (Exception unused) {
            }
        }
        this.player = null;
        EncryptedAudioReader encryptedAudioReader = this.reader;
        if (encryptedAudioReader != null) {
            encryptedAudioReader.close();
        }
        this.reader = null;
        this.packageId = null;
        this.trackNumber = 0;
    }
}
