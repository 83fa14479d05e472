/*
 * Adds list behaviour on top of Displayable. Key presses go straight to the subclass's handleKey;
 * pointer presses and releases go to the overridable onPointer hooks, each followed by a refresh.
 * Each tick counts animState down, lays items out for the elapsed time, draws, and marks the
 * render host requested so the renderer presents the frame. onShow must run before the first tick
 * so elapsed time starts at the show.
 */
package engine2;

import android.os.SystemClock;

/**
 * A list screen shown through GameEngine.setCurrent. Keys go to handleKey, pointers to
 * onPointerDown/onPointerUp; every tick lays the items out for the time since it was shown and
 * draws the content. viewTop is the top of the list area, scrollOffset how far the list is
 * scrolled, contentSize its drawn height; animState counts the ticks a scroll still runs.
 */
public abstract class MenuBase extends Displayable
{
	public interface CommandListener
	{
		void commandAction(Command command, MenuBase screen);
	}

	public CommandListener listener;
	public boolean locked;
	protected boolean scrolling;
	protected int viewTop;
	protected int scrollOffset;
	protected int animState;
	protected int contentSize;
	private long shownAt;

	protected MenuBase()
	{
		// Every list screen takes pointer input by default.
		setTouchEnabled(true);
	}

	public abstract void handleKey(int key);

	protected abstract void drawContent(Canvas canvas);

	/**
	 * The command of a key: its game action.
	 */
	protected int mapKey(int key)
	{
		return getGameAction(key);
	}

	/**
	 * While locked the screen takes the select command (8) itself, so nothing is activated;
	 * moving the focus still works.
	 */
	protected boolean handleBaseKey(int command)
	{
		return locked && command == 8;
	}

	/**
	 * Pointers above the list area belong to the screen, not to an item.
	 */
	public boolean onPointerDown(int x, int y)
	{
		// pointerPressed and pointerReleased discard this result; only subclasses or other callers
		// can act on it.
		return y < viewTop;
	}

	public boolean onPointerUp(int x, int y)
	{
		return y < viewTop;
	}

	public void removeCommand(Command command)
	{
		refresh();
	}

	/**
	 * Items placed for the given time (ms since shown). The screen has none of its own.
	 */
	public void layoutItems(int time, int mode)
	{
	}

	/**
	 * Has the content drawn again at once.
	 */
	protected void refresh()
	{
		GameEngine engine = GameEngine.instance;

		if (engine != null)
		{
			engine.wakeUp();
		}
	}

	@Override
	protected void keyPressed(int keyCode)
	{
		handleKey(keyCode);
	}

	@Override
	protected void pointerPressed(int x, int y)
	{
		onPointerDown(x, y);
		refresh();
	}

	@Override
	protected void pointerReleased(int x, int y)
	{
		onPointerUp(x, y);
		refresh();
	}

	@Override
	public void onShow()
	{
		shownAt = SystemClock.uptimeMillis();
	}

	@Override
	public void onTick(Canvas canvas)
	{
		// The short-circuit keeps animState from going below zero; only the tick that takes it
		// from 1 to 0 ends the scroll.
		if (animState > 0 && --animState == 0)
		{
			scrolling = false;
		}

		// Milliseconds since onShow, cast to int, with animState passed as the layout mode.
		layoutItems((int) (SystemClock.uptimeMillis() - shownAt), animState);
		drawContent(canvas);
		// The request makes the renderer's next present copy this frame and skip its sleep.
		GameEngine.renderHost.setRequested(true);
	}
}
