import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads a text resource line by line into a hashtable. Keyed tables also store each line's text
 * under a generated id.
 */
public class StringTable
{

	public Hashtable strings;
	private StringBuffer buffer = new StringBuffer();
	private boolean eof = false;
	public boolean keyed = false;
	private String fullPath = null;
	private String basePath; // includes trailing "/"
	private String extension = "";
	private String baseName;
	public boolean loaded = false;
	private boolean failed = false;
	private boolean localized = false;

	public static final char KEY_SEPARATOR = '=';

	// the first character of a localized file is dropped
	private boolean skipFirst = true;

	public StringTable(String fileName, boolean iKeyed)
	{
		// The file "c" is never localized. Any other name gets "_" plus the locale appended when a
		// locale is set.
		if(!fileName.equals("c") && main.language.length()!=0) {
			fileName=fileName+"_"+main.language;
			localized=true;
		}
		strings = new Hashtable();
		keyed = iKeyed;
		extension = "txt";
		loaded = false;
		baseName = fileName;
		basePath = "/r/";
		load();
	}


	//if no strings or key absent return key itself
	public String getStringOrDefault(String key)
	{
		if(key == null) 
			key = "";

		String v = (String)strings.get(key);
		
		if(v == null || v.length() == 0) 
			return key;
		else return v;
	}

	public void putString(String key, String value) {
		strings.put(key, value);
	}

	public String getString(String key)
	{
		return (String)strings.get(key);
	}


	public boolean load()
	{	
		// After one failure, every later call returns false without trying again.
		if(failed) return false;

		DataInputStream reader = null;
		try 
		{
			// open file
			InputStream stream = openResource();
			if(stream==null) {
				return false;
			}

			reader = new DataInputStream(stream);

			// load string table into hashtable
			String key;
			String value;

			eof= false;
			buffer = new StringBuffer();
			int index = 0;
			String line = readLine(reader);
			String currentKey = null; // null means unkeyed
			while(!eof) {
				key = "";
				value = "";
				
				int separatorPos = -1;
				// Only the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c".
				if ((separatorPos = line.indexOf(KEY_SEPARATOR)) != -1)
				{
					// A key and a string pair was separated with a KEY_SEPARATOR
					value = line.substring(separatorPos + 1);
					key = line.substring(0, separatorPos);
					value = value.trim();
				}
				else
				{
					// There was no key / string separator: the whole line is the key
					key = line;
				}

				key=key.trim();

				// Lines whose key trims to empty are skipped.
				if(key.length()>0 && value!=null) {
					if(keyed) {
						// A '#' line starts a group and restarts the counter at 0. For example,
						// "#menu" followed by "Open=x" stores "menu" -> "", "menu0" -> "Open" and
						// "menu0p" -> "x".
						if(key.charAt(0)=='#') {
							index=0;
							currentKey = key.substring(1);
							key = currentKey;
						}
						else {
							if(currentKey==null) {
								// Before any '#' line, ids start at "1" because index starts at 0
								// and is incremented first.
								index++;
								String uiId = CommonUtils.intToString(index);
								strings.put(uiId,key);
								key=uiId+'p';
							}
							else {
								strings.put(currentKey+index,key);
								key=currentKey+index+"p";
								index++;
							}
						}
					}

					strings.put(key,value.trim());
				}
				line = readLine(reader);
			}

			reader.close();

			loaded = true;
			return true;

		} catch (Exception e) {

			failed = true;
			return false;

		} finally {

			try {
				if (reader != null) reader.close();
			} catch (IOException ex) { }

		}
	}

	private InputStream openResource()
	{
		if(failed) return null;

		InputStream is = null;
		fullPath = basePath + baseName + "." + extension;

		if(localized) {
			is = getClass().getResourceAsStream("/rdm_locale"+fullPath);
		}
		else
		{
			is = getClass().getResourceAsStream(fullPath);
		}

		if (is == null)
		{
			failed = true;
			return null;
		}
		else
			return is;
	}




	/**
	 * Returns null and sets eof once the stream ends. Text after the last line break is never
	 * returned.
	 */
	private String readLine(DataInputStream stream)
	throws IOException
	{
		if(eof) return null;
		int c;
		buffer.setLength(0);
		if(localized) {
			// localized files hold two bytes per character, low byte first
			int lowByte=-1;
			int nextByte;
			while(true) {
				if((c=stream.read()) ==-1)
				{
					break;
				}
				// Bytes pair up low byte first, so 0x41 then 0x00 gives 'A'. skipFirst is a field,
				// so only the first character of the whole file is dropped.
				nextByte=c&0xff;
				if(lowByte==-1) {
					lowByte=nextByte;
				}
				else {
					// only the whole character 0x000A ends the line, not a 0x0A byte of another one
					if((c=lowByte|(nextByte<<8))=='\n') break;
					if(!skipFirst)
						buffer.append((char)c);
					skipFirst=false;
					lowByte=-1;
				}
			}
		}
		else
		{
			// A zero byte ends the line like a line break but does not set eof.
			while((c=stream.read())>0 && c!='\n')
			{
				buffer.append((char)c);
			}
		}
		if(c==-1) {
			eof=true;
			return null;
		}
		return buffer.toString();
	}

}
