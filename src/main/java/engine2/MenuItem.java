/*
 * A single list row that draws itself and records its vertical span, so hit tests match where it
 * was last drawn.
 */
package engine2;

/**
 * One line of a list screen. It slides from startPos to targetPos (drawPos, set by the screen's
 * layout, shifts it across) and remembers where it was last drawn for pointer hits.
 */
public class MenuItem
{
	public String label;
	public boolean focused;
	public boolean selected;
	public int layoutOffset;
	public int drawPos;
	public int startPos;
	public int targetPos;
	private int top;
	private int bottom;

	public MenuItem(String label)
	{
		this.label = label;
	}

	public boolean contains(int x, int y)
	{
		// Only y is checked, so a row spans the full width; before the first draw top and bottom
		// are both 0 and nothing hits.
		return y >= top && y < bottom;
	}

	/**
	 * Draws the line at y across width and returns its height. Mode 1 marks the single selected
	 * item with "(o)", mode 2 each selected one with "[x]"; the focused line is drawn on blue.
	 */
	public int drawItem(Canvas canvas, int x, int y, int width, int mode)
	{
		Font font = canvas.getFont();
		// Example: a font 19 pixels high gives a 23-pixel row, with 2 pixels of padding above and
		// below the text.
		int height = font.getHeight() + 4;
		top = y;
		bottom = y + height;

		if (focused)
		{
			canvas.setColor(0x0000FF);
			canvas.fillRect(0, y, width, height);
		}

		String mark = mode == 1 ? (selected ? "(o) " : "( ) ") : mode == 2 ? (selected ? "[x] " : "[ ] ") : "";
		canvas.setColor(focused ? 0xFFFFFF : 0);
		canvas.drawString(mark + label, x + drawPos, y + 2, 20);
		return height;
	}
}
