/*
 * Runs one of several jobs picked by kind, with target, callback and data cast differently in each
 * case. Kind 0 reads an image from a content Uri and posts kind 1 (bytes) or kind 2 (error) to the
 * channel's main handler. Those two deliver only while the channel is not disposed and the result
 * is still the pending one. Kinds 3 and 4 answer a channel result with a package map or an error.
 * Kind 5 deletes files, kind 6 reads an imported package's header, and any other kind starts
 * reminder vibration and applies volume controls.
 */
package app.channel;

import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import compat.VibrationAttributesBuilder;
import kotlin.Pair;
import compat.Api26Helpers;
import work.MessageTask;
import kotlin.io.CloseableKt;
import tasks.ActivityTask;
import kotlin.text.Charsets;
import playback.PlaybackRequest;

import com.brateno.app.MainActivity;
import com.brateno.app.ReminderAlarmPlaybackService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object callback;
    public final Object data;

    public TaskRunnable(Object data, Object target, Object callback, int kind) {
        this.kind = kind;
        this.data = data;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Uri uri = (Uri) this.data;
                ExecutorChannel executorChannel = (ExecutorChannel) this.target;
                MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                Exception failure;
                // The labelled blocks stand in for jumps: break readFailed goes to posting kind 2
                // with failure set, and break streamMissing first creates the image_unreadable
                // exception.
                readFailed: {
                    streamMissing: {
                        InputStream inputStream;
                        try {
                            // Only content scheme Uris are read; any other scheme fails as a
                            // requirement error and ends in kind 2.
                            if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            inputStream = ((MainActivity) executorChannel.activity).getContentResolver().openInputStream(uri);
                            // A null stream from the resolver falls through to image_unreadable.
                            if (inputStream == null) {
                                break streamMissing;
                            }
                        } catch (Exception e) {
                            failure = e;
                            break readFailed;
                        }
                        byte[] imageBytes;
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[16384];
                            while (true) {
                                int read = inputStream.read(buffer);
                                // read returns -1 at end of stream; any non-negative count,
                                // including 0, is appended.
                                if (read >= 0) {
                                    // Images are limited to 8 MB
                                    if (byteArrayOutputStream.size() + read > 8388608) {
                                        // The check runs before writing, so exactly 8388608 bytes
                                        // in total pass and 8388609 throw; kind 2 later matches
                                        // this exact message text.
                                        throw new IllegalArgumentException("image_too_large");
                                    }
                                    byteArrayOutputStream.write(buffer, 0, read);
                                    continue;
                                }
                                imageBytes = byteArrayOutputStream.toByteArray();
                                break;
                            }
                        } catch (Throwable th) {
                            // Closes the stream with the original failure attached, then rethrows
                            // so the outer catch records it as failure.
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                try {
                                    CloseableKt.closeFinally(inputStream, th);
                                    throw th2;
                                } catch (Exception e) {
                                    failure = e;
                                    break readFailed;
                                }
                            }
                        }
                        try {
                            CloseableKt.closeFinally(inputStream, null);
                            // toByteArray never returns null, so once the stream closes this
                            // branch hands the bytes to the main handler as kind 1.
                            if (imageBytes != null) {
                                ((Handler) executorChannel.mainHandler).post(new TaskRunnable(executorChannel, resultCallback, imageBytes, 1));
                                return;
                            }
                        } catch (Exception e) {
                            failure = e;
                            break readFailed;
                        }
                    }
                    // Reached only through streamMissing; the exception gives the shared kind 2
                    // post after this block something to send.
                    try {
                        throw new IllegalStateException("image_unreadable");
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                ((Handler) executorChannel.mainHandler).post(new TaskRunnable(executorChannel, resultCallback, failure, 2));
                return;
            }
            case 1: {
                ExecutorChannel executorChannel = (ExecutorChannel) this.target;
                if (!executorChannel.disposed) {
                    MethodChannel.Result pending = (MethodChannel.Result) executorChannel.pendingResult;
                    MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                    // The identity check drops a late result whose request was replaced or already
                    // answered; clearing pendingResult first makes any second delivery a no-op.
                    if (pending == resultCallback) {
                        executorChannel.pendingResult = null;
                        resultCallback.success((byte[]) this.data);
                    }
                }
                return;
            }
            case 2: {
                ExecutorChannel executorChannel = (ExecutorChannel) this.target;
                if (!executorChannel.disposed) {
                    MethodChannel.Result pending = (MethodChannel.Result) executorChannel.pendingResult;
                    MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                    if (pending == resultCallback) {
                        executorChannel.pendingResult = null;
                        // Only the exact message image_too_large gets the 8 MB hint; any other
                        // exception gets the generic read-failure text.
                        resultCallback.error("image_read_failed", Intrinsics.areEqual(((Exception) this.data).getMessage(), "image_too_large") ? "请选择8MB以内的图片" : "图片读取失败，请重新选择", null);
                    }
                }
                return;
            }
            case 3: {
                // The package file's size on disk is passed to toMap; File.length gives 0 if the
                // file does not exist.
                long length = ((File) this.target).length();
                Map map = ((ParsedPackage) this.data).toMap(length);
                ((MethodChannel.Result) this.callback).success(map);
                return;
            }
            // data is the error code and target the message, answered directly on the current
            // thread.
            case 4:
                ((MethodChannel.Result) this.callback).error((String) this.data, (String) this.target, null);
                return;
            case 5: {
                ArrayList<File> files = (ArrayList<File>) this.data;
                ListeningController controller = (ListeningController) this.target;
                MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                try {
                    for (File file : files) {
                        // Missing files are skipped. A file that exists but cannot be deleted
                        // stops the loop, leaves the later files untouched and reports failure as
                        // ActivityTask kind 2.
                        if (file.exists() && !file.delete()) {
                            throw new IOException("Delete failed");
                        }
                    }
                    controller.activity.runOnUiThread(new ActivityTask(1, resultCallback));
                } catch (Exception e) {
                    controller.activity.runOnUiThread(new ActivityTask(2, resultCallback));
                }
                return;
            }
            case 6: {
                ListeningController controller = (ListeningController) this.target;
                Uri uri = (Uri) this.data;
                MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                // Every break to importFailed ends at ActivityTask kind 4 on the UI thread,
                // whatever the cause.
                importFailed: {
                    DataInputStream dataInputStream;
                    Exception failure;
                    try {
                        dataInputStream = new DataInputStream(controller.activity.getContentResolver().openInputStream(uri));
                    } catch (Exception e) {
                        failure = e;
                        break importFailed;
                    }
                    Map map;
                    try {
                        // Package layout: 8-byte magic, manifest length, JSON manifest
                        byte[] header = new byte[8];
                        dataInputStream.readFully(header);
                        // Any header other than the 8 ASCII bytes WUSHIA01 rejects the file, and
                        // readFully throws EOFException if fewer than 8 bytes exist.
                        if (!new String(header, Charsets.US_ASCII).equals("WUSHIA01")) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // readInt reads four bytes big-endian. The length must be 1 to 262144, so
                        // 262144 passes while 0, a negative value or 262145 fails.
                        int manifestLength = dataInputStream.readInt();
                        if (1 > manifestLength || manifestLength >= 262145) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        Pair[] pairs = new Pair[4];
                        byte[] manifestBytes = new byte[manifestLength];
                        dataInputStream.readFully(manifestBytes);
                        JSONObject manifest = new JSONObject(new String(manifestBytes, Charsets.UTF_8));
                        // The digest covers the raw manifest bytes, not re-serialized JSON;
                        // ValueMapper kind 1 turns each of the 32 bytes into two lowercase hex
                        // digits, giving 64 characters.
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(manifestBytes);
                        String manifestSha256 = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ValueMapper(1));
                        // getString throws JSONException if packageId, language or edition is
                        // missing, which ends on the failure path.
                        String packageId = manifest.getString("packageId");
                        pairs[0] = new Pair("packageId", packageId);
                        String language = manifest.getString("language");
                        pairs[1] = new Pair("language", language);
                        String edition = manifest.getString("edition");
                        pairs[2] = new Pair("edition", edition);
                        pairs[3] = new Pair("manifestSha256", manifestSha256);
                        map = MapsKt.mapOf(pairs);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } catch (Throwable th2) {
                            try {
                                CloseableKt.closeFinally(dataInputStream, th);
                                throw th2;
                            } catch (Exception e) {
                                failure = e;
                                break importFailed;
                            }
                        }
                    }
                    try {
                        // Only the header and manifest are read; the rest of the stream is left
                        // unread when it is closed.
                        CloseableKt.closeFinally(dataInputStream, null);
                        // The four-entry map goes back to the caller as MessageTask kind 7 on the
                        // UI thread.
                        controller.activity.runOnUiThread(new MessageTask(7, resultCallback, map));
                        return;
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                controller.activity.runOnUiThread(new ActivityTask(4, resultCallback));
                return;
            }
            default: {
                ReminderAlarmPlaybackService reminderAlarmPlaybackService = (ReminderAlarmPlaybackService) this.data;
                // Here data is the service, target the request whose token is used below, and
                // callback the string passed along with it to applyVolumeControls.
                PlaybackRequest playbackRequest = reminderAlarmPlaybackService.playbackState.current;
                // Vibration happens only when the request's mode is "vibration" and playback
                // is still valid.
                if (Intrinsics.areEqual(playbackRequest != null ? playbackRequest.mode : null, "vibration") && reminderAlarmPlaybackService.isPlaybackValid()) {
                    Vibrator vibrator = reminderAlarmPlaybackService.getVibrator();
                    if (vibrator != null) {
                        if (!vibrator.hasVibrator()) {
                            Log.w("ReminderPlayback", "No alarm vibrator available");
                        } else {
                            // The same pattern feeds all three API branches; the oldest call gets
                            // repeat index 0, so the pattern loops from its start until vibration
                            // is cancelled.
                            long[] pattern = ReminderPlaybackState.VIBRATION_PATTERN;
                            AudioAttributes alarmAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build();
                            try {
                                // API 33 and up pass VibrationAttributes with alarm usage; API 26
                                // to 32 pass AudioAttributes with a VibrationEffect; older
                                // versions pass the raw pattern.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    VibrationEffect vibrationEffect = Api26Helpers.createWaveform(pattern);
                                    vibrator.vibrate(vibrationEffect, VibrationAttributesBuilder.setAlarmUsage(VibrationAttributesBuilder.newBuilder()).build());
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(Api26Helpers.createWaveform(pattern), alarmAttributes);
                                } else {
                                    vibrator.vibrate(pattern, 0, alarmAttributes);
                                }
                                Log.i("ReminderPlayback", "Alarm vibration requested");
                            } catch (RuntimeException e) {
                                // A vibration failure is only logged, so the volume controls below
                                // are still applied.
                                Log.e("ReminderPlayback", "Alarm vibration failed", e);
                            }
                        }
                    }
                }
                // Runs whether or not vibration started, including when the mode is not vibration
                // or no request is current.
                reminderAlarmPlaybackService.applyVolumeControls(((PlaybackRequest) this.target).token, (String) this.callback);
                return;
            }
        }
    }

    public TaskRunnable(ExecutorChannel executorChannel, MethodChannel.Result callback, Serializable data, int kind) {
        this.kind = kind;
        this.target = executorChannel;
        this.callback = callback;
        this.data = data;
    }

    public TaskRunnable(ListeningController controller, Uri uri, MethodChannel.Result callback) {
        this.kind = 6;
        this.target = controller;
        this.data = uri;
        this.callback = callback;
    }

    public TaskRunnable(MethodChannel.Result callback, Object data, Object target, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.data = data;
        this.target = target;
    }
}
