/*
 * Label-tracing hooks and a reset with empty bodies, beside an entries vector that none of them
 * reads or changes.
 */
package app.debug;

import java.util.Vector;

/**
 * Debug tracer; its methods do nothing.
 */
public class Tracer {
    private static Vector entries = new Vector();
    
    public static final void trace(String label) { }
    public static final void traceAt(String label, int frameNumber) { }
    
    public static void reset() { }
}
