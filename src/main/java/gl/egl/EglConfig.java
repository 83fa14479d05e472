package gl.egl;

/**
 * Handle of an EGL frame buffer configuration (EglConfigWrapper).
 */
public abstract class EglConfig {
}
