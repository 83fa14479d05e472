/*
 * Base render node for a mesh whose actual GL calls come from subclasses through resolveMaterial,
 * beginDraw, beginPass, applyPass and drawRange. load reads the mode and, when it is nonzero, one
 * culling tree per group. prepare builds bindings and flags from the renderer. onRender then
 * visits the groups in orders sequence. Each group either draws a fixed range (mode 0) or walks
 * its tree and draws only the leaves the camera lets through (mode 1).
 */
package render3d.opengles;

import engine.ResourceStore;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import scene.Camera;

public abstract class AbstractMesh extends RenderNode {

  protected int texCoord1Type, colorType;
  protected float[] positions, texCoord0Matrix, texCoord1Matrix;
  protected int flags;
  protected Vector listeners;
  protected MorphBlend morphBlend;
  private int lastStamp;
  protected int mode;
  /**
   * Per group in mode 1: stripIndices holds the tree as stride ints per node, stripCache holds one
   * culling result per node, and stripLengths holds the node count.
   */
  protected int[][] stripIndices, stripCache;
  protected int[] stripLengths;
  protected int stride, slotCount;
  protected int[][] bindings;
  protected int groupCount;
  protected int[] offsets, handles;
  protected String[] names;
  protected int[] orders;
  protected int formatFlags, indexCount, vertexStride, vertexDataOffset, indexOffset, positionOffset;
  protected int normalOffset, texCoord0Offset, texCoord1Offset, colorOffset, vertexCount, positionType, normalType, texCoord0Type;

  /**
   * A node record starts at stride*node: six bounding ints, then count and size, then two child
   * node numbers when count is not positive. A plane result of -1 lets the node through, and any
   * other result skips it and its whole subtree. Leaf example: count 4 and size 10 give
   * drawRange(60, 12).
   */
  private void traverseNode(Camera camera, int[] indices, int node, int[] cache, boolean recheck) {
    int max = stride * node;
    int mask = camera.getPlaneMask();
    int plane = -1;

    // The node is tested only while its parent still needed testing and the mask is not negative.
    // The result cached from the previous walk is passed back to findCullingPlane and then
    // replaced.
    if(recheck && mask >= 0) {
      int last = cache[node];
      plane = camera.findCullingPlane(indices[max++], indices[max++], indices[max++], indices[max++], indices[max++], indices[max++], last);
      cache[node] = plane;
      // Once the mask is left at 0 and the node passed, its children skip the test and just step
      // over their six bounding ints.
      recheck = camera.getPlaneMask() != 0 || plane != -1;
    } else
      max += 6; // bounding volume skipped

    if(plane == -1) {
      int count = indices[max++];
      int size = indices[max++];
      if(count > 0)
        drawRange(size * 6, count * 3); // offset
      else {
        traverseNode(camera, indices, indices[max++], cache, recheck);
        traverseNode(camera, indices, indices[max++], cache, recheck);
      }
    }

    // Restores the mask this node started with, because findCullingPlane may change it and the
    // sibling walked next must begin from the parent's state.
    camera.setPlaneMask(mask);
  }

  /**
   * Draws group n with surface m, placing the draw between resolveMaterial and applyPass. Mode 0
   * reads the pair at offsets[2n]: a start of 100 and a count of 30 give drawRange(200, 30). Any
   * other mode draws nothing.
   */
  private void drawElement(GlesRenderer context, int n, int m) {
    if(mode == 0) {
      int mtl = resolveMaterial(context, m);
      int offset = n * 2;
      drawRange(offsets[offset + 0] * 2, offsets[offset + 1]);
      applyPass(mtl);
    } else if(mode == 1) {
      Camera camera = context.getCamera();
      int[] indices = stripIndices[n], cache = stripCache[n];
      int mtl = resolveMaterial(context, m);
      // Every walk starts with all planes enabled, so the root is always tested.
      camera.enableAllPlanes();
      traverseNode(camera, indices, 0, cache, true);
      applyPass(mtl);
    }
  }

  protected abstract int resolveMaterial(GlesRenderer context, int surface);

  protected abstract void beginDraw(GlesRenderer context, int pass);

  protected abstract void beginPass(int pass);

