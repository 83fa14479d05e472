/*
 * Keeps named stores of byte-array records in memory, numbered from 1 by list position, and
 * persists each one to a "<name>.prs" properties file through the host activity. open returns an
 * already-open store by name, or builds one and calls restore, which reloads the access settings
 * and replays each saved record through addRecord before putting back the saved modification time.
 * close calls save, which writes the time, the access mode and every record as hex lines, then
 * marks the store closed so the accessors throw RecordStoreNotOpenException. The static openStores
 * list is shared by open, findOpenStore, deleteRecordStore, save and close.
 */
package recordstore;

import app.host.ActivityBase;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class RecordStore {

	/**
	 * Set only by close; once it is true, addRecord, getRecord (and so setRecord) and the getters
	 * throw, so open must build a fresh instance.
	 */
	private boolean closed;
	private int authMode;
	private boolean writable;
	private long lastModified;
	/**
	 * Record id n lives at index n-1; records are only appended or replaced, so ids stay dense
	 * from 1 to size.
	 */
	private List records = new ArrayList();

	/**
	 * Iterated in insertion order by addRecord and setRecord to fire RecordListener callbacks
	 * after the data is stored.
	 */
	private List listeners = new ArrayList();
	private String name;

	/**
	 * List of opened savegames
	 */
	private static List openStores = new ArrayList();

	private RecordStore() {
	}

	/**
	 * Registers the new store in openStores at once, before restore runs, so findOpenStore can
	 * find it by name.
	 */
	private RecordStore(String name) {
		this.name = name;
		openStores.add(this);
	}

	/**
	 * Returns the saved modification time, or -1 when the name cannot be read, the file is missing
	 * or the time cannot be parsed; other load errors are printed, and any records added before
	 * the error stay in the store.
	 */
	public static long restore(RecordStore rs) {
		long rv = -1;
		String name = null;

		// Get record store name
		try {
			name = rs.getName();
		} catch (Exception e) {
			return rv;
		}

		// Retrieve savegame data
		FileInputStream fin = null;
		try {

			Properties p = new Properties();

			// save writes "key: value" lines; Properties.load accepts ':' as the separator and
			// skips the whitespace after it.
			fin = ActivityBase.activity.openFileInput(name
					+ ".prs");
			p.load(fin);

			// Restore last modified date
			rv = Long.parseLong(p.getProperty("last_modified_time"));

			// Restore access
			int authMode = p.getProperty("authmode", "private").equals(
					"private") ? RecordStore.AUTHMODE_PRIVATE
					: RecordStore.AUTHMODE_ANY;
			// Missing keys default to private access and writable true; any authmode text other
			// than "private" maps to AUTHMODE_ANY.
			boolean writable = p.getProperty("writable", "true").equals("true");

			rs.setAccess(authMode, writable);

			// Retrieve all records (they should be numbered sequentally..),
			// otherwise recordId won't match
			int i = 1;
			// Records are keyed 1, 2, 3 and so on, and the loop stops at the first missing number.
			// Because addRecord appends, key n becomes record id n.
			String enc = p.getProperty("" + i);

			// Restore each record
			while (enc != null) {

				// Convert hex to byte[]..
				byte[] rec = fromHex(enc);

				// Add record
				try {
					// If an add throws, that record is skipped and the loop carries on with the
					// next key.
					rs.addRecord(rec, 0, rec.length);
				} catch (Exception ee) {
				}

				// Next...
				i++;
				enc = p.getProperty("" + i);
			}

			// addRecord set the time to now; the stored one is the store's
			rs.lastModified = rv;
		}

		catch (FileNotFoundException ne) {

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fin != null) {
					// Closed in finally so the stream is released on the not-found path and on
					// parse errors alike.
					fin.close();
				}
			} catch (Exception e) {
			}
		}

		// Add re to list
		openStores.add(rs);

		return rv;
	}

	/**
	 * Unless createIfNecessary is true, the .prs file must already exist. An already-open instance
	 * with the same name is returned as is, so callers share one object; a new store is restored
	 * from disk, and a missing file simply gives an empty store.
	 */
	public static RecordStore open(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreNotFoundException {

		if (createIfNecessary || exists(recordStoreName)) {

			// Search for opened savegame..
			RecordStore rs = findOpenStore(recordStoreName);

			// Doens't exist..
			if (rs == null) {
				rs = new RecordStore(recordStoreName);
				restore(rs);
			}

			return rs;
		}

		throw new RecordStoreNotFoundException();

	}

	/**
	 * Encodes bytes as lowercase hex, two characters per byte, the form fromHex reads back.
	 */
	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// Values below 16 get a leading zero: 10 becomes "0a" rather than "a", so every byte
			// stays two characters wide.
			if ((bytes[i] & 0xFF) < 0x10) {
				sb.append("0");
			}
			sb.append(Integer.toHexString((bytes[i] & 0xFF)));
		}

		return sb.toString();
	}

	/**
	 * Writes the given access values rather than the store's own fields. getName, getLastModified
	 * and getRecord throw on a closed store, so save must run before closed is set, as close does;
	 * write errors are printed.
	 */
	public static void save(RecordStore rs, int authMode, boolean writable) {

		// Get name of record store
		String name;
		try {
			name = rs.getName();
		} catch (Exception e) {
			return;
		}

		try {
			// MODE_PRIVATE replaces any earlier file of that name, so each save rewrites the whole
			// store.
			FileOutputStream fos = ActivityBase.activity.openFileOutput(name
					+ ".prs", ActivityBase.activity.MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(fos);

			// Save last modified time
			pw.println("last_modified_time: " + rs.getLastModified());
			pw.println("authmode: "
					+ (authMode == RecordStore.AUTHMODE_PRIVATE ? "private"
							: "any"));
			pw.println("writable: " + (writable ? "true" : "false"));

			// Save all records
			int i = 1;

			int l = rs.getNumRecords();
			// Walks ids 1..l, matching the 1-based keys restore reads; with no records only the
			// three header lines are written.
			while (i < (l + 1)) {

				// Bin to hex..
				byte[] bin = rs.getRecord(i);
				pw.println(i + ": " + toHex(bin));

				// Next...
				i++;
			}

			// Closing the PrintWriter flushes its buffer into fos; without it, buffered lines
			// might never reach the file.
			pw.close();
			fos.close();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		// Flush out
		if (rs != null) {
			// Close
			openStores.remove(rs);
		}
	}

	/**
	 * save runs first because it needs the store still open; after this every accessor throws.
	 */
	public void close()   {
		save(this, authMode, writable);

		// Close
		openStores.remove(this);
		closed = true;
	}

	/**
	 * Checks by opening the file and closing it at once; any failure, not only a missing file,
	 * counts as absent.
	 */
	public static boolean exists(String recordStoreName) {
		try {
			ActivityBase.activity.openFileInput(recordStoreName + ".prs").close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Errors from deleteFile are ignored, so deleting a missing store has no visible effect.
	 */
	public static void delete(String recordStoreName) {
		try {
			ActivityBase.activity.deleteFile(recordStoreName + ".prs");
		} catch (Exception e) {
		}
	}

	/**
	 * A missing file throws RecordStoreNotFoundException first; a store of that name still in
	 * openStores is refused with the base RecordStoreException.
	 */
	public static void deleteRecordStore(String recordStoreName)
			throws RecordStoreException {

		if (!exists(recordStoreName)) {
			throw new RecordStoreNotFoundException();
		}

		if (findOpenStore(recordStoreName) != null) {
			throw new RecordStoreException();
		}

		delete(recordStoreName);
	}

	/**
	 * Converts a hexadecimal string to a byte array
	 */
	private static byte[] fromHex(String hex) {
		// The length is halved with a shift, so an odd-length string loses its last character;
		// "0aff" gives the two bytes {10, -1} after the byte cast.
		byte[] bin = new byte[hex.length() >> 1];

		for (int i = 0; i < bin.length; i++) {
			bin[i] = (byte) (int) Integer.decode("0x" + hex.charAt(i << 1)
					+ hex.charAt((i << 1) + 1));
		}

		return bin;
	}

	/**
	 * Linear search by exact name; returns the first match or null.
	 */
	private static RecordStore findOpenStore(String recordStoreName) {
		Iterator i = openStores.iterator();

		while (i.hasNext()) {
			RecordStore rs = (RecordStore) i.next();

			// Return if found..
			if (rs.name.equals(recordStoreName)) {
				return rs;
			}
		}

		// Nothing found!
		return null;
	}

	// --- RECORDSTORE

	/** Int type for Private authorization mode */
	public final static int AUTHMODE_PRIVATE = 0;

	/** Int type for Any authorization mode */
	public final static int AUTHMODE_ANY = 1;

	/**
	 * The new id is computed before appending, so it equals the new size: a store holding 2
	 * records returns 3. Only numBytes bytes from offset are copied, so later changes to data do
	 * not reach the store. Listeners are called before lastModified is updated.
	 */
	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException {
		
		if (this.closed) {
			throw new RecordStoreNotOpenException();
		}

		int newRecordId = getNextRecordId();

		// Create copy
		byte[] rec = new byte[numBytes];
		System.arraycopy(data, offset, rec, 0, numBytes);

		// Add to array
		records.add(rec);

		// Notify all listeners
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			((RecordListener) i.next()).onRecordAdded(this, newRecordId);
		}

		// Set last modified
		lastModified = System.currentTimeMillis();
		return newRecordId;
	}

	/**
	 * The enumerator gets a toArray snapshot taken now, so records added later are not counted by
	 * it.
	 */
	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator,
			boolean keepUpdated) {

		// We should clone the array..
		Object[] values = records.toArray();
		return new RecordEnumerator(this, values);
	}

	/**
	 * Only stores the values; they take effect when save writes them.
	 */
	public void setAccess(int authMode, boolean writable) {
		this.authMode = authMode;
		this.writable = writable;
	}

	public void setRecord(int recordId, byte[] newData, int offset,
			int numBytes) throws InvalidRecordIdException,
			RecordStoreNotOpenException {
		// Called only for its checks: it throws if the store is closed or recordId is outside
		// 1..size, before anything is changed.
		getRecord(recordId);

		byte[] bytes = new byte[numBytes];
		System.arraycopy(newData, offset, bytes, 0, numBytes);
		// Replaces the stored array at index recordId-1 with the private copy.
		records.set(recordId - 1, bytes);

		// Notify all listeners
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			((RecordListener) i.next()).onRecordChanged(this, recordId);
		}

		lastModified = System.currentTimeMillis();
	}

	/**
	 * Returns the stored array itself, so a caller that modifies it changes the record. Ids 0 and
	 * size+1 both end as InvalidRecordIdException through the caught IndexOutOfBoundsException.
	 */
	public byte[] getRecord(int recordId) throws InvalidRecordIdException,
			RecordStoreNotOpenException {
		
		if (this.closed) {
			throw new RecordStoreNotOpenException();
		}

		try {
			return (byte[]) records.get(recordId - 1);
		} catch (IndexOutOfBoundsException ex) {
			throw new InvalidRecordIdException();
		}

	}

	public String getName() throws RecordStoreNotOpenException {
		if (this.closed)
			throw new RecordStoreNotOpenException();

		return name;
	}

	public int getNumRecords() throws RecordStoreNotOpenException {
		if (this.closed)
			throw new RecordStoreNotOpenException();

		return records.size();
	}

	public long getLastModified() throws RecordStoreNotOpenException {
		if (this.closed)
			throw new RecordStoreNotOpenException();

		return lastModified;
	}

	/**
	 * Ids are positional, so the next id is size+1; an empty store gives 1.
	 */
	public int getNextRecordId() throws RecordStoreNotOpenException {
		if (this.closed)
			throw new RecordStoreNotOpenException();

		// Just get record count
		return records.size() + 1;
	}

}
