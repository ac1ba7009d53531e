import java.io.IOException;
import java.util.Vector;

/**
 * Access to the phone's own files, as the reader uses it.
 */
public interface FileAccess {
    /**
     * All roots come back in one string; ReadingSession splits it on tab-newline pairs.
     */
    String listRoots() throws IOException;

    Vector listDirectory(String directory) throws IOException;

    boolean openFile(String name, boolean overwriteOrCreate, int mode) throws IOException;

    byte[] read(int length, int offset) throws IOException;

    void closeStreams();
}
