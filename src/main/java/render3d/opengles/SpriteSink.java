/*
 * Declares how sprites are queued with texture coordinates, size, position, shader and colour, how
 * their facing axes are set, and flush and release.
 */
package render3d.opengles;

import engine.PooledMatrix;

/**
 * Batch of camera-facing particle sprites (SpriteBatch).
 */
public interface SpriteSink
{
  void addSprite(int spriteId, int textureId, int s0, int t0, int s1, int t1, int size, int x, int y, int z, int shaderId, int colorVal);

  void setAxes(PooledMatrix axes);

  void flush();

  void release();
}
