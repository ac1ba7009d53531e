/*
 * Keeps a persistent string map in an RMS record store named "l_" plus the given name, with each
 * entry stored as one record holding "key value" written with writeUTF. Loading fills values and
 * maps each key to its record id in recordIds, so that setValue overwrites the existing record
 * instead of adding another. setValue, removeKey and clearAll change both tables together with the
 * store to keep them in step. In numeric modes maxId tracks the highest key so that new entries
 * get increasing keys, and collectSorted returns values highest key first. recordOp and the static
 * accessStore give raw record access outside the map.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Logger
{
	// records are serialized to persistent storage as "key value"
	private Hashtable values = new Hashtable(); // holds all values, unsorted - key: value
	public Hashtable recordIds = new Hashtable(); // links keys with record ids - key: record id
	public String storeName;
	public int mode; // 0 keeps keys as given, other modes use numeric keys; -1 skips loading
	private int maxId = 0; // largest numeric key seen, used when mode != 0
	public int freeSpace; // bytes available in the record store when it was loaded

	/**
	 * Mode -1 leaves both tables empty and maxId at 0.
	 */
	public Logger(String name,int mode) {
		storeName = "l_" + name;
		this.mode = mode;
		if(mode != -1) loadRecords(); //load from persistent storage (only when mode != -1)
	}


	/**
	 * Splits each record at its first space, so "7 hello world" gives key "7" and value "hello
	 * world"; records without a space are skipped. In numeric modes a non-numeric key throws,
	 * which stops loading and is logged, keeping the entries read so far.
	 */
	private void loadRecords() {

		RecordStore recordStore = null;
		RecordEnumeration re = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		String descriptor; // temp variable to hold read line in

		try {

			// The true flag creates the store when it does not exist yet.
			recordStore = RecordStore.openRecordStore(storeName, true);
			freeSpace = recordStore.getSizeAvailable();
			if (recordStore == null) { return; }
			re = recordStore.enumerateRecords(null, null, false);
			if (re == null) { return; }

			while(re.hasNextElement()) {

				int recordId = re.nextRecordId();
				byte[] b = recordStore.getRecord(recordId);
				bais = new ByteArrayInputStream(b);
				dis = new DataInputStream(bais);
				descriptor = dis.readUTF();
				int posSpace = descriptor.indexOf(" ");

				if(posSpace != -1) {
					values.put(descriptor.substring(0,posSpace),descriptor.substring(posSpace+1));
					recordIds.put(descriptor.substring(0,posSpace),Integer.toString(recordId));
					if(mode != 0) {
						int tempInt = Integer.parseInt(descriptor.substring(0,posSpace));
						if(maxId < tempInt) maxId = tempInt;
					}
				}

				dis.close();
				bais.close();
			}
			recordStore.closeRecordStore();
		}
		catch (Exception ex) { CommonUtils.logException("r1",this,ex); }

	}


	/**
	 * A missing key gives "" rather than null.
	 */
	public String getValue(String key) {
		if(values.containsKey(key))
			return (String)values.get(key);
		else
			return "";
	}


	/**
	 * A missing key gives 0; present values go through parseIntSafe.
	 */
	public int getInt(String key) {
		if(values.containsKey(key))
			return CommonUtils.parseIntSafe(getValue(key));
		else
			return 0;
	}


	public String putInt(String key, int value) {
		return setValue(key,Integer.toString(value));
	}


	/**
	 * Searches in Hashtable order for the first key whose value equals value. Without a match, key
	 * becomes null, so setValue stores value under a new numeric key; searching for "" matches at
	 * once and takes that path. With a match, numeric modes move the entry to a new highest key,
	 * while mode 0 rewrites it under the same key.
	 */
	public String removeByValue(String value) {
		String key = null;
		String valueTemp = "";
		Enumeration valueKeys = values.keys();
		while (valueTemp.compareTo(value) != 0 && valueKeys.hasMoreElements() == true) {
			key = (String)valueKeys.nextElement();
			valueTemp = (String)values.get(key);
		}
		if(valueTemp.compareTo(value) != 0) key = null;
		else if(mode != 0) value = null; // a null value is handled by setValue in numeric modes
		return setValue(key,value);
	}


	/**
	 * Returns the key actually used, even when a store error was logged instead of thrown.
	 */
	public String setValue(String key, String value) {

		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		String usedKey = key;

		try {

			recordStore = RecordStore.openRecordStore(storeName, true);

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			if(key == null) { // no key given: use the next free numeric key
				maxId++;
				key = Integer.toString(maxId);
				usedKey = key;
			}
			if(mode != 0 && value == null) { // the entry keeps its value and moves to a new, highest key
				value = (String)values.get(key);
				values.remove(key);
				maxId++;
				String newKey = Integer.toString(maxId);
				String recordId = (String)recordIds.get(key); // record id stored under the previous key
				recordIds.remove(key);
				recordIds.put(newKey, recordId);
				key = newKey;
				usedKey = key;
			}
			dos.writeUTF(key + " " + value);
			// A known record id is overwritten in place; otherwise a new record is added and its
			// id remembered. For example, in mode 1 with maxId 5, moving key "3" stores it as "6"
			// in the record that held "3".
			if(recordIds.containsKey(key)) {
				recordStore.setRecord(Integer.parseInt((String)recordIds.get(key)), baos.toByteArray(),
					0,baos.toByteArray().length);
				values.put(key,value); // overwrite values
			}
			else {
				int resultId = recordStore.addRecord(baos.toByteArray(),0,baos.toByteArray().length);
				values.put(key,value); // no previous key exists so add key-value pair
				recordIds.put(key,Integer.toString(resultId));
			}

			dos.close();
			baos.close();

			recordStore.closeRecordStore();
		}
		catch (Exception ex) { CommonUtils.logException("r2",this,ex); }
		return usedKey;
	}


	/**
	 * Appends all keys, sorted numerically from highest to lowest, to keys and the matching values
	 * to resultItems; keys 2, 10, 7 come out as 10, 7, 2. keys must start empty because any
	 * elements already in it are sorted too, and a non-numeric key throws and is logged, leaving
	 * partial results.
	 */
	public void collectSorted(Vector keys, Vector resultItems) {

		try {

			Enumeration valueKeys = values.keys();
			while (valueKeys.hasMoreElements() == true) {
				keys.addElement((String)valueKeys.nextElement());
			}

			// selection sort of the numeric keys, highest first
			int i, j = 0;
			for(i=0; i<keys.size()-1; i++) {
				int maxFound = Integer.parseInt((String)keys.elementAt(i));
				j = i;
				int k;
				for(k=i+1; k<keys.size(); k++) {
					if(Integer.parseInt((String)keys.elementAt(k)) > maxFound) {
						maxFound = Integer.parseInt((String)keys.elementAt(k));
						j = k;
					}
				}
				// Swaps the element at i with the maximum found at j.
				keys.setElementAt(keys.elementAt(i),j);
				keys.setElementAt(Integer.toString(maxFound), i);
			}

			for(i=0; i<keys.size(); i++) {
				resultItems.addElement(values.get((String)keys.elementAt(i)));
			}

		}
		catch (Exception ex) { CommonUtils.logException("r3",this,ex); }

	}

	/**
	 * Unknown keys are ignored; otherwise the record and both table entries are removed.
	 */
	public void removeKey(String key) {
		if(recordIds.containsKey(key)) {
			recordOp(2, (String)recordIds.get(key));
			recordIds.remove(key);
			values.remove(key);
		}
	}


	// 0 adds a record, 1 reads a record, 2 deletes a record
	public String recordOp(int operation, String recordTemp) {
		// Returns the new record id as a string for an add, the stored string for a read, and ""
		// for a delete or on failure.
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		byte[] b = null;
		String recordReadTemp = "";
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			if(operation == 0) { baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeUTF(recordTemp);
				recordReadTemp = CommonUtils.intToString(recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length));
				dos.close();
				baos.close();
			}
			if(operation == 1) { b = recordStore.getRecord(CommonUtils.parseIntSafe(recordTemp));
				bais = new ByteArrayInputStream(b);
				dis = new DataInputStream(bais);
				recordReadTemp = dis.readUTF();
				dis.close();
				bais.close();
			}
			if(operation == 2) { recordStore.deleteRecord(CommonUtils.parseIntSafe(recordTemp)); }
			recordStore.closeRecordStore();
		}
		catch (Exception ex) { CommonUtils.logException("r6",this,ex); }
		return recordReadTemp;
	}

	// 0 saves, 1 reads, 2 deletes, 4 closes the store an extra time
	public static byte[] accessStore(int recordId, int operation, byte[] data) {
		// The store is named by recordId, and only the record the enumeration yields first is
		// used: save overwrites it or adds one when the store is empty, read returns its bytes,
		// delete removes it. The result is null except after a successful read.
		RecordStore recordStore = null;
		byte[] dataTemp = null;
		try {
			recordStore = RecordStore.openRecordStore(Integer.toString(recordId), true);
			if(operation == 0) {
				RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
				if (re != null && re.hasNextElement()) { recordStore.setRecord(re.nextRecordId(), data, 0, data.length); }
				else { recordStore.addRecord(data, 0, data.length); }
			}
			if(operation == 1) { RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
				if (re != null && re.hasNextElement()) { dataTemp = recordStore.getRecord(re.nextRecordId()); }
				else { recordStore.closeRecordStore(); return dataTemp; }
			}
			if(operation == 2) { RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
				if (re != null && re.hasNextElement()) { recordStore.deleteRecord(re.nextRecordId()); }
			}
			if(operation == 4) { recordStore.closeRecordStore(); }
			recordStore.closeRecordStore();
		}
		catch (Exception ex) { CommonUtils.logException("r7",null,ex); }
		return dataTemp;
	}

	/**
	 * maxId is not reset, so numeric keys added later keep rising above the cleared ones.
	 */
	public void clearAll() {
		try {
			values.clear();
			recordIds.clear();
			RecordStore.deleteRecordStore(storeName);
		}
		catch (Exception ex) { CommonUtils.logException("4",this,ex); }
	}



}
