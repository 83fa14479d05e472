/*
 * Proxies GL ES 1.x, recording every call and returning canned values.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Stand-in for the GPU driver's OpenGL ES 1.x (the host's part; Robolectric has no GL). It draws
 * no pixels: it records every call it gets, answers the queries the app makes (glGetString,
 * glGetIntegerv, texture and buffer names) and answers 0 or false to everything else.
 */
public final class GlStandIn implements InvocationHandler {
	/** One recorded call: the GL method's name and its arguments. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args == null ? new Object[0] : args;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public String vendor = "Stand-in";
	public String renderer = "Stand-in GL (records calls, draws nothing)";
	public String extensions = "GL_OES_compressed_ETC1_RGB8_texture GL_OES_matrix_palette";
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	private int nextName = 1;

	/** A GL that implements GL10, GL11 and GL11ExtensionPack over this recorder. */
	public GL10 gl() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11ExtensionPack.class }, this);
	}

	/** The recorded calls with this name, oldest first. */
	public List<Call> named(String name) {
		List<Call> found = new ArrayList<Call>();
		synchronized (calls) {
			for (Call c : calls) {
				if (c.name.equals(name)) {
					found.add(c);
				}
			}
		}
		return found;
	}

	/** How many recorded calls had this name. */
	public int count(String name) {
		return named(name).size();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			switch (name) {
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			default: return "GlStandIn";
			}
		}
		calls.add(new Call(name, args));
		switch (name) {
		// The version string is fixed, and unknown enums give null without raising an error, since
		// glGetError, like every unlisted call, returns 0.
		case "glGetString":
			switch ((Integer) args[0]) {
			case GL10.GL_VENDOR: return vendor;
			case GL10.GL_RENDERER: return renderer;
			case GL10.GL_VERSION: return "OpenGL ES-CM 1.1";
			case GL10.GL_EXTENSIONS: return extensions;
			default: return null;
			}
		case "glGenTextures":
		// One counter numbers all four kinds and never reuses deleted names, whereas GL keeps a
		// separate name space per object kind.
		case "glGenBuffers":
		case "glGenFramebuffersOES":
		case "glGenRenderbuffersOES":
			fillNames(args);
			return null;
		case "glGetIntegerv":
			putInt(args, integer((Integer) args[0]));
			return null;
		default:
			return zero(method.getReturnType());
		}
	}

	private synchronized void fillNames(Object[] args) {
		int n = (Integer) args[0];
		if (args[1] instanceof int[]) {
			int[] out = (int[]) args[1];
			int offset = (Integer) args[2];
			for (int i = 0; i < n; i++) {
				out[offset + i] = nextName++;
			}
		} else {
			IntBuffer out = (IntBuffer) args[1];
			for (int i = 0; i < n; i++) {
				out.put(out.position() + i, nextName++);
			}
		}
	}

	private static int integer(int pname) {
		switch (pname) {
		case GL10.GL_MAX_TEXTURE_SIZE: return 2048;
		case GL10.GL_MAX_TEXTURE_UNITS: return 2;
		case GL10.GL_MAX_LIGHTS: return 8;
		case GL10.GL_MAX_MODELVIEW_STACK_DEPTH: return 16;
		case GL11.GL_MAX_CLIP_PLANES: return 6;
		case GL11ExtensionPack.GL_MAX_RENDERBUFFER_SIZE_OES: return 2048;
		default: return 0;
		}
	}

	/**
	 * Writes one value even for queries such as GL_VIEWPORT that fill several on a real GL.
	 */
	private static void putInt(Object[] args, int value) {
		if (args[1] instanceof int[]) {
			((int[]) args[1])[(Integer) args[2]] = value;
		} else {
			IntBuffer out = (IntBuffer) args[1];
			out.put(out.position(), value);
		}
	}

	private static Object zero(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == float.class) return 0f;
		return null;
	}
}
