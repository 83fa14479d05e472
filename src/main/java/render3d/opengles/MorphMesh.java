/*
 * Loads a mesh blob into GL buffer objects and draws it through fixed-function pointers, with
 * optional per-draw data. load reads the header, the indices, the group tables, the optional
 * joint, plane and keyframe sections and the vertex layout, and then uploads static index and
 * vertex buffers. beginDraw rebuilds colors, blended positions and reflection texture coordinates
 * and uploads them. resolveMaterial sets the pointers that the renderer's state group asks for.
 * drawRange and applyPass draw from the index buffer or from gathered client-memory indices.
 * dirtyFlags, cleared in beginPass, stops any binding from being repeated.
 */
package render3d.opengles;

import engine.ResourceStore;
import engine.Vec3;
import floats.FloatReader;
import geometry.Quaternion;
import geometry.Vector3;
import gl.GlBufferCommands;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MorphMesh extends AbstractMesh
{
    /**
     * Names come from renderer.nextId; vertex and index data are uploaded once, while the color,
     * position and normal buffers are refilled in beginDraw, and names never assigned stay 0.
     */
    protected int vertexVbo;
    protected int indexVbo;
    protected int colorVbo;
    protected int positionVbo;
    protected int normalVbo;

    /**
     * Holds the whole blob, with indices at indexOffset and vertices at vertexDataOffset;
     * vertexBuf wraps the same array.
     */
    protected byte[] vertexData;
    protected Buffer vertexBuf;

    /**
     * Used only when mode is not 0: drawRange appends index bytes here and applyPass copies them
     * into dynamicBuf.
     */
    protected byte[] dynamicData;
    protected ByteBuffer dynamicBuf;

    private byte[] indexData;

    /**
     * These are parallel arrays: updateColors rotates the light direction by joints[i] and writes
     * the result into vertex jointIndices[i].
     */
    private Quaternion[] joints;
    private short[] jointIndices;

    /**
     * Plane i uses planes[2i] and planes[2i+1], and its grey level goes to each vertex listed in
     * planeIndices[i].
     */
    private Vector3[] planes;
    private short[][] planeIndices;
    private boolean colorsDirty;
    /**
     * Holds four bytes per vertex, prefilled with 255; updates rewrite only the first three, so
     * alpha stays at 255.
     */
    private byte[] colorData;
    private ByteBuffer colorBuf;

    private boolean positionsDirty;
    private short[] positionTemp;
    private short[][] frames;
    private ShortBuffer positionBuf;

    private boolean normalsDirty;
    /**
     * Despite the name, holds three texture-coordinate floats per vertex from computeNormals, with
     * the third always 0.
     */
    private float[] normalTemp;
    private FloatBuffer normalBuf;

    private int dirtyFlags;
    private GlBufferCommands gl;
    private BufferFactory bufferFactory;

    public MorphMesh()
    {
    }

    /**
     * Blends first + (second - first) * weight >> 10, so weight 0 gives frameA and 1024 gives
     * frameB; 100 and 300 at weight 512 give 200. The arithmetic shift rounds negative steps down.
     * The result is flagged for upload in beginDraw.
     */
    private void interpolateFrames(int frameA, int frameB, int weight)
    {
        short[] first = this.frames[frameA];
        short[] second = this.frames[frameB];
        short[] temp = this.positionTemp;

        int count = this.vertexCount * 3;

        // weight is a fixed-point blend factor with 10 fractional bits
        for (int i = 0; i < count; ++i)
        {
            short f = first[i];
            temp[i] = (short) (f + ((second[i] - f) * weight >> 10));
        }

        this.bufferFactory.copyShorts(this.positionTemp, this.positionBuf, 0, this.positionTemp.length);
        this.positionsDirty = true;
    }

    // Texture coordinates from the view direction reflected about each vertex normal.
    private void computeNormals(Vector3 pos, GlesRenderer renderer)
    {
        pos = Vector3.copyOf(pos);
        Vector3 world = Vector3.obtain();
        Vector3 point = Vector3.obtain();
        float[] positions = this.positions;
        // Holds one uniform scale and then an x, y, z translation, applied to the raw 16-bit
        // coordinates.
        float scaleX = positions[0];
        float translateX = positions[1];
        float translateY = positions[2];
        float translateZ = positions[3];

        Vector3 n = Vector3.obtain();
        Vec3 r = Vec3.obtain();
        Vec3 p = Vec3.obtain();

        byte[] data = this.vertexData;
        int stride = this.vertexStride;
        int count = this.vertexCount;
        // The vertex block starts at vertexDataOffset. positionOffset and normalOffset are the
        // position and normal offsets within each vertex of vertexStride bytes, matching the
        // pointers set in resolveMaterial.
        int posIndex = this.vertexDataOffset + this.positionOffset;
        int normalIndex = this.vertexDataOffset + this.normalOffset;
        int out = 0;

        for (int i = 0; i < count; ++i, posIndex += stride, normalIndex += stride)
        {
            // Positions are little-endian signed 16-bit values: the high byte keeps its sign, so
            // the bytes 0x10, 0xFF give -240.
            int vx = data[posIndex + 0] & 255 | data[posIndex + 1] << 8;
            int vy = data[posIndex + 2] & 255 | data[posIndex + 3] << 8;
            int vz = data[posIndex + 4] & 255 | data[posIndex + 5] << 8;
            byte nx = data[normalIndex + 0];
            byte ny = data[normalIndex + 1];
            byte nz = data[normalIndex + 2];

            point.set(vx * scaleX + translateX, vy * scaleX + translateY, vz * scaleX + translateZ);
            this.material.transformPoint(point);

            // 0.0078740157 is 1/127, so a byte of 127 maps to 1.0.
            n.set(nx * 0.0078740157f, ny * 0.0078740157f, nz * 0.0078740157f);
            this.material.transformDirection(n);

            world.assign(point);
            world.subtract(pos);
            world.normalize();

            // Reflects the normalized eye-to-point vector w about the normal: r = w - 2(w·n)n.
            float d = 2.0f * world.dot(n);
            float rx = world.x - n.x * d;
            float ry = world.y - n.y * d;
            float rz = world.z - n.z * d;
            // Divides rx and ry by 2(1 - rz) and shifts them by 0.5; r = (0.5, 0, 0) gives s =
            // 0.75.
            float scale = 2.0f * (1.0f - rz);

            this.normalTemp[out++] = rx / scale + 0.5f;
            this.normalTemp[out++] = ry / scale + 0.5f;
            this.normalTemp[out++] = 0.0f;
        }

        Vec3.release(p);
        Vec3.release(r);
        Vector3.release(n);
        Vector3.release(point);
        Vector3.release(world);
        Vector3.release(pos);

        this.bufferFactory.copyFloats(this.normalTemp, this.normalBuf, 0, this.normalTemp.length);
        this.normalsDirty = true;
    }

    /**
     * Gives the renderer a texcoord set's four-float matrix, then points unit target's coordinate
     * array into the vertex block. Callers pass the GL type as count and the in-vertex byte offset
     * as stride. Setting setMask skips repeats, and clearing clearMask, the bit of the other set
     * on that unit, forces a rebind when the sets switch.
     */
    private void bindVertexArray(GlesRenderer renderer, int target, float[] values, int count, int stride, int setMask, int clearMask)
    {
        if ((this.dirtyFlags & setMask) == 0)
        {
            renderer.setTextureMatrix(target, values);
            this.gl.clientActiveTexture(target);
            this.gl.texCoordPointerVbo(2, count, this.vertexStride, stride);
            this.dirtyFlags |= setMask;
            this.dirtyFlags &= ~clearMask;
        }
    }

    @Override
    protected void applyPass(int passType)
    {
        // Draws the slotCount indices that drawRange gathered since resolveMaterial reset it, read
        // as unsigned shorts from client memory; in mode 0, drawRange has already drawn.
        if (this.mode != 0)
        {
            ((Buffer) this.dynamicBuf).rewind();
            this.dynamicBuf.put(this.dynamicData, 0, this.slotCount * 2);
            ((Buffer) this.dynamicBuf).rewind();
            this.gl.drawElements(4, this.slotCount, 5123, this.dynamicBuf);
        }
    }

    /**
     * passIndex is a byte offset and passCount an index count. Outside mode 0 the range is
     * appended after the indices already gathered: ranges of 30 and 12 indices fill bytes 0-59 and
     * 60-83 and leave slotCount at 42.
     */
    @Override
    protected void drawRange(int passIndex, int passCount)
    {
        if (this.mode == 0)
        {
            this.gl.drawElementsVbo(4, passCount, 5123, passIndex);
        }
        else
        {
            // indexOffset is where the index bytes begin inside the blob.
            System.arraycopy(this.vertexData, this.indexOffset + passIndex, this.dynamicData, this.slotCount * 2, passCount * 2);
        }

        this.slotCount += passCount;
    }

    /**
     * Transforms the light direction by the material, rotates it by each joint and maps each
     * component from [-1, 1] to a byte as (t + 1) * 127.5, so 0 gives 127 and 1 gives 255.
     */
    public void updateColors(Vector3 v)
    {
        v = Vector3.copyOf(v);
        this.material.transformDirection(v);

        byte[] data = this.colorData;
        int count = this.jointIndices.length;
        short[] indices = this.jointIndices;
        Quaternion[] joints = this.joints;
        Vector3 t = Vector3.obtain();

        for (int i = 0; i < count; ++i)
        {
            Quaternion joint = joints[i];

            t.assign(v);
            joint.rotateVector(t);

            int base = indices[i] * 4;
            data[base++] = (byte) ((t.x + 1.0f) * 127.5f);
            data[base++] = (byte) ((t.y + 1.0f) * 127.5f);
            data[base++] = (byte) ((t.z + 1.0f) * 127.5f);
        }

        Vector3.release(t);
        Vector3.release(v);

        ((Buffer) this.colorBuf).rewind();
        // Rewinding first makes the put fill from the start; rewinding after makes remaining()
        // cover the whole array for the upload.
        this.colorBuf.put(this.colorData);
        ((Buffer) this.colorBuf).rewind();
        this.colorsDirty = true;
        // While bit 512 or 1024 is set, resolveMaterial applies the constant draw color instead of
        // the vertex block's color pointer.
        this.dirtyFlags |= 512;
    }

    /**
     * With t = a - p1, computes k = (t·b)(-t·p2) / |t|², clamps it below at 0, squares it and caps
     * it at 1. For example, k = 0.5 becomes 0.25 and luminance 63, which is written to R, G and B.
     */
    public void updatePlanes(Vector3 a, Vector3 b)
    {
        a = Vector3.copyOf(a);
        b = Vector3.copyOf(b);
        this.material.transformDirection(a);
        this.material.transformDirection(b);

        byte[] data = this.colorData;
        int count = this.planes.length / 2;
        Vector3[] planes = this.planes;
        Vector3 t = Vector3.obtain();

        for (int i = 0; i < count; ++i)
        {
            int j = i << 1;
            Vector3 p1 = planes[j];
            Vector3 p2 = planes[j + 1];

            t.assign(a);
            t.subtract(p1);
            float lenSq = t.lengthSquared();
            float dot1 = t.dot(b);
            float v1 = -t.dot(p2);
            float k = dot1 * v1 / lenSq;

            if (k < 0.0f)
                k = 0.0f;

            k *= k;
            if (k > 1.0f)
                k = 1.0f;

            byte lum = (byte) (k * 255.0F);
            short[] indices = this.planeIndices[i];
            int indexCount = this.planeIndices[i].length;

            for (int index = 0; index < indexCount; ++index)
            {
                int base = indices[index] << 2;
                data[base++] = lum;
                data[base++] = lum;
                data[base++] = lum;
            }
        }

        Vector3.release(t);
        Vector3.release(b);
        Vector3.release(a);

        ((Buffer) this.colorBuf).rewind();
        this.colorBuf.put(this.colorData);
        ((Buffer) this.colorBuf).rewind();
        this.colorsDirty = true;
        this.dirtyFlags |= 1024;
    }

    /**
     * Parses the blob in stream order. Each section is gated by a bit in formatFlags and must be
     * read in exactly this order. The whole blob becomes vertexData, because index and vertex
     * bytes are addressed inside it.
     */
    @Override
    public void load(GlesRenderer renderer, int blob)
    {
        this.bufferFactory = renderer.getBufferFactory();
        byte[] data = ResourceStore.getBlob(blob);
        DataInputStream in = ResourceStore.openStream(data);

        try
        {
            this.formatFlags = in.readInt();
            this.vertexCount = in.readInt();
            this.indexCount = in.readInt();
            // Indices begin right after the three header ints.
            this.indexOffset = 12;
            int indexBytes = this.indexCount * 2;
            // Pads an odd index count by one short, so 7 indices take 16 bytes.
            indexBytes += (this.indexCount & 1) == 0 ? 0 : 2;
            this.indexData = new byte[indexBytes];
            in.read(this.indexData);

            // Group tables exist only with indices: handles, names, a skipped length-prefixed
            // block, the superclass stream load, and two offset ints per group. orders starts as
            // the identity.
            if (this.indexCount > 0)
            {
                this.groupCount = in.readInt();
                this.handles = new int[this.groupCount];
                this.names = new String[this.groupCount];

                int i;
                for (i = 0; i < this.groupCount; ++i)
                    this.handles[i] = in.readInt();

                for (i = 0; i < this.groupCount; ++i)
                    this.names[i] = in.readUTF();
                in.skip(in.readInt());
                load(in);

                this.offsets = new int[this.groupCount * 2];
                ResourceStore.readInts(in, this.offsets);
                this.orders = new int[this.groupCount];

                for (i = 0; i < this.groupCount; ++i)
                    this.orders[i] = i;
            }

            prepare(renderer);

            if (this.flags != 0)
            {
                this.normalTemp = new float[this.vertexCount * 3];
                this.normalBuf = this.bufferFactory.allocateFloats(this.normalTemp.length);
                this.normalVbo = renderer.nextId();
            }

            boolean dynamic = false;

            // The optional sections follow in fixed order: joints (0x40), planes (0x80) and
            // keyframes (0x100). Joints or planes create the color buffer.
            if ((this.formatFlags & 0x40) != 0)
            {
                int jointCount = in.readInt();
                this.joints = new Quaternion[jointCount];
                this.jointIndices = new short[jointCount];
                ResourceStore.readShorts(in, this.jointIndices);
                in.skip(in.readInt());

                for (int i = 0; i < this.joints.length; ++i)
                    this.joints[i] = new Quaternion(in);

                dynamic = true;
            }

            if ((this.formatFlags & 0x80) != 0)
            {
                int planeCount = in.readInt();
                this.planes = new Vector3[planeCount * 2];
                this.planeIndices = new short[planeCount][];

                for (int i = 0; i < planeCount; ++i)
                {
                    int vertexCount = in.readInt();
                    this.planeIndices[i] = new short[vertexCount];
                    ResourceStore.readShorts(in, this.planeIndices[i]);
                    this.planes[i * 2] = new Vector3(in);
                    this.planes[(i * 2) + 1] = new Vector3(in);

                    if ((vertexCount & 1) != 0)
                        in.readShort();
                }

                dynamic = true;
            }

            if (dynamic)
            {
                this.colorData = new byte[this.vertexCount * 4];
                ResourceStore.fill(this.colorData, (byte) 255);
                this.colorBuf = this.bufferFactory.wrapBytes(this.colorData);
                this.colorVbo = renderer.nextId();
            }

            boolean morphed = false;

            if ((this.formatFlags & 0x100) != 0)
            {
                toGlType(in.readInt());
                int frameCount = in.readInt();
                this.frames = new short[frameCount][];

                for (int i = 0; i < this.frames.length; ++i)
                {
                    this.frames[i] = new short[this.vertexCount * 3];
                    ResourceStore.readShorts(in, this.frames[i]);
                }

                morphed = true;
            }

            if (morphed)
            {
                this.positionTemp = new short[this.vertexCount * 3];
                this.positionVbo = renderer.nextId();
                this.positionBuf = this.bufferFactory.wrapShorts(this.positionTemp);

                // Weight 0 uploads frame 0, but frame 1 is indexed as well, so at least two frames
                // are needed.
                if ((this.formatFlags & 0x100) != 0)
                    interpolateFrames(0, 1, 0);
            }

            // For each attribute the layout gives a stride, a type and an offset. Positions and
            // both texcoord sets carry four floats each, followed by a short count of bytes that
            // are skipped.
            this.vertexStride = in.readUnsignedShort();
            this.positionType = toGlType(in.readUnsignedShort());
            this.positionOffset = in.readUnsignedShort();
            this.positions = new float[4];
            FloatReader.readFloats(in, this.positions);
            this.normalType = toGlType(in.readUnsignedShort());
            this.normalOffset = in.readUnsignedShort();
            this.texCoord0Type = toGlType(in.readUnsignedShort());
            this.texCoord0Offset = in.readUnsignedShort();
            this.texCoord0Matrix = new float[4];
            FloatReader.readFloats(in, this.texCoord0Matrix);
            this.texCoord1Type = toGlType(in.readUnsignedShort());
            this.texCoord1Offset = in.readUnsignedShort();
            this.texCoord1Matrix = new float[4];
            FloatReader.readFloats(in, this.texCoord1Matrix);
            this.colorType = toGlType(in.readUnsignedShort());
            this.colorOffset = in.readUnsignedShort();
            short count = in.readShort();

            while (count > 0)
            {
                in.readByte();
                --count;
            }

            this.vertexData = data;
            this.vertexBuf = this.bufferFactory.wrapBytes(data);
            // vertexStride is the byte stride per vertex; e.g. 100 vertices of 16 bytes occupy the
            // last 1600 bytes.
            int size = this.vertexCount * this.vertexStride;
            // vertex data occupies the tail of the blob
            this.vertexDataOffset = data.length - size;
            this.gl = (GlBufferCommands) renderer.getGl();
            this.vertexVbo = renderer.nextId();

            // Other modes keep indices in the blob and reserve gathering buffers of the same
            // padded size.
            if (this.mode == 0)
            {
                this.indexVbo = renderer.nextId();
                // Uploads indexCount 16-bit indices, starting at byte 12, as a static element
                // buffer.
                this.vertexBuf.position(this.indexOffset);
                this.gl.bindBuffer(34963, this.indexVbo);
                this.gl.bufferData(34963, this.indexCount * 2, this.vertexBuf, 35044);
            }
            else
            {
                this.dynamicData = new byte[indexBytes];
                this.dynamicBuf = this.bufferFactory.allocateBytes(indexBytes);
            }

            this.vertexBuf.position(this.vertexDataOffset);
            this.gl.bindBuffer(34962, this.vertexVbo);
            this.gl.bufferData(34962, size, this.vertexBuf, 35044);

            // A mesh with only texcoord set 1 has it moved into set 0 and its flag bits swapped.
            if ((this.formatFlags & 0x10) != 0 && (this.formatFlags & 0x8) == 0)
            {
                this.texCoord0Type = this.texCoord1Type;
                this.texCoord0Matrix = this.texCoord1Matrix;
                this.texCoord0Offset = this.texCoord1Offset;
                this.formatFlags &= ~0x10;
                this.formatFlags |= 8;
            }
        }
        catch (IOException e)
        {
        }

        // Unbinding keeps later client-memory pointer calls from being taken as buffer offsets.
        this.gl.bindBuffer(34963, 0);
        this.gl.bindBuffer(34962, 0);
    }

    /**
     * Sets the GL pointers requested by the state from renderer.applyStateGroup, skipping any whose
     * dirtyFlags bit shows it is already set since beginPass. slotCount restarts here for
     * drawRange.
     */
    @Override
    protected int resolveMaterial(GlesRenderer renderer, int interfaceType)
    {
        this.slotCount = 0;

        if (this.mode == 0 && (this.dirtyFlags & 1) == 0)
        {
            this.gl.bindBuffer(34963, this.indexVbo);
            this.dirtyFlags |= 1;
        }

        if ((this.dirtyFlags & 2) == 0)
        {
            this.gl.bindBuffer(34962, this.vertexVbo);
            this.dirtyFlags |= 2;
        }

        // Adds 0xFE00 to the format bits, and bit 16 when texcoord set 0 exists; the returned bits
        // decide which pointers get set.
        int required = this.formatFlags | 0xFE00;

        if ((this.formatFlags & 8) != 0)
            required |= 16;

        int resolved = renderer.applyStateGroup(interfaceType, required);

        if ((resolved & 2) != 0 && (this.dirtyFlags & 4) == 0)
        {
            this.gl.vertexPointerVbo(3, this.positionType, this.vertexStride, this.positionOffset);
            this.dirtyFlags |= 4;
        }

        if ((resolved & 4) != 0 && (this.dirtyFlags & 128) == 0)
        {
            this.gl.normalPointerVbo(this.normalType, this.vertexStride, this.normalOffset);
            this.dirtyFlags |= 128;
        }

        // Unit 1 is handled before unit 0. Bits 4096 and 1024 use set 1 only when format bit 16 is
        // present.
        if ((resolved & 2048) != 0)
            bindVertexArray(renderer, 33985, this.texCoord0Matrix, this.texCoord0Type, this.texCoord0Offset, 32, 64);
        else if ((resolved & 4096) != 0)
        {
            if ((this.formatFlags & 16) == 0)
                bindVertexArray(renderer, 33985, this.texCoord0Matrix, this.texCoord0Type, this.texCoord0Offset, 32, 64);
            else
                bindVertexArray(renderer, 33985, this.texCoord1Matrix, this.texCoord1Type, this.texCoord1Offset, 64, 32);
        }

        if ((resolved & 512) != 0)
            bindVertexArray(renderer, 33984, this.texCoord0Matrix, this.texCoord0Type, this.texCoord0Offset, 8, 16);
        else if ((resolved & 1024) != 0)
        {
            if ((this.formatFlags & 16) == 0)
                bindVertexArray(renderer, 33984, this.texCoord0Matrix, this.texCoord0Type, this.texCoord0Offset, 8, 16);
            else
                bindVertexArray(renderer, 33984, this.texCoord1Matrix, this.texCoord1Type, this.texCoord1Offset, 16, 8);
        }

        // The three generated-coordinate paths all target unit 0 and clear bits 8 and 16, so a
        // later request for a stored set rebinds it.
        if ((resolved & 16384) != 0 && (this.dirtyFlags & 4096) == 0)
        {
            renderer.bindUnit(33984);
            this.gl.matrixMode(5890);
            renderer.loadProjectorMatrix();
            renderer.loadTransform(this.material);
            renderer.applyScale(this.positions);
            this.gl.matrixMode(5888);
            this.gl.texCoordPointerVbo(3, this.positionType, this.vertexStride, this.positionOffset);
            this.dirtyFlags |= 4096;
            this.dirtyFlags &= ~24;
        }

        if ((resolved & 8192) != 0 && (this.dirtyFlags & 2048) == 0)
        {
            renderer.bindUnit(33984);
            this.gl.matrixMode(5890);
            this.gl.loadIdentity();
            this.gl.translate(0.5f, 0.5f, 0.5f);
            // 5120 is GL_BYTE: byte normals are scaled by 1/255 about 0.5 and others by 0.5, each
            // with y negated.
            if (this.normalType == 5120)
                this.gl.scale(0.003921569f, -0.003921569f, 0.003921569f);
            else
                this.gl.scale(0.5f, -0.5f, 0.5f);
            renderer.loadTransform(this.material);
            this.gl.matrixMode(5888);
            this.gl.texCoordPointerVbo(3, this.normalType, this.vertexStride, this.normalOffset);
            this.dirtyFlags |= 2048;
            this.dirtyFlags &= ~24;
        }

        // Points unit 0 at computeNormals' floats, then rebinds vertexVbo so that later pointers
        // address the vertex block.
        if ((resolved & '耀') != 0 && (this.dirtyFlags & 8192) == 0)
        {
            renderer.bindUnit(33984);
            this.gl.matrixMode(5890);
            this.gl.loadIdentity();
            this.gl.matrixMode(5888);
            this.gl.bindBuffer(34962, this.normalVbo);
            this.gl.texCoordPointerVbo(3, 5126, 0, 0);
            this.gl.bindBuffer(34962, this.vertexVbo);
            this.dirtyFlags |= 8192;
            this.dirtyFlags &= ~24;
        }

        // Uses the vertex colors only if they are requested, nothing was computed and no color
        // pointer is set yet.
        if ((this.dirtyFlags & 1536) != 0 || (resolved & 32) == 0 || (this.dirtyFlags & 256) != 0)
            renderer.setDrawColor(this.color);
        else
        {
            this.gl.colorPointerVbo(4, this.colorType, this.vertexStride, this.colorOffset);
            this.dirtyFlags |= 256;
        }

        return resolved;
    }

    @Override
    public void dispose()
    {
        // GL ignores the name 0 that unallocated fields keep.
        int[] resources = new int[] {this.vertexVbo, this.indexVbo, this.colorVbo, this.positionVbo, this.normalVbo};
        this.gl.deleteBuffers(resources.length, resources, 0);
    }

    @Override
    protected void beginPass(int passType)
    {
        this.gl.bindBuffer(34962, 0);
        this.gl.bindBuffer(34963, 0);
        // Forces resolveMaterial to rebind everything for the pass.
        this.dirtyFlags = 0;
    }

    /**
     * Recomputes the enabled dynamic data and uploads it as GL_DYNAMIC_DRAW. The pointers are set
     * at once and bits 256 and 4 are marked, so resolveMaterial keeps these pointers.
     */
    @Override
    protected void beginDraw(GlesRenderer renderer, int passType)
    {
        if ((this.formatFlags & 64) != 0)
            updateColors(renderer.getLightDirection());

        if ((this.formatFlags & 128) != 0)
            updatePlanes(renderer.getEyePosition(), renderer.getViewDirection());

        if ((this.formatFlags & 256) != 0)
        {
            if (this.morphBlend != null)
                interpolateFrames(this.morphBlend.getFrameA(), this.morphBlend.getFrameB(), this.morphBlend.getBlend());

            // With no blend nothing is re-blended, but GL must still be pointed at the position
            // VBO from an earlier upload.
            if (!this.positionsDirty)
            {
                this.gl.bindBuffer(34962, this.positionVbo);
                this.gl.vertexPointerVbo(3, 5122, 0, 0);
                this.dirtyFlags |= 4;
            }
        }

        // The char literal is widened to an int mask.
        if ((this.flags & '耀') != 0)
            computeNormals(renderer.getEyePosition(), renderer);

        if (this.colorsDirty)
        {
            this.gl.bindBuffer(34962, this.colorVbo);
            this.gl.bufferData(34962, this.colorBuf.remaining(), this.colorBuf, 35048);
            this.gl.colorPointerVbo(4, 5121, 0, 0);
            this.dirtyFlags |= 256;
            this.colorsDirty = false;
        }

        if (this.positionsDirty)
        {
            this.gl.bindBuffer(34962, this.positionVbo);
            // remaining() counts shorts, so multiplying by 2 gives bytes.
            this.gl.bufferData(34962, this.positionBuf.remaining() * 2, this.positionBuf, 35048);
            this.gl.vertexPointerVbo(3, 5122, 0, 0);
            this.dirtyFlags |= 4;
            this.positionsDirty = false;
        }

        // Sets no pointer here; resolveMaterial binds normalVbo on request.
        if (this.normalsDirty)
        {
            this.gl.bindBuffer(34962, this.normalVbo);
            this.gl.bufferData(34962, this.normalBuf.remaining() * 4, this.normalBuf, 35048);
            this.normalsDirty = false;
        }
    }
}
