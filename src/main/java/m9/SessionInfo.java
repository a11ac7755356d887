/*
 * Immutable snapshot from getSessionInfo; startTime is in ms, taken from setStartTime or the
 * moment the session opened.
 */
package m9;

/** The current session under a caller's name. */
public final class SessionInfo {

    public final String name;
    public final String sessionId;
    public final long startTime;

    public SessionInfo(String name, String sessionId, long startTime) {
        this.name = name;
        this.sessionId = sessionId;
        this.startTime = startTime;
    }
}
