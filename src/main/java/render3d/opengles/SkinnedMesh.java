package render3d.opengles;

import engine.ResourceStore;
import floats.FloatReader;
import gl.GlCommands;
import geometry.AffineMatrix;
import geometry.DualQuaternion;
import geometry.Quaternion;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import javax.microedition.khronos.opengles.GL11;
import scene.SceneNode;

/**
 * A skinned character mesh
 *
 * Binary file structure:
 *  4 flags: a bit-field of the optional contents of the mesh
 *     0x04: each vertex carries a normal after its position
 *     0x08: a first texture co-ordinate array is present
 *     0x10: a second texture co-ordinate array is present
 *     0x20: a vertex color array is present
 *  4 number of bones
 *  4 transform format: only {@link #FORMAT_3x4} is supported
 *  [bone array]: one {@link Bone} per bone
 *  [root transform]: 4 floats applied before drawing
 *  4 number of vertices
 *  [vertex array]: 3 floats per vertex, or 6 when normals are present
 *  4 group stride: the number of index-weight elements in each weight-group
 *  4 number of weight groups
 *  [weight-group array], each group containing:
 *   2 number of index-weight elements used
 *   2 number of vertices in the group
 *   stride x 2: bone indices used by the group
 *  [weight array]: stride floats per group
 *  4 name count
 *  [name-hash array]: name count x 4
 *  [name array]: UTF strings
 *  [index range array]: offset and count per name
 *  4 index count
 *  [index array]: index count x 2 bytes, triplets describing triangles
 *  For each optional array present, in flag order:
 *   2 element type (see {@link #toGlType(int)})
 *   [parameters]: 4 floats, texture co-ordinate arrays only
 *   [element array]: 2 components per vertex for texture co-ordinates, 4 for colors
 */
public class SkinnedMesh extends SkinnedMeshBase
{
  /** The only supported transform format (3x4) */
  private static final int FORMAT_3x4 = 1;

  /** Flag mask indicating that vertices carry normals */
  private static final int ATTR_NORMALS_BIT = 1 << 2;

  /** Flag mask indicating that weight array is present */
  private static final int ATTR_WEIGHT_BIT = 1 << 3;

  /** Flag-mask indicating that weight-indices array is present */
  private static final int ATTR_INDEX_BIT = 1 << 4;

  /** Flag mask indicating that vertex-colors array is present */
  private static final int ATTR_COLOR_BIT = 1 << 5;

  /** The number of bones */
  private int boneCount;
  /** Vertex attribute data present when the weight bit is set */
  private ByteBuffer boneIndexBuffer;
  /** Vertex attribute data present when the index bit is set */
  private ByteBuffer boneWeightBuffer;
  /** Per-vertex color data */
  private ByteBuffer colorBuffer;
  /** Bits of the client-state pointers already bound during the current pass */
  private int dirtyFlags;
  /** The number of indices drawn in the current pass */
  private int drawOffset;
  /** Factory object used to allocate buffers */
  private BufferFactory bufferFactory;
  /** The scene-node the bones were last bound to */
  private SceneNode skinMap;
  /** The last render-version we checked */
  private int lastVersion;
  /** The number of unique material names referenced by the index-buffer */
  private int nameCount;
  /** The graphics context */
  private GlCommands gl;
  /** The renderer's capability slot for the colour array (the one applyStateFlags drives) */
  private static final int colorArrayState = 8;
  /** Per-name lists of state references built by the renderer */
  protected int[][] vertexMap;

  /** The hashes of the names used referenced to describe the per-material index-ranges */
  private int[] nameHashes;
  /** The names of the indexed materials */
  private String[] names;
  /** The length of each weight-group */
  private int groupSize;
  /** The bones of the skeleton */
  private Bone[] bones;
  /** Pre-compiled transforms per bone */
  private DualQuaternion[] boneTransforms;
  /** Bone indices per vertex groups */
  private short[] groupIndices;
  /** Triangle index data */
  private Buffer drawIndices;
  /** The initial vertex data */
  private float[] bindPose;
  /** The model index-ranges */
  private int[] rangeTable;
  /** State flags from the model file describing the contents of this block. */
  private int flags;
  /** The number of floats per vertex */
  private int componentCount;
  /** The transformed vertex data */
  private float[] skinnedPositions;
  /** The number of vertex-groups */
  private int groupCount;
  /** The number of index-weight elements per group */
  private int groupStride;
  /** The number of vertices */
  private int vertexCount;

