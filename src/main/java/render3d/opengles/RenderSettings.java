package render3d.opengles;

/**
 * Plain field holder; only the size and offset fields are public.
 */
public class RenderSettings
{
    int type;

    float scaleX;
    float scaleY;
    int flags;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    int extra;

    boolean visible;

    /** GL texture name, power-of-two size, last update that used it, and whether pruning may delete it */
    int glName;
    int texWidth;
    int texHeight;
    int lastUsed;
    boolean disposable;

    public RenderSettings()
    {
    }
}
