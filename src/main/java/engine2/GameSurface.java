/*
 * Tracks the SurfaceView's lifecycle through a callback on its own holder and passes size changes
 * to the render host. The renderer thread reads the two volatile flags before each copy.
 */
package engine2;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view the render host shows. surfaceReady tells whether the surface exists; surfaceRequested
 * is set by EGL when it takes the surface over, after which frames are no longer drawn on it here.
 * Other threads poll both.
 */
public class GameSurface extends SurfaceView implements SurfaceHolder.Callback
{
	public volatile boolean surfaceRequested;
	public volatile boolean surfaceReady;

	public GameSurface(Context context)
	{
		super(context);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Reads the static renderHost, so a GameEngine must exist before the surface reports a
		// size; the new size reaches the shown screen through sizeChanged.
		GameEngine.renderHost.setSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceReady = false;
	}
}