  protected abstract void applyPass(int pass);

  protected abstract void drawRange(int offset, int indices);

  /**
   * groupCount must be set beforehand, since the arrays are sized from it. A stride of 0 is taken
   * from the first group's step, and later steps are ignored. Each group reads an int byte count,
   * two shorts and length*stride ints, then skips that many bytes.
   */
  protected void load(DataInputStream stream) throws IOException {
    mode = stream.readInt();

    if(mode != 0) {
      stripLengths = new int[groupCount];
      stripCache = new int[groupCount][];
      stripIndices = new int[groupCount][];

      for(int i = 0; i < groupCount; i++) {
        int skip = stream.readInt();
        short step = stream.readShort();
        if(stride == 0)
          stride = step;
        stripLengths[i] = stream.readShort();
        stripIndices[i] = new int[stripLengths[i] * stride];
        ResourceStore.readInts(stream, stripIndices[i]);
        stream.skip(skip);
        stripCache[i] = new int[stripLengths[i]];
        // Every node's cached result starts at -2, a value distinct from the -1 that marks a node
        // as let through.
        ResourceStore.fill(stripCache[i], -2);
      }
    }
  }

  /**
   * Resolves each handle into its list of ids. It ORs 32768 into flags when a bound id's state
   * field 10 equals it. It then hands each handle's plane field to sortByKey with orders; handles
   * with no binding keep 0.
   */
  protected void prepare(GlesRenderer context) {
    bindings = new int[handles.length][];
    context.resolveIds(handles, names, bindings);
    int[] types = new int[bindings.length];
    int i = 0;

    for(int n = bindings.length; i < n; i++) {
      int[] binding = bindings[i];

      if(binding != null) {
        for(int x = 0; x < binding.length; x++) {
          // This local shadows the field, so the accumulated bits go to this.flags.
          int flags = context.getStateField(binding[x], 10);

          if(isFlagged(flags))
            this.flags |= flags;
        }

        int mtl = context.getPlaneField(context.findSlotOf(handles[i]), 1);
        types[i] = mtl;
      }
    }

    ResourceStore.sortByKey(types, orders, 1);
  }

  public void setMorphBlend(MorphBlend morphBlend) {
    this.morphBlend = morphBlend;
  }

  public void addListener(EmptyHolder listener) {
    if(listeners == null)
      listeners = new Vector();
    listeners.addElement(listener);
  }

  @Override
  public boolean isReady() {
    return mode != 0;
  }

  protected boolean isFlagged(int flag) {
    return flag == 32768;
  }

  /**
   * Returns an OpenGL type enum: GL_BYTE, GL_SHORT, GL_FIXED, GL_UNSIGNED_BYTE, GL_UNSIGNED_SHORT
   * or GL_FLOAT. Any other code gives 0.
   */
  protected int toGlType(int dataType) {
    switch(dataType) {
      case 2:
        return 5120;
      case 3:
        return 5122;
      case 4:
        return 5132;
      case 8:
        return 5121;
      case 13:
        return 5123;
      case 16:
        return 5126;
      default:
        return 0;
    }
  }

  @Override
  public void onRender(GlesRenderer context, int instanceCount) {
    context.applyScale(positions);

    // lastStamp stays 0, so beginDraw runs on every render, not once a frame: beginPass drops the
    // stream pointers it sets after each render, and what it computes follows the node's material.
    if(context.getUpdateCount() > lastStamp)
      beginDraw(context, 0);

    // A non-negative instanceCount draws every group once per id read from the renderer. Otherwise
    // each group draws once per id bound to it, and groups with no binding are skipped.
    if(instanceCount >= 0) {
      int[] markIds = context.readChildIds(instanceCount);
      int i = 0;

      for(int n = markIds.length; i < n; i++) {
        for(int j = 0; j < groupCount; j++)
          drawElement(context, orders[j], markIds[i]);
      }
    } else {
      for(int n = 0; n < groupCount; n++) {
        int m = orders[n];
        int[] list = bindings[m];

        if(list != null) {
          for(int z = 0; z < list.length; z++)
            drawElement(context, m, list[z]);
        }
      }
    }

    beginPass(0);
  }

}
