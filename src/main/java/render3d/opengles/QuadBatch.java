/*
 * Collects screen-space quads into one interleaved vertex buffer and draws each batch with a
 * single drawElements call. draw appends a quad through addQuad. Before that it flushes when the
 * batch is full or when the source or texture changes, so every batch uses one texture and one
 * state group. The index buffer is built once in the constructor and reused by every flush.
 */
package render3d.opengles;

import gl.GlCommands;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import render3d.math.FixedMath;

public class QuadBatch implements Batcher {

  /**
   * Scratch space for one quad's 56 bytes (4 vertices of 14 bytes). It is shared by every
   * instance, and put copies it into vertexBuffer.
   */
  private static final byte[] vertexBytes;

  private int maxQuads, indicesPerQuad, boundTexture, currentSource, quadCount;
  private float scaleX, scaleY;
  private ByteBuffer vertexBuffer, indexBuffer;
  private float[] texScale;
  private GlesRenderer context;

  QuadBatch(GlesRenderer context) {
    maxQuads = 256; // max quads to draw per batch
    indicesPerQuad = 6;
    boundTexture = -1;
    currentSource = -1;
    texScale = new float[4];
    // Only the first entry is set: 1/4096, the inverse of the 1 << 12 factor that addQuad applies
    // to texture coordinates.
    texScale[0] = (float) 1.0 / 4096;
    this.context = context;

    BufferFactory bufferFactory = context.getBufferFactory();

    // Build indices array

    indexBuffer = bufferFactory.allocateBytes(maxQuads * indicesPerQuad * 2);

    // Two triangles per quad: vertices 0-3-1 and 1-3-2
    for(int i = 0; i < maxQuads; i++) {
      // First vertex of quad i. With 256 quads the largest index is 1023, so each index fits in
      // the two bytes written low byte first.
      int vi = i * 4;

      ((Buffer) indexBuffer).position(i * indicesPerQuad * 2);
      indexBuffer.put((byte)((vi + 0) >> 0 & 0xFF));
      indexBuffer.put((byte)((vi + 0) >> 8 & 0xFF));

      indexBuffer.put((byte)((vi + 3) >> 0 & 0xFF));
      indexBuffer.put((byte)((vi + 3) >> 8 & 0xFF));

      indexBuffer.put((byte)((vi + 1) >> 0 & 0xFF));
      indexBuffer.put((byte)((vi + 1) >> 8 & 0xFF));

      indexBuffer.put((byte)((vi + 1) >> 0 & 0xFF));
      indexBuffer.put((byte)((vi + 1) >> 8 & 0xFF));

      indexBuffer.put((byte)((vi + 3) >> 0 & 0xFF));
      indexBuffer.put((byte)((vi + 3) >> 8 & 0xFF));

      indexBuffer.put((byte)((vi + 2) >> 0 & 0xFF));
      indexBuffer.put((byte)((vi + 2) >> 8 & 0xFF));
    }

    ((Buffer) indexBuffer).rewind();

    // 56 bytes per quad, so 256 quads fill the buffer exactly before draw flushes.
    vertexBuffer = bufferFactory.allocateBytes(maxQuads * 56);
  }

