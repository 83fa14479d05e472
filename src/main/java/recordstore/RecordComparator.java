package recordstore;

/**
 * Orders records for an enumeration.
 */
public interface RecordComparator {

}
