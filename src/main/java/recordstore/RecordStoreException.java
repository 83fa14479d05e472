package recordstore;

/**
 * Base type for store errors, thrown directly by create for an open store.
 */
public class RecordStoreException extends Exception {

}
