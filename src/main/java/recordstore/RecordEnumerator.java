package recordstore;

/**
 * Walks a snapshot of the records. Ids are snapshot positions plus one, and the store argument is
 * not kept.
 */
final class RecordEnumerator implements RecordEnumeration {
	/** The current index */
	private int index = -1;

	/** Stored records from RecordStore */
	private Object[] records;

	/**
	 * Creates the RecordEnumerator over a snapshot of the records
	 * 
	 * @param rs
	 *            The owning record store
	 * @param values
	 *            The records to enumerate
	 */
	RecordEnumerator(RecordStore rs, Object[] values) {
		records = values;
	}

	/**
	 * 
	 * @return RecordID of next item
	 */
	public final synchronized int nextRecordId()
			throws InvalidRecordIdException {
		// The index advances even when this throws, so every call past the end keeps throwing.
		index++;

		if (index >= records.length) {
			throw new InvalidRecordIdException();
		}

		// Otherways ok..
		return (index + 1);
	}

	/**
	 * Nothing to release.
	 */
	public final synchronized void close() {

	}
}
