package gl.egl;

/**
 * Marker for an EGL binding (the JSR-239 EGL type); EglImpl is one.
 */
public interface EglBase {
}
