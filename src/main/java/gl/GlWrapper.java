/*
 * Adapts one GL object to the engine's command interfaces by holding it under each OpenGL ES
 * interface it implements and forwarding every call. The constructor decides which of these views
 * exist. Most methods then call gl10 directly and the buffer-object methods call gl11. Six methods
 * check gl10 for null and fall back to an extension view. The wrapper keeps no state beyond these
 * references, so GL state lives in the context itself.
 */
package gl;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class GlWrapper implements GlBufferCommands , GlCommands ,
		GlStateCommands , GlDrawCommands , GlMatrixCommands {
	private GL10 gl10;
	private GL10Ext gl10Ext;
	private GL11 gl11;
	private GL11Ext gl11Ext;
	private GL11ExtensionPack gl11ExtPack;

	/**
	 * A failing cast throws ClassCastException, which is caught and leaves that field null, so the
	 * fields record which interfaces gl implements; a null gl leaves all of them null.
	 */
	public GlWrapper(GL gl) {
		try {
			gl10 = (GL10) gl;
		} catch (Exception e) {
		}

		try {
			gl10Ext = (GL10Ext) gl;
		} catch (Exception e) {
		}

		try {
			gl11 = (GL11) gl;
		} catch (Exception e) {
		}
		try {
			gl11Ext = (GL11Ext) gl;
		} catch (Exception e) {
		}
		try {
			gl11ExtPack = (GL11ExtensionPack) gl;
		} catch (Exception e) {
		}

	}

	@Override
	public void loadIdentity() {
		gl10.glLoadIdentity();
	}

	@Override
	public void polygonOffset(float factor, float units) {
		gl10.glPolygonOffset(factor, units);
	}

	@Override
	public void scale(float sx, float sy, float sz) {
		gl10.glScalef(sx, sy, sz);
	}

	@Override
	public void clearColor(float red, float green, float blue, float alpha) {
		gl10.glClearColor(red, green, blue, alpha);
	}

	@Override
	public void frustum(float left, float right, float bottom, float top,
			float zNear, float zFar) {
		gl10.glFrustumf(left, right, bottom, top, zNear, zFar);
	}

	@Override
	public void activeTexture(int texture) {
		gl10.glActiveTexture(texture);
	}

	/**
	 * Selects the buffer that the Vbo pointer and draw methods take offsets into; buffer 0 unbinds
	 * it and returns them to client arrays.
	 */
	@Override
	public void bindBuffer(int target, int buffer) {
		gl11.glBindBuffer(target, buffer);
	}

	/**
	 * Uses gl10 when present and otherwise the extension pack view; if neither exists, the call
	 * throws NullPointerException.
	 */
	@Override
	public void texEnv(int target, int pname, float param) {
		if (gl10 != null) {
			gl10.glTexEnvf(target, pname, param);
		} else {
			gl11ExtPack.glTexEnvf(target, pname, param);
		}
	}

	/**
	 * offset is a byte offset into the bound array buffer, unlike normalPointer, which takes a
	 * client Buffer.
	 */
	@Override
	public void normalPointerVbo(int type, int stride, int offset) {
		gl11.glNormalPointer(type, stride, offset);
	}

	@Override
	public void colorPointer(int size, int type, int stride, Buffer pointer) {
		gl10.glColorPointer(size, type, stride, pointer);
	}

	@Override
	public void colorPointerVbo(int size, int type, int stride, int offset) {
		gl11.glColorPointer(size, type, stride, offset);
	}

	@Override
	public void copyTexImage2D(int target, int level, int internalformat,
			int x, int y, int width, int height, int border) {
		if (gl10 != null) {
			gl10.glCopyTexImage2D(target, level, internalformat, x, y, width,
					height, border);
		} else {
			gl11ExtPack.glCopyTexImage2D(target, level, internalformat, x, y,
					width, height, border);
		}
	}

	/**
	 * A null pixels allocates the texture storage without uploading any data.
	 */
	@Override
	public void texImage2D(int target, int level, int internalformat,
			int width, int height, int border, int format, int type,
			Buffer pixels) {
		gl10.glTexImage2D(target, level, internalformat, width, height, border,
				format, type, pixels);
	}

	/**
	 * imageSize is the byte length of data, which GL reads in the compressed format named by
	 * internalformat.
	 */
	@Override
	public void compressedTexImage2D(int target, int level, int internalformat,
			int width, int height, int border, int imageSize, Buffer data) {
		if (gl10 != null) {
			gl10.glCompressedTexImage2D(target, level, internalformat, width,
					height, border, imageSize, data);
		} else {
			gl11ExtPack.glCompressedTexImage2D(target, level, internalformat,
					width, height, border, imageSize, data);
		}
	}

	@Override
	public void normalPointer(int type, int stride, Buffer pointer) {
		gl10.glNormalPointer(type, stride, pointer);
	}

	/**
	 * size is in bytes, and GL copies data into the bound buffer, so the Buffer can be reused once
	 * the call returns.
	 */
	@Override
	public void bufferData(int target, int size, Buffer data, int usage) {
		gl11.glBufferData(target, size, data, usage);
	}

	@Override
	public void light(int light, int pname, float[] params, int offset) {
		gl10.glLightfv(light, pname, params, offset);
	}

	@Override
	public void deleteBuffers(int n, int[] buffers, int offset) {
		gl11.glDeleteBuffers(n, buffers, offset);
	}

	@Override
	public void depthMask(boolean flag) {
		gl10.glDepthMask(flag);
	}

	@Override
	public void colorMask(boolean red, boolean green, boolean blue,
			boolean alpha) {
		gl10.glColorMask(red, green, blue, alpha);
	}

	@Override
	public void multMatrix(float[] m, int offset) {
		gl10.glMultMatrixf(m, offset);
	}

	@Override
	public void popMatrix() {
		gl10.glPopMatrix();
	}

	@Override
	public void translate(float x, float y, float z) {
		gl10.glTranslatef(x, y, z);
	}

	@Override
	public void color4(float red, float green, float blue, float alpha) {
		gl10.glColor4f(red, green, blue, alpha);
	}

	@Override
	public void ortho(float left, float right, float bottom, float top,
			float zNear, float zFar) {
		gl10.glOrthof(left, right, bottom, top, zNear, zFar);
	}

	@Override
	public void clear(int mask) {
		gl10.glClear(mask);
	}

	/**
	 * Texture names come from genTextures, and binding 0 selects the default texture for target.
	 */
	@Override
	public void bindTexture(int target, int texture) {
		if (gl10 != null) {
			gl10.glBindTexture(target, texture);
		} else {
			gl11ExtPack.glBindTexture(target, texture);
		}
	}

	@Override
	public void drawArrays(int mode, int first, int count) {
		gl10.glDrawArrays(mode, first, count);
	}

	/**
	 * Reads count indices of the given type starting at byte offset in the bound element array
	 * buffer.
	 */
	@Override
	public void drawElementsVbo(int mode, int count, int type, int offset) {
		gl11.glDrawElements(mode, count, type, offset);
	}

	@Override
	public void drawElements(int mode, int count, int type, Buffer indices) {
		gl10.glDrawElements(mode, count, type, indices);
	}

	@Override
	public void deleteTextures(int n, int[] textures, int offset) {
		gl10.glDeleteTextures(n, textures, offset);
	}

	@Override
	public void pushMatrix() {
		gl10.glPushMatrix();
	}

	@Override
	public void rotate(float angle, float x, float y, float z) {
		gl10.glRotatef(angle, x, y, z);
	}

	@Override
	public void clientActiveTexture(int texture) {
		gl10.glClientActiveTexture(texture);
	}

	@Override
	public void blendFunc(int sfactor, int dfactor) {
		gl10.glBlendFunc(sfactor, dfactor);
	}

	/**
	 * Uses the fixed-point entry point and passes param unconverted, which suits enum-valued
	 * parameters such as filter and wrap modes.
	 */
	@Override
	public void texParameter(int target, int pname, int param) {
		gl10.glTexParameterx(target, pname, param);
	}

	@Override
	public void texCoordPointerVbo(int size, int type, int stride, int offset) {
		gl11.glTexCoordPointer(size, type, stride, offset);
	}

	@Override
	public void texCoordPointer(int size, int type, int stride, Buffer pointer) {
		gl10.glTexCoordPointer(size, type, stride, pointer);
	}

	/**
	 * Writes n new texture names into textures from offset onward; each is only a name until it is
	 * bound with bindTexture.
	 */
	@Override
	public void genTextures(int n, int[] textures, int offset) {
		gl10.glGenTextures(n, textures, offset);
	}

	public void flush() {
		gl10.glFlush();
	}

	@Override
	public void depthFunc(int func) {
		gl10.glDepthFunc(func);
	}

	@Override
	public void hint(int target, int mode) {
		gl10.glHint(target, mode);
	}

	@Override
	public void vertexPointerVbo(int size, int type, int stride, int offset) {
		gl11.glVertexPointer(size, type, stride, offset);
	}

	@Override
	public void vertexPointer(int size, int type, int stride, Buffer pointer) {
		gl10.glVertexPointer(size, type, stride, pointer);
	}

	@Override
	public void disable(int cap) {
		gl10.glDisable(cap);
	}

	@Override
	public void viewport(int x, int y, int width, int height) {
		gl10.glViewport(x, y, width, height);
	}

	@Override
	public void disableClientState(int array) {
		gl10.glDisableClientState(array);
	}

	/**
	 * Tries gl10, then the GL11Ext view, then the extension pack, so the capability goes to the
	 * first view the constructor filled.
	 */
	@Override
	public void enable(int cap) {
		if (gl10 != null) {
			gl10.glEnable(cap);
		} else if (gl11Ext != null) {
			gl11Ext.glEnable(cap);
		} else {
			gl11ExtPack.glEnable(cap);
		}
	}

	/**
	 * Falls back only to gl11Ext, not to the extension pack as enable does.
	 */
	@Override
	public void enableClientState(int array) {
		if (gl10 != null) {
			gl10.glEnableClientState(array);
		} else {
			gl11Ext.glEnableClientState(array);
		}
	}

	@Override
	public void matrixMode(int mode) {
		gl10.glMatrixMode(mode);
	}

	@Override
	public void shadeModel(int mode) {
		gl10.glShadeModel(mode);
	}

	@Override
	public void cullFace(int mode) {
		gl10.glCullFace(mode);
	}

	/**
	 * glAlphaFuncx takes a GLfixed reference in 16.16 format, so an alpha threshold of 0.5 is
	 * passed as 32768.
	 */
	@Override
	public void alphaFunc(int func, int ref) {
		gl10.glAlphaFuncx(func, ref);
	}

}
