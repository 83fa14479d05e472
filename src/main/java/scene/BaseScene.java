/*
 * Implements the shared part of a scene: a fixed array of layers whose frames are drawn through
 * the abstract renderFrame, and a camera that subclasses follow through onBoundsChanged. For each
 * frame, attachSurface raises updateCount and clears the screen or runs the current sequence.
 * updateFrame then walks the layers in index order and renders each visible layer once per
 * updateCount, and endFrame redraws and stops the camera. setSequence reads a ResourceStore row
 * whose column-0 bits pick the clearing, background and overlay work that applySequence later
 * does. Overlay passes scale the camera position for their draw and restore it afterwards.
 */
package scene;

import core.graphics.Graphics;
import engine.PooledMatrix;
import engine.ResourceStore;
import engine.Vec3;
import geometry.AffineMatrix;

public abstract class BaseScene implements Scene {
    /**
     * Index of the layer drawn as particles, or -1 until addRootLayer runs after construction or
     * clearLayers.
     */
    private int particleLayer;
    protected int bottom;
    protected Camera camera;
    /**
     * Sequence and subset pick the ResourceStore row that setSequence and applySequence read; -1
     * means none is set.
     */
    protected int sequence;
    protected int subset;
    protected Graphics surface;
    protected int[] data;
    protected boolean dirty;
    protected Layer[] layers;
    protected int layerCount;
    private ParticleSource particles;
    protected int right;
    protected int top;
    /**
     * Raised by each attachSurface; a layer is re-rendered only while its lastUpdate is below this
     * count.
     */
    protected int updateCount;
    protected int sceneId;
    protected int clearColor;
    protected int backgroundImage;
    /**
     * Layer index played by the overlay pass when sequence bit 4 is set, or -1.
     */
    protected int overlayIndex;
    protected int status;
    protected int left;
    /**
     * Built from the sequence table when bit 8 is set; it is never stored in layers, so
     * updateFrame does not visit it.
     */
    protected Layer overlay;
    private int ownerId;
    /**
     * Given to the camera only in the constructor, so later changes to these fields do not reach
     * it.
     */
    protected int nearPlane;
    protected int farPlane;
    protected int passCount;

    public BaseScene() {
        this.particleLayer = -1;
        this.overlayIndex = -1;
        this.sequence = -1;
        this.backgroundImage = -1;
        this.dirty = false;
        // Fixed capacity: addLayer stores into this array without growing it, so at most 64 layers
        // fit.
        this.layers = new Layer[64];
        this.camera = new Camera();
        this.nearPlane = 700;
        this.farPlane = 328000;
        this.camera.setPlaneOffsets(this.nearPlane, this.farPlane);
    }

    private final void releaseLayer(Layer layer) {
    }

    /**
     * A negative table gives an empty layer with null children. Its frames get mode, so
     * only mode 1 loads orientations.
     */
    private Layer createLayer(int table, int mode, int flags) {
        Layer layer = new Layer();
        layer.groupId = this.ownerId;
        layer.mode = mode;
        layer.flags = flags;
        int count = 0;
        // A non-negative table gives one Frame per row, with row i filling child i.
        if (table >= 0)
            count = ResourceStore.getBaseHeight(table);
        layer.childCount = count;
        if (count > 0) {
            Frame[] frames = new Frame[count];
            layer.children = frames;
            for (int i = 0; (i < count); i++) {
                frames[i] = new Frame();
                frames[i].applyFrame(table, i, mode);
            }
        }
        return layer;
    }

    @Override
    public int getLeft() {
        return this.left;
    }

    public Layer getLayer(int index) {
        return this.layers[index];
    }

    @Override
    public int getTop() {
        return this.top;
    }

    @Override
    public int getRight() {
        return this.right;
    }

    @Override
    public int getBottom() {
        return this.bottom;
    }

    public int getLayerCount() {
        return this.layerCount;
    }

    public ParticleSource getActiveParticles() {
        return this.particles;
    }

    public int getUpdateCount() {
        return this.updateCount;
    }

