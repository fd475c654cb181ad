package app.channel;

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
import playback.MediaItem;
import tracks.TrackPlan;

import bridge.CallChannel;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import messaging.Messenger;
import result.ImageResultCallback;

public final class ListeningController {
    public final MainActivity activity;
    public final CallChannel channel;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public final File storageDir;
    public EncryptedAudioReader reader;
    public MediaPlayer player;
    public String packId;
    public ImageResultCallback eventSink;
    public MediaItem currentItem;
    public String identity = "";
    public long seekTarget = Long.MAX_VALUE;
    public boolean active;
    public boolean stopped;
    public int generation;
    public int attempt;
    public Uri sourceUri;
    public String sessionId;
    public PendingImport pendingImport;
    public final Lazy preferences;

    public ListeningController(MainActivity mainActivity, Messenger binaryMessenger) {
        Intrinsics.checkNotNullParameter(mainActivity, "activity");
        Intrinsics.checkNotNullParameter(binaryMessenger, "messenger");
        this.activity = mainActivity;
        this.channel = new CallChannel(binaryMessenger, "com.brateno.app/listening");
        // A single thread runs submitted tasks one at a time, in the order they were submitted.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        File file = new File(mainActivity.getFilesDir(), "listening");
        // The mkdirs result is ignored; a failure shows up later when files are written.
        file.mkdirs();
        this.storageDir = file;
        this.preferences = LazyKt.lazy(new ServiceLookup(0, this));
        this.channel.setHandler(new CallHandler(3, this));
    }

