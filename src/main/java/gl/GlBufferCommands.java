/*
 * Buffer-object variants of the GL commands, where the trailing int is a byte offset into the
 * buffer last bound with bindBuffer instead of a client-side Buffer; GlWrapper routes them through
 * GL11.
 */
package gl;

import java.nio.Buffer;

public interface GlBufferCommands extends GlCommands {

	public void bindBuffer(int target, int buffer);

	public void bufferData(int target, int size, Buffer data, int usage);

	public void deleteBuffers(int n, int[] buffers, int offset);

	public void normalPointerVbo(int type, int stride, int offset);

	public void colorPointerVbo(int size, int type, int stride, int offset);
	
	public void drawElementsVbo(int mode, int count, int type, int offset);

	public void texCoordPointerVbo(int size, int type, int stride, int offset);

	public void vertexPointerVbo(int size, int type, int stride, int offset);

}
