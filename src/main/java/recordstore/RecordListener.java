/*
 * Callbacks a record store fires after a record is added or replaced.
 */
package recordstore;

public interface RecordListener {
	public void onRecordAdded(RecordStore rs, int recordId);
	public void onRecordChanged(RecordStore rs, int recordId);
}