    // Layout: 8-byte magic, 4-byte manifest length, JSON manifest, then the track data.
    public static ParsedPackage parsePack(File file) throws IOException, NoSuchAlgorithmException, JSONException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        ParsedPackage parsedPackage;
        try {
            // At least 13 bytes (8 + 4 + a one-byte manifest) and at most 8 GiB (2^33).
            if (!(13 <= randomAccessFile.length() && randomAccessFile.length() < 8589934593L)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[] bArr = new byte[8];
            randomAccessFile.readFully(bArr);
            if (!new String(bArr, Charsets.US_ASCII).equals("WUSHIA01")) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Big-endian; must be 1 to 262144 bytes.
            int readInt = randomAccessFile.readInt();
            if (!(1 <= readInt && readInt < 262145)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            byte[] bArr2 = new byte[readInt];
            randomAccessFile.readFully(bArr2);
            JSONObject jSONObject = new JSONObject(new String(bArr2, Charsets.UTF_8));
            // Offsets and chunk counts below assume exactly 262144-byte chunks.
            if (jSONObject.getInt("version") != 1 || jSONObject.getInt("chunkSize") != 262144) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String string = jSONObject.getString("packageId");
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            Pattern compile = Pattern.compile("^[a-f0-9-]{36}$");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            if (!compile.matcher(string).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String string2 = jSONObject.getString("collection");
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            Pattern compile2 = Pattern.compile("^[a-zA-Z0-9_-]{1,64}$");
            Intrinsics.checkNotNullExpressionValue(compile2, "compile(...)");
            if (!compile2.matcher(string2).matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (!CollectionsKt.listOf(new String[]{"zh", "foreign"}).contains(jSONObject.getString("language"))) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String string3 = jSONObject.getString("language");
            Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
            String string4 = jSONObject.getString("edition");
            Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
            Integer valueOf = jSONObject.has("rangeStart") ? Integer.valueOf(jSONObject.getInt("rangeStart")) : null;
            Integer valueOf2 = jSONObject.has("rangeEnd") ? Integer.valueOf(jSONObject.getInt("rangeEnd")) : null;
            // The manifest must list exactly these track numbers, in this order.
            List v = TrackPlan.trackNumbers(string3, string4, valueOf, valueOf2);
            int size = v.size();
            JSONArray jSONArray = jSONObject.getJSONArray("tracks");
            if (!(jSONArray.length() == size)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            long j = 0;
            for (int i = 0; i < size; i++) {
                JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                long j2 = jSONObject2.getLong("size");
                if (!(jSONObject2.getInt("number") == ((Number) v.get(i)).intValue())) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (!(jSONObject2.getString("title").length() <= 160)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Each track is 4 bytes to 512 MiB.
                if (!(4 <= j2 && j2 < 536870913)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                long j3 = 262143;
                // Rounds up: size 600000 gives 3 chunks, because 2 chunks hold only 524288 bytes.
                long j4 = (j2 + j3) / 262144;
                // Offsets are counted from the start of the track data, and tracks must be packed
                // back to back with no gaps.
                if (!(jSONObject2.getLong("offset") == j && jSONObject2.getLong("chunks") == j4)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String string5 = jSONObject2.getString("noncePrefix");
                Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
                Pattern compile3 = Pattern.compile("^[a-f0-9]{16}$");
                Intrinsics.checkNotNullExpressionValue(compile3, "compile(...)");
                if (!compile3.matcher(string5).matches()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Each track takes its size plus 16 bytes per chunk: 600000 + 3 * 16 = 600048,
                // which becomes the next offset.
                j += (j4 * 16) + j2;
            }
            // Trailing or missing bytes are rejected; the file must end exactly after the last
            // track.
            if (!(randomAccessFile.length() == (12L + readInt) + j)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Hashes the manifest bytes exactly as stored, so any byte change gives a different
            // digest.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bArr2);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            String hex = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ValueMapper(2));
            // The payload is where the track data begins, just after the header and manifest.
            parsedPackage = new ParsedPackage(jSONObject, hex, 12L + readInt);
        } catch (Throwable th) {
            // Close the file, passing on the failure, then rethrow it.
            CloseableKt.closeFinally(randomAccessFile, th);
            throw th;
        }
        // Success path: closes the file with no failure to pass on.
        CloseableKt.closeFinally(randomAccessFile, null);
        return parsedPackage;
    }

    /**
     * Callbacks from a replaced or stopped player are dropped. If the service cannot start,
     * playback stops and the position is saved.
     */
    public static final void onPlaybackReady(int i, MediaItem mediaItem, ListeningController listeningController, MediaPlayer mediaPlayer) {
        if (isCurrentPlayer(listeningController, i, mediaPlayer)) {
            try {
                MediaItem mediaItem2 = ListeningPlaybackService.pendingPlayer;
                Context applicationContext = listeningController.activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                PlaybackLauncher.start(applicationContext, mediaItem);
            } catch (Exception unused) {
                listeningController.stopPlayback(true);
            }
        }
    }

    public static final boolean isCurrentPlayer(ListeningController listeningController, int i, MediaPlayer mediaPlayer) {
        // stopPlayback bumps generation, so a callback captured before the bump never matches.
        return (listeningController.stopped || listeningController.generation != i || listeningController.player != mediaPlayer) ? false : true;
    }

    public static byte[] hexToBytes(int i, String str) {
        // Exactly 2 * i lowercase hex characters; uppercase is rejected.
        if (str.length() != i * 2 || !Pattern.compile("^[a-f0-9]+$").matcher(str).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] bArr = new byte[i];
        for (int i2 = 0; i2 < i; i2++) {
            int i3 = i2 * 2;
            String substring = str.substring(i3, i3 + 2);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            CharsKt.checkRadix(16);
            // Values above 0x7f wrap, so "ff" is stored as -1.
            bArr[i2] = (byte) Integer.parseInt(substring, 16);
        }
        return bArr;
    }

    /**
     * Marks the controller stopped before the teardown so that late player callbacks fail
     * isCurrentPlayer. Afterwards the channel is detached and the executor takes no new tasks, so
     * the controller cannot be reused.
     */
    public final void cancel() {
        this.stopped = true;
        stopPlayback(true);
        PendingImport pendingImport = this.pendingImport;
        if (pendingImport != null) {
            pendingImport.result.error("import_cancelled", "文件选择已取消", null);
        }
        this.pendingImport = null;
        this.channel.setHandler(null);
        this.executor.shutdown();
    }

    /**
     * The pattern allows no '/' or '.', so the file always sits directly inside storageDir. Any
     * other id throws.
     */
    public final File fileForId(String str) {
        Pattern compile = Pattern.compile("^[a-f0-9-]{36}$");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        if (compile.matcher(str).matches()) {
            return new File(this.storageDir, str.concat(".wushi"));
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    public final void handleIntent(Intent intent) {
        Uri uri = null;
        try {
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                int hashCode = action.hashCode();
                // Switches on the hash first, then confirms with equals in case two actions share
                // a hash.
                if (hashCode == -1173264947) {
                    if (action.equals("android.intent.action.SEND")) {
                        // Falls back to ClipData only when it holds exactly one item; shares of
                        // several files are ignored.
                        uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                        if (uri == null) {
                            ClipData clipData = intent.getClipData();
                            if (clipData != null) {
                                if (clipData.getItemCount() != 1) {
                                    clipData = null;
                                }
                                if (clipData != null) {
                                    ClipData.Item itemAt = clipData.getItemAt(0);
                                    uri = itemAt != null ? itemAt.getUri() : null;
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
        // Only content URIs are taken. Anything else, including a failure above, is ignored and
        // leaves sourceUri and sessionId unchanged.
        if (uri == null || !Intrinsics.areEqual(uri.getScheme(), "content")) {
            return;
        }
        this.sourceUri = uri;
        // Each accepted URI gets a new session id.
        this.sessionId = UUID.randomUUID().toString();
    }

    public final void saveState() {
        // Nothing is saved while idle or without an identity. Position 0 is saved if there is no
        // player.
        if (!this.active || this.identity.length() == 0) {
            return;
        }
        try {
            ((SharedPreferences) this.preferences.getValue()).edit().putString("identity", this.identity).putInt("position", this.player != null ? this.player.getCurrentPosition() : 0).apply();
        } catch (Exception unused) {
        }
    }

    /**
     * true saves the resume point. false clears the saved state, but only when it belongs to the
     * current identity.
     */
    public final void stopPlayback(boolean z) {
        if (z) {
            // Runs before identity and player are reset below, since it reads both.
            saveState();
        } else {
            SharedPreferences sharedPreferences = (SharedPreferences) this.preferences.getValue();
            if (Intrinsics.areEqual(sharedPreferences.getString("identity", null), this.identity)) {
                sharedPreferences.edit().clear().apply();
            }
        }
        // Invalidates every callback tied to the previous generation.
        this.generation++;
        MediaItem mediaItem = this.currentItem;
        if (mediaItem != null) {
            MediaItem mediaItem2 = ListeningPlaybackService.pendingPlayer;
            if (mediaItem2 == mediaItem) {
                ListeningPlaybackService.pendingPlayer = null;
            }
            ListeningPlaybackService listeningPlaybackService = ListeningPlaybackService.instance;
            if (listeningPlaybackService != null) {
                // Tears down the service only if it is still holding this controller's item.
                if (!(listeningPlaybackService.playerHolder == mediaItem)) {
                    listeningPlaybackService = null;
                }
                if (listeningPlaybackService != null) {
                    listeningPlaybackService.playerHolder = null;
                    listeningPlaybackService.releaseAudioFocus();
                    listeningPlaybackService.releaseWakeLock();
                    listeningPlaybackService.stopForeground(1);
                    listeningPlaybackService.stopSelf();
                }
            }
        }
        this.currentItem = null;
        this.active = false;
        this.identity = "";
        this.seekTarget = Long.MAX_VALUE;
        this.mainHandler.removeCallbacksAndMessages(null);
        ImageResultCallback imageResultCallback = this.eventSink;
        if (imageResultCallback != null) {
            // Answers the waiting request once, then drops the sink so it is never answered twice.
            imageResultCallback.error("play_stopped", "播放已停止，请重试", null);
        }
        this.eventSink = null;
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            try {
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
        this.packId = null;
        this.attempt = 0;
    }
}
