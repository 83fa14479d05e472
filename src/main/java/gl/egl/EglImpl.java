/*
 * Adapts EGL10 to the engine's EglDisplay, EglConfig, EglSurface and EglContext types. Each method
 * casts its arguments to this package's wrapper classes, calls the platform EGL with the handles
 * inside them, and wraps any handle it gets back. Passing any other implementation throws
 * ClassCastException. Config arrays go through a platform array of the same length, which
 * copyConfigs wraps back into the caller's array. Window surface creation waits on the engine's
 * GameSurface through its surfaceRequested and surfaceReady flags.
 */
package gl.egl;

import android.view.SurfaceHolder;

import engine2.GameEngine;
import engine2.GameSurface;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglImpl implements EglBase, EglOperations, EglCompat {

    /**
     * The value is expected to implement EGL10, and every method below calls through this cast
     * reference.
     */
    public EglImpl (EGL value) {
        try {
            egl = (EGL10) value;
        } catch (Exception ignored) {
        }
    }

    private EGL10 egl;

    // The given attribute list is not used; a fixed 16-bit depth buffer is requested instead
    @Override
    public boolean chooseConfig (EglDisplay display, int[] attribList, EglConfig[] configs, int configSize, int[] numConfig) {
        // The platform array has the same length as configs, so copyConfigs can walk both arrays
        // by the same index. A null configs gives a null platform array.
        EGLConfig[] configArray = configs == null ? null : new EGLConfig[configs.length]; 
        EGLDisplay eglDisplay =  ((EglDisplayWrapper) display).display;
        boolean result = egl.eglChooseConfig(eglDisplay,  new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE },
                configArray, configSize, numConfig);
        // The copy happens whatever eglChooseConfig returned, so the caller's array is always
        // overwritten when it is non-null.
        copyConfigs(configArray, configs);
        return result;
    }

    @Override
    public EglSurface createWindowSurface(EglDisplay display, EglConfig config, Object nativeWindow, int[] attribList) {
        EglDisplayWrapper eglDisplay =  (EglDisplayWrapper) display;
        EglConfigWrapper eglConfig = (EglConfigWrapper) config;
        GameSurface surface = (GameSurface) GameEngine.renderHost.view;
        // Raises the request flag on the GameSurface, then blocks the calling thread and checks
        // surfaceReady every 500 ms. Interrupts are ignored, so the wait lasts until the surface
        // is ready.
        surface.surfaceRequested = true;
        while (!surface.surfaceReady) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
        }
        SurfaceHolder holder = surface.getHolder();
        // The platform surface is built on the GameSurface's holder rather than on the
        // nativeWindow argument.
        javax.microedition.khronos.egl.EGLSurface s = egl.eglCreateWindowSurface (eglDisplay.display, eglConfig.config, holder, attribList);
        return new EglSurfaceWrapper (s);
    }

    @Override
    public EglContext createContext(EglDisplay display, EglConfig config, EglContext shareContext, int[] attribList) {
        EglDisplayWrapper eglDisplay =  (EglDisplayWrapper) display;
        EglConfigWrapper eglConfig = (EglConfigWrapper) config;
        // shareContext must be an EglContextWrapper, such as noContext when nothing is shared,
        // because its inner handle is read directly.
        EglContextWrapper eglContext = (EglContextWrapper) shareContext;
        
        EGLContext s = egl.eglCreateContext(eglDisplay.display, eglConfig.config, eglContext.eglContext, attribList);
        return new EglContextWrapper (s);        
    }

    @Override
    public boolean destroyContext (EglDisplay display, EglContext context) {
        EglDisplayWrapper eglDisplay =  (EglDisplayWrapper) display;
        EglContextWrapper eglContext = (EglContextWrapper) context;
        return egl.eglDestroyContext(eglDisplay.display, eglContext.eglContext);
    }

    @Override
    public EglDisplay getDisplay(Object display) {
        javax.microedition.khronos.egl.EGLDisplay s = egl.eglGetDisplay(display);
        return new EglDisplayWrapper (s);
    }

    @Override
    public boolean initialize(EglDisplay display, int[] major_minor) {
        return egl.eglInitialize(((EglDisplayWrapper) display).display, major_minor);
    }

    @Override
    public boolean waitGL() {
        return egl.eglWaitGL();
    }

    @Override
    public boolean waitNative(int engine, Object bindTarget) {
        return egl.eglWaitNative(engine, bindTarget);
    }

    @Override
    public boolean destroySurface(EglDisplay display, EglSurface surface) {
        EglDisplayWrapper eglDisplay =  (EglDisplayWrapper) display;
        EglSurfaceWrapper eglSurface = (EglSurfaceWrapper) surface;
        return egl.eglDestroySurface(eglDisplay.display, eglSurface.surface);
    }

    /**
     * Uses the same array bridging as chooseConfig, but lists every config the display offers,
     * with no filtering.
     */
    public boolean getConfigs(EglDisplay display, EglConfig[] configs, int configSize, int[] numConfig) {
        EGLConfig[] configArray = configs == null ? null : new EGLConfig[configs.length]; 
        EGLDisplay eglDisplay =  ((EglDisplayWrapper) display).display;
        boolean result = egl.eglGetConfigs(eglDisplay, configArray, configSize, numConfig);
        copyConfigs(configArray, configs);
        return result;
    }

    @Override
    public boolean makeCurrent(EglDisplay  display, EglSurface draw, EglSurface read, EglContext context) {
        EglDisplayWrapper eglDisplay =  (EglDisplayWrapper) display;
        EglSurfaceWrapper eglDraw = (EglSurfaceWrapper) draw;
        EglSurfaceWrapper eglRead = (EglSurfaceWrapper) read;
        EglContextWrapper eglContext = (EglContextWrapper) context;
        // Both surfaces must be wrappers. Under EGL, passing noSurface and noContext releases the
        // current binding.
        return egl.eglMakeCurrent(eglDisplay.display, eglDraw.surface, eglRead.surface, eglContext.eglContext);
    }

    @Override
    public boolean swapBuffers(EglDisplay display, EglSurface surface) {
        EglDisplayWrapper eglDisplay =  (EglDisplayWrapper) display;
        EglSurfaceWrapper eglSurface = (EglSurfaceWrapper) surface;
        return egl.eglSwapBuffers(eglDisplay.display, eglSurface.surface);
    }

    @Override
    public boolean terminate(EglDisplay display) {
        EglDisplayWrapper eglDisplay =  (EglDisplayWrapper) display;
        return egl.eglTerminate(eglDisplay.display);
    }

    /**
     * Non-null platform entries are wrapped and null entries stay null. For example, with a caller
     * array of length 4 and two matches, slots 0 and 1 get wrappers and slots 2 and 3 are set to
     * null.
     */
    private static void copyConfigs (EGLConfig[] configArray, EglConfig[] configs) {
        if (configs != null) {
            for (int i = 0; i < configs.length; ++ i) {
                configs[i] = (configArray[i] == null) ? null : new EglConfigWrapper (configArray[i]);
            }
        }
    }

}