  /**
   * Corners go (x,y), (x+w,y), (x+w,y+h), (x,y+h), with texture corners (u,v), (u+t,v), (u+t,v+s),
   * (u,v+s). Only the low 16 bits of each coordinate and of z are stored.
   */
  private void addQuad(int x, int y, int w, int h, int u, int v, int t, int s, int z, int color, int theta) {
    int x0 = x;
    int y0 = y;
    int x1 = x + w;
    int y1 = y;
    int x2 = x + w;
    int y2 = y + h;
    int x3 = x;
    int y3 = y + h;

    if(theta != 0) {
      // Rotation works about the quad's centre in fixed point with 10 fractional bits, where w <<
      // 9 is half the width. For x 10 and w 20, xmid is 20480 (20.0), and corner 0 sits at -10240
      // relative to it.
      int wsize = w << 9;
      int hsize = h << 9;
      int xmid = (x << 10) + wsize;
      int ymid = (y << 10) + hsize;
      int x0s = (x << 10) - xmid;
      int y0s = (y << 10) - ymid;
      int x1s = (x + w << 10) - xmid;
      int y1s = (y << 10) - ymid;
      int x2s = (x + w << 10) - xmid;
      int y2s = (y + h << 10) - ymid;
      int x3s = (x << 10) - xmid;
      int y3s = (y + h << 10) - ymid;

      int c = FixedMath.cosLookup(theta);
      int s1 = FixedMath.sinLookup(theta);

      // Each product is shifted right by 10 to drop the extra fraction bits. The centre is then
      // added back and the sum shifted to whole units.
      x0 = c * x0s - s1 * y0s >> 10;
      y0 = x0s * s1 + y0s * c >> 10;
      x0 = x0 + xmid >> 10;
      y0 = y0 + ymid >> 10;
      x1 = c * x1s - s1 * y1s >> 10;
      y1 = x1s * s1 + y1s * c >> 10;
      x1 = x1 + xmid >> 10;
      y1 = y1 + ymid >> 10;
      x2 = c * x2s - s1 * y2s >> 10;
      y2 = x2s * s1 + y2s * c >> 10;
      x2 = x2 + xmid >> 10;
      y2 = y2 + ymid >> 10;
      x3 = c * x3s - s1 * y3s >> 10;
      y3 = x3s * s1 + y3s * c >> 10;
      x3 = x3 + xmid >> 10;
      y3 = y3 + ymid >> 10;
    }

    // The bound texture's scale is turned into 12-bit fixed point: scaleX 0.5 gives sx 2048, so u
    // 4 becomes 8192.
    int sx = (int)(scaleX * (1 << 12));
    int sy = (int)(scaleY * (1 << 12));
    int sbases = u * sx;
    int tbases = v * sy;
    int sbaset = (u + t) * sx;
    int tbaset = (v + s) * sy;

    // color is read as ARGB but stored as r, g, b, a in each vertex. For example, 0xFF102030 gives
    // r 0x10, g 0x20, b 0x30 and a 0xFF.
    byte a = (byte)(color >> 24 & 0xFF);
    byte r = (byte)(color >> 16 & 0xFF);
    byte g = (byte)(color >> 8 & 0xFF);
    byte b = (byte)(color >> 0 & 0xFF);

    // Vertex Data Structure
    // offset | size   | bytes
    // 0      | x,y,z  | Short, Short, Short
    // 6      | s,t    | Short, Short
    // 10     | r,g,b,a| Byte, Byte, Byte, Byte

    byte[] indices = vertexBytes;
    int idx = 0;
    byte zl = (byte)(z);
    byte zh = (byte)(z >> 8);
    byte sl = (byte)(sbases);
    byte sh = (byte)(sbases >> 8);
    byte tl = (byte)(tbases);
    byte th = (byte)(tbases >> 8);
    byte ssl = (byte)(sbaset);
    byte ssh = (byte)(sbaset >> 8);
    byte ttl = (byte)(tbaset);
    byte tth = (byte)(tbaset >> 8);

    // x0, y0, z0, s0, t0, r, g, b, a
    // x1, y1, z1, s1, t1, r, g, b, a
    // x2, y2, z2, s2, t2, r, g, b, a
    // x3, y3, z3, s3, t3, r, g, b, a

    indices[idx++] = (byte)x0;
    indices[idx++] = (byte)(x0 >> 8);
    indices[idx++] = (byte)y0;
    indices[idx++] = (byte)(y0 >> 8);
    indices[idx++] = zl;
    indices[idx++] = zh;
    indices[idx++] = sl;
    indices[idx++] = sh;
    indices[idx++] = tl;
    indices[idx++] = th;
    indices[idx++] = r;
    indices[idx++] = g;
    indices[idx++] = b;
    indices[idx++] = a;

    indices[idx++] = (byte)(x1);
    indices[idx++] = (byte)(x1 >> 8);
    indices[idx++] = (byte)(y1);
    indices[idx++] = (byte)(y1 >> 8);
    indices[idx++] = zl;
    indices[idx++] = zh;
    indices[idx++] = ssl;
    indices[idx++] = ssh;
    indices[idx++] = tl;
    indices[idx++] = th;
    indices[idx++] = r;
    indices[idx++] = g;
    indices[idx++] = b;
    indices[idx++] = a;

    indices[idx++] = (byte)(x2);
    indices[idx++] = (byte)(x2 >> 8);
    indices[idx++] = (byte)(y2);
    indices[idx++] = (byte)(y2 >> 8);
    indices[idx++] = zl;
    indices[idx++] = zh;
    indices[idx++] = ssl;
    indices[idx++] = ssh;
    indices[idx++] = ttl;
    indices[idx++] = tth;
    indices[idx++] = r;
    indices[idx++] = g;
    indices[idx++] = b;
    indices[idx++] = a;

    indices[idx++] = (byte)(x3);
    indices[idx++] = (byte)(x3 >> 8);
    indices[idx++] = (byte)(y3);
    indices[idx++] = (byte)(y3 >> 8);
    indices[idx++] = zl;
    indices[idx++] = zh;
    indices[idx++] = sl;
    indices[idx++] = sh;
    indices[idx++] = ttl;
    indices[idx++] = tth;
    indices[idx++] = r;
    indices[idx++] = g;
    indices[idx++] = b;
    indices[idx++] = a;

    // Writes at the buffer's current position, which advances 56 bytes per quad until flush
    // rewinds it.
    vertexBuffer.put(indices);

    quadCount++;
  }

