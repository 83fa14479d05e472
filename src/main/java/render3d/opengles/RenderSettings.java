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

    public RenderSettings()
    {
    }
}
