package render3d.opengles;

/**
 * Only the operations are declared here; parameter meanings are left to implementations.
 */
public interface QuadBatch2
{
  void release();

  void addQuad(int id, int src, int dst, int quadSize, int dstSize, int nextRead, int discard);

  void flush();
}
