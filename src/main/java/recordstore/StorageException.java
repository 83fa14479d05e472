package recordstore;

/**
 * A storage error while reading or writing a store.
 */
public class StorageException extends RuntimeException {

}
