package recordstore;

/**
 * Thrown by accessors once close has marked the store closed.
 */
public class RecordStoreNotOpenException extends RecordStoreException {

}
