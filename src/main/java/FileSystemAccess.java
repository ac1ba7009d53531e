/*
 * Wraps the JSR-75 FileConnection API behind FileAccess, prefixing every relative path argument
 * with rootUrl before Connector.open. The listing, rename, mkdir, delete, copy, exists and size
 * calls each open and close their own connection. openFile instead keeps a connection and one
 * stream in instance fields, which later write or read calls use and closeStreams releases, so
 * those calls must run in the order openFile, write or read, closeStreams. The static
 * timingEnabled flag is shared by all instances; once cleared, it stops size lookups in
 * listDirectory.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileSystemAccess implements FileAccess
{

	public static String rootUrl = "file:///";
	private static boolean timingEnabled = true;
	private FileConnection connection;
	private OutputStream output;
	private InputStream input;

	/**
	 * Builds one string with a "+ root/" line, ended by tab and newline, for each root; roots
	 * containing a space are skipped, and the result is null rather than empty when none remain.
	 */
	public String listRoots() throws IOException
	{
		Enumeration rootsList = FileSystemRegistry.listRoots();
		String rootsTemp = "";
		while(rootsList.hasMoreElements() == true)
		{
			String rootElement = (String)rootsList.nextElement();
			if(rootElement != null)
			{
				rootElement.trim();
				if(rootElement.indexOf(" ") == -1)
				{
					// Adds the missing trailing slash, so "C:" becomes "C:/" while "C:/" stays as
					// it is.
					if(rootElement.length() > 0 && rootElement.charAt(rootElement.length()-1) != '/') rootElement += '/';
					rootsTemp += "+ " + rootElement + "\t\n";
				}
			}
		}
		return (rootsTemp.length() > 0) ? rootsTemp : null;
	}

	/**
	 * Returns directories first, then files, each group in listing order, with directory names
	 * stripped of their trailing slash; directory must end with "/" because file names are
	 * appended to it directly for the size lookup.
	 */
	public Vector listDirectory(String directory) throws IOException
	{
		FileEntry entry = null;
		int i=0; // counts elements read from directory, including directories
		Vector filesTemp = null;
		FileConnection currentDir=(FileConnection)Connector.open(rootUrl+directory,Connector.READ);
		if(currentDir != null)
		{
			Enumeration files = currentDir.list();
			filesTemp = new Vector();
			int j=0; // counts directories put in the Vector filesTemp
			while(files.hasMoreElements() == true )
			{
				++i;
				entry = new FileEntry(); // erzeugt neuen Speicherplatz
				entry.label = "";
				entry.sizeText = "";
				entry.marked = false;
				entry.isDirectory = false;
				entry.name = (String)files.nextElement();
				if(entry.name != null)
				{
					int lengthTemp = entry.name.length();
					if(lengthTemp > 0 && entry.name.charAt(lengthTemp-1) == '/')
					{
						entry.isDirectory = true;
						entry.name = entry.name.substring(0,lengthTemp-1);
						// Inserting at j keeps directories ahead of every file already appended
						// while preserving their own order: after d1, f, d2 the vector holds d1 d2
						// f.
						filesTemp.insertElementAt(entry,j);
						++j;
					}
					else
					{
						// Only the size lookup is timed; because timingEnabled is static, a single
						// slow lookup turns sizes off for all later listings in every instance.
						long startMs = System.currentTimeMillis();
						if(timingEnabled == true) entry.sizeText = CommonUtils.formatSize(getFileSize(directory + entry.name));
						if(startMs + 300 < System.currentTimeMillis()) timingEnabled = false; // stop showing file sizes once one size lookup took longer than 300 ms
						filesTemp.addElement(entry);
					}
				}
			} // /while hasMoreElements
		}
		if(currentDir != null) currentDir.close();
		currentDir = null;
		return filesTemp;
	}

	public boolean renameFile(String fileOld,String fileNew) throws IOException
	{
		FileConnection fileConnection=null;
		// FileConnection.rename takes a bare name in the same directory, so only the last segment
		// is kept: "a/b/c.txt" becomes "c.txt".
		if(fileNew.lastIndexOf('/') != -1) fileNew = fileNew.substring(fileNew.lastIndexOf('/')+1,fileNew.length());
		fileConnection=(FileConnection)Connector.open(rootUrl+fileOld);
		if(fileConnection != null) {
			fileConnection.rename(fileNew); // nur neuen namen
			if(fileConnection != null) { fileConnection.close(); }
			return true;
		}
		return false;
	}

	public boolean createDirectory(String file) throws IOException
	{
		FileConnection currentDir=null;
		// The trailing slash addresses the connection as a directory; the result is true also when
		// the directory already existed.
		currentDir=(FileConnection)Connector.open(rootUrl+file+"/"); // pfad inkl neuer verzeichnisname
		if(currentDir != null)
		{
			if(currentDir.exists() == false)
			{
				currentDir.mkdir();
			}
			currentDir.close();
			currentDir = null;
			return true;
		}
		return false;
	}

	/**
	 * The result tells whether the file is absent afterwards, so a missing file with mustExist
	 * false counts as deleted, while with mustExist true delete() on a missing file throws an
	 * IOException to the caller.
	 */
	public boolean deleteFile(String file, boolean mustExist) throws IOException
	{
		FileConnection fileConnection=null;
		fileConnection=(FileConnection)Connector.open(rootUrl+file);
		if(fileConnection != null) {
			// A missing file is an error only when it must exist.
			if(mustExist || fileConnection.exists()) fileConnection.delete();
			boolean deleted = fileConnection.exists() == false;
			try { fileConnection.close(); } catch(Exception ex) {}
			return deleted;
		}
		try
		{
			if(fileConnection != null) fileConnection.close();
		}
		catch(Exception ex) {}
		return false;
	}

	/**
	 * Creates fileOut and copies fileIn into it in 2048-byte chunks; the result is true for an
	 * empty source or when exactly fileSize bytes were copied.
	 */
	public boolean copyFile(String fileIn,String fileOut) throws IOException
	{
		FileConnection in=null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		boolean result = false;
		FileConnection out=null;
		out=(FileConnection)Connector.open(rootUrl+fileOut);

		if(out != null)
		{
			out.create(); // throws IOException if the file already exists
			out.setWritable(true);
			in=(FileConnection)Connector.open(rootUrl+fileIn,Connector.READ); // input read-only
			boolean readable = in.canRead();
			// Readability is granted only for the copy and withdrawn again after it.
			if(readable == false) in.setReadable(true);
			long originalLengthDataFile = in.fileSize();
			if(originalLengthDataFile == 0)
			{
				result = true;
			}
			else if(in.canRead() == true && out.canWrite() == true)
			{
				inputStream = in.openInputStream();
				outputStream = out.openOutputStream();
				byte bufferTemp[] = new byte[2048];
				int bufferReads = 0; //how much data has been read since start reading this iteration (from the original data object)
				int writeLength = bufferTemp.length;
				do {
					// The last chunk shrinks to the remaining bytes: a 5000-byte file is copied as
					// 2048, 2048 and 904.
					if(originalLengthDataFile-bufferReads < writeLength)
						writeLength = (int)originalLengthDataFile-bufferReads;
					if(writeLength == inputStream.read(bufferTemp,0,writeLength)) {
						bufferReads += writeLength;
						outputStream.write(bufferTemp, 0, writeLength);
					}
					else bufferReads = (int)originalLengthDataFile +1;
				} while (bufferReads < originalLengthDataFile);
				if(bufferReads == originalLengthDataFile) result = true;
			}
			if(readable == false) in.setReadable(false);
		}
		// Streams close before their connections, and close errors are swallowed so the copy
		// result is still returned.
		try
		{
			if(inputStream != null) { inputStream.close(); }
			if(outputStream != null) { outputStream.close(); }
			if(in != null) { in.close(); }
			if(out != null) { out.close(); }
		}
		catch(Exception ex) {}
		return result;
	}

	public boolean exists(String filename) throws IOException
	{
		// Any exception, including a failed open, yields false instead of propagating.
		try
		{
			FileConnection fileConnection = (FileConnection)Connector.open(rootUrl + filename, Connector.READ);
			if(fileConnection == null) return false;
			boolean fileExists = fileConnection.exists();
			if(fileExists == false)
			{
				fileConnection.close();
				return false;
			}
			fileConnection.close();
			return true;
		}
		catch(Exception ex) {}
		return false;
	}

	public int getFileSize(String filename) throws IOException
	{
		// Stays -1 when no connection is obtained.
		int sizeTemp = -1;
		FileConnection fileConnection = (FileConnection)Connector.open(rootUrl + filename, Connector.READ);
		if (fileConnection != null) {
			sizeTemp = (int)fileConnection.fileSize();
			fileConnection.close();
		}
		return sizeTemp;
	}

	// mode 0 opens for writing, mode 1 for reading
	public boolean openFile(String name, boolean overwriteOrCreate, int mode) throws IOException
	{
		// The shared fields are reset first so that a failed open leaves no stale stream for write
		// or read; a mode other than 0 or 1 opens the connection but no stream and returns false.
		boolean result = false;
		connection = null;
		output = null;
		input = null;

		connection = (FileConnection)Connector.open(rootUrl + name);

		if(connection != null)
		{
			if(overwriteOrCreate) connection.create(); // IOException if file already exists

			if (mode == 0)
			{
				connection.setWritable(true);
				if(connection.canWrite())
				{
					output = connection.openOutputStream();
					if(output != null) result = true;
				}
			}
			if (mode == 1)
			{
				if(connection.canRead())
				{
					input = connection.openInputStream();
					if(input != null) result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Uses the stream opened by openFile in mode 0; returns false when no write stream is open.
	 */
	public boolean write(byte[] bytes, int offset, int length) throws IOException
	{
		boolean result = false;
		if (connection != null && output != null) {
			output.write(bytes, offset, length);
			result = true;
		}
		return result;
	}

	/**
	 * Skips offset bytes first; a negative length asks for up to that many bytes, clamped to the
	 * rest of the file, so with size 100, offset 90 and length -20 it reads 10 bytes. A read
	 * shorter than requested returns null.
	 */
	public byte[] read(int length, int offset) throws IOException
	{
		byte result[] = null;
		if (connection != null && input != null) {
			if(offset >= 0) input.skip(offset);
			if(length < 0) {
				length *= (-1);
				if(length + offset > connection.fileSize())
					length = (int)connection.fileSize() - offset;
			}
			result = new byte[length];
			if (input.read(result, 0, length) != length)
				result = null;
		}
		return result;
	}

	/**
	 * Each resource closes in its own try so one failure does not keep the others open; the fields
	 * keep their references.
	 */
	public void closeStreams()
	{
		try{if(input != null) input.close();}catch(Exception ex){}
		try{if(output != null) output.close();}catch(Exception ex){}
		try{if(connection != null) connection.close();}catch(Exception ex){}
	}

	/**
	 * Turns "a" into "a/" and leaves "a/" unchanged; an empty path throws
	 * StringIndexOutOfBoundsException.
	 */
	public String withTrailingSlash(String path)
	{
		if(path.charAt(path.length()-1) != '/') path += '/';
		return path;
	}

}
