/*
 * Signals that no saved file exists for the requested store name.
 */
package recordstore;

public class RecordStoreNotFoundException extends RecordStoreException {

}
