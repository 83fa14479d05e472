/*
 * Holds the off-screen Canvas and the volatile request flag that screens and the renderer thread
 * share. A screen sets requested after drawing, and present copies the canvas bitmap only while
 * the surface can be drawn. present always clears the flag, which releases any caller waiting on
 * isBusy. setSize and present both lock this object, so a resize never swaps the bitmap mid-copy.
 */
package engine2;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The render host: the off-screen canvas the shown device draws on, and the view it is copied to.
 * A requested frame keeps it busy until the engine has copied the canvas to the view.
 */
public class RenderHost
{
	public GameSurface view;
	private Canvas canvas;
	private volatile boolean requested;

	public RenderHost(GameSurface view)
	{
		this.view = view;
	}

	public View getView()
	{
		return view;
	}

	public boolean isBusy()
	{
		return requested;
	}

	public void setRequested(boolean requested)
	{
		this.requested = requested;
	}

	public Canvas getCanvas()
	{
		return canvas;
	}

	public synchronized void attachCanvas(Canvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Gives the canvas this size (a new one when none is attached) and tells the shown device
	 * through sizeChanged.
	 */
	public void setSize(int width, int height)
	{
		synchronized (this)
		{
			if (canvas == null)
			{
				canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
			}
			else if (canvas.getWidth() != width || canvas.getHeight() != height)
			{
				// The same size keeps the bitmap and its content; only a real change swaps in a
				// new, blank bitmap.
				canvas.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
			}
		}

		// sizeChanged runs outside the lock and on every call, even when the size did not change.
		Displayable device = GameEngine.current;

		if (device != null)
		{
			device.sizeChanged(width, height);
		}
	}

	/**
	 * Copies the canvas to the view while the surface exists and EGL has not taken it, then ends
	 * the request.
	 */
	synchronized void present()
	{
		if (requested && canvas != null && view.surfaceReady && !view.surfaceRequested)
		{
			SurfaceHolder holder = view.getHolder();
			android.graphics.Canvas screen = holder.lockCanvas();

			// A null lock result drops this frame, but the request is still cleared below.
			if (screen != null)
			{
				screen.drawBitmap(canvas.bitmap, 0, 0, null);
				holder.unlockCanvasAndPost(screen);
			}
		}

		requested = false;
	}
}
