/**
 * Operations for handling a command, setting busy state, showing coded messages and reporting
 * readiness.
 */
public interface Callback {
    void handleCommand(final String command, final main host);

    void setBusy(final boolean busy);

    void showMessage(final int code, final String text);

    boolean isReady();
}
