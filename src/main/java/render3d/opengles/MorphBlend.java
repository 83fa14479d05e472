/*
 * Holds two frame indices and a blend weight, which are set together through setValue and read
 * separately. Nothing here checks their range or clamps them.
 */
package render3d.opengles;

/**
 * Morph state a MorphMesh reads each frame: two frame indices and the weight of the second, 1024
 * being 1.0.
 */
public class MorphBlend
{
    private int frameA;
    private int frameB;
    private int blend;

    public void setValue(int frameA, int frameB, int blend)
    {
        this.frameA = frameA;
        this.frameB = frameB;
        // A weight of 512 gives each frame equal weight.
        this.blend = blend;
    }

    public int getFrameA()
    {
        return this.frameA;
    }

    public int getFrameB()
    {
        return this.frameB;
    }

    public int getBlend()
    {
        return this.blend;
    }
}