  /** Weight influences per-group */
  private float[] groupWeights;
  /** The number of triangle indices used to form part of this model */
  private int indexByteCount;
  private int indexType;
  /** The number of bytes per vertex of the index attribute */
  private int indexStride;
  private int colorType;
  private float[] rootTransform;

  private int weightType;
  private int weightStride;
  private int colorStride;
  /** The scaling and bias parameters to apply to the index/weight values */
  private float[] indexParams;
  /** The scaling and bias parameters to apply to the index/weight values */
  private float[] weightParams;

  /** Buffer holding the skinned vertex data for drawing */
  private FloatBuffer outputBuffer;

  private int positionType = GL11.GL_FLOAT;
  private int normalType = GL11.GL_FLOAT;

  /**
   * Binds the attribute state for ref, then draws the index range of name idx. rangeTable holds an
   * offset and a count, both in indices, for each name.
   */
  private void drawRange(GlesRenderer renderer, int idx, int ref)
  {
  applyStates(renderer, ref);
  final int a = idx * 2;
  // Offsets are stored in indices, but the index buffer is positioned in bytes, two per unsigned
  // short. An offset of 30 indices becomes byte 60.
  drawElements(rangeTable[a] * 2, rangeTable[a + 1]);
  }

  // Helper methods to bind state
  private void uploadAttribute(GlesRenderer renderer, int idx, float[] params, int glType, Buffer data, int newBits, int oldBits)
  {
  // Rebinds only when newBits is clear in dirtyFlags. Clearing oldBits marks the other source for
  // the same texture unit as unbound, so switching back rebinds it.
  if ((dirtyFlags & newBits) == 0)
    {
    renderer.setTextureMatrix(idx, params);
    gl.clientActiveTexture(idx);
    gl.texCoordPointer(2, glType, 0, data);
    dirtyFlags |= newBits;
    dirtyFlags &= ~oldBits;
    }
  }

