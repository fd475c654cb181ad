/*
 * Runs a fixed channel reply, or the end of a ringtone preview, on the main thread, one action per
 * kind.
 */
package tasks;

import com.brateno.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * A reply or UI job run on the main thread, chosen by kind. Kinds 1, 2, 4 and 5 answer a
 * listening call (target is its result): 1 packages deleted, 2 deletion failed, 4 the shared
 * file's header could not be read, 5 the track could not be loaded for playback. Kind 3 ends a
 * premium ringtone preview (target MainActivity).
 */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 5 and any unlisted kind fall to default and report play_failed.
        switch (this.kind) {
            // Each result takes a single reply, and the codes and messages in these cases are what
            // the Dart side receives.
            case 1:
                ((MethodChannel.Result) this.target).success(null);
                return;
            // The third argument, the error details, is null in every error kind.
            case 2:
                ((MethodChannel.Result) this.target).error("package_delete_failed", "删除失败，请重试", null);
                return;
            case 3:
                ((MainActivity) this.target).releasePlayer();
                return;
            case 4:
                ((MethodChannel.Result) this.target).error("external_unreadable", "无法读取此文件，请从微信重新打开", null);
                return;
            default:
                ((MethodChannel.Result) this.target).error("play_failed", "音频加载失败，请重新导入后重试", null);
                return;
        }
    }
}
