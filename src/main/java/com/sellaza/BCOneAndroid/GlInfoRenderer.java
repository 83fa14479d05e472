/*
 * A GL renderer that draws nothing. It exists only to read the GL extension string and the display
 * size once a surface is available, and to fill the owner's AssetPathBuilder with device, model,
 * size and texture compression format.
 */
package com.sellaza.BCOneAndroid;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlInfoRenderer implements GLSurfaceView.Renderer
{
	final AssetLoader owner;

	public GlInfoRenderer(AssetLoader owner)
	{
		this.owner = owner;
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The extension string can only be read with a current GL context, which this callback
		// has.
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);

		Display display = ((WindowManager)owner.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		AssetPathBuilder builder = owner.pathBuilder;

		builder.deviceName = android.os.Build.DEVICE.toLowerCase();
		builder.modelName = android.os.Build.MODEL.toLowerCase();
		builder.width = display.getWidth();
		builder.height = display.getHeight();

		// Preference order is PVRTC, then ATITC, then ETC1. A device with several of these gets
		// the first match, and one with none keeps "none".
		builder.quality = "none";
		if (extensions.contains("GL_IMG_texture_compression_pvrtc"))
		{
			builder.quality = "pvrtc";
		}
		else if (extensions.contains("GL_ATI_texture_compression_atitc"))
		{
			builder.quality = "atitc";
		}
		else if (extensions.contains("GL_OES_compressed_ETC1_RGB8_texture"))
		{
			builder.quality = "etc1";
		}

		// Set last, after every other builder field has been filled.
		builder.ready = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}
}
