/*
 * Declares how textured quads are queued by texture and source rectangle, drawn by flush, and
 * released.
 */
package render3d.opengles;

/**
 * Batch of textured 2D quads (QuadBatch).
 */
public interface Batcher
{
  void draw(int texture, int x, int y, int w, int h, int u, int v, int t, int s, int z, int source, int color, int theta);

  void flush();

  void release();
}
