/*
 * Shows a vertical list menu whose focus moves and wraps with keys, and follows pointer taps. Key,
 * pointer and drawing code share selectedIndex and each item's focused and selected flags. Pointer
 * release reuses handleKey(53) so a tap acts like the select key. Mode 2 toggles items, mode 1
 * keeps one selected, and other modes report selectCommand to the listener. Drawing stacks the
 * items and moves scrollOffset toward the focused one.
 */
package engine2;

import java.util.ArrayList;

public class MenuList extends MenuBase
{
	public static Command SELECT_COMMAND = new Command("", 1, 0);

	/**
	 * Mode 3 also makes findSelected count the focused item as selected, while keys in mode 3
	 * report selectCommand.
	 */
	protected int selectionMode;
	protected ArrayList items;
	protected Command selectCommand;
	protected int selectedIndex;

	@Override
	public void handleKey(int key)
	{
		int cmd = mapKey(key);

		if (!super.handleBaseKey(cmd))
		{
			// Raw key codes 50, 56 and 53 are the '2', '8' and '5' keys
			if (cmd == 1 || key == 50)
			{
				scrolling = true;
				getItem(selectedIndex).focused = false;
				--selectedIndex;

				// Moving up from item 0 wraps to the last item, so with 4 items the index goes
				// from -1 to 3; the list needs at least one item here.
				if (selectedIndex < 0)
				{
					selectedIndex = getItemCount() - 1;
				}

				getItem(selectedIndex).focused = true;
			}
			else if (cmd == 6 || key == 56)
			{
				scrolling = true;
				getItem(selectedIndex).focused = false;
				++selectedIndex;

				if (selectedIndex >= getItemCount())
				{
					selectedIndex = 0;
				}

				getItem(selectedIndex).focused = true;
			}
			else if (cmd == 8 || key == 53)
			{
				if (selectionMode == 2)
				{
					getItem(selectedIndex).selected = !getItem(selectedIndex).selected;
				}
				else if (selectionMode == 1)
				{
					// Mode 1 keeps a single selected item, so the old one, if any, is cleared
					// before the new one is set.
					int previous = findSelected();

					if (previous > -1)
					{
						getItem(previous).selected = false;
					}

					getItem(selectedIndex).selected = true;
				}
				else if (selectCommand != null && listener != null)
				{
					listener.commandAction(selectCommand, this);
				}
			}

			// Runs after any key the base class did not consume, even one that matched no branch.
			refresh();
		}
	}

	@Override
	public void removeCommand(Command command)
	{
		super.removeCommand(command);

		if (selectCommand == command)
		{
			// Dropping the reference stops activation from reporting a removed command.
			selectCommand = null;
		}
	}

	@Override
	public boolean onPointerDown(int x, int y)
	{
		if (!super.onPointerDown(x, y))
		{
			for (int i = 0; i < items.size(); ++i)
			{
				MenuItem item = getItem(i);

				if (item.contains(x, y))
				{
					// Clearing the old focus first keeps exactly one item focused.
					if (selectedIndex > -1)
					{
						getItem(selectedIndex).focused = false;
					}

					selectedIndex = i;
					item.focused = true;
					// Press only moves focus; activation waits for the release.
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean onPointerUp(int x, int y)
	{
		// While locked, a release neither moves focus nor activates.
		if (!super.onPointerUp(x, y) && !locked)
		{
			for (int i = 0; i < items.size(); ++i)
			{
				MenuItem item = getItem(i);

				if (item.contains(x, y))
				{
					if (selectedIndex > -1)
					{
						getItem(selectedIndex).focused = false;
					}

					selectedIndex = i;
					item.focused = true;
					handleKey(53);
					return true;
				}
			}
		}

		return false;
	}

	@Override
	protected void drawContent(Canvas canvas)
	{
		int startY = viewTop - scrollOffset;
		int width = getWidth();
		canvas.setColor(-256);
		canvas.fillRect(0, viewTop, width, getHeight());
		int yOffset = startY;

		for (int i = 0; i < getItemCount(); ++i)
		{
			MenuItem item = getItem(i);

			if (item != null)
			{
				boolean innerScroll = true;

				// If the focused item starts at or above the view top, scrollOffset drops by half
				// the gap plus one, e.g. a gap of 10 gives 6, so repeated frames ease it into
				// view.
				if (scrolling && item.focused && yOffset <= viewTop)
				{
					int focusDiff = viewTop - yOffset >> 1;
					scrollOffset -= ++focusDiff;
					animState = 5;
					innerScroll = false;
				}

				if (yOffset == viewTop)
				{
					innerScroll = false;
				}

				// drawItem returns the height it drew, so yOffset becomes the next item's top.
				yOffset += item.drawItem(canvas, 2, yOffset, width, selectionMode);

				// Skipped when the top was already corrected or the item starts exactly at the
				// top.
				if (innerScroll && scrolling && item.focused && yOffset >= viewTop + getHeight())
				{
					int focusDiff = yOffset - (viewTop + getHeight()) >> 1;
					scrollOffset += ++focusDiff;
					animState = 5;
				}
			}
		}

		contentSize = yOffset - startY;
	}

	public int findSelected()
	{
		int selected = -1;
		int itemCount = getItemCount();

		for (int i = 0; i < itemCount; ++i)
		{
			// The first match wins, so in mode 1 this is the one selected item.
			if (getItem(i).selected || selectionMode == 3 && getItem(i).focused)
			{
				selected = i;
				break;
			}
		}

		return selected;
	}

	@Override
	public void layoutItems(int time, int mode)
	{
		for(MenuItem item : (ArrayList<MenuItem>)items)
		{
			// Each item's layoutOffset shifts its own start time, staggering the animation.
			int target = time - item.layoutOffset;
			item.drawPos = Interpolator.interpolate(item.startPos, item.targetPos, target, true);
		}

		super.layoutItems(time, mode);
	}

	public int getItemCount()
	{
		return items.size();
	}

	protected MenuItem getItem(int i)
	{
		return (MenuItem)items.get(i);
	}
}