  /**
   * Performs CPU vertex skinning
   *
   * @param normalize Set true to also transform the normals when present
   */
  private void skinVertices(boolean normalize)
  {
  // Every bone is refreshed and its transform captured before any group is blended.
  final Bone[] bones = this.bones;
  final DualQuaternion[] xforms = this.boneTransforms;

  // Generate bone transforms
  final int boneCount = this.boneCount;
  {
  for (int i = 0; i < boneCount; ++i)
    {
    final Bone bone = bones[i];
    bone.refresh();
    xforms[i].setFromMatrix(bone.getState());
    }
  }
  // Pooled scratch objects
  final DualQuaternion sum = DualQuaternion.acquire();
  final AffineMatrix current = AffineMatrix.acquire();
  final Quaternion firstJoint = sum.getReal();
  final Quaternion secondJoint = sum.getDual();
  // Local aliases
  final float[] inVerts = bindPose;
  final float[] outVerts = skinnedPositions;
  final short[] indices = groupIndices;
  final float[] weights = groupWeights;
  // Normals are transformed only when they are requested and the vertices carry them (six floats
  // each). Otherwise the output normal slots keep their previous values.
  final boolean instamatic = normalize && componentCount > 3;
  // Local aliases
  final int groupCount = this.groupCount;
  final int srcStride = componentCount;
  final int dstStride = componentCount;
  final int weightIndexStride = groupStride;
  final int groupSize = this.groupSize;
  // Running offsets into the group, weight and vertex arrays
  int weightsBase = 0;
  // Groups consume vertices in order. The bind pose must therefore list vertices group by group,
  // and the group vertex counts must total vertexCount.
  int inVertexBase = 0;
  int outVertexBase = 0;
  int indicesBase = 0;
  {
  for (int i = 0; i < groupCount; ++i)
    {
  // Read weight and vertex counts for the current group
  final short weightCount = indices[indicesBase + 0];
  final short vertCount = indices[indicesBase + 1];
  // Groups with more than one influence blend the bone transforms. A group with one or zero
  // influences uses the snapshot of the bone in its first index slot directly.
  if (weightCount > 1)
    {
    firstJoint.x = 0.0f;
    firstJoint.y = 0.0f;
    firstJoint.z = 0.0f;
    firstJoint.w = 0.0f;
    secondJoint.x = 0.0f;
    secondJoint.y = 0.0f;
    secondJoint.z = 0.0f;
    secondJoint.w = 0.0f;
    // Accumulate
    for (int k = 0; k < weightCount; ++k)
      {
      float weight = weights[weightsBase + k];
      short a = indices[indicesBase + 2 + k];
      // A later transform whose first joint points away from the running sum (a negative dot
      // product) is added with its weight negated, so every contribution stays on the same side.
      if (k > 0)
        {
        float dot = xforms[a].getReal().dot(sum.getReal());
        if (dot < 0)
          weight = -weight;
        }
      sum.addWeighted(xforms[a], weight);
      }
    // Normalize
    float invLength = 1.0f / firstJoint.length();
    firstJoint.scale(invLength);
    secondJoint.scale(invLength);
    current.setFromDualQuaternion(sum);
    }
  else
    current.copyFrom(bones[indices[indicesBase + 2]].getSnapshot());
  // Apply rigid transform to all vertices using this set of weights
  final float[] m = current.values;
  // m holds a 3x3 rotation in m[0..8], one column per input axis, and the translation in m[9..11].
  if (instamatic)
    {
    // Positions and normals
    for (int j = 0; j < vertCount; ++j)
      {
      final float x = inVerts[inVertexBase++];
      final float y = inVerts[inVertexBase++];
      final float z = inVerts[inVertexBase++];
      // Position
      outVerts[outVertexBase++] = m[0] * x + m[3] * y + m[6] * z + m[9];
      outVerts[outVertexBase++] = m[1] * x + m[4] * y + m[7] * z + m[10];
      outVerts[outVertexBase++] = x * m[2] + y * m[5] + m[8] * z + m[11];
      // Normal: rotation only
      final float nX = inVerts[inVertexBase++];
      final float nY = inVerts[inVertexBase++];
      final float nZ = inVerts[inVertexBase++];
      outVerts[outVertexBase++] = m[0] * nX + m[3] * nY + m[6] * nZ;
      outVerts[outVertexBase++] = m[1] * nX + m[4] * nY + m[7] * nZ;
      outVerts[outVertexBase++] = nX * m[2] + nY * m[5] + m[8] * nZ;
      // Skips any floats beyond position and normal. With six components per vertex the step is
      // zero.
      inVertexBase += srcStride - 6;
      outVertexBase += dstStride - 6;
      }
    }
  else
    {
    // Positions only
    for (int j = 0; j < vertCount; ++j)
      {
      final float x = inVerts[inVertexBase++];
      final float y = inVerts[inVertexBase++];
      final float z = inVerts[inVertexBase++];
      // Rotation & translation
      outVerts[outVertexBase++] = m[0] * x + m[3] * y + m[6] * z + m[9];
      outVerts[outVertexBase++] = m[1] * x + m[4] * y + m[7] * z + m[10];
      outVerts[outVertexBase++] = x * m[2] + y * m[5] + m[8] * z + m[11];
      // With normals present but not requested, this steps over the three normal floats in both
      // arrays.
      inVertexBase += srcStride - 3;
      outVertexBase += dstStride - 3;
      }
    }
  // Each group occupies stride + 2 shorts but only stride weight floats, because the two counts
  // have no weights.
  indicesBase += groupSize;
  weightsBase += weightIndexStride;
  }
    }
  // De-reference now-spare matrices
  AffineMatrix.release(current);
  DualQuaternion.release(sum);
  // Upload pre-skinned data
  final FloatBuffer output = this.outputBuffer;
  // The output buffer is refreshed only here, so draws between skinning passes reuse the last
  // result.
  bufferFactory.copyFloats(skinnedPositions, output, 0, skinnedPositions.length);
  }

  /**
   * Clears every bound-pointer bit so the next pass rebinds all arrays. oldMask is not used.
   */
  protected void resetFlags(int oldMask)
  {
  dirtyFlags = 0;
  }

  /**
   * offset is in bytes into the index buffer and count is in indices. drawOffset totals the
   * indices drawn since onRender began.
   */
  protected void drawElements(int offset, int count)
  {
  drawIndices.position(offset);
  gl.drawElements(GL11.GL_TRIANGLES, count, GL11.GL_UNSIGNED_SHORT, drawIndices);
  drawOffset += count;
  }

