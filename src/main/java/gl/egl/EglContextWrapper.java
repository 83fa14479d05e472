/*
 * Carries a platform EGLContext as an EglContext. Its first getGl call builds one GlWrapper over
 * the context's GL, and later calls return that cached wrapper.
 */
package gl.egl;

import gl.GlApi;
import gl.GlWrapper;

import javax.microedition.khronos.egl.EGLContext;

public class EglContextWrapper extends EglContext {

    public EGLContext eglContext;

    public EglContextWrapper (EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public GlApi getGl () {
        if (glCache != null) {
            return glCache;
        }
        return (glCache = new GlWrapper (eglContext.getGL()));
    }
    private GlApi glCache = null;
}
