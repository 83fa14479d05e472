/*
 * Implements MIDP drawing calls on an Android canvas writing into one Bitmap. Each call adds the
 * translation at draw time, so moving the translation never moves the clip. The clip is the
 * Android canvas's only saved state and is replaced, not stacked, on every change. Colour lives in
 * one Paint shared by the shape calls, while text copies the font's Paint on each call.
 */
package engine2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * MIDP-style drawing on an android.graphics.Canvas over a Bitmap. Coordinates are moved by the
 * translation; the clip is kept in bitmap coordinates and reported relative to the translation.
 * Anchors: 1 horizontal centre, 2 vertical centre, 4 left, 8 right, 16 top, 32 bottom,
 * 64 baseline; 0 is top left.
 */
public class Canvas
{
	// Rotation of each MIDP region transform, and (bit per transform) which ones mirror first.
	private static final int[] ROTATION = { 0, 180, 0, 180, 270, 90, 270, 90 };
	/**
	 * A transform mirrors when its bit in MIRRORED is set: 0x96 has bits 1, 2, 4 and 7, the four
	 * mirroring transforms in drawRegion's list. ROTATION is applied after the mirror.
	 */
	private static final int MIRRORED = 0x96;

	Bitmap bitmap;
	private android.graphics.Canvas target;
	private final Paint paint = new Paint();
	private Font font;
	private int translateX;
	private int translateY;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public Canvas(Bitmap bitmap)
	{
		setBitmap(bitmap);
	}

