/*
 * Declares how single-colour line segments between two points are queued, drawn by flush, and
 * released.
 */
package render3d.opengles;

/**
 * Batch of line segments, each in one color (LineBatch).
 */
public interface LineSink
{
  void release();

  void addLine(int x0, int y0, int z0, int x1, int y1, int z1, int color);

  void flush();
}
