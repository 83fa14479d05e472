/*
 * Declares how coloured quads are queued, with one colour per quad or one per corner, drawn by
 * flush, and detached by release.
 */
package render3d.opengles;

/**
 * Batch of untextured coloured quads (ColorQuadBatch).
 */
public interface BatchSink
{
  void addQuad(int x, int y, int w, int h, int z, int flags, int color);

  void addQuadPerVertex(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int z, int flags, int color1, int color2, int color3, int color4);

  void flush();

  void release();
}
