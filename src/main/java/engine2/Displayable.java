/*
 * Base screen whose input and lifecycle hooks are all empty, so a subclass overrides only what it
 * needs; GameEngine calls them on whichever instance is current. Size is never stored: getWidth
 * and getHeight ask the render host's canvas on every call, so they follow resizes and read 0
 * before an engine or canvas exists.
 */
package engine2;

/**
 * A screen that can be shown, MIDP Canvas style: GameEngine hands it the host's keys and pointers,
 * shows and hides it, and ticks it with the render host's canvas. Its size is the canvas size,
 * which sizeChanged also delivers when it changes.
 */
public abstract class Displayable
{
	/**
	 * Package-private so GameEngine can test it before each pointer call; it stays false until a
	 * subclass turns it on.
	 */
	boolean touchEnabled;

	protected Displayable()
	{
	}

	/**
	 * Pointer events reach the device only while this is on.
	 */
	public void setTouchEnabled(boolean enabled)
	{
		touchEnabled = enabled;
	}

	public Canvas getCanvas()
	{
		RenderHost host = GameEngine.renderHost;
		return host == null ? null : host.getCanvas();
	}

	public int getWidth()
	{
		Canvas canvas = getCanvas();
		return canvas == null ? 0 : canvas.getWidth();
	}

	public int getHeight()
	{
		Canvas canvas = getCanvas();
		return canvas == null ? 0 : canvas.getHeight();
	}

	/**
	 * The extent of pointer coordinates, which is the canvas size (0 while there is no canvas).
	 */
	public int getPointerX()
	{
		return getWidth();
	}

	public int getPointerY()
	{
		return getHeight();
	}

	/**
	 * The MIDP game action of a key code: 1 up, 2 left, 5 right, 6 down, 8 fire; 0 for any other
	 * code. The arrows and centre are -1..-5, the digit keys '2', '4', '6', '8' and '5' as well.
	 */
	public int getGameAction(int keyCode)
	{
		// Example: keyCode 52 ('4') and -3 both give 2, while 55 ('7') falls to the default and
		// gives 0.
		switch (keyCode)
		{
			case -1:
			case 50:
				return 1;
			case -2:
			case 56:
				return 6;
			case -3:
			case 52:
				return 2;
			case -4:
			case 54:
				return 5;
			case -5:
			case 53:
				return 8;
			default:
				return 0;
		}
	}

	protected void keyPressed(int keyCode)
	{
	}

	protected void keyRepeated(int keyCode)
	{
	}

	protected void keyReleased(int keyCode)
	{
	}

	protected void pointerPressed(int x, int y)
	{
	}

	protected void pointerDragged(int x, int y)
	{
	}

	protected void pointerReleased(int x, int y)
	{
	}

	protected void sizeChanged(int width, int height)
	{
	}

	public void onShow()
	{
	}

	public void onHide()
	{
	}

	/**
	 * Called by the renderer thread about every 40 ms while shown.
	 */
	public void onTick(Canvas canvas)
	{
	}
}
