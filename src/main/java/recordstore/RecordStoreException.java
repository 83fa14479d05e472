package recordstore;

/**
 * Base type for store errors, thrown directly by deleteRecordStore for an open store.
 */
public class RecordStoreException extends Exception {

}
