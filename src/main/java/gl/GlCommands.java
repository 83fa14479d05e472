/*
 * Engine-facing set of OpenGL ES 1.x fixed-function commands, named after the GL calls without
 * their gl prefix and type suffix. GlWrapper implements it by forwarding each call to the matching
 * GL10 method, with a fallback to extension views for a few. Arrays paired with an offset are read
 * from that index onward, as in the underlying calls.
 */
package gl;

import java.nio.Buffer;

public interface GlCommands extends VertexBuffers {

	public abstract void loadIdentity();

	public abstract void polygonOffset(float factor, float units);

	public abstract void scale(float sx, float sy, float sz);

	public abstract void clearColor(float red, float green, float blue,
			float alpha);

	/**
	 * Multiplies the current matrix by a perspective projection; zNear and zFar must be positive
	 * for GL to accept them.
	 */
	public abstract void frustum(float left, float right, float bottom,
			float top, float zNear, float zFar);

	public abstract void activeTexture(int texture);

	public abstract void texEnv(int target, int pname, float param);

	public abstract void copyTexImage2D(int target, int level,
			int internalformat, int x, int y, int width, int height, int border);

	public abstract void texImage2D(int target, int level, int internalformat,
			int width, int height, int border, int format, int type,
			Buffer pixels);

	public abstract void compressedTexImage2D(int target, int level,
			int internalformat, int width, int height, int border,
			int imageSize, Buffer data);

	public abstract void colorPointer(int size, int type, int stride,
			Buffer pointer);

	public abstract void normalPointer(int type, int stride, Buffer pointer);

	/**
	 * params holds the values for pname starting at offset, as glLightfv reads them.
	 */
	public abstract void light(int light, int pname, float[] params, int offset);

	public abstract void depthMask(boolean flag);

	public abstract void colorMask(boolean red, boolean green, boolean blue,
			boolean alpha);

	/**
	 * Reads 16 floats from m starting at offset, in the column-major order GL uses.
	 */
	public abstract void multMatrix(float[] m, int offset);

	public abstract void popMatrix();

	public abstract void translate(float x, float y, float z);

	public abstract void color4(float red, float green, float blue, float alpha);

	public abstract void ortho(float left, float right, float bottom,
			float top, float zNear, float zFar);

	/**
	 * mask ORs together the buffer bits to clear, such as colour and depth; clearColor sets the
	 * colour used.
	 */
	public abstract void clear(int mask);

	public abstract void bindTexture(int target, int texture);

	public abstract void drawArrays(int mode, int first, int count);

	public abstract void drawElements(int mode, int count, int type,
			Buffer indices);

	public abstract void deleteTextures(int n, int[] textures, int offset);

	/**
	 * Each push needs a matching popMatrix in the same matrix mode, and the GL implementation
	 * limits the stack depth.
	 */
	public abstract void pushMatrix();

	public abstract void rotate(float angle, float x, float y, float z);

	public abstract void clientActiveTexture(int texture);

	public abstract void blendFunc(int sfactor, int dfactor);

	public abstract void texParameter(int target, int pname, int param);

	public abstract void texCoordPointer(int size, int type, int stride,
			Buffer pointer);

	public abstract void genTextures(int n, int[] textures, int offset);

	public abstract void depthFunc(int func);

	public abstract void hint(int target, int mode);

	/**
	 * pointer must stay valid until the draw that uses it, because GL reads client arrays at draw
	 * time.
	 */
	public abstract void vertexPointer(int size, int type, int stride,
			Buffer pointer);

	public abstract void disable(int cap);

	public abstract void viewport(int x, int y, int width, int height);

	public abstract void disableClientState(int array);

	public abstract void enable(int cap);

	public abstract void enableClientState(int array);

	public abstract void matrixMode(int mode);

	public abstract void shadeModel(int mode);

	public abstract void cullFace(int mode);

	/** ref is passed to the fixed-point entry point as it is. */
	public abstract void alphaFunc(int func, int ref);

}