    protected void applySequence() {
        // Column 0 bits: 1 clears to clearColor, 2 calls drawBackground, and 4 or 8 runs the overlay
        // pass.
        int i = ResourceStore.getCell(this.sequence, this.subset, 0);
        // Clearing runs first, so the background and overlay steps draw over the cleared screen.
        if ((i & 0x1) != 0)
            clearScreen(this.clearColor);
        if ((i & 0x2) != 0)
            drawBackground();
        if ((i & 0xC) != 0)
            applyOverlay();
    }

    protected void applyOverlay() {
        int i;
        // Both overlay kinds can be active at once; each reads its camera scale from column 4, and
        // the indexed layer plays first.
        if (this.overlayIndex >= 0) {
            i = ResourceStore.getCell(this.sequence, this.subset, 4);
            playOverlay(this.overlayIndex, i);
        }
        if (this.overlay != null) {
            i = ResourceStore.getCell(this.sequence, this.subset, 4);
            playLayer(this.overlay, i);
        }
    }

    @Override
    public Graphics adaptSurface(Graphics surface) {
        return surface;
    }

    @Override
    public void setParam(int param, int value) {
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // The camera gets only right and bottom, so left and top do not affect its viewport.
        this.camera.setViewport(right, bottom);
        this.dirty = true;
        onBoundsChanged();
    }

    @Override
    public void drawFrame(int layerIndex, int childIndex, AffineMatrix mat) {
        // The child must already exist, from a table-built layer or from setChildIndex; an empty
        // slot throws NullPointerException.
        Frame frame = this.layers[layerIndex].children[childIndex];
        PooledMatrix transform = PooledMatrix.acquire();
        Vec3 position = Vec3.obtain();
        mat.toFixedPoint(transform);
        mat.getTranslationInto(position);
        // The pooled objects can be released right after this, because Frame.assign copies their
        // values into the frame's own matrix and vector.
        frame.assign(transform, position);
        Vec3.release(position);
        PooledMatrix.release(transform);
    }

    public void drawFrame(int layerIndex, PooledMatrix transform, Vec3 position) {
        // Forwards to the four-argument drawFrame declared by Scene with a null offset; subclasses
        // supply that method.
        drawFrame(layerIndex, transform, position, null);
    }

    @Override
    public void setAttribute(int key, Object value) {
    }

    @Override
    public void setTransforms(Vec3 position, Vec3 rotation) {
        this.camera.lookAt(position, rotation);
        // Each camera change is followed by onBoundsChanged, so the subclass works from the new
        // camera state.
        onBoundsChanged();
    }

    public void setTransforms(Vec3 position, PooledMatrix transform) {
        this.camera.setPosition(position);
        this.camera.setFrame(transform);
        onBoundsChanged();
    }

    @Override
    public void attachSurface(Graphics surface, int flags) {
        this.camera.onStart();
        this.surface = surface;
        // Raising the count makes every layer's lastUpdate stale, so the next updateFrame renders
        // each visible layer again.
        this.updateCount += 1;
        this.passCount = 0;
        // The else pairs with the inner if. With bit 0 clear, nothing is cleared. With it set, the
        // sequence is applied, or the screen is cleared to the surface color when no sequence is set.
        if ((flags & 0x1) != 0)
            if (this.sequence >= 0) {
                applySequence();
            }
        else
            clearScreen(this.surface.getColor());
        if ((flags & 0x2) != 0)
            onAttach();
    }

    protected void playLayer(Layer layer, int scale) {
        Vec3 saved = Vec3.obtain();
        Vec3 scaled = Vec3.obtain();
        // The position is saved and replaced by a copy scaled by scale, then restored after the
        // redraw; onBoundsChanged runs after both changes, so the subclass sees first the scaled
        // camera and then the original one.
        saved.copyFrom(this.camera.getPosition());
        scaled.copyFrom(saved);
        scaled.scale(scale);
        this.camera.setPosition(scaled);
        onBoundsChanged();
        renderChildren(layer);
        redraw();
        this.camera.setPosition(saved);
        onBoundsChanged();
        Vec3.release(scaled);
        Vec3.release(saved);
    }

