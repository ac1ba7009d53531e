/**
 * Platform quirks. True from supportsFullScreen means: do not switch to full screen at once.
 */
public class Platform {
    /**
     * Always false, so the switch to full screen is never held back.
     */
    public static boolean supportsFullScreen() {
        return false;
    }
}
