/*
 * Carries a platform EGLConfig so it can be passed as an EglConfig.
 */
package gl.egl;

import javax.microedition.khronos.egl.EGLConfig;

public class EglConfigWrapper extends EglConfig {

    public EGLConfig config;

    public EglConfigWrapper (EGLConfig config) {
        this.config = config;
    }
}
