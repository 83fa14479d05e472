/*
 * Shadows Android's EGL so that every call succeeds without a driver: handles come from one
 * counter, and nothing is bound, presented or freed.
 */
package standin;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the GPU driver's EGL (the host's part; under Robolectric Android's EGL is native and
 * fails). Robolectric shadows of com.google.android.gles_jni.EGLImpl, EGLContextImpl and GLImpl,
 * registered in robolectric.properties, so that EGLContext.getEGL() and the EGL10 constants work as
 * on a device. It hands out a display, one config, contexts whose getGL() is the GlStandIn GL
 * {@link #gpu}, and window surfaces, and counts eglSwapBuffers. It draws no pixels.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class EglStandIn {
	/** The GPU every context draws to. */
	public static final GlStandIn gpu = new GlStandIn();
	/** How many times eglSwapBuffers presented a frame. */
	public static int swaps;
	/** Handles given out so far. */
	private static long handles;
	private static GL gl;

	@Implementation
	protected static void __staticInitializer__() {
	}

	private static synchronized long handle() {
		return ++handles;
	}

	@Implementation
	protected EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return newImpl("EGLDisplayImpl", handle());
	}

	@Implementation
	protected boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null) {
			majorMinor[0] = 1;
			majorMinor[1] = 0;
		}
		return true;
	}

	@Implementation
	protected boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (configs != null && configSize > 0) {
			configs[0] = newImpl("EGLConfigImpl", 1);
		}
		if (numConfig != null) {
			numConfig[0] = 1;
		}
		return true;
	}

	@Implementation
	protected EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribList) {
		return newImpl("EGLContextImpl", handle());
	}

	@Implementation
	protected EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
		return newImpl("EGLSurfaceImpl", handle());
	}

	@Implementation
	protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		return true;
	}

	@Implementation
	protected synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		swaps++;
		return true;
	}

	@Implementation
	protected boolean eglWaitGL() {
		return true;
	}

	@Implementation
	protected boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}

	@Implementation
	protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	@Implementation
	protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	@Implementation
	protected boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	@Implementation
	protected int eglGetError() {
		return EGL10.EGL_SUCCESS;
	}

	@SuppressWarnings("unchecked")
	private static <T> T newImpl(String name, long handle) {
		try {
			Class<?> c = Class.forName("com.google.android.gles_jni." + name);
			return (T) ReflectionHelpers.callConstructor(c, ClassParameter.from(long.class, handle));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A context's GL is the stand-in GPU. */
	@Implements(className = "com.google.android.gles_jni.EGLContextImpl", isInAndroidSdk = false)
	public static class Context {
		/**
		 * Every context shares one GL built from gpu on first request, whereas each Android
		 * context has its own GL object.
		 */
		@Implementation
		protected GL getGL() {
			synchronized (EglStandIn.class) {
				if (gl == null) {
					gl = gpu.gl();
				}
				return gl;
			}
		}
	}

	/** Android's GL class, built by every context, loads no native code here. */
	@Implements(className = "com.google.android.gles_jni.GLImpl", isInAndroidSdk = false)
	public static class Impl {
		@Implementation
		protected static void __staticInitializer__() {
		}
	}
}
