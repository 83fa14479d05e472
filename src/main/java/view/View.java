/*
 * Holds a tree of rectangular views built from table rows, where each view's bounds are relative
 * to its parent's top-left corner. The constructor recurses through the child rows. update pushes
 * visibility and enabled flags from a visitor down the tree and fits any pending highlight, and
 * draw clips, paints this view's tile or sprite, then translates into its own space for the
 * children. Hit testing walks the same tree but keeps its best candidate in two static fields, so
 * only one query may run at a time; hitTest clears them before it returns. Lookups by kind, tag or
 * instance search depth-first and add each parent's offset on the way back.
 */
package view;

import app.ui.Widget;
import core.graphics.Graphics;
import engine.ResourceStore;
import engine.Point;
import engine.QueuedHandler;
import engine.Rect;
import java.util.Vector;

public class View
{
	/**
	 * Shared by every view. It holds the smallest distance found so far in the current hit test,
	 * and MAX_VALUE means nothing has matched yet.
	 */
	private static int hitDistance = Integer.MAX_VALUE;
	/**
	 * The view that reached hitDistance, or null; hitTest reads it once the walk is finished.
	 */
	private static View hitResult;
	/**
	 * When non-null, draw tests this rectangle against the clip in place of bounds.
	 */
	protected Rect clipRect;
	/**
	 * Drawn after this view's own image and before its children, in the same coordinate space.
	 */
	private Widget highlight;
	/**
	 * Set by setHighlight and cleared by update once the highlight has been laid out to the
	 * bounds.
	 */
	private boolean highlightPending;
	/**
	 * Set on the graphics only around drawSelf; the previous colour is restored after the image is
	 * drawn.
	 */
	protected int color = -1;
	protected boolean visible = true;
	protected boolean focusable = true;
	/**
	 * The table row index this view was built from, matched by findByKind, findBoundsByKind and
	 * indexOfKind.
	 */
	protected int kind;
	/**
	 * Relative to the parent's top-left corner; draw and the lookups translate by bounds.left and
	 * bounds.top when they enter the children.
	 */
	protected Rect bounds;
	/**
	 * Compared with the count argument of hit tests and collectByGroup; the value 2 also hides the
	 * view.
	 */
	protected int group;
	/**
	 * -1 draws nothing, values below -1 pack a tile frame and a palette, and other values are
	 * sprite ids.
	 */
	protected int resource;
	protected int weight;
	protected int tag;
	/**
	 * Condition keys tested by the visitor in update; 0 leaves the matching flag as it is.
	 */
	protected int enabledKey;
	protected int visibleKey;
	/**
	 * Null when the row has no children, which getChildCount reports as 0.
	 */
	protected View[] children;
	private int scale;

	/**
	 * Builds this view and, recursively, its children, one table row per view. Columns 0-3 hold
	 * left, top, width and height, 4 the child count and 5 the first child row. Children take
	 * consecutive rows.
	 */
	public View(int viewData, int index)
	{
		// The row index doubles as the kind, so every row gives a distinct kind.
		kind = index;
		bounds = new Rect();
		bounds.left = ResourceStore.getCell(viewData, index, 0);
		bounds.top = ResourceStore.getCell(viewData, index, 1);
		// Columns 2 and 3 are sizes, so a left of 10 with a width of 20 gives a right edge of 30.
		bounds.right = bounds.left + ResourceStore.getCell(viewData, index, 2);
		bounds.bottom = bounds.top + ResourceStore.getCell(viewData, index, 3);
		group = ResourceStore.getCell(viewData, index, 6);
		resource = ResourceStore.getCell(viewData, index, 7);
		weight = ResourceStore.getCell(viewData, index, 10);
		tag = ResourceStore.getCell(viewData, index, 11);
		enabledKey = ResourceStore.getCell(viewData, index, 9);
		visibleKey = ResourceStore.getCell(viewData, index, 8);
		// A count of zero or less leaves children null.
		int count = ResourceStore.getCell(viewData, index, 4);

		if (count > 0)
		{
			children = new View[count];
			int base = ResourceStore.getCell(viewData, index, 5);

			for (int child = 0; child < count; ++child)
			{
				// Child rows run base, base+1, and so on; each child reads its own column 5 for
				// its children.
				children[child] = new View(viewData, base + child);
			}
		}

		// 1024 is the unscaled value; any other value takes the scaled drawing paths.
		scale = 1024;
	}

	/**
	 * Clears the shared hit state, as resetHitState does; hitTest already does this after each
	 * query.
	 */
	public static void clearHitResult()
	{
		hitDistance = Integer.MAX_VALUE;
		hitResult = null;
	}