  @Override
  public void bindMaterials(SceneNode resolver)
  {
  // Bones with no matching node keep whatever host they already had.
  skinMap = resolver;
  for (int i = 0, n = bones.length; i < n; ++i)
    {
    final Bone bone = bones[i];
    final SceneNode node = resolver.find(bone.getName());
    if (node != null)
      bone.setHost(node);
    }
  }

  /**
   * Generates a map that provides a list of indices that correspond to the index-ranges
   * associated with this mesh.
   *
   * @param renderer The renderer
   */
  protected void buildVertexMap(GlesRenderer renderer)
  {
  // Holds one entry per name. Entries left null are skipped when drawing.
  vertexMap = new int[nameHashes.length][];
  renderer.resolveIds(nameHashes, names, vertexMap);
  }

  @Override
  public void load(GlesRenderer renderer, int index)
  {
  // Fields are read in file order, so moving any read shifts every later field.
  this.gl = renderer.getGl();
  // Retrieve cached factorys
  bufferFactory = renderer.getBufferFactory();
  // Open the mesh data stream
  DataInputStream is = ResourceStore.openStream(ResourceStore.getBlob(index));
  try
    {
    flags = is.readInt();
    boneCount = is.readInt();
    int format = is.readInt();
    // The stream is still closed by the finally block when this is thrown.
    if (format != FORMAT_3x4)
      throw new IllegalArgumentException("Only 3x4 transforms supported!");
    // Read the bone bind array
    bones = new Bone[boneCount];
      this.boneTransforms = new DualQuaternion[boneCount];
    for (int i = 0; i < boneCount; ++i)
      {
      bones[i] = new Bone(is, format);
          this.boneTransforms[i] = new DualQuaternion();
      }
    // Read global transform
    rootTransform = new float[4];
    FloatReader.readFloats(is, rootTransform);
    // Read the initial vertices
    vertexCount = is.readInt();
      // Three floats per vertex, or six when a normal follows each position.
      this.componentCount = 3;
      if ((this.flags & ATTR_NORMALS_BIT) != 0)
      this.componentCount += 3;
    bindPose = new float[vertexCount * this.componentCount];
    FloatReader.readFloats(is, bindPose);
    skinnedPositions = new float[bindPose.length];
    // Read index-weight groups
    groupStride = is.readInt();
    // Two extra shorts per group hold its element and vertex counts. A stride of 4 gives 6 shorts
    // per group.
    groupSize = groupStride + 2;
    groupCount = is.readInt();
    groupIndices = new short[groupCount * groupSize];
    {
    int offset = 0;
    for (int i = 0; i < groupCount; ++i)
      {
      short weightCount = is.readShort();
      short verticesCount = (short) is.readUnsignedShort();
      groupIndices[offset + 0] = weightCount;
      groupIndices[offset + 1] = verticesCount;
      for (int j = 0; j < groupStride; ++j)
        groupIndices[offset + 2 + j] = is.readShort();
      offset += groupSize;
      }
    }
    // Weights are stored at the full stride for every group, whether or not all elements are used.
    groupWeights = new float[groupCount * groupStride];
    FloatReader.readFloats(is, groupWeights);
    // Read range table
    nameCount = is.readInt();
    nameHashes = new int[nameCount];
    names = new String[nameCount];
    for (int i = 0; i < nameCount; ++i)
      nameHashes[i] = is.readInt();
    for (int i = 0; i < nameCount; ++i)
      names[i] = is.readUTF();
    // Two ints per name: an offset and a count, both in indices.
    rangeTable = new int[nameCount * 2];
    ResourceStore.readInts(is, rangeTable);
    // Needs only the hashes and names, so it runs before the remaining arrays are read.
    buildVertexMap(renderer);
    // Read the triangle indices
    indexByteCount = is.readInt();
    // Each index is two bytes, so 300 indices are read as 600 bytes.
    int indexLength = indexByteCount * 2;
    byte[] indexData = new byte[indexLength];
    ResourceStore.readFully(is, indexData);
    drawIndices = bufferFactory.wrapBytes(indexData);
    // Sized to match the bind pose so that skinVertices can copy its whole output.
    outputBuffer = bufferFactory.allocateFloats(skinnedPositions.length);
    // Optional arrays follow in flag order and must be read in that order. An unknown type code
    // maps to 0, which gives a stride of 0.
    if ((flags & ATTR_WEIGHT_BIT) != 0)
      {
      weightType = toGlType(is.readShort());
      // Two components per vertex. GL_SHORT gives 2 x 2 = 4 bytes per vertex.
      weightStride = componentSize(weightType) * 2;
      weightParams = new float[4];
      FloatReader.readFloats(is, weightParams);
      int weightLength = vertexCount * weightStride;
      byte[] weightData = new byte[weightLength];
      ResourceStore.readFully(is, weightData);
        this.boneIndexBuffer = bufferFactory.wrapBytes(weightData);
      }
    if ((flags & ATTR_INDEX_BIT) != 0)
      {
      indexType = toGlType(is.readShort());
      indexStride = componentSize(indexType) * 2;
      indexParams = new float[4];
      FloatReader.readFloats(is, indexParams);
      int indexLength2 = vertexCount * indexStride;
      byte[] data2 = new byte[indexLength2];
      ResourceStore.readFully(is, data2);
      boneWeightBuffer = bufferFactory.wrapBytes(data2);
      }
    if ((flags & ATTR_COLOR_BIT) != 0)
      {
      colorType = toGlType(is.readShort());
      // Four components per vertex. GL_UNSIGNED_BYTE gives 4 bytes per vertex.
      colorStride = componentSize(colorType) * 4;
      byte[] data3 = new byte[vertexCount * colorStride];
      ResourceStore.readFully(is, data3);
      colorBuffer = bufferFactory.wrapBytes(data3);
      }
    }
  catch (IOException ex)
    {
    // A read failure leaves the mesh with whatever was read so far and is not reported to the
    // caller.
    return;
    }
  finally
    {
    // Runs on success, on a read failure and on the format exception alike.
    ResourceStore.closeQuietly(is);
    }
  }

