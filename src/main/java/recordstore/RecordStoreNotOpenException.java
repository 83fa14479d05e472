package recordstore;

/**
 * Thrown by accessors once close2 has marked the store closed.
 */
public class RecordStoreNotOpenException extends RecordStoreException {

}
