package render3d.opengles;

import engine.PooledMatrix;
import gl.GlCommands;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import javax.microedition.khronos.opengles.GL11;

/**
 * A set of sprite-instances
 */
public class SpriteBatch implements SpriteSink
{
  /** The number of corners of a sprite */
  private static final int CORNER_COUNT = 4;

  /**
   * Sprites queued since the last flush. It never exceeds capacity because addSprite flushes
   * first.
   */
  private int spriteCount;
  /**
   * Rows of the rotation applied in appendQuad, in 1/1024 fixed point and set negated by setAxes.
   */
  private int matrixA0;
  private int matrixA1;
  private int matrixA2;
  private int matrixB0;
  private int matrixB1;
  private int matrixB2;
  private int matrixC0;
  private int matrixC1;
  private int matrixC2;
  private Buffer indexBuffer;
  /** The maximum number of sprite-instances stored by this batch */
  private int capacity = 128;
  /** The currently selected texture binding */
  private int boundTexture = -1;
  /** The currently selected shader-binding */
  private int boundShader = -1;
  /** Scratch buffer for the corner co-ordinates of a sprite */
  private int[] tempCorners = new int[12];
  /** Tint values passed to the renderer when flushing */
  private float[] tint = {
    1, 0, 0, 0
  };

  // Master coordinate buffer
  private float[] vertexData;
  /** Scratch buffer for vertex data */
  private FloatBuffer vertexBuffer;
  /** Master color buffer */
  private byte[] colorData;
  /** Scratch buffer for per-vertex sprite-colors */
  private ByteBuffer colorBuffer;
  /** The engine-graphics context */
  private GlesRenderer context;

  /**
   * Allocate shared buffers
   *
   * @param context Renderer that supplies the buffer factory and the GL state
   */
  SpriteBatch(GlesRenderer context)
  {
  BufferFactory factory = context.getBufferFactory();
  // Five floats per corner (x, y, z, s, t) and four color bytes per corner. 128 sprites need 2560
  // floats and 2048 bytes.
  vertexData = new float[capacity * 5 * CORNER_COUNT];
  vertexBuffer = factory.allocateFloats(capacity * 5 * CORNER_COUNT);
  colorData = new byte[capacity * 4 * CORNER_COUNT];
  colorBuffer = factory.allocateBytes(capacity * 4 * CORNER_COUNT);
  this.context = context;
  // Generate reusable index-array
    final byte[] indices = new byte[12 * capacity];
  // Six 16-bit indices per sprite, written low byte first, form triangles (0, 3, 1) and (1, 3, 2)
  // over its corners. Sprite 2 gives 8, 11, 9, 9, 11, 10.
  for (int i = 0; i < capacity; ++i)
    {
    final int key = i * 12;
    final int base = i * CORNER_COUNT;
    // A
    indices[key + 0] = (byte) ((base + 0) >> 0 & 0xff);
    indices[key + 1] = (byte) ((base + 0) >> 8 & 0xff);
    indices[key + 2] = (byte) ((base + 3) >> 0 & 0xff);
    indices[key + 3] = (byte) ((base + 3) >> 8 & 0xff);
    indices[key + 4] = (byte) ((base + 1) >> 0 & 0xff);
    indices[key + 5] = (byte) ((base + 1) >> 8 & 0xff);
    // B
    indices[key + 6] = (byte) ((base + 1) >> 0 & 0xff);
    indices[key + 7] = (byte) ((base + 1) >> 8 & 0xff);
    indices[key + 8] = (byte) ((base + 3) >> 0 & 0xff);
    indices[key + 9] = (byte) ((base + 3) >> 8 & 0xff);
    indices[key + 10] = (byte) ((base + 2) >> 0 & 0xff);
    indices[key + 11] = (byte) ((base + 2) >> 8 & 0xff);
    }
  indexBuffer = factory.wrapBytes(indices);
  }