	/**
	 * Draws into another bitmap from now on, with no translation and the whole bitmap as clip.
	 */
	void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		target = new android.graphics.Canvas(bitmap);
		translateX = 0;
		translateY = 0;
		applyClip(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	private void applyClip(int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipWidth = Math.max(width, 0);
		clipHeight = Math.max(height, 0);
		// Going back to save count 1 drops the previous clip, so the new clip replaces it rather
		// than being intersected with it; a size clamped to 0 leaves nothing drawable.
		target.restoreToCount(1);
		target.save();
		target.clipRect(x, y, x + clipWidth, y + clipHeight);
	}

	public int getWidth()
	{
		return bitmap.getWidth();
	}

	public int getHeight()
	{
		return bitmap.getHeight();
	}

	public int getClipX()
	{
		// Example: a clip at bitmap x 10 with translation 4 reports 6.
		return clipX - translateX;
	}

	public int getClipY()
	{
		return clipY - translateY;
	}

	public int getClipWidth()
	{
		return clipWidth;
	}

	public int getClipHeight()
	{
		return clipHeight;
	}

	public int getTranslateX()
	{
		return translateX;
	}

	public int getTranslateY()
	{
		return translateY;
	}

	public void translate(int x, int y)
	{
		// The clip stays where it is in the bitmap; only what getClipX and getClipY report shifts.
		translateX += x;
		translateY += y;
	}

	public void setClip(int x, int y, int width, int height)
	{
		applyClip(x + translateX, y + translateY, width, height);
	}

	/**
	 * Intersects the clip with the rectangle.
	 */
	public void clipRect(int x, int y, int width, int height)
	{
		// Example: clip 0,0 100x100, no translation, and clipRect(80, 90, 50, 50) leave 80,90
		// 20x10; rectangles that do not meet give a negative size, which applyClip turns into 0.
		int left = Math.max(clipX, x + translateX);
		int top = Math.max(clipY, y + translateY);
		int right = Math.min(clipX + clipWidth, x + translateX + width);
		int bottom = Math.min(clipY + clipHeight, y + translateY + height);
		applyClip(left, top, right - left, bottom - top);
	}

	/**
	 * Takes 0xRRGGBB; the top byte is ignored and drawing is opaque.
	 */
	public void setColor(int rgb)
	{
		paint.setColor(0xFF000000 | rgb);
	}

	public void setFont(Font font)
	{
		this.font = font;
	}

	public Font getFont()
	{
		return font == null ? Font.getDefaultFont() : font;
	}

	public void drawString(String text, int x, int y, int anchor)
	{
		Font textFont = getFont();
		// A copy per call, so setting the colour leaves the font's own Paint unchanged.
		Paint textPaint = new Paint(textFont.paint);
		textPaint.setColor(paint.getColor());
		int width = textFont.stringWidth(text);
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		// Centre (1) moves left by half the width and right (8) by the whole width; anything else
		// stays left.
		x -= (anchor & 1) != 0 ? width / 2 : (anchor & 8) != 0 ? width : 0;
		// Android draws at the baseline; ascent is negative.
		y -= (anchor & 64) != 0 ? 0 : (anchor & 32) != 0 ? metrics.descent : metrics.ascent;
		target.drawText(text, x + translateX, y + translateY, textPaint);
	}

	public void drawSubstring(String text, int offset, int length, int x, int y, int anchor)
	{
		// substring throws if offset plus length runs past the text.
		drawString(text.substring(offset, offset + length), x, y, anchor);
	}

	public void drawImage(Image image, int x, int y, int anchor)
	{
		drawRegion(image, 0, 0, image.bitmap.getWidth(), image.bitmap.getHeight(), 0, x, y, anchor);
	}

	/**
	 * Draws a region of the image turned by a MIDP transform (0 none, 1 mirror+180, 2 mirror,
	 * 3 180, 4 mirror+270, 5 90, 6 270, 7 mirror+90); the anchor places the turned region.
	 */
	public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{
		// Transforms 4 to 7 turn the region a quarter, so the destination box swaps width and
		// height.
		int destWidth = transform >= 4 ? height : width;
		int destHeight = transform >= 4 ? width : height;
		x += translateX - ((anchor & 1) != 0 ? destWidth / 2 : (anchor & 8) != 0 ? destWidth : 0);
		y += translateY - ((anchor & 2) != 0 ? destHeight / 2 : (anchor & 32) != 0 ? destHeight : 0);
		Matrix matrix = new Matrix();
		// The matrix moves the region's centre to the origin, mirrors, rotates, then moves it to
		// the centre of the destination box. Example: a 20x10 region, transform 5 and anchor 1|2
		// at (50, 50) give a 10x20 box at (45, 40).
		matrix.setTranslate(-srcX - width / 2f, -srcY - height / 2f);

		if ((MIRRORED >> transform & 1) != 0)
		{
			matrix.postScale(-1, 1);
		}

		matrix.postRotate(ROTATION[transform]);
		matrix.postTranslate(x + destWidth / 2f, y + destHeight / 2f);
		target.save();
		// Clipping to the box keeps the rest of the bitmap from showing; save and restore keep the
		// clip set by applyClip.
		target.clipRect(x, y, x + destWidth, y + destHeight);
		target.drawBitmap(image.bitmap, matrix, null);
		target.restore();
	}

	/**
	 * MIDP drawRGB: ARGB pixels from rgb[offset], rows scanlength apart; without processAlpha
	 * every pixel is opaque.
	 */
	public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		// Empty blocks are skipped before reaching Android.
		if (width > 0 && height > 0)
		{
			target.drawBitmap(rgb, offset, scanlength, x + translateX, y + translateY, width, height, processAlpha, null);
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		paint.setStyle(Paint.Style.STROKE);
		// The half-pixel offset puts the stroke on pixel centres.
		float dx = translateX + 0.5f;
		float dy = translateY + 0.5f;
		target.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy, paint);
		// The extra point draws the end pixel, so both ends of the line are covered.
		target.drawPoint(x2 + dx, y2 + dy, paint);
	}

	/**
	 * The outline covers width + 1 by height + 1 pixels, as in MIDP.
	 */
	public void drawRect(int x, int y, int width, int height)
	{
		paint.setStyle(Paint.Style.STROKE);
		float left = x + translateX + 0.5f;
		float top = y + translateY + 0.5f;
		target.drawRect(left, top, left + width, top + height, paint);
	}

	public void fillRect(int x, int y, int width, int height)
	{
		paint.setStyle(Paint.Style.FILL);
		int left = x + translateX;
		int top = y + translateY;
		// No half-pixel offset here: a fill covers exactly width by height pixels.
		target.drawRect(left, top, left + width, top + height, paint);
	}
}
