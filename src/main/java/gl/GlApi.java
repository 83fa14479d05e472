package gl;

/**
 * Marker for a GL binding (the JSR-239 GL type); GlWrapper is one through its interfaces.
 */
public interface GlApi {
}
