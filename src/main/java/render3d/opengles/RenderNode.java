package render3d.opengles;

import geometry.AffineMatrix;

public abstract class RenderNode
{
    protected int color;
    protected AffineMatrix material;

    public RenderNode()
    {
    }

    public abstract void load(GlesRenderer context, int index);

    /**
     * Stores material and color before onRender so subclasses can use them, after selecting the
     * color and applying the material.
     */
    public void render(GlesRenderer context, AffineMatrix material, int color, int renderFlags)
    {
        this.material = material;
        this.color = color;

        context.setDrawColor(color);
        context.loadTransform(material);
        onRender(context, renderFlags);
    }

    public abstract boolean isReady();

    public abstract void dispose();

    public abstract void onRender(GlesRenderer renderer, int renderFlags);
}
