/**
 * Holds one log message, a caller-chosen type code and its creation time in whole Unix seconds.
 */
public class LogEntry {
    public int type;
    public int timestamp;
    String message;

    public LogEntry(final int type, final String message) {
        this.type = type;
        this.message = message;
        this.timestamp = (int)(System.currentTimeMillis() / 1000L);
    }
}
