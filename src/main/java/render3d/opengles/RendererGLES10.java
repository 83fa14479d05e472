/*
 * Supplies the GLES 1.0 parts of the renderer: a native buffer factory set before the batches,
 * since BatchBuffers asks for one when built, and a mesh type chosen by vertex count.
 */
package render3d.opengles;

public class RendererGLES10 extends GlesRenderer {

	@Override
	protected RenderNode createNode(int nVertices) {
		return nVertices == 1 ? new MorphMesh() : new SkinnedMesh();
	}

	@Override
	protected void initBatches() {

		bufferFactory = new NativeBufferAllocatorGLES10();

		batchSink = new ColorQuadBatch(this);
		batcher = new QuadBatch(this);
		spriteSink = new SpriteBatch(this);
		marker = new BatchBuffers(this);
		lineBatch = new LineBatch(this);

	}

}
