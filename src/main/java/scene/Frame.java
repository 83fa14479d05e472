package scene;

import engine.PooledMatrix;
import engine.ResourceStore;
import engine.Vec3;

public class Frame
{
    protected static int currentScene;

    public static void clearCurrent()
    {
        currentScene = 0;
    }

    public static final void setCurrent(int sceneId)
    {
        currentScene = sceneId;
    }

    public PooledMatrix orientation;
    public int color = -1;
    public int frameIndex;
    private int lastIndex = -1;
    public Vec3 position;

    public Frame()
    {
        position = new Vec3();
        orientation = new PooledMatrix();
    }

    /**
     * Column 0 of row cell becomes frameIndex. The orientation is loaded only when mode
     * is 1, so in other modes it keeps the matrix from the constructor.
     */
    protected void applyFrame(int table, int cell, int mode)
    {
        position.setFromTable(table, cell, 1);

        if (mode == 1)
        {
            orientation.setAxes(table, cell, 4);
        }

        setIndex(ResourceStore.getCell(table, cell, 0));
    }

    /**
     * Both values are copied because callers release the pooled objects right after this call.
     */
    public void assign(PooledMatrix matrix, Vec3 vec)
    {
        position.copyFrom(vec);
        orientation.copyFrom(matrix);
    }

    protected void setIndex(int index)
    {
        frameIndex = index;
    }
}
