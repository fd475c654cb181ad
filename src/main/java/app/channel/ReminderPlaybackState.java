/*
 * Mutable playback state: the current request, whether its audio has started, and a shared
 * vibration pattern.
 */
package app.channel;

import playback.PlaybackRequest;

public final class ReminderPlaybackState {

    public static final long[] VIBRATION_PATTERN = {0L, 450L, 250L, 450L, 1000L};

    public PlaybackRequest current;

    public boolean started;
}
