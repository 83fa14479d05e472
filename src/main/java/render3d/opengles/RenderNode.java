package render3d.opengles;

import geometry.Material;

public abstract class RenderNode
{
    protected int slot;
    protected Material material;

    public RenderNode()
    {
    }

    public abstract void load(GlesRenderer context, int index);

    /**
     * Stores material and slot before onRender so subclasses can use them, after selecting the
     * slot and applying the material.
     */
    public void render(GlesRenderer context, Material material, int slot, int renderFlags)
    {
        this.material = material;
        this.slot = slot;

        context.setClearColorArgb(slot);
        context.loadTransform(material);
        onRender(context, renderFlags);
    }

    public abstract boolean isReady();

    public abstract void dispose();

    public abstract void onRender(GlesRenderer renderer, int renderFlags);
}