  /**
   * Append sub-area to existing data
   *
   * @param dx      Sprite x position
   * @param dy      Sprite y position
   * @param dz      Sprite z position
   * @param s0      First texture co-ordinate s, in 1/1024ths
   * @param t0      First texture co-ordinate t, in 1/1024ths
   * @param s1      Second texture co-ordinate s, in 1/1024ths
   * @param t1      Second texture co-ordinate t, in 1/1024ths
   * @param dim     Sprite scale-factor
   * @param tintVal Sprite-instance tint value
   */
  private void appendQuad(int dx, int dy, int dz, int s0, int t0, int s1, int t1, int dim, int tintVal)
  {
  // dip is half the sprite size.
  final int dip = dim >> 1;
  final int[] tx = tempCorners;
  // Converts 1/1024 units to floats, so 512 becomes 0.5.
  float scl = 0x1 / 1024.0f;
  float s0f = s0 * scl;
  float t0f = t0 * scl;
  float s1f = s1 * scl;
  float t1f = t1 * scl;
  // In rotation mode 2, the corners of a square of half-size dip are turned by the axis rows and
  // then offset by the position.
  if (context.getPhase() == 2)
    {
    tx[0] = -dip;
    tx[1] = -dip;
    tx[2] = 0;
    tx[3] = +dip;
    tx[4] = -dip;
    tx[5] = 0;
    tx[6] = +dip;
    tx[7] = +dip;
    tx[8] = 0;
    tx[9] = -dip;
    tx[10] = +dip;
    tx[11] = 0;
    int ot = 0;
    int c = 0;
    // Reads and writes advance together, and each corner is read before it is overwritten, so the
    // transform works in place.
    for (int i = 0; i < CORNER_COUNT; ++i)
      {
      final int px = tx[c++];
      final int py = tx[c++];
      final int pz = tx[c++];
      // The products are in 1/1024 fixed point, so shifting right by 10 rescales them.
      tx[ot++] = dx + (+px * matrixA0 + py * matrixA1 + pz * matrixA2 >> 10);
      tx[ot++] = dy + (+px * matrixB0 + py * matrixB1 + pz * matrixB2 >> 10);
      tx[ot++] = dz + (+px * matrixC0 + py * matrixC1 + pz * matrixC2 >> 10);
      }
    }
  else
    {
    // Otherwise the sprite is an axis-aligned square using a tenth of the half-size: size 200 puts
    // corners 10 units from the centre. It is untinted, with s1 and t1 forced to 1.
    final int ps = dip / 10;
    tx[0] = -ps + dx;
    tx[1] = -ps + dy;
    tx[2] = 0;
    tx[3] = +ps + dx;
    tx[4] = -ps + dy;
    tx[5] = 0;
    tx[6] = +ps + dx;
    tx[7] = +ps + dy;
    tx[8] = 0;
    tx[9] = -ps + dx;
    tx[10] = +ps + dy;
    tx[11] = 0;
    // Untinted, full texture
    tintVal = 0xffffffff;
    s1f = 1;
    t1f = 1;
    }
  // Populate the vertex-buffer store
  int c = spriteCount * 5 * CORNER_COUNT;
  // The corner order (s0, t0), (s1, t0), (s1, t1), (s0, t1) matches the triangles of the index
  // array.
  vertexData[c + 0] = tx[0];
  vertexData[c + 1] = tx[1];
  vertexData[c + 2] = tx[2];
  vertexData[c + 3] = s0f;
  vertexData[c + 4] = t0f;
  vertexData[c + 5] = tx[3];
  vertexData[c + 6] = tx[4];
  vertexData[c + 7] = tx[5];
  vertexData[c + 8] = s1f;
  vertexData[c + 9] = t0f;
  vertexData[c + 10] = tx[6];
  vertexData[c + 11] = tx[7];
  vertexData[c + 12] = tx[8];
  vertexData[c + 13] = s1f;
  vertexData[c + 14] = t1f;
  vertexData[c + 15] = tx[9];
  vertexData[c + 16] = tx[10];
  vertexData[c + 17] = tx[11];
  vertexData[c + 18] = s0f;
  vertexData[c + 19] = t1f;
  // Populate the color buffer
    byte a = (byte) (tintVal >> 24 & 0xff);
    byte r = (byte) (tintVal >> 16 & 0xff);
    byte g = (byte) (tintVal >> 8 & 0xff);
  byte b = (byte) (tintVal >> 0 & 0xff);
  // The ARGB tint is stored as RGBA bytes, the same for all four corners. 0x80FF0000 gives r 255,
  // g 0, b 0, a 128.
  c = spriteCount * 4 * CORNER_COUNT;
    colorData[c + 0] = r;
  colorData[c + 1] = g;
  colorData[c + 2] = b;
  colorData[c + 3] = a;
  colorData[c + 4] = r;
  colorData[c + 5] = g;
  colorData[c + 6] = b;
  colorData[c + 7] = a;
  colorData[c + 8] = r;
  colorData[c + 9] = g;
  colorData[c + 10] = b;
  colorData[c + 11] = a;
  colorData[c + 12] = r;
  colorData[c + 13] = g;
  colorData[c + 14] = b;
  colorData[c + 15] = a;
  ++spriteCount;
  }