  @Override
  public boolean isReady()
  {
  return false;
  }

  /**
   * Bytes per component of a GL type. Unknown types give 0.
   */
  protected int componentSize(int glType)
  {
  switch (glType)
    {
    case GL11.GL_BYTE:
    case GL11.GL_UNSIGNED_BYTE:
    return 1;
    case GL11.GL_SHORT:
    return 2;
    case GL11.GL_UNSIGNED_SHORT:
    return 2;
    case GL11.GL_FLOAT:
    return 4;
    case GL11.GL_FIXED:
    return 4;
    }
  return 0;
  }

  protected int applyStates(GlesRenderer renderer, int ref)
  {
  // The returned bits decide which arrays are bound below.
  final int state = renderer.applyStateGroup(ref, flags | 0xfe00);
  // Vertex positions
  if ((state & 0x2) != 0 && (dirtyFlags & 0x4) == 0)
    {
    // Position only
      ((Buffer) outputBuffer).rewind();
    // Stride in bytes: (6 - 3) x 8 = 24, or six floats per vertex. With positions only it is 0,
    // meaning tightly packed.
    gl.vertexPointer(3, positionType, (componentCount - 3) * 8, outputBuffer);
    // Mark in-use
    dirtyFlags |= 0x4;
    }
  if ((state & 0x4) != 0 && (dirtyFlags & 0x80) == 0)
    {
    // Normals only
      ((Buffer) outputBuffer).position(3);
    // The pointer starts at the buffer's current position, just moved to float 3 to reach the
    // first normal. The buffer is rewound afterwards so later bindings start at the positions.
    gl.normalPointer(normalType, 3 * 8, outputBuffer);
      ((Buffer) outputBuffer).rewind();
    // Mark in-use
    dirtyFlags |= 0x80;
    }
  // Texture 1 coordinates
  if ((state & 0x800) != 0)
    uploadAttribute(renderer, GL11.GL_TEXTURE1, weightParams, weightType, boneIndexBuffer, 0x20, 0x40);
  else if ((state & 0x1000) != 0)
    {
    // When the second array is absent, the first one is bound in its place.
    if ((flags & ATTR_INDEX_BIT) == 0)
    uploadAttribute(renderer, GL11.GL_TEXTURE1, weightParams, weightType, boneIndexBuffer, 0x20, 0x40);
    else
    uploadAttribute(renderer, GL11.GL_TEXTURE1, indexParams, indexType, boneWeightBuffer, 0x40, 0x20);
    }
  // Texture 0 coordinates
  if ((state & 0x200) != 0)
    uploadAttribute(renderer, GL11.GL_TEXTURE0, weightParams, weightType, boneIndexBuffer, 0x8, 0x10);
  else if ((state & 0x400) != 0)
    {
    // When the second array is absent, the first one is bound in its place.
    if ((flags & ATTR_INDEX_BIT) == 0)
      uploadAttribute(renderer, GL11.GL_TEXTURE0, weightParams, weightType, boneIndexBuffer, 0x8, 0x10);
    else
      uploadAttribute(renderer, GL11.GL_TEXTURE0, indexParams, indexType, boneWeightBuffer, 0x10, 0x8);
    }
  // Resolve TEX0 matrix
  if ((state & 0x4000) != 0 && (dirtyFlags & 0x1000) == 0)
    {
    // Positions are fed as texture co-ordinates through the texture matrix. Clearing 0x18 forces
    // the texture 0 array bindings to be redone afterwards.
    renderer.bindUnit(GL11.GL_TEXTURE0);
    gl.matrixMode(GL11.GL_TEXTURE);
    renderer.loadProjectorMatrix();
    renderer.loadTransform(material);
    renderer.applyScale(rootTransform);
    // Leaves modelview current for the transform calls that follow.
    gl.matrixMode(GL11.GL_MODELVIEW);
    // Positions as texture co-ordinates
    gl.texCoordPointer(3, positionType, (componentCount - 3) * 8, outputBuffer);
    // Mark in-use
    dirtyFlags |= 0x1000;
    dirtyFlags &= ~0x18;
    }
  // Resolve TEX1 matrix
  if ((state & 0x2000) != 0 && (dirtyFlags & 0x800) == 0)
    {
    renderer.bindUnit(GL11.GL_TEXTURE0);
    gl.matrixMode(GL11.GL_TEXTURE);
    gl.loadIdentity();
    // Because the translate applies after the scale, a normal maps from [-1, 1] to [0, 1] with y
    // flipped: (1, 1, 0) becomes (1, 0, 0.5).
    gl.translate(.5f, .5f, .5f);
    gl.scale(.5f, -.5f, .5f);
    renderer.loadTransform(material);
    gl.matrixMode(GL11.GL_MODELVIEW);
    // Normals as texture co-ordinates
      ((Buffer) outputBuffer).position(3);
    gl.texCoordPointer(3, normalType, 3 * 8, outputBuffer);
      ((Buffer) outputBuffer).rewind();
    // Mark as used
    dirtyFlags |= 0x800;
    dirtyFlags &= ~0x18;
    }
  // Per-vertex colors
  if ((state & 0x20) != 0 && (dirtyFlags & 0x100) == 0)
    {
    gl.colorPointer(4, colorType, 0, colorBuffer);
    dirtyFlags |= 0x100;
    }
  else if ((state & 0x20) == 0)
    renderer.disableCap(colorArrayState);
  return state;
  }

