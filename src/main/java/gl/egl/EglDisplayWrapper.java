/*
 * Carries a platform EGLDisplay so it can be passed as an EglDisplay.
 */
package gl.egl;

import javax.microedition.khronos.egl.EGLDisplay;

public class EglDisplayWrapper extends EglDisplay {

    public EGLDisplay display;

    public EglDisplayWrapper (EGLDisplay display) {
        this.display = display;
    }
}