  @Override
  public void flush() {
    // An empty batch skips every state and draw call.
    if(quadCount > 0) {
      GlCommands gl = context.getGl();

      // 33984 is GL_TEXTURE0. The texture and state group applied here are the ones the pending
      // quads were added under.
      context.setTextureMatrix(33984, texScale);
      context.bindTextureUnit(boundTexture, 33984);
      context.applyStateGroup(currentSource, 42);

      ((Buffer) vertexBuffer).position(0);
      gl.vertexPointer(3, 5122, 14, vertexBuffer);
      ((Buffer) vertexBuffer).position(6);
      gl.texCoordPointer(2, 5122, 14, vertexBuffer);
      ((Buffer) vertexBuffer).position(10);
      gl.colorPointer(4, 5121, 14, vertexBuffer);

      // 4 is GL_TRIANGLES, drawing two triangles and six unsigned-short indices per quad.
      gl.drawElements(4, quadCount * 2 * 3, 5123, indexBuffer);

      ((Buffer) vertexBuffer).rewind();

      quadCount = 0;
    }
  }

  @Override
  public void draw(int texture, int x, int y, int w, int h, int u, int v, int t, int s, int z, int source, int color, int theta) {
    if(quadCount >= maxQuads)
      flush();

    // Flushing before currentSource and boundTexture are updated makes the pending quads draw with
    // the values they were added under.
    if(currentSource != source)
      flush();

    currentSource = source;

    if(texture != boundTexture) {
      flush();
      context.textureChanged();

      boundTexture = texture;
      // The new texture's scaleX and scaleY apply to every later quad until the texture changes
      // again.
      RenderSettings settings = context.acquireTexture(texture);
      scaleX = settings.scaleX;
      scaleY = settings.scaleY;
    }

    addQuad(x, y, w, h, u, v, t, s, z, color, theta);
  }

  @Override
  public void release() {
    context = null;
  }

  static {
    vertexBytes = new byte[56];
  }

}
