package recordstore;

/**
 * Thrown for a record id the store does not hold.
 */
public class InvalidRecordIdException extends RecordStoreException {

}
