/*
 * Passes the player to the service through a static field and starts the service with the START
 * action.
 */
package playback;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brateno.app.ListeningPlaybackService;

import compat.Api26Helpers;

/** Hands a prepared player to ListeningPlaybackService and starts (or resumes) it in the foreground. */
public final class PlaybackLauncher {
    public static void start(Context context, ListeningPlayer listeningPlayer) {
        // The service takes the player from pendingPlayer when the START command arrives.
        ListeningPlaybackService.pendingPlayer = listeningPlayer;
        // pendingPlayer is set before this intent is sent, and a second start before the service
        // takes it replaces the first player.
        Intent intent = new Intent(context, ListeningPlaybackService.class).setAction("wushi.listening.START");
        // From API 26 a background app must use startForegroundService, while older versions use
        // startService.
        if (Build.VERSION.SDK_INT >= 26) {
            Api26Helpers.startPlaybackService(context, intent);
        } else {
            context.startService(intent);
        }
    }
}
