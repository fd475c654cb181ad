/*
 * Immutable value describing one ringing reminder, read field by field by
 * ReminderPlayback.currentAlarm; all fields are set only by the constructor.
 */
package playback;

/**
 * The reminder that ReminderAlarmPlaybackService is ringing or vibrating for. Immutable: a change
 * (the audio-failure warning) replaces the whole request. The token is fresh per reminder and is
 * what stop intents, timeouts, listeners and the volume keys match against.
 */
public final class PlaybackRequest {
    public final String id;
    /**
     * Two requests for the same id differ by token, which is how a stale stop is told apart from a
     * current one.
     */
    public final String token;
    public final String title;
    public final String type;
    public final String mode;
    public final String warning;

    public PlaybackRequest(String id, String token, String title, String type, String mode, String warning) {
        this.id = id;
        this.token = token;
        this.title = title;
        this.type = type;
        this.mode = mode;
        this.warning = warning;
    }
}
