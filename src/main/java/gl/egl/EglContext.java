/*
 * Gives every caller one process-wide EglBase wrapping the EGL object from EGLContext.getEGL, and
 * leaves getGl for subclasses to supply their GlApi.
 */
package gl.egl;

import gl.GlApi;

import javax.microedition.khronos.egl.EGLContext;

public abstract class EglContext {

    /**
     * Lazily builds one EglImpl shared by every caller; the check is not synchronized.
     */
    public static EglBase getEgl () {
        if (sharedEgl != null) {
            return sharedEgl;
        }
        return (sharedEgl = new EglImpl (EGLContext.getEGL()));
    }
    private static EglBase sharedEgl = null;

    public abstract GlApi getGl ();
}
