package gl.egl;

/**
 * Handle of an EGL display (EglDisplayWrapper).
 */
public abstract class EglDisplay {
}
