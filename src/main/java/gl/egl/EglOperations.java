/*
 * Engine-side EGL contract written against the wrapper types. Implementations unwrap the types to
 * platform handles. The constants wrap the EGL10 sentinel values, so "no context", "no display"
 * and "no surface" can be passed through the same casts as real handles.
 */
package gl.egl;

import javax.microedition.khronos.egl.EGL10;

public interface EglOperations extends EglBase { 

    /**
     * Left as a raw platform token because getDisplay takes an Object and passes it straight to
     * the platform call.
     */
    public static final Object defaultDisplay = EGL10.EGL_DEFAULT_DISPLAY;

    public static final EglContext noContext = new EglContextWrapper (EGL10.EGL_NO_CONTEXT);
    public static final EglDisplay noDisplay = new EglDisplayWrapper (EGL10.EGL_NO_DISPLAY);
    public static final EglSurface noSurface = new EglSurfaceWrapper (EGL10.EGL_NO_SURFACE);

    EglSurface  createWindowSurface(EglDisplay  display, EglConfig config, Object nativeWindow, int[] attribList);
    EglContext  createContext(EglDisplay display, EglConfig config, EglContext shareContext, int[] attribList);

    EglDisplay  getDisplay (Object display);
    boolean initialize(EglDisplay display, int[] major_minor);

    boolean waitGL();
    boolean waitNative(int engine, Object bindTarget);

    boolean destroySurface(EglDisplay display, EglSurface surface);
    boolean destroyContext(EglDisplay display, EglContext context);
    boolean terminate(EglDisplay display);

    boolean chooseConfig(EglDisplay display, int[] attribList, EglConfig[] configs, int configSize, int[] numConfig);

    boolean swapBuffers(EglDisplay display, EglSurface surface);

    boolean makeCurrent(EglDisplay  display, EglSurface draw, EglSurface read, EglContext context);
}
