/*
 * Holds one shared static Hashtable, which clear sets back to null.
 */
package engine;

import java.util.Hashtable;

public class TableRegistry {
    public static Hashtable table = null;

    private TableRegistry() {
    }

    public static void clear() {
        table = null;
    }
}
