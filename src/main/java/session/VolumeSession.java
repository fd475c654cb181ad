/*
 * Mutable per-token state whose fields the router reads and sets directly.
 */
package session;

/**
 * One volume-key routing session of ReminderVolumeRouter, created per reminder token by start().
 * token is the reminder token, volumes the last stream-volume snapshot (a List of Integer, or null when no
 * baseline was taken). released is set when the router tears the session down, fired once the
 * session has stopped its reminder, so each session stops at most once.
 */
public final class VolumeSession {
    public Object token;
    public Object volumes;
    /**
     * Both flags start false on a new session.
     */
    public boolean released;
    public boolean fired;
}
