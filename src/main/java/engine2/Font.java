/*
 * Wraps an anti-aliased Paint; the default instance is built lazily on first request and then
 * shared by every caller.
 */
package engine2;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A system font, MIDP Font style, over a Paint.
 */
public class Font
{
	private static Font defaultFont;

	final Paint paint;

	Font(Paint paint)
	{
		this.paint = paint;
	}

	public static Font getDefaultFont()
	{
		if (defaultFont == null)
		{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(16);
			defaultFont = new Font(paint);
		}

		return defaultFont;
	}

	/**
	 * Line height: ascent, descent and leading.
	 */
	public int getHeight()
	{
		return paint.getFontMetricsInt(null);
	}

	public int stringWidth(String text)
	{
		// measureText returns a float, and rounding up makes a 10.2-pixel width report as 11,
		// never short of the drawn text.
		return (int) Math.ceil(paint.measureText(text));
	}

	public int substringWidth(String text, int offset, int length)
	{
		// The Paint overload takes an end index, not a length, hence offset + length.
		return (int) Math.ceil(paint.measureText(text, offset, offset + length));
	}
}
