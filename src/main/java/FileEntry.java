/**
 * Plain holder for one listed file or directory entry.
 */
public class FileEntry {
	public String name;
	public String sizeText;
	public String label;
	public boolean isDirectory;
	public boolean marked;
}
