/**
 * Starts its own thread that checks the listener once a second, up to 60 times, until isReady() is
 * true, then calls showMessage with code 100 and a timeout text either way.
 */
public class TimeoutWatcher implements Runnable {
    
    private Callback listener;
    
    public TimeoutWatcher(Callback listener) {
        this.listener = listener;
        try {
            (new Thread(this)).start();
        }
        catch (Exception e) {}
    }
    
    public void run() {
        try {
            int tries = 0;
            while (tries++ < 60 && !listener.isReady()) {
                Thread.sleep(1000);
            }
            listener.showMessage(100, 
                "Connection timed out after 60 sec.");
        }
        catch (Exception e) {}
    }
}
