/*
 * Batches flat-colored quads into client-memory vertex and color arrays behind a fixed index list.
 * addQuad and addQuadPerVertex append four vertices each through putVertex. flush applies the
 * batch's state group, points GL at the arrays and issues one indexed triangle draw, which happens
 * when the batch fills, when the flags change, or on request.
 */
package render3d.opengles;

import gl.GlCommands;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Collects up to 64 untextured quads sharing one state group and draws them from client memory
 * in a single call.
 */
public class ColorQuadBatch implements BatchSink
{
    private int quadCount;
    private int maxQuads = 64;

    /**
     * Starts at -1 so the first quad's flags differ from it unless a caller passes -1; the flush
     * this triggers does nothing on an empty batch.
     */
    private int currentState = -1;

    private ShortBuffer indexBuf;
    private ShortBuffer vertexBuf;
    private ByteBuffer colorBuf;

    private GlesRenderer context;

    ColorQuadBatch(GlesRenderer context)
    {
        BufferFactory factory = context.getBufferFactory();
        this.indexBuf = factory.allocateShorts(this.maxQuads * 6);
        ((Buffer) this.indexBuf).rewind();

        ShortBuffer indices = this.indexBuf;

        // two triangles per quad
        for (int matIndex = 0; matIndex < this.maxQuads; ++matIndex)
        {
            // Quad k uses vertices 4k to 4k+3 in the order putVertex writes them, split along the
            // 1-3 diagonal; quad 2 gets 8,11,9,9,11,10.
            int base = matIndex * 4;
            indices.put((short) (base + 0));
            indices.put((short) (base + 3));
            indices.put((short) (base + 1));
            indices.put((short) (base + 1));
            indices.put((short) (base + 3));
            indices.put((short) (base + 2));
        }

        ((Buffer) this.indexBuf).rewind();
        // four vertices of three shorts per quad
        this.vertexBuf = factory.allocateShorts(this.maxQuads * 12);
        this.colorBuf = factory.allocateBytes(this.maxQuads * 16);

        this.context = context;
    }

    /**
     * Reorders an ARGB int into R, G, B, A bytes, so 0x80FF0000 becomes FF,00,00,80.
     */
    private void putVertex(int x, int y, int z, int color)
    {
        ShortBuffer vb = this.vertexBuf;
        vb.put((short) x);
        vb.put((short) y);
        vb.put((short) z);

        ByteBuffer cb = this.colorBuf;
        cb.put((byte) ((color >> 16) & 255));
        cb.put((byte) ((color >> 8) & 255));
        cb.put((byte) (color & 255));
        cb.put((byte) ((color >> 24) & 255));
    }

    @Override
    public void release()
    {
        this.context = null;
    }

    @Override
    public void addQuad(int x, int y, int w, int h, int z, int flags, int color)
    {
        // The pending quads are drawn under their old currentState before it is replaced, so each
        // draw covers a single state group.
        if (this.quadCount >= this.maxQuads)
            flush();

        if (flags != this.currentState)
            flush();

        this.currentState = flags;
        int right = x + w;
        int bottom = y + h;
        putVertex(x, y, z, color);
        putVertex(right, y, z, color);
        putVertex(right, bottom, z, color);
        putVertex(x, bottom, z, color);
        ++this.quadCount;
    }

    @Override
    public void addQuadPerVertex(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int z, int flags, int color1, int color2, int color3, int color4)
    {
        if (this.quadCount >= this.maxQuads)
            flush();

        if (flags != this.currentState)
            flush();

        this.currentState = flags;

        putVertex(x1, y1, z, color1);
        putVertex(x2, y2, z, color2);
        putVertex(x3, y3, z, color3);
        putVertex(x4, y4, z, color4);
        ++this.quadCount;
    }

    @Override
    public void flush()
    {
        if (this.quadCount > 0)
        {
            // Rewinding makes GL read from element 0, and the puts that follow the draw overwrite
            // from the start.
            GlCommands gl = this.context.getGl();
            this.context.applyStateGroup(this.currentState, 34);

            ((Buffer) this.vertexBuf).rewind();
            ((Buffer) this.colorBuf).rewind();

            gl.vertexPointer(3, 5122, 0, this.vertexBuf);
            gl.colorPointer(4, 5121, 0, this.colorBuf);
            // Draws GL_TRIANGLES with six GL_UNSIGNED_SHORT indices per quad.
            gl.drawElements(4, this.quadCount * 2 * 3, 5123, this.indexBuf);
            this.quadCount = 0;
        }
    }
}
