/*
 * Downloads a URL with an HTTP GET on a background thread and reports to the main host through
 * showMessage, with code 101 and the body or code 100 and an error text. handleCommand stores the
 * URL and host, then starts both the download thread and a TimeoutWatcher that also calls
 * showMessage after about 60 seconds. The synchronized finished flag lets only the first of the
 * two reach the host. The running flag is shared by the threads: false means keep downloading,
 * while setBusy(true) sets it and starts a thread that closes the connection, so the download
 * stops at its next check.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher implements Runnable, Callback {

    private HttpConnection hc = null;
    private InputStream is = null;
    private String url;
    private main host;
    private boolean running;
    /**
     * Set by the first showMessage call and never cleared, so each instance reports at most one
     * result.
     */
    public boolean finished = false;
    
    /**
     * url and host must be set before setBusy starts the thread that reads them.
     */
    public void handleCommand(String url, main host) {
        this.url = url;
        this.host = host;
        setBusy(false);
    }
    
    /**
     * With busy false the new thread runs download and a watcher starts; with busy true the thread
     * only runs closeStreams.
     */
    public void setBusy(boolean busy) {
        running = busy;
        try {
            (new Thread(this)).start();
        }
        catch (Exception e) {}
        if (!running) {
            new TimeoutWatcher(this);
        }
    }
    
    public void run() {
        // The branch is chosen from running as it stands when the thread starts.
        if (!running) {
            download();
        }
        else {
            closeStreams();
        }
    }
    private void download() {
        StringBuffer sb = new StringBuffer();
        String exc = "";
        String err = "";
        int responseCode = -1;
        try {
            int ch;
            long len = -1;
            int i = 0;
            long bytesReceived = 0;
            hc = (HttpConnection)Connector.open(this.url);
            hc.setRequestMethod(HttpConnection.GET);
            responseCode = hc.getResponseCode();
            // A cancel that arrives while waiting for the response code closes the connection and
            // ends here without reporting.
            if (running) {
                closeStreams();
                return;
            }
            is = hc.openInputStream();
            // Get the ContentLength since it is going to be used later
            if (hc instanceof HttpConnection) {
                len = hc.getLength();
            }

            // If there is a content length, read up to that many bytes (stopping
            // after 5000); otherwise read until the end of the stream.
            if (len != -1) {
                // Loops at most len times, and the count check runs after each append, so it stops
                // after 5001 bytes; each byte is appended as one char with no charset decoding.
                while (i < len) {
                    if (running) {
                        return;
                    }
                    if ((ch = is.read()) != -1) {
                        sb.append((char)ch);
                        ++bytesReceived;
                        if (bytesReceived > 5000)
                            break;
                    }
                    i++;
                }
            } else {
                // Content-Length not specified, get as much as we can
                // up to a limit of 15000 bytes.
                while (((ch = is.read()) != -1)) {
                    // Same byte-per-char append, stopping after 15001 bytes.
                    sb.append((char)ch);
                    ++bytesReceived;
                    if (bytesReceived > 15000)
                        break;
                }
            }

        } catch (Exception ex) {
            exc = ex.toString();
        }
        try {
            // On a non-OK or unknown response, adds the status code and message as localized
            // lines; failures here are ignored so the exception text below can still be added.
            if (responseCode != HttpConnection.HTTP_OK && hc != null) {
                int rc = hc.getResponseCode();
                if (rc > 0) {
                    err += host.strings.getString("E3") + ": " + rc + "\n";
                }
                String msg = hc.getResponseMessage();
                if (msg != null && msg.length() > 0) {
                    err += host.strings.getString("E4") + ": " + msg + "\n";
                }
            }
        }
        catch (Exception e) {}
        if (exc != null && exc.length() > 0) {
            err += host.strings.getString(host.KEY_ERROR) + ": " + exc + "\n";
        }

        closeStreams();

        // Call back to show message.
        if (!running) {
            // A body is reported only when no error text was built and at least one byte arrived;
            // otherwise code 100 carries the error text, which may be empty.
            if (err.length() <= 0 && sb.length() != 0) {
                showMessage(101, sb.toString());
            }
            else {
                showMessage(100, err);
            }
        }
        // Marks the download as over, so later checks of running treat this fetcher as stopped.
        running = true;
    }

    public boolean isReady() {
        return finished;
    }
    
    /**
     * Synchronized so the download thread and the TimeoutWatcher thread cannot both pass the
     * finished check.
     */
    public synchronized void showMessage(int code, String text) {
        if (finished) {
            return;
        }
        finished = true;
        host.showMessage(code, text);
    }
    
    /**
     * Each close is tried on its own, so a failure on the stream still lets the connection close.
     */
    public void closeStreams() {
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {}
        try {
            if (hc != null) {
                hc.close();
            }
        } catch (Exception e) {}
        hc = null;
        hc = null;
    }

}
