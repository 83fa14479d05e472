/*
 * Hands out record ids one at a time; close ends the enumeration.
 */
package recordstore;

public interface RecordEnumeration {
	public int nextRecordId() throws InvalidRecordIdException;
	public void close();

}
