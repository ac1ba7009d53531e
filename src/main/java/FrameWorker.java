/**
 * Hands queued frames to the canvas on its own thread until the session ends.
 */
public class FrameWorker implements Runnable {

    private RemoteCanvas canvas;

    public FrameWorker(RemoteCanvas canvas) {
        this.canvas = canvas;
        // The thread starts here. If starting fails, the error is ignored and no frames are
        // handled.
        try {
            (new Thread(this)).start();
        }
        catch (Exception e) {}
    }

    public void run() {
        try {
            // Runs until main.connection becomes null. When the queue is empty it waits 20 ms
            // before asking again.
            while (main.connection != null) {
                byte[] frame = canvas.bufferQueue(false);
                if (frame != null) {
                    canvas.handleFrame(frame, frame.length);
                }
                else {
                    Thread.sleep(20);
                }
            }
        }
        catch (Exception e) {}
    }
}
