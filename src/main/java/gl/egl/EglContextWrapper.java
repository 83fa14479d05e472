package gl.egl;

import gl.GlApi;
import gl.GlWrapper;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Holds one platform EGLContext and hands out a GL wrapper for it.
 */
public class EglContextWrapper extends EglContext {

    public EGLContext eglContext;

    public EglContextWrapper (EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public GlApi getGl () {
        // The GL wrapper is built once per context and reused afterwards.
        if (glCache != null) {
            return glCache;
        }
        GL g = eglContext.getGL();
        GlWrapper wrapper = new GlWrapper (g);
        return (glCache = wrapper);
    }
    private GlApi glCache = null;
}
