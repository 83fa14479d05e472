package render3d.opengles;

import engine.ResourceStore;

/**
 * Reads thirteen ints in declaration order from the start of data, so data must hold at least 52
 * bytes.
 */
public class FileHeader
{
    private int offset;

    public int version;
    public int vertexCount;
    public int indexCount;
    public int jointCount;
    public int planeCount;
    public int frameCount;
    public int flagsA;
    public int flagsB;
    public int sizeA;
    public int sizeB;
    public int sizeC;
    public int sizeD;
    public int sizeE;

    public FileHeader(byte[] data)
    {
        this.version = readInt(data);
        this.vertexCount = readInt(data);
        this.indexCount = readInt(data);
        this.jointCount = readInt(data);
        this.planeCount = readInt(data);
        this.frameCount = readInt(data);
        this.flagsA = readInt(data);
        this.flagsB = readInt(data);
        this.sizeA = readInt(data);
        this.sizeB = readInt(data);
        this.sizeC = readInt(data);
        this.sizeD = readInt(data);
        this.sizeE = readInt(data);
    }

    private int readInt(byte[] data)
    {
        // Reverses the byte order of what ResourceStore.readInt returns, then advances four bytes.
        int value = ResourceStore.swapEndian(ResourceStore.readInt(data, this.offset));
        this.offset += 4;
        return value;
    }
}
