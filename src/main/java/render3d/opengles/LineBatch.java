/*
 * Collects coloured line segments in Java arrays and draws them as lines through the renderer's
 * GlCommands. This happens when flush is called or when a 65th segment arrives. addLine appends
 * one segment through appendVertex. flush copies the queued data into buffers from the renderer's
 * BufferFactory, applies render state, draws under a half-unit translation and resets the count.
 * release only drops the renderer reference.
 */
package render3d.opengles;

import gl.GlCommands;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Each entry is one line segment, two points drawn with GL_LINES in a single color.
 */
public class LineBatch implements LineSink
{
    private int count;
    /**
     * Counts segments. All four arrays and buffers are sized from it once in the constructor and
     * never grow.
     */
    private int capacity = 64;

    private float[] floatData;
    private FloatBuffer floatBuf;

    private byte[] colorData;
    private ByteBuffer colorBuf;

    private GlesRenderer context;

    LineBatch(GlesRenderer context)
    {
        BufferFactory factory = context.getBufferFactory();
        this.floatData = new float[this.capacity * 24];
        this.floatBuf = factory.allocateFloats(this.capacity * 24);
        this.colorData = new byte[this.capacity * 8];
        this.colorBuf = factory.allocateBytes(this.capacity * 8);

        this.context = context;
    }

    /**
     * x, y, z are the first point and r, g, b the second; a is an ARGB color applied to both ends.
     */
    private void appendVertex(int x, int y, int z, int r, int g, int b, int a)
    {
        // Six floats per segment, three for each point. flush draws count * 2 vertices of three
        // floats each from the start of this array, so segment n's points are vertices 2n and 2n +
        // 1.
        int base = this.count * 6;

        float[] floats = this.floatData;
        floats[base++] = x;
        floats[base++] = y;
        floats[base++] = z;
        floats[base++] = r;
        floats[base++] = g;
        floats[base++] = b;

        // The ARGB input is reordered to R, G, B, A bytes per vertex. For example, 0x80FF0000
        // stores red 255, green 0, blue 0 and alpha 0x80; as a Java byte the alpha is negative,
        // but the same bit pattern is kept.
        byte alpha = (byte) ((a >> 24) & 255);
        byte red = (byte) ((a >> 16) & 255);
        byte green = (byte) ((a >> 8) & 255);
        byte blue = (byte) (a & 255);

        byte[] colors = this.colorData;
        // Eight color bytes per entry, one RGBA set per point.
        base = this.count * 8;

        colors[base++] = red;
        colors[base++] = green;
        colors[base++] = blue;
        colors[base++] = alpha;

        colors[base++] = red;
        colors[base++] = green;
        colors[base++] = blue;
        colors[base++] = alpha;

        ++this.count;
    }

    @Override
    public void release()
    {
        // Only the renderer reference is dropped; the arrays and buffers stay allocated.
        this.context = null;
    }

    @Override
    public void addLine(int x, int y, int z, int r, int g, int b, int a)
    {
        // Capacity counts entries, not vertices.
        if (this.count >= this.capacity)
            flush();

        appendVertex(x, y, z, r, g, b, a);
    }

    @Override
    public void flush()
    {
        if (this.count > 0)
        {
            // The GL binding and buffer factory are fetched from the renderer on every flush
            // rather than kept in fields.
            GlCommands gl = this.context.getGl();
            BufferFactory factory = this.context.getBufferFactory();

            ((Buffer) this.floatBuf).rewind();
            factory.copyFloats(this.floatData, this.floatBuf, 0, this.count * 24);
            ((Buffer) this.colorBuf).rewind();
            this.colorBuf.put(this.colorData, 0, this.count * 8);
            ((Buffer) this.floatBuf).rewind();
            ((Buffer) this.colorBuf).rewind();

            this.context.applyStateGroup(1, 34);
            gl.pushMatrix();
            // Shifts by half a unit; the push and pop keep the shift from outliving this draw.
            gl.translate(0.5f, 0.5f, 0.0f);
            // Both pointers read from vertex 0: vertex i takes floats 3i to 3i+2 and colour bytes
            // 4i to 4i+3.
            gl.vertexPointer(3, 5126, 0, this.floatBuf);
            gl.colorPointer(4, 5121, 0, this.colorBuf);
            // Two vertices per entry.
            gl.drawArrays(1, 0, this.count * 2);
            gl.popMatrix();
            // The count is reset only after a draw, and an empty batch skips all GL calls.
            this.count = 0;
        }
    }
}
