package gl.egl;

/**
 * Handle of an EGL surface (EglSurfaceWrapper).
 */
public abstract class EglSurface {
}
