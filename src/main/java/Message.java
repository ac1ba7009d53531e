/**
 * One queued message for the computer: a text command, or raw data when data is set.
 */
public class Message {
    public String text;
    public byte[] data;

    /**
     * Both values are stored as given, and either may be null.
     */
    public Message(String text, byte[] data) {
        this.text = text;
        this.data = data;
    }
}
