package gl.egl;

import javax.microedition.khronos.egl.EGLSurface;

/**
 * Wraps a platform EGLSurface so it can be passed as an EglContextHandle.
 */
public class EglSurfaceWrapper extends EglContextHandle {

    public EGLSurface surface;

    public EglSurfaceWrapper (EGLSurface surface) {
        this.surface = surface;
    }
}
