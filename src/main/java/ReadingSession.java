/*
 * Browses the phone's file system through a FileAccess. With an empty path it lists the roots;
 * otherwise it lists the entries of the current folder. Only names containing filter are kept, and
 * they are shown in a list whose positions index entries. Choosing a folder appends its name and a
 * slash to path and reopens the list. Back cuts the last folder off path, or at the top returns to
 * the remote screen. Choosing a file reads it through the FileAccess and shows it in a
 * TextReaderScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Reads the phone's own files: lists the roots and folders, opens folders, shows files as text.
 */
public class ReadingSession implements CommandListener {

    public String filter = "";
    private main owner;
    private FileAccess files = new FileSystemAccess();
    private String path = "";
    private Vector entries = new Vector();
    private List list;

    public ReadingSession(main owner) {
        this.owner = owner;
    }

    public void reset() {
        this.path = "";
    }

    public void open(int index) {
        // hasFileConnection must return exactly 1; any other value shows an alert and leaves the
        // current screen in place.
        if (CommonUtils.hasFileConnection() != 1) {
            main.showAlert(main.display, main.strings.getStringOrDefault(main.msgNoFiles), main.canvas);
            return;
        }
        try {
            this.entries = new Vector();
            if (this.path.length() == 0) {
                String roots = this.files.listRoots();
                int start = 0;
                int end;
                // The roots text is split into records that end in a tab and a newline; the name
                // taken drops two characters after the record start and one before the terminator.
                while (roots != null && (end = roots.indexOf("\t\n", start)) != -1) {
                    FileEntry entry = new FileEntry();
                    entry.name = roots.substring(start + 2, end - 1);
                    entry.isDirectory = true;
                    entry.sizeText = "";
                    add(entry);
                    start = end + 2;
                }
            }
            else {
                Vector listing = this.files.listDirectory(this.path);
                for (int i = 0; listing != null && i < listing.size(); ++i) {
                    add((FileEntry)listing.elementAt(i));
                }
            }
            this.list = new List(this.path.length() == 0 ? main.strings.getStringOrDefault(main.readerLabel) : this.path, List.IMPLICIT);
            for (int i = 0; i < this.entries.size(); ++i) {
                this.list.append(((FileEntry)this.entries.elementAt(i)).label, null);
            }
            // The index is applied only if the list has that many rows; callers here always pass
            // 0.
            if (index < this.list.size()) {
                this.list.setSelectedIndex(index, true);
            }
            CommandBinder.createCommand(this.list, main.backLabel, Command.BACK, 1);
            this.list.setCommandListener(this);
            main.showScreen(this.list, null);
        }
        catch (Exception e) {
            CommonUtils.logException("rs", this, e);
        }
    }

    private void add(FileEntry entry) {
        // An empty filter matches every name, because indexOf("") returns 0.
        if (entry.name.indexOf(this.filter) != -1) {
            entry.label = entry.isDirectory ? entry.name + "/" : entry.name + "  " + entry.sizeText;
            this.entries.addElement(entry);
        }
    }

    public void commandAction(Command c, Displayable d) {
        try {
            if (c.getCommandType() == Command.BACK) {
                if (this.path.length() == 0) {
                    this.owner.showScreen(main.remoteScreen);
                    return;
                }
                // path always ends in '/', so the backward search starts at length - 2 to skip
                // that slash: "a/b/" gives index 1 and becomes "a/", while "a/" gives -1 and
                // becomes "", the top.
                this.path = this.path.substring(0, this.path.lastIndexOf('/', this.path.length() - 2) + 1);
                open(0);
                return;
            }
            int index = this.list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            FileEntry entry = (FileEntry)this.entries.elementAt(index);
            if (entry.isDirectory) {
                this.path = this.path + entry.name + "/";
                open(0);
                return;
            }
            byte[] text = null;
            if (this.files.openFile(this.path + entry.name, false, 1)) {
                text = this.files.read(-9000, 0);
            }
            // Streams are closed whether or not openFile succeeded; on failure text stays null and
            // the reader shows an empty text.
            this.files.closeStreams();
            new TextReaderScreen(text == null ? "" : new String(text), entry.name, 0);
        }
        catch (Exception e) {
            CommonUtils.logException("rc", this, e);
        }
    }
}
