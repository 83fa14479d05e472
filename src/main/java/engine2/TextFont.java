package engine2;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A system font, MIDP Font style, over a Paint.
 */
public class TextFont
{
	private static TextFont defaultFont;

	final Paint paint;

	TextFont(Paint paint)
	{
		this.paint = paint;
	}

	public static TextFont getDefault()
	{
		if (defaultFont == null)
		{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(16);
			defaultFont = new TextFont(paint);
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

	public int measureString(String text)
	{
		return (int) Math.ceil(paint.measureText(text));
	}

	public int measureSubstring(String text, int offset, int length)
	{
		return (int) Math.ceil(paint.measureText(text, offset, offset + length));
	}
}
