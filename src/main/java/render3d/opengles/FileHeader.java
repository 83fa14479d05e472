/*
 * Reads thirteen ints from the start of a byte array into public fields, in declaration order.
 * Each int is fetched with ResourceStore.readInt at a running offset and passed through
 * ResourceStore.swapEndian, and then the offset grows by 4, so the header spans bytes 0 to 51.
 */
package render3d.opengles;

import engine.ResourceStore;

public class FileHeader
{
    /**
     * Next read position within the array, starting at 0.
     */
    private int offset;

    public int version;
    public int height;
    public int width;
    public int mipCount;
    public int planeCount;
    public int frameCount;
    public int bitsPerPixel;
    public int flagsB;
    public int sizeA;
    public int sizeB;
    public int alpha;
    public int sizeD;
    public int sizeE;

    public FileHeader(byte[] data)
    {
        this.version = readInt(data);
        this.height = readInt(data);
        this.width = readInt(data);
        this.mipCount = readInt(data);
        this.planeCount = readInt(data);
        this.frameCount = readInt(data);
        this.bitsPerPixel = readInt(data);
        this.flagsB = readInt(data);
        this.sizeA = readInt(data);
        this.sizeB = readInt(data);
        this.alpha = readInt(data);
        this.sizeD = readInt(data);
        this.sizeE = readInt(data);
    }

    private int readInt(byte[] data)
    {
        int value = ResourceStore.swapEndian(ResourceStore.readInt(data, this.offset));
        this.offset += 4;
        return value;
    }
}
