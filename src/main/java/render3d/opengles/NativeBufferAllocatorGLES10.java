package render3d.opengles;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Buffer factory that hands out direct buffers in native byte order, so GL can read their contents
 * without conversion.
 */
public class NativeBufferAllocatorGLES10 implements BufferFactory {

	/**
	 * Copies length floats from buffer, starting at index position, to the start of data; a
	 * ByteBuffer receives them in native order.
	 */
	private static void copyFloatsJni(float[] buffer, Buffer data,
			int position, int length) {
		FloatBuffer out = data instanceof ByteBuffer
				? ((ByteBuffer) data.duplicate().clear()).order(ByteOrder.nativeOrder()).asFloatBuffer()
				: (FloatBuffer) data.duplicate().clear();
		out.put(buffer, position, length);
	}

	private static void copyShortsJni(short[] buffer, Buffer data,
			int position, int length) {
		ShortBuffer out = data instanceof ByteBuffer
				? ((ByteBuffer) data.duplicate().clear()).order(ByteOrder.nativeOrder()).asShortBuffer()
				: (ShortBuffer) data.duplicate().clear();
		out.put(buffer, position, length);
	}

	/**
	 * Nothing to load: the copies are plain Java.
	 */
	public static void initialize() {
	}

	@Override
	public ByteBuffer wrapBytes(byte[] data) {
		// Sized to the array length; the rewind leaves the position at 0 so a reader sees every
		// byte.
		ByteBuffer m = allocateBytes(data.length);
		m.put(data);
		m.rewind();
		return m;
	}

	@Override
	public IntBuffer allocateInts(int nEntries) {
		// Four bytes per int, so 12 entries need 48 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(nEntries << 2);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer buffer = bb.asIntBuffer();
		return (IntBuffer) buffer.rewind();
	}

	@Override
	public ShortBuffer wrapShorts(short[] data) {
		ShortBuffer m = allocateShorts(data.length);
		m.put(data);
		m.rewind();
		return m;
	}

	@Override
	public void copyFloats(float[] array, Buffer out, int offset, int length) {
		copyFloatsJni(array, out, offset, length);
		// The copy runs first; the position and limit are then reset so the buffer reads from 0 up
		// to the copied length.
		out.position(0);
		if (out instanceof ByteBuffer) {
			// A ByteBuffer's limit counts bytes, four per float: 6 floats give a limit of 24. Any
			// other buffer type throws.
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
	public ShortBuffer allocateShorts(int nEntries) {
		ByteBuffer bb = ByteBuffer.allocateDirect(nEntries << 1);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer buffer = bb.asShortBuffer();
		return (ShortBuffer) buffer.rewind();
	}

	@Override
	public ByteBuffer allocateBytes(int nEntries) {
		// Keeps the default byte order; single bytes read the same in either order.
		ByteBuffer buffer = ByteBuffer.allocateDirect(nEntries);
		return (ByteBuffer) buffer.rewind();
	}

	@Override
	public FloatBuffer allocateFloats(int nEntries) {
		ByteBuffer bb = ByteBuffer.allocateDirect(nEntries << 2);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		return (FloatBuffer) buffer.rewind();
	}

}
