package gl.egl;

import javax.microedition.khronos.egl.EGLSurface;

/**
 * Wraps a platform EGLSurface so it can be passed as an EglSurface.
 */
public class EglSurfaceWrapper extends EglSurface {

    public EGLSurface surface;

    public EglSurfaceWrapper (EGLSurface surface) {
        this.surface = surface;
    }
}
