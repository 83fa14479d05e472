package render3d.opengles;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Buffer factory that hands out direct buffers in native byte order, so GL can read their contents
 * without conversion; float and short copies run in a native library.
 */
public class NativeBufferAllocatorGLES10 implements BufferFactory {

	private static final native void copyFloatsJni(float[] buffer, Buffer data,
			int position, int length);

	private static final native void copyShortsJni(short[] buffer, Buffer data,
			int position, int length);

	private static String m_libName;

	static {
		// Loads the native library when the class is first used; if it cannot be found, class
		// initialization fails and no instance can be created.
		loadNativeLibrary();
	}

	public static void initialize() {
		loadNativeLibrary();
	}

	private static void loadNativeLibrary() {
		m_libName = "sellaza_nio";
		System.loadLibrary(m_libName);
	}

	@Override
	public ByteBuffer wrapBytes(byte[] data) {
		// Sized to the array length; the rewind leaves the position at 0 so a reader sees every
		// byte.
		ByteBuffer m = allocateByteBuffer(data.length);
		m.put(data);
		m.rewind();
		return m;
	}

	@Override
	public IntBuffer allocateIntBuffer(int nEntries) {
		// Four bytes per int, so 12 entries need 48 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(nEntries << 2);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer buffer = bb.asIntBuffer();
		return (IntBuffer) buffer.rewind();
	}

	@Override
	public ShortBuffer wrapShorts(short[] data) {
		ShortBuffer m = allocateShortBuffer(data.length);
		m.put(data);
		m.rewind();
		return m;
	}

	@Override
	public void copyFloats(float[] array, Buffer out, int offset, int length) {
		copyFloatsJni(array, out, offset, length);
		// The native copy runs first; the position and limit are then reset so the buffer reads
		// from 0 up to the copied length.
		out.position(0);
		if (out instanceof ByteBuffer) {
			// A ByteBuffer's limit counts bytes, four per float: 6 floats give a limit of 24. Any
			// other buffer type throws, but only after the native copy has run.
			out.limit(length << 2);
		} else if (out instanceof FloatBuffer) {
			out.limit(length);
		}
		else
			throw new IllegalArgumentException("Invalid buffer type as argument!");
	}

	@Override
	public void copyShorts(short[] array, Buffer out, int offset, int length) {
		copyShortsJni(array, out, offset, length);
		out.position(0);
		if (out instanceof ByteBuffer) {
			// Two bytes per short: 6 shorts give a limit of 12.
			out.limit(length << 1);
		} else if (out instanceof ShortBuffer) {
			out.limit(length);
		}
		else
			throw new IllegalArgumentException("Invalid buffer type as argument!");
	}

	public NativeBufferAllocatorGLES10() {

	}

	@Override
	public ShortBuffer allocateShortBuffer(int nEntries) {
		ByteBuffer bb = ByteBuffer.allocateDirect(nEntries << 1);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer buffer = bb.asShortBuffer();
		return (ShortBuffer) buffer.rewind();
	}

	@Override
	public ByteBuffer allocateByteBuffer(int nEntries) {
		// Keeps the default byte order; single bytes read the same in either order.
		ByteBuffer buffer = ByteBuffer.allocateDirect(nEntries);
		return (ByteBuffer) buffer.rewind();
	}

	@Override
	public FloatBuffer allocateFloatBuffer(int nEntries) {
		ByteBuffer bb = ByteBuffer.allocateDirect(nEntries << 2);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		return (FloatBuffer) buffer.rewind();
	}

}
