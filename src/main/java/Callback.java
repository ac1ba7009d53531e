/**
 * Implementations receive commands as strings along with the main instance.
 */
public interface Callback {
    void handleCommand(final String p0, final main p1);

    void setBusy(final boolean p0);

    void showMessage(final int p0, final String p1);

    boolean isReady();
}
