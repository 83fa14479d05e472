/*
 * Declares the operations a scene offers: building, hiding and masking layers, attaching a surface
 * and updating each frame, sequence and camera setup, bounds, particles, lights and textures.
 * BaseScene supplies most of them.
 */
package scene;

import core.graphics.Graphics;
import engine.PooledMatrix;
import engine.Vec3;
import geometry.AffineMatrix;

public interface Scene
{
    /**
     * BaseScene returns the new layer's index, which the other layer methods take.
     */
    int addLayer(int childCount, int mode, int flags);

    void addRootLayer();

    void attachSurface(Graphics surface, int flags);

    Graphics adaptSurface(Graphics surface);

    void clearLayers();

    void destroy();

    void begin2dPass(Graphics surface);

    void drawFrame(int layerIndex, int childIndex, AffineMatrix material);

    /**
     * The offset may be null, as BaseScene's three-argument drawFrame passes it.
     */
    void drawFrame(int layerIndex, PooledMatrix matrix, Vec3 pos, Vec3 offset);

    int setupLight(int lightTable, int row);

    int getBottom();

    int getLeft();

    int getRight();

    /**
     * Only the first call's arguments count; later calls return the same particle system.
     */
    ParticleSource getParticles(int dataId, int variant);

    int getTop();

    void end2dPass();

    void redraw();

    void loadLayerNodes();

    void endFrame(int flags);

    void deleteTexture(int textureId);

    void setAttribute(int key, Object value);

    void setBounds(int left, int top, int right, int bottom);

    void setChildEnabled(int layerIndex, int childIndex, boolean enabled);

    void setChildIndex(int layerIndex, int childIndex, int frameIndex);

    void pinTexture(int textureId);

    /**
     * In BaseScene, true shows the layer and false hides it.
     */
    void setLayerHidden(int layerIndex, boolean visible);

    void setParam(int param, int value);

    void preloadTexture(int textureId);

    void releaseLight(int slot);

    void drawParticles(ParticleSource source);

    void setSequence(int sequence, int subset);

    void pruneTextures(int maxAge);

    void setTransforms(Vec3 position, Vec3 rotation);

    void loadScene(int sceneId);

    void updateFrame();
}
