/*
 * Declares an empty interface, adding no methods to types implementing it.
 */
package render3d.opengles;

public interface Marker {
}
