/*
 * Declares a supplier of NIO buffers that wraps byte and short arrays, allocates byte, short, int
 * or float buffers by element count, and copies float or short arrays into an existing buffer.
 */
package render3d.opengles;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public interface BufferFactory
{
    ByteBuffer wrapBytes(byte[] data);

    IntBuffer allocateInts(int count);

    ShortBuffer wrapShorts(short[] data);

    void copyFloats(float[] src, Buffer dst, int offset, int length);

    void copyShorts(short[] src, Buffer dst, int offset, int length);

    ShortBuffer allocateShorts(int count);

    ByteBuffer allocateBytes(int count);

    FloatBuffer allocateFloats(int count);
}
