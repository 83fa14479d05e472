package app.debug;

import java.util.Hashtable;

/**
 * Debug profiler state: a root node, the current node and a node table.
 */
public class Profiler {
    private static boolean enabled = true;
    private static Hashtable nodes;
    private static ProfileNode root;
    private static ProfileNode current;
    
    static {
        // Runs when the class is loaded, so root and current exist before any other use.
        init();
    }
    
    public static final void init() {
        root = new ProfileNode("[total]");
        nodes = new Hashtable();
        current = root;
    }
    
    public static void reset() {
        enabled = true;
        // The whole node table is dropped, init builds a fresh root, and enabled is set back to
        // true.
        root = null;
        current = null;
        nodes = null;
        init();
    }
}
