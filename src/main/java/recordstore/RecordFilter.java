package recordstore;

/**
 * Selects records for an enumeration.
 */
public interface RecordFilter {

}