  @Override
  public void release()
  {
  // Drops the renderer without flushing, so queued sprites are not drawn.
  context = null;
  }

  @Override
  public void addSprite(int spriteId, int textureId, int s0, int t0, int s1, int t1, int size, int x, int y, int z, int shaderId, int colorVal)
  {
  // A full batch is drawn first so appendQuad never writes past capacity.
  if (spriteCount >= capacity)
    flush();
  // Flushing before a state change draws queued sprites with the shader and texture they were
  // added under.
  if (shaderId != boundShader)
    {
    flush();
    context.resetLastState();
    boundShader = shaderId;
    }
  if (textureId != boundTexture)
    {
    flush();
    boundTexture = textureId;
    }
  appendQuad(x, y, z, s0, t0, s1, t1, size, colorVal);
  }

  @Override
  public void setAxes(PooledMatrix axes)
  {
  // Each axis is stored negated, one per column. appendQuad shifts products right by 10, so a
  // component of 1024 acts as 1.0.
  matrixA0 = -axes.xAxis.x;
  matrixA1 = -axes.yAxis.x;
  matrixA2 = -axes.zAxis.x;
  matrixB0 = -axes.xAxis.y;
  matrixB1 = -axes.yAxis.y;
  matrixB2 = -axes.zAxis.y;
  matrixC0 = -axes.xAxis.z;
  matrixC1 = -axes.yAxis.z;
  matrixC2 = -axes.zAxis.z;
  }

  @Override
  public void flush()
  {
  // An empty batch binds and draws nothing.
  if (spriteCount > 0)
    {
    final GlCommands gl = this.context.getGl();
    // Only the vertices of queued sprites are copied.
    this.context.getBufferFactory().copyFloats(vertexData, vertexBuffer, 0, spriteCount * 5 * CORNER_COUNT);
      colorBuffer.rewind();
      colorBuffer.put(colorData, 0, spriteCount * 4 * CORNER_COUNT);
    // A negative texture id leaves the current binding as it is.
    if (boundTexture >= 0)
        this.context.bindTextureUnit(boundTexture, GL11.GL_TEXTURE0);
    final int fi = this.context.applyStateGroup(boundShader, 42);
    this.context.setTextureMatrix(GL11.GL_TEXTURE0, tint);
    // Bind vertex-pointer
      vertexBuffer.position(0);
    // The stride is 5 floats x 4 bytes = 20 bytes. Texture co-ordinates start at float 3 of each
    // corner.
    gl.vertexPointer(3, GL11.GL_FLOAT, 5 * 4, vertexBuffer);
    // Bind texture co-ordinates
      vertexBuffer.position(3);
    gl.texCoordPointer(2, GL11.GL_FLOAT, 5 * 4, vertexBuffer);
    // Bind color pointer
    if ((fi & 0x20) != 0)
      {
        colorBuffer.position(0);
      gl.colorPointer(4, GL11.GL_UNSIGNED_BYTE, 4, colorBuffer);
      }
    // Six indices per sprite, all drawn in one call.
    gl.drawElements(GL11.GL_TRIANGLES, 6 * spriteCount, GL11.GL_UNSIGNED_SHORT, indexBuffer);
    spriteCount = 0;
    }
  }
}
