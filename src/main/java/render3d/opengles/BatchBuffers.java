/*
 * Allocates, through the renderer's buffer factory, the native buffers for one quad: 12 coordinate
 * ints, 8 texture-coordinate ints, 16 color bytes and 6 indices.
 */
package render3d.opengles;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class BatchBuffers implements Marker {

	private GlesRenderer m_renderer;

	IntBuffer coordBuffer;
	IntBuffer texCoordBuffer;
	ByteBuffer colorBytes;
	ShortBuffer indexBuffer;

	public BatchBuffers(GlesRenderer model) {
		m_renderer = model;

		BufferFactory factory = m_renderer.getBufferFactory();

		// buffers for one quad: four vertices drawn as two triangles

		coordBuffer = factory.allocateInts(12);
		texCoordBuffer = factory.allocateInts(8);
		colorBytes = factory.allocateBytes(16);
		indexBuffer = factory.allocateShorts(6);
		// Indices 0,1,2 and 0,2,3 split the quad into two triangles that share the diagonal from
		// vertex 0 to vertex 2.
		indexBuffer.put(new short[] { 0, 1, 2, 0, 2, 3 });
	}

}