  /**
   * Maps the file's element-type codes to GL types. Unknown codes give 0.
   */
  protected int toGlType(int attrType)
  {
  switch (attrType)
    {
    case 2:
    return GL11.GL_BYTE;
    case 3:
    return GL11.GL_SHORT;
    case 4:
    return GL11.GL_FIXED;
    case 8:
    return GL11.GL_UNSIGNED_BYTE;
    case 13:
    return GL11.GL_UNSIGNED_SHORT;
    case 16:
    return GL11.GL_FLOAT;
    }
  return 0;
  }

  @Override
  public void onRender(GlesRenderer renderer, int key)
  {
  drawOffset = 0;
  int version = renderer.getUpdateCount();
  // Skinning runs only when the renderer version has advanced, so several draws at one version
  // share a single pass.
  if (version > lastVersion)
    {
    skinVertices(renderer.hasLights());
    lastVersion = version;
    }
  // Transform vertices
  renderer.applyScale(rootTransform);
  for (int i = 0; i < nameCount; ++i)
    {
    if (key >= 0)
      {
      final int[] indices = renderer.readChildIds(key);
      for (int j = 0, m = indices.length; j < m; ++j)
        drawRange(renderer, i, indices[j]);
      }
    else
      {
      // Without a key, each name draws its range once per state reference in vertexMap.
      final int[] indices = vertexMap[i];
      if (indices != null)
        for (int j = 0, m = indices.length; j < m; ++j)
          drawRange(renderer, i, indices[j]);
      }
    }
  // Clears the bound bits so the next render rebinds every array.
  resetFlags(0);
  }
}