	/**
	 * Matches by identity and returns -1 when the view is absent or there are no children.
	 */
	private int indexOfChild(View child)
	{
		int count = getChildCount();
		int result = -1;

		for (int i = 0; i < count; ++i)
		{
			if (children[i] == child)
			{
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Bounds are in the parent's space, so children get the point shifted into this view's space.
	 * Children are tried last to first and before this view; the strict comparison keeps the
	 * earlier candidate on ties, so later children beat earlier ones and children beat their
	 * parent. A hidden or group-2 view skips its whole subtree.
	 */
	private void hitTestChildren(int x, int y, int count, int maxDist)
	{
		if (isInteractive())
		{
			int child = getChildCount() - 1;

			while (child >= 0)
			{
				// The point is shifted once per level, so a point at (12,8) reaches a child of a
				// view at (10,5) as (2,3).
				children[child].hitTestChildren(x - bounds.left, y - bounds.top, count, maxDist);
				--child;
			}

			// Only focusable views of the requested group can win, but a parent of another group
			// still lets its children compete.
			if (canFocus() && group == count)
			{
				int distanceToPoint = bounds.distanceToPoint(x, y);

				// Both limits must be beaten. With maxDist 16, a view 10 away replaces a previous
				// best of 12 but not an earlier best of 10.
				if (distanceToPoint < maxDist && distanceToPoint < hitDistance)
				{
					hitDistance = distanceToPoint;
					hitResult = this;
				}
			}
		}
	}

	/**
	 * Called only when children is non-null. Children are drawn first to last, so later ones paint
	 * over earlier ones.
	 */
	private void drawChildren(Graphics g)
	{
		int count = children.length;

		for (int child = 0; child < count; ++child)
		{
			children[child].draw(g);
		}
	}

	private void drawSelf(Graphics g)
	{
		if (resource != -1)
		{
			// setColor returns the colour in force, which is put back at the end.
			int prevColor = g.setColor(color);

			// Below -1 the resource packs a tile frame in its low word and a palette in its high
			// word. Other values are sprite ids.
			if (resource < -1)
			{
				int frame = ResourceStore.lowWord(resource);
				int palette = ResourceStore.highWord(resource);

				// Unscaled frames are drawn from the top-left; scaled tiles are placed by their
				// centre, so scaling keeps the centre fixed.
				if (scale == 1024)
				{
					g.drawFrame(frame, bounds.left, bounds.top, palette);
				}
				else
				{
					g.drawTile(frame, bounds.centerX(), bounds.centerY(), palette, 3, scale);
				}
			}
			else if (scale == 1024)
			{
				g.drawSprite(resource, bounds.left, bounds.top);
			}
			else
			{
				// A scaled sprite is stretched from its full base size into the bounds scaled
				// about their centre.
				Rect scaledBounds = Rect.obtainCopy(bounds);
				scaledBounds.scaleAboutCenter(scale, scale);
				int resourceWidth = ResourceStore.getBaseWidth(resource);
				int resourceHeight = ResourceStore.getBaseHeight(resource);
				g.drawImageRegion(resource, scaledBounds.left, scaledBounds.top, scaledBounds.width(), scaledBounds.height(), 0, 0, resourceWidth, resourceHeight);
				// Hands back the rectangle taken by obtainCopy above.
				Rect.release(scaledBounds);
			}

			g.setColor(prevColor);
		}
	}

	private void resetHitState()
	{
		hitDistance = Integer.MAX_VALUE;
		hitResult = null;
	}

	/**
	 * The result is read before the shared static state is cleared for the next query. It is null
	 * when no view of the group lies closer than maxDist.
	 */
	public View hitTest(int x, int y, int count, int maxDist)
	{
		// x and y are in this view's parent's space, because this view's own bounds are tested
		// before the point is shifted for its children.
		hitTestChildren(x, y, count, maxDist);
		View result = hitResult;
		resetHitState();
		return result;
	}

	/**
	 * 1024 draws at natural size. Other values go to drawTile or scaleAboutCenter in drawSelf.
	 */
	public void setScale(int value)
	{
		scale = value;
	}

	/**
	 * Only the children move; this view's own bounds stay put.
	 */
	public void moveBy(int x, int y)
	{
		int count = getChildCount();

		for (int i = 0; i < count; ++i)
		{
			// Each child's bounds shift by (x, y) within this view, which on screen moves the
			// contents but not the frame.
			children[i].getBounds().offset(x, y);
		}
	}

	/**
	 * Replaces a slot in place; the array must already hold that index.
	 */
	public void setChild(int index, View child)
	{
		children[index] = child;
	}

	/**
	 * Preorder, this view before its descendants. Unlike hit testing, it also collects hidden and
	 * group-2 views.
	 */
	public void collectByGroup(int count, Vector output)
	{
		if (group == count)
		{
			output.addElement(this);
		}

		int childCount = getChildCount();

		for (int child = 0; child < childCount; ++child)
		{
			children[child].collectByGroup(count, output);
		}
	}

	public void centerTo(Point outCenter)
	{
		outCenter.setXY(bounds.centerX(), bounds.centerY());
	}

	public void draw(Graphics g)
	{
		if (isInteractive())
		{
			// Paired with restoreClip below, which runs whether or not the clip test passes, so
			// clip changes made while drawing do not leak to siblings.
			g.saveClip();

			// Neither this view nor its subtree draws when the clip call returns false.
			if (clipRect != null
					? g.intersectsClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height())
					: g.intersectsClip(bounds.left, bounds.top, bounds.width(), bounds.height()))
			{
				drawSelf(g);

				if (highlight != null)
				{
					highlight.draw(g);
				}

				if (children != null)
				{
					// Child bounds are relative to this view's top-left corner, hence the
					// translation.
					g.pushTranslation();
					g.translate(bounds.left, bounds.top);
					drawChildren(g);
					g.popTranslation();
				}
			}

			g.restoreClip();
		}
	}

	/**
	 * Depth-first, and the first match wins. Each level adds its origin on the way back, so
	 * outBounds ends in this view's parent's space.
	 */
	public boolean findBoundsByKind(int kind, Rect outBounds)
	{
		boolean result = true;

		if (this.kind != kind)
		{
			int count = getChildCount();
			result = false;

			for (int child = 0; child < count; ++child)
			{
				if (children[child].findBoundsByKind(kind, outBounds))
				{
					// A match at (5,5) inside a view at (10,20) becomes (15,25).
					outBounds.offset(bounds.left, bounds.top);
					result = true;
					break;
				}
			}
		}
		else
		{
			// Copies this view's own bounds, which are already in its parent's space.
			outBounds.copyFrom(bounds);
		}

		return result;
	}

	/**
	 * Reports the centre of the found bounds and leaves outPosition untouched when the kind is not
	 * found.
	 */
	public boolean findPositionByKind(int kind, Point outPosition)
	{
		Rect rect = Rect.obtain();
		boolean result = findBoundsByKind(kind, rect);

		if (result)
		{
			outPosition.setXY(rect.centerX(), rect.centerY());
		}

		// Returns the rectangle taken by Rect.obtain on both the found and the not-found path.
		Rect.release(rect);
		return result;
	}

	/**
	 * Same walk as findBoundsByKind but matched by identity; outRect ends in this view's parent's
	 * space.
	 */
	public boolean locateView(View view, Rect outRect)
	{
		boolean result = true;

		if (this != view)
		{
			int count = getChildCount();
			result = false;

			for (int child = 0; child < count; ++child)
			{
				if (children[child].locateView(view, outRect))
				{
					outRect.offset(bounds.left, bounds.top);
					result = true;
					break;
				}
			}
		}
		else
		{
			outRect.copyFrom(bounds);
		}

		return result;
	}

	/**
	 * Any negative resource, -1 included, is measured by its low word; sprite ids give 1.
	 */
	public int getWidth()
	{
		if (resource < 0)
		{
			return ResourceStore.getFrameWidth(ResourceStore.lowWord(resource));
		}

		return 1;
	}

	/**
	 * Same code as setTint: only tile resources are repacked with the new palette.
	 */
	public void setPalette(int palette)
	{
		if (resource < -1)
		{
			resource = ResourceStore.packFlags(ResourceStore.lowWord(resource), palette);
		}
	}

	/**
	 * Moves this view so its centre lands on position; children follow because their bounds are
	 * relative.
	 */
	public void moveTo(Point position)
	{
		Point pos = Point.obtain();
		centerTo(pos);
		// A centre at (20,10) and a target of (50,40) shift the bounds by (30,30).
		int dx = position.x - pos.x;
		int dy = position.y - pos.y;
		bounds.offset(dx, dy);
		Point.release(pos);
	}

	/**
	 * Direct children only, though draw skips the subtree of a hidden child anyway.
	 */
	public void setChildrenVisible(boolean value)
	{
		int count = getChildCount();

		for (int i = 0; i < count; ++i)
		{
			getChild(i).setVisible(value);
		}
	}

	/**
	 * Negative resources use the sprite height of their low word; sprite ids give 0.
	 */
	public int getHeight()
	{
		if (resource < 0)
		{
			return ResourceStore.getSpriteHeight(ResourceStore.lowWord(resource));
		}

		return 0;
	}

	public void setColor(int i)
	{
		color = i;
	}

	public void getTopLeft(Point outPoint)
	{
		outPoint.setXY(bounds.left, bounds.top);
	}

	public int getChildCount()
	{
		return children != null ? children.length : 0;
	}

	public View getChild(int i)
	{
		return children[i];
	}

	/**
	 * Moves the bounds in the parent's space; the children follow because their bounds are
	 * relative.
	 */
	public void setTopLeft(Point point)
	{
		bounds.moveToPoint(point);
	}

	/**
	 * Searches direct children only and returns the first match, or -1.
	 */
	public int indexOfKind(int kind)
	{
		int count = getChildCount();
		int result = -1;

		for (int i = 0; i < count; ++i)
		{
			if (children[i].kind == kind)
			{
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the live rectangle, so changing it moves the view.
	 */
	public Rect getBounds()
	{
		return bounds;
	}

	public int getResource()
	{
		return resource;
	}

	/**
	 * Depth-first preorder with this view tested first; returns null when no view has the kind.
	 */
	public View findByKind(int kind)
	{
		View result = this;

		if (this.kind != kind)
		{
			result = null;
			int count = getChildCount();

			for (int i = 0; i < count; ++i)
			{
				result = children[i].findByKind(kind);

				if (result != null)
				{
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Same walk as findByKind, matched on tag.
	 */
	public View findByTag(int tag)
	{
		View result = this;

		if (this.tag != tag)
		{
			result = null;
			int count = getChildCount();

			for (int i = 0; i < count; ++i)
			{
				result = children[i].findByTag(tag);

				if (result != null)
				{
					break;
				}
			}
		}

		return result;
	}

	public boolean isInteractive()
	{
		// Group 2 counts as hidden for drawing and hit testing.
		return visible && group != 2;
	}

	/**
	 * Only tile resources are repacked; sprites and -1 keep their value.
	 */
	public void setTint(int palette)
	{
		if (resource < -1)
		{
			resource = ResourceStore.packFlags(ResourceStore.lowWord(resource), palette);
		}
	}

	/**
	 * update clears focusable when enabledKey tests false, so an enabled view must also be
	 * interactive.
	 */
	public boolean canFocus()
	{
		return focusable && isInteractive();
	}

	public int getTag()
	{
		return tag;
	}

	public void setResource(int value)
	{
		resource = value;
	}

	public int getVisibleKey()
	{
		return visibleKey;
	}

	public void setVisibleKey(int value)
	{
		visibleKey = value;
	}

	/**
	 * Matched by identity; a child that is not present leaves the array unchanged.
	 */
	public void removeChild(View child)
	{
		if (child != null)
		{
			int count = getChildCount();

			if (count > 1)
			{
				int indexOfChild = indexOfChild(child);

				if (indexOfChild >= 0)
				{
					// Copies every child but the removed one, so removing index 1 of three copies
					// 0 and 2.
					View[] newChildren = new View[children.length - 1];
					int child2 = 0;

					for (int i = 0; i < count - 1; ++i)
					{
						// Skips the removed slot once, so the source index runs one ahead from
						// there on.
						if (child2 == indexOfChild)
						{
							child2++;
						}

						newChildren[i] = children[child2];
						child2++;
					}

					children = newChildren;
				}
			}
			else if (indexOfChild(child) >= 0)
			{
				// Removing the only child sets children to null, so getChildCount returns 0.
				children = null;
			}
		}
	}

	public void update(ViewVisitor visitor, QueuedHandler handler)
	{
		// A key of 0 means the visitor does not drive this flag.
		if (visibleKey != 0)
		{
			// Overrides any earlier setVisible whenever a key is set.
			visible = visitor.testCondition(visibleKey);
		}

		if (enabledKey != 0)
		{
			boolean enabled = focusable;
			focusable = visitor.testCondition(enabledKey);

			// The visitor is told only when the enabled flag actually changes.
			if (enabled != focusable)
			{
				visitor.onEnabledChanged(this);
			}
		}

		// The highlight is fitted to the bounds on the first update after setHighlight.
		if (highlightPending && highlight != null)
		{
			// The highlight is laid out to the bounds before being moved to their top-left.
			highlight.layoutAndApplyTo(bounds, handler);
			highlight.moveTo(bounds.left, bounds.top);
			highlightPending = false;
		}

		int count = getChildCount();

		// Children update even while this view is hidden.
		for (int i = 0; i < count; ++i)
		{
			children[i].update(visitor, handler);
		}
	}

	public void setVisible(boolean newVisible)
	{
		visible = newVisible;
	}

	public void setHighlight(Widget highlight)
	{
		// A null highlight is ignored and the current one kept. The size is fixed to the bounds as
		// they are now.
		if (highlight != null)
		{
			this.highlight = highlight;
			this.highlight.setFixedSize(bounds.width(), bounds.height());
			highlightPending = true;
		}
	}

}