    protected abstract void renderFrame(Frame frame);

    protected boolean shouldUpdate(Layer layer) {
        return true;
    }

    @Override
    public int addLayer(int childCount, int mode, int flags) {
        Layer layer = new Layer();
        layer.groupId = this.ownerId;
        layer.childCount = childCount;
        layer.mode = mode;
        layer.flags = flags;
        layer.children = new Frame[childCount];
        // Appends at layerCount and returns that index; the children start as null slots for
        // setChildIndex to fill.
        int i = this.layerCount;
        this.layerCount = (i + 1);
        this.layers[i] = layer;
        return i;
    }

    @Override
    public void setChildEnabled(int layerIndex, int childIndex, boolean enabled) {
        Layer layer = this.layers[layerIndex];
        // With no mask every child counts as enabled, so enabling does nothing; the first disable
        // allocates a mask of all true and then clears one entry.
        if ((layer.childEnabled == null) & enabled) {
            return;
        }
        if (layer.childEnabled == null) {
            layer.childEnabled = new boolean[layer.childCount];
            ResourceStore.fill(layer.childEnabled, true);
        }
        layer.childEnabled[childIndex] = enabled;
    }

    @Override
    public void setLayerHidden(int layerIndex, boolean visible) {
        // Passing true clears hidden; passing false makes updateFrame skip the layer.
        getLayer(layerIndex).hidden = (!visible);
    }

    @Override
    public void begin2dPass(Graphics surface) {
    }

    protected void onLayerReady(Layer layer) {
    }

    @Override
    public void setChildIndex(int layerIndex, int childIndex, int frameIndex) {
        Layer layer = getLayer(layerIndex);
        // Creates the Frame on first use, so slots left empty by addLayer can be filled one at a
        // time.
        if (layer.children[childIndex] == null) {
            layer.children[childIndex] = new Frame();
        }
        layer.children[childIndex].setIndex(frameIndex);
    }

    protected void updateLayer(Layer layer) {
        // Modes 0 and 1 render the children, mode 2 goes to releaseLayer, and any other mode does
        // nothing.
        if (layer.mode == 0)
            renderChildren(layer);
        else if (layer.mode == 1)
            renderChildren(layer);
        else if (layer.mode == 2)
            releaseLayer(layer);
    }

    protected final void renderChildren(Layer layer) {
        int masked = 0;
        int i = layer.childCount;
        boolean[] enabled = layer.childEnabled;
        Frame[] frames = layer.children;
        int groupId = layer.groupId;

        // Without a mask every non-null child is rendered in index order; with a mask, only those
        // whose entry is true.
        int maskedParam = enabled != null ? 1 : 0;

        if (maskedParam != 0) {
            for (int j = masked; j < i; j++) {
                if ((maskedParam == 0) || enabled[j]) {
                    Frame frame = frames[j];
                    if (frame != null)
                        renderFrame(frame);
                }
            }
        } else
            for (int k = 0; k < i; k++) {
                Frame frame = frames[k];
                if (frame != null)
                    renderFrame(frame);
            }
    }

    @Override
    public int setupLight(int lightTable, int row) {
        return -1;
    }

    protected void playOverlay(int layerIndex, int scale) {
        Vec3 saved = Vec3.obtain();
        Vec3 scaled = Vec3.obtain();
        saved.copyFrom(this.camera.getPosition());
        scaled.copyFrom(saved);
        scaled.scale(scale);
        this.camera.setPosition(scaled);
        onBoundsChanged();
        // Unlike playLayer, this sends the indexed layer through drawFrame with the shared matrix
        // at the origin instead of rendering its children.
        drawFrame(layerIndex, PooledMatrix.shared, Vec3.ZERO);
        redraw();
        this.camera.setPosition(saved);
        onBoundsChanged();
        Vec3.release(scaled);
        Vec3.release(saved);
    }

