/*
 * Runnable whose kind picks one of several jobs; work done off the main thread hands its result
 * back as a new MessageTask aimed at the main thread. The payment job (4) calls the SDK and posts
 * kind 5 with the result map or kind 6 with the exception, and those answer the pending method
 * call once. The package listing (default) builds its maps on the executor and posts kind 7
 * through runOnUiThread, which answers the Dart caller.
 */
package work;

import android.app.Activity;
import android.os.Handler;

import app.channel.ExecutorChannel;
import app.channel.ListeningController;
import app.channel.TimestampComparator;

import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * A job chosen by kind; what a and b hold depends on it.
 * 4: Alipay payment (a = payment state, b = order string), run on the state's executor.
 * 5 and 6: its outcome on the main thread (a = payment state, b = result map or failure).
 * 7: answers a result with a value on the main thread (a = result, b = value).
 * 8: lists the stored packages (a = ListeningController, b = result), run on its executor.
 */
public final class MessageTask implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public MessageTask(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4: {
                ExecutorChannel state = (ExecutorChannel) this.a;
                MessageTask reply;
                try {
                    // payV2 blocks until the payment flow returns, which is why this kind runs on
                    // the state's executor rather than the main thread.
                    Map<String, String> payResult = new PayTask((Activity) state.activity).payV2((String) this.b, true);
                    reply = new MessageTask(5, state, payResult);
                } catch (Exception e) {
                    // Any exception becomes a kind 6 reply, so the pending result is still
                    // answered with an error instead of being left open.
                    reply = new MessageTask(6, state, e);
                }
                ((Handler) state.mainHandler).post(reply);
                return;
            }
            case 5:
            case 6: {
                ExecutorChannel state = (ExecutorChannel) this.a;
                // A closed screen has already answered the caller; a reply goes out at most once.
                if (!state.disposed) {
                    MethodChannel.Result pending = (MethodChannel.Result) state.pendingResult;
                    if (pending != null) {
                        // Clearing pendingResult before answering means a later reply for the same
                        // payment finds null and does nothing.
                        state.pendingResult = null;
                        if (this.kind == 5) {
                            pending.success(this.b);
                        } else {
                            pending.error("pay_failed", "支付宝支付失败，请重试", null);
                        }
                    }
                }
                return;
            }
            case 7:
                ((MethodChannel.Result) this.a).success(this.b);
                return;
            default: {
                // Every kind other than 4 to 7 takes this branch, so a and b must then be a
                // ListeningController and a result.
                ListeningController controller = (ListeningController) this.a;
                File[] files = controller.storageDir.listFiles();
                // listFiles returns null when the directory is missing or cannot be read; an empty
                // array turns that into an empty list rather than an error.
                if (files == null) {
                    files = new File[0];
                }
                ArrayList<File> packages = new ArrayList<>();
                for (File file : files) {
                    if (file.getName().endsWith(".wushi")) {
                        packages.add(file);
                    }
                }
                // Oldest first: an import stamps its file later than every package already stored.
                packages.sort(new TimestampComparator(0));
                ArrayList<Map> list = new ArrayList<>();
                for (File file : packages) {
                    try {
                        // Each entry is the parsed pack's map, given the file's size in bytes.
                        list.add(ListeningController.parsePack(file).toMap(file.length()));
                    } catch (Exception e) {
                        // An unreadable or damaged file is left out of the list.
                    }
                }
                // The finished list is answered on the UI thread through a kind 7 task.
                controller.activity.runOnUiThread(new MessageTask(7, this.b, list));
                return;
            }
        }
    }
}
