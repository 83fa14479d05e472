/*
 * Connects the host's input to the shown screen and drives its frames. The constructor needs
 * ActivityBase.activity set: it registers itself as the static instance, builds a render host
 * sized to the display, and starts a daemon renderer thread. The key and pointer methods forward
 * to whatever screen is current when they are called. The renderer loop ticks that screen,
 * presents any requested frame and sleeps up to 40 ms, waking early on wakeUp.
 */
package engine2;

import android.app.Activity;
import android.view.Display;

import app.host.ActivityBase;
import engine.GameBridge;

/**
 * The display, MIDP Display style: one device is shown (current) and gets the host's keys and
 * pointers through inputHandler. The renderer thread ticks the shown device and copies requested
 * frames to the render host's view; it ends when renderer is set to another thread or null.
 */
public class GameEngine implements Runnable
{
	private static final int TICK_MILLIS = 40;

	public static GameEngine instance;
	public static GameEngine inputHandler;
	public static RenderHost renderHost;
	public static Displayable current;
	public static Thread renderer;

	public RenderHost playback;

	public GameEngine()
	{
		instance = this;
		Activity activity = ActivityBase.activity;
		// playback and the static renderHost are the same object; setSize here creates the first
		// canvas at the default display size.
		playback = renderHost = new RenderHost(new GameSurface(activity));
		Display display = activity.getWindowManager().getDefaultDisplay();
		playback.setSize(display.getWidth(), display.getHeight());
		renderer = new Thread(this);
		renderer.setDaemon(true);
		renderer.start();
	}

	public static GameEngine forBridge(GameBridge bridge)
	{
		return bridge.getInputHandler();
	}

	/**
	 * Shows the device (onHide to the one shown before), sends it the input and puts the render
	 * host's view on the activity's screen.
	 */
	public void setCurrent(Displayable device)
	{
		Displayable previous = current;
		current = device;
		inputHandler = this;

		// The hooks fire only on a real change; setting the same screen again only re-adds the
		// view.
		if (previous != device)
		{
			if (previous != null)
			{
				previous.onHide();
			}

			// A null device gets this far only when another screen was shown, and then throws
			// NullPointerException.
			device.onShow();
		}

		final Activity activity = ActivityBase.activity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// setContentView must run on the UI thread; the parent check keeps repeated calls
				// from attaching a view that is already on screen.
				if (playback.view.getParent() == null)
				{
					activity.setContentView(playback.view);
				}
			}
		});
	}

	/**
	 * Has the renderer thread serve a requested frame; on that thread itself it is served at once.
	 */
	public void wakeUp()
	{
		// On the renderer thread nobody is waiting to be notified, so the frame is presented
		// directly.
		if (Thread.currentThread() == renderer)
		{
			playback.present();
		}
		else
		{
			synchronized (this)
			{
				notifyAll();
			}
		}
	}

	@Override
	public void run()
	{
		// Reassigning or clearing the static renderer ends this loop after its current pass.
		while (renderer == Thread.currentThread())
		{
			Displayable device = current;
			Canvas canvas = playback.getCanvas();

			if (device != null && canvas != null)
			{
				device.onTick(canvas);
			}

			playback.present();

			try
			{
				synchronized (this)
				{
					// While a frame is still requested the sleep is skipped and the next pass
					// presents again at once.
					if (!playback.isBusy())
					{
						wait(TICK_MILLIS);
					}
				}
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public void pressKey(int keyCode)
	{
		Displayable device = current;

		if (device != null)
		{
			device.keyPressed(keyCode);
		}
	}

	public void repeatKey(int keyCode)
	{
		Displayable device = current;

		if (device != null)
		{
			device.keyRepeated(keyCode);
		}
	}

	public void releaseKey(int keyCode)
	{
		Displayable device = current;

		if (device != null)
		{
			device.keyReleased(keyCode);
		}
	}

	public void pointerDown(int x, int y)
	{
		Displayable device = current;

		// touchEnabled gates all three pointer calls; key calls are never gated.
		if (device != null && device.touchEnabled)
		{
			device.pointerPressed(x, y);
		}
	}

	public void pointerUp(int x, int y)
	{
		Displayable device = current;

		if (device != null && device.touchEnabled)
		{
			device.pointerReleased(x, y);
		}
	}

	/**
	 * A finger moving on the screen is a drag; sizeChanged carries size changes (RenderHost.setSize).
	 */
	public void pointerMove(int x, int y)
	{
		Displayable device = current;

		if (device != null && device.touchEnabled)
		{
			device.pointerDragged(x, y);
		}
	}
}