    @Override
    public void setSequence(int sequence, int subset) {
        // Only a change of sequence or subset reloads the row, and the resets drop anything left
        // by the previous row. Example: bits 0xA build the overlay layer and load the background
        // from column 2, while overlayIndex stays -1.
        if ((this.subset != subset) || (this.sequence != sequence)) {
            this.sequence = sequence;
            this.subset = subset;
            this.overlay = null;
            this.overlayIndex = -1;
            this.backgroundImage = -1;
            int bits = ResourceStore.getCell(this.sequence, this.subset, 0);
            // Bit 8 builds an overlay layer from the table in column 3, and bit 4 treats column 3
            // as a layer index. Column 2 holds the background image and column 1 the clear color.
            if ((bits & 0x8) != 0) {
                Layer layer = createLayer(ResourceStore.getCell(this.sequence, this.subset, 3), 1, 1);
                layer.state |= 2;
                this.overlay = layer;
            }
            if ((bits & 0x4) != 0)
                this.overlayIndex = ResourceStore.getCell(this.sequence, this.subset, 3);
            if ((bits & 0x2) != 0)
                this.backgroundImage = ResourceStore.getCell(this.sequence, this.subset, 2);
            this.clearColor = ResourceStore.getCell(this.sequence, this.subset, 1);
        }
    }

    @Override
    public ParticleSource getParticles(int dataId, int scriptId) {
        if (this.particles == null) {
            this.particles = new ParticleSystem(dataId, scriptId);
        }
        return this.particles;
    }

    @Override
    public void loadScene(int sceneId) {
        this.sceneId = sceneId;
        // Frame keeps the current scene in a static field, so the value is shared by every scene.
        Frame.setCurrent(sceneId);
    }

    protected void onStart() {
    }

    @Override
    public void destroy() {
        // With no surface, endFrame skips its redraw and camera stop until attachSurface runs
        // again.
        this.surface = null;
    }

    @Override
    public void end2dPass() {
    }

    @Override
    public void deleteTexture(int textureId) {
    }

    protected void onFrameEnd() {
    }

    protected abstract void onBoundsChanged();

    protected void onAttach() {
    }

    protected void drawBackground() {
    }

    @Override
    public void loadLayerNodes() {
    }

    @Override
    public void endFrame(int flags) {
        // Does nothing without an attached surface, and flags is not used.
        if (this.surface != null) {
            redraw();
            this.camera.onStop();
        }
    }

    @Override
    public void clearLayers() {
        // Empties the slots from the top down. Setting sequence and subset to -1 makes the next
        // setSequence with a real row reload it.
        while (this.layerCount > 0) {
            this.layerCount -= 1;
            this.layers[this.layerCount] = null;
        }
        this.particleLayer = -1;
        this.overlay = null;
        this.sequence = -1;
        this.subset = -1;
    }

    protected abstract void clearScreen(int color);

    @Override
    public void addRootLayer() {
        // Adds an empty layer and records its index; updateFrame draws particles there only after
        // getParticles has created them.
        this.particleLayer = addLayer(0, 0, 0);
    }

    @Override
    public void releaseLight(int slot) {
    }

    @Override
    public void updateFrame() {
        onStart();
        int count = getLayerCount();
        for (int i = 0; i < count; i++) {
            // The particle layer draws the particles instead of its children.
            if (isParticleLayer(i)) {
                drawParticles(getActiveParticles());
            } else {
                Layer layer = getLayer(i);
                if (!layer.hidden) {
                    // Example: with updateCount 5 and lastUpdate 4 the layer is updated and
                    // stamped 5, so later calls before the next attachSurface skip it. Hidden
                    // layers are stamped too, so they are not caught up later.
                    if (layer.lastUpdate < this.updateCount) {
                        if (shouldUpdate(layer))
                            updateLayer(layer);
                        onLayerReady(layer);
                    }
                    if ((layer.flags & 0x1) != 0)
                        redraw();
                }
                layer.lastUpdate = this.updateCount;
            }
        }
        onFrameEnd();
    }

    public boolean isParticleLayer(int index) {
        return (index == this.particleLayer) && (this.particles != null);
    }
}
