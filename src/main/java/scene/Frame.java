package scene;

import engine.PooledMatrix;
import engine.ResourceStore;
import engine.Vec3;

public class Frame
{
    protected static int currentFrame;

    public static void clearCurrent()
    {
        currentFrame = 0;
    }

    public static final void setCurrent(int index)
    {
        currentFrame = index;
    }

    public PooledMatrix colorTransform;
    public int duration = -1;
    public int frameIndex;
    private int lastIndex = -1;
    public Vec3 transform;

    public Frame()
    {
        transform = new Vec3();
        colorTransform = new PooledMatrix();
    }

    /**
     * Column 0 of row cell becomes frameIndex. The color transform is loaded only when colorFlag
     * is 1, so in other modes it keeps the matrix from the constructor.
     */
    protected void applyFrame(int table, int cell, int colorFlag)
    {
        transform.setFromTable(table, cell, 1);

        if (colorFlag == 1)
        {
            colorTransform.setAxes(table, cell, 4);
        }

        setIndex(ResourceStore.getCell(table, cell, 0));
    }

    /**
     * Both values are copied because callers release the pooled objects right after this call.
     */
    public void assign(PooledMatrix matrix, Vec3 vec)
    {
        transform.copyFrom(vec);
        colorTransform.copyFrom(matrix);
    }

    protected void setIndex(int index)
    {
        frameIndex = index;
    }
}
