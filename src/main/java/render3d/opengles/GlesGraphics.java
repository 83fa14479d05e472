/*
 * Implements the 2D Graphics interface on top of a GLES renderer. Sprite, tile and image draws
 * work out a destination and a source rectangle, and clipAndDraw clips both against clipRect, maps
 * the clipped edges back onto the texture and queues a quad in the current color. The clip lives
 * in the current local frame: translate moves the origin and shifts the clip the opposite way, and
 * the translation is added only when coordinates go to the renderer. Clips and translations are
 * saved on fixed stacks of eight levels, which must be pushed and popped in pairs.
 */
package render3d.opengles;

import core.graphics.BitmapFont;
import core.graphics.Graphics;
import app.debug.Tracer;
import engine.Point;
import engine.Rect;
import engine.ResourceStore;
import engine.Vec3;
import engine2.Canvas;
import geometry.Matrix4;
import render3d.math.FixedMath;
import scene.Scene;
import app.text.StringResources;

public class GlesGraphics implements Graphics {

	/**
	 * Each saved clip takes four ints and each saved translation two, so both stacks hold eight
	 * levels; a ninth push writes past the array and throws.
	 */
	private static final int STACK_SIZE = 8;
	private static final int TRANSLATION_STACK_SIZE = 8;

	/**
	 * Count of clips saved and not yet restored; the top entry starts at index (stackDepth - 1) *
	 * 4.
	 */
	private int stackDepth;

	protected Point translation;
	/**
	 * Kept in local coordinates, so after translate(dx, dy) it is offset by -dx, -dy and still
	 * covers the same screen area.
	 */
	protected Rect clipRect;

	protected int paintMode;
	protected int color;
	protected int alpha;

	private Canvas owner;
	private GlesRenderer renderer;

	private int lastIndex = -1;
	private int translationDepth;
	private int clipStack[];
	private int translationStack[];

	Vec3 pointA = new Vec3();
	Vec3 pointB = new Vec3();

	public GlesGraphics(Scene scene, Canvas canvas) {
		owner = canvas;
		// The scene has to be a GlesRenderer; any other Scene throws ClassCastException here.
		renderer = (GlesRenderer) scene;

		clipRect = new Rect();
		setClipRect(scene.getLeft(), scene.getTop(), scene.getRight(), scene.getBottom());
		translation = new Point();

		color = 0xFF000000;
		alpha = 255;

		clipStack = new int[STACK_SIZE * 4];
		translationStack = new int[TRANSLATION_STACK_SIZE * 2];

		setColor(color);
		// setAlpha also hands the clamped value to the renderer, so the renderer starts with alpha
		// 255.
		setAlpha(alpha);
	}

	/**
	 * Stretches the source region over the w by h destination at (destX, destY), clipped to
	 * clipRect; a w or h of zero or less draws nothing.
	 */
	private void clipAndDraw(int spriteHandle, int destX, int destY, int w, int h, int srcX,
	                         int srcY, int srcWidth, int srcHeight, int transform) {

		int cw, ch;

		if (w <= 0 || h <= 0) {
			return;
		}

		int cl0 = destX;
		int ct0 = destY;
		int cr0 = destX + w;
		int cb0 = destY + h;

		// Only untransformed draws are clipped; with any transform the whole destination rectangle
		// is sent.
		if (transform == 0) {
			cl0 = cl0 >= clipRect.left ? cl0 : clipRect.left;
			ct0 = ct0 >= clipRect.top ? ct0 : clipRect.top;
			cr0 = cr0 <= clipRect.right ? cr0 : clipRect.right;
			cb0 = cb0 <= clipRect.bottom ? cb0 : clipRect.bottom;
		}

		int cl1 = srcX;
		int ct1 = srcY;
		int cr1 = srcX + srcWidth;
		int cb1 = srcY + srcHeight;

		int texLeft, texTop;
		int texRight, texBottom;

		// Offset that maps a source coordinate into destination space.
		int ofsx = destX - srcX;
		int ofsy = destY - srcY;

		// destination region equals source region, no scaling

		if (srcWidth == w && srcHeight == h) {

			// Same size: the source is moved into destination space, both rectangles are cut to
			// their overlap, and the overlap is moved back to give the texture edges.
			cl1 = srcX + ofsx;
			ct1 = srcY + ofsy;
			cr1 = cr1 + ofsx;
			cb1 = cb1 + ofsy;

			cl0 = cl0 >= cl1 ? cl0 : cl1;
			ct0 = ct0 >= ct1 ? ct0 : ct1;
			cr0 = cr0 <= cr1 ? cr0 : cr1;
			cb0 = cb0 <= cb1 ? cb0 : cb1;

			cl1 = cl1 >= cl0 ? cl1 : cl0;
			ct1 = ct1 >= ct0 ? ct1 : ct0;
			cr1 = cr1 <= cr0 ? cr1 : cr0;
			cb1 = cb1 <= cb0 ? cb1 : cb0;

			// Example: a 32x32 source at (0,0) drawn at (10,10) with clipRect.left 20 gives cl0
			// 20, ofsx 10 and texLeft 10, so the quad starts at x 20 and skips the first ten
			// texels.
			texLeft = (cl1 - ofsx);
			texTop = (ct1 - ofsy);
			texRight = (cr1 - ofsx);
			texBottom = (cb1 - ofsy);
		}

		// scaling must be taken care of

		else {

			// source to destination size ratios in 10-bit fixed point
			int scaleX = (srcWidth << 10) / w;
			// Example: srcWidth 16 over w 32 gives scaleX 512, half a texel per destination pixel;
			// w > 0 was checked above, so there is no division by zero.
			int scaleY = (srcHeight << 10) / h;

			// Each clipped-off destination pixel moves the texture edge by scale >> 10 texels:
			// with scaleX 512, trimming 8 pixels on the left moves texLeft by 4.
			texTop = srcY + (((ct0 - destY) * scaleY) >> 10);
			texLeft = srcX + (((cl0 - destX) * scaleX) >> 10);
			// cr0 - (destX + w) is zero or negative, so the right and bottom texture edges pull in
			// by the scaled amount clipped off those sides.
			texRight = srcX + srcWidth + (scaleX * (cr0 - (destX + w)) >> 10);
			texBottom = srcY + srcHeight + ((cb0 - (destY + h)) * scaleY >> 10);

		}

		// A destination wholly outside clipRect ends with a width or height of zero or less and is
		// dropped below.
		cw = cr0 - cl0;
		ch = cb0 - ct0;

		// finally draw, if there's something to draw...
		if (cw <= 0 || ch <= 0) {
			return;
		}

		// The translation is added only after clipping, because clipRect is in local coordinates.
		cl0 += translation.x;
		ct0 += translation.y;
		cr0 += translation.x;
		cb0 += translation.y;
		cw = cr0 - cl0;
		ch = cb0 - ct0;

		renderer.drawQuadBatch(spriteHandle, cl0, ct0, cw, ch, texLeft, texTop, texRight - texLeft,
		        texBottom - texTop, color, transform);
	}

	@Override
	public final void drawString(int fontHandle, int dx, int dy, int alignFlags) {
		BitmapFont.drawString(this, paintMode, fontHandle, dx, dy, alignFlags);
	}

	@Override
	public Rect getClipBounds() {
		// Returns the live clip object, so changing it changes the clip used by later draws.
		return clipRect;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = FixedMath.clamp(alpha, 0, 255);
		renderer.setAlphaValue(this.alpha);
	}

	@Override
	public void translateTo(int dx, int dy) {
		// Turns an absolute origin into a delta so the clip shifts with it; translateTo(0, 0)
		// removes all translation.
		translate(dx - translation.x, dy - translation.y);
	}

	@Override
	public void drawSprite(int mode, int dx, int dy) {
		RenderSettings settings = renderer.acquireTexture(mode);

		int w = settings.width;
		int h = settings.height;

		clipAndDraw(mode, dx, dy, w, h, 0, 0, w, h, 0);
	}

	@Override
	public void drawRotatedImage(int mode, int dx, int dy, int flags, int transform) {
		RenderSettings settings = renderer.acquireTexture(mode);

		int w = settings.width;
		int h = settings.height;

		// Flag 1 centers horizontally and 8 right-aligns, 1 winning; 2 centers vertically and 0x20
		// bottom-aligns. Example: w 40 with flag 1 moves dx left by 20.
		if ((flags & 1) != 0) {
			dx -= (w >> 1);
		} else if ((flags & 8) != 0) {
			dx -= w;
		}

		if ((flags & 2) != 0) {
			dy -= (h >> 1);
		} else if ((flags & 0x20) != 0) {
			dy -= h;
		}

		// The transform is passed on, so clipAndDraw skips its clipping for this draw.
		clipAndDraw(mode, dx, dy, w, h, 0, 0, w, h, transform);
	}

	@Override
	public void drawTile(int mode, int dx, int dy, int frame, int align, int scale) {

		// Each resource takes seven shorts: entry 0 is the sprite handle, 2 and 3 an anchor
		// offset, 4 and 5 the frame size, 6 the frames per row.
		short[] entries = ResourceStore.getEntries();
		int off = mode * 7;

		int spriteHandle = entries[off + 0];

		int w0 = entries[off + 4];
		int h0 = entries[off + 5];
		int rows = entries[off + 6];

		// Example: rows 4 and frame 6 give column 2 and row 1, so the source starts at (2 * w0,
		// h0).
		int rx = rows == 1 ? 0 : frame % rows;
		int ry = rows == 1 ? frame : frame / rows;

		int ofsx = dx - entries[off + 2];
		int ofsy = dy - entries[off + 3];

		// Scale is 10-bit fixed point: 1024 keeps the frame size, 512 halves it, so w0 40 at 512
		// draws 20 wide.
		int w = w0 * scale >> 10;
		int h = h0 * scale >> 10;

		if ((align & 1) != 0) {
			ofsx -= (w >> 1);
		} else if ((align & 8) != 0) {
			ofsx -= w;
		}

		if ((align & 2) != 0) {
			ofsy -= (h >> 1);
		} else if ((align & 0x20) != 0) {
			ofsy -= h;
		}

		// The source keeps the unscaled frame size, so clipAndDraw takes its scaling path whenever
		// the scaled size differs from it.
		clipAndDraw(spriteHandle, ofsx, ofsy, w, h, rx * w0, ry * h0, w0, h0, 0);
	}

	@Override
	public void drawImageFrame(int image, int dx, int dy, int left, int top, int w, int h) {
		clipAndDraw(image, dx, dy, w, h, left, top, w, h, 0);
	}

	@Override
	public void drawImageRegion(int image, int dx, int dy, int w0, int h0, int left, int top,
	                             int w, int h) {
		// The destination size w0 by h0 may differ from the source size w by h, which stretches
		// the region.
		clipAndDraw(image, dx, dy, w0, h0, left, top, w, h, 0);
	}

	/**
	 * Corners are shifted by the translation but not tested against clipRect here.
	 */
	public void drawTranslated(int ofs1x, int ofs1y, int ofs2x, int ofs2y, int ofs3x,
	                           int ofs3y, int ofs4x, int ofs4y, int texX, int texY, int texW,
	                           int texH) {

		int t0x = translation.x;
		int t0y = translation.y;

		renderer.drawQuadClipped(t0x + ofs1x, t0y + ofs1y, t0x + ofs2x, t0y + ofs2y,
		        t0x + ofs3x, t0y + ofs3y, t0x + ofs4x, t0y + ofs4y, texX, texY, texW, texH);

	}

	@Override
	public void setAttribute(int id, Object data) {
		// Only id 4 is handled, and its data must be a Matrix4; flush runs before the renderer
		// loads it. Any other id is ignored.
		switch (id) {

			case 4:
				flush();
				renderer.loadMatrix((Matrix4) data);
				break;

		}
	}

	@Override
	public final void drawWrappedText(int fontHandle, short[] glyphs, int dx, int dy, int origin) {
		if (glyphs == null) {
			BitmapFont.drawString(this, paintMode, fontHandle, dx, dy, origin);
		} else {
			// The layout array holds the line count, then a start index and a character count for
			// each line.
			final int nLines = glyphs[0];
			final int lineHeight = StringResources.getFontHeight(paintMode);

			// Flags in 0x60 bottom-align the block so the last line sits at dy, and flag 2 centers
			// it: three lines of height 10 start at dy - 20 or dy - 10.
			int y = (origin & 0x60) != 0 ? dy - (nLines - 1) * lineHeight
			        : (origin & 2) != 0 ? dy - (nLines - 1) * lineHeight / 2 : dy;

			int p = 1;

			for (int i = 0; i < nLines; ++i) {
				final int line = glyphs[p + 0];
				final int chars = glyphs[p + 1];
				// Empty lines draw nothing but still advance y.
				if (chars > 0) {
					drawFrame(fontHandle, line, chars, dx, y, origin);
				}
				++p;
				++p;
				y += lineHeight;
			}
		}
	}

	@Override
	public void bindTarget(Canvas c) {
		owner = c;
	}

	@Override
	public boolean intersectsClip(int x, int y, int width, int height) {
		// Starts from the clip saved by the last saveClip, not the current one, so repeated calls
		// do not shrink the clip cumulatively. Needs at least one push, or the index goes negative
		// and throws.
		int clipLeft = clipStack[(stackDepth - 1) * 4];
		int clipTop = clipStack[(stackDepth - 1) * 4 + 1];
		int clipRight = clipStack[(stackDepth - 1) * 4 + 2];
		int clipBottom = clipStack[(stackDepth - 1) * 4 + 3];

		// reset clip to state from last call to saveClip()

		clipRect.left = clipLeft;
		clipRect.top = clipTop;
		clipRect.right = clipRight;
		clipRect.bottom = clipBottom;

		// intersect the new clip with old bounds

		int right = x + width;
		int bottom = y + height;

		if (clipRect.left < x) {
			clipRect.left = x;
		}

		if (clipRect.top < y) {
			clipRect.top = y;
		}

		if (clipRect.right > right) {
			clipRect.right = right;
		}

		if (clipRect.bottom > bottom) {
			clipRect.bottom = bottom;
		}

		// clipRect keeps the intersection; false means it is empty and clipped draws are dropped.
		return clipRect.bottom > clipRect.top && clipRect.right > clipRect.left;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public int setColor(int rgb) {
		// Returns the previous color so a caller can put it back.
		int ret = color;
		color = rgb;
		return ret;
	}

	@Override
	public void translate(int dx, int dy) {
		// Example: translate(5, 3) with clip left 100 gives clip left 95, the same screen column
		// as before.
		translation.translate(dx, dy);
		clipRect.offset(-dx, -dy);
	}

	@Override
	public void setClipRect(int left, int top, int right, int bottom) {
		clipRect.set(left, top, right, bottom);
	}

	@Override
	public void drawAligned(int resource, int dx, int dy, int frame, int align) {
		// Alignment uses the frame size from the resource entry; drawFrame then also subtracts the
		// anchor offset.
		short w, h;

		short[] data = ResourceStore.getEntries();
		int off = resource * 7;

		w = data[off + 4];
		h = data[off + 5];

		if ((align & 1) != 0) {
			dx -= (w >> 1);
		} else if ((align & 8) != 0) {
			dx -= w;
		}

		if ((align & 2) != 0) {
			dy -= (h >> 1);
		} else if ((align & 0x20) != 0) {
			dy -= h;
		}

		drawFrame(resource, dx, dy, frame);
	}

	public final void drawFrame(int mode, int index, int length, int dx, int dy, int alignFlags) {
		BitmapFont.drawStringClipped(this, paintMode, mode, index, length, dx, dy, alignFlags);
	}

	@Override
	public int getFont() {
		return paintMode;
	}

	@Override
	public void setFont(int mode) {
		this.paintMode = mode;
	}

	@Override
	public void setParameter(int id, int data) {
		// Ids 1 to 3 are forwarded to the renderer; any other id is ignored.
		switch (id) {

			case 1:
				renderer.setAlphaFlag(data);
				break;

			case 2:
				renderer.setPendingFlags(data);
				break;

			case 3:
				renderer.setPendingMode(data);
				break;

		}
	}

	@Override
	public void drawImageAt(int spriteHandle, int dx, int dy, int flags) {

		RenderSettings settings = renderer.acquireTexture(spriteHandle);

		int w = settings.width;
		int h = settings.height;

		if ((flags & 1) != 0) {
			dx -= (w >> 1);
		} else if ((flags & 8) != 0) {
			dx -= w;
		}

		if ((flags & 2) != 0) {
			dy -= (h >> 1);
		} else if ((flags & 0x20) != 0) {
			dy -= h;
		}

		clipAndDraw(spriteHandle, dx, dy, w, h, 0, 0, w, h, 0);
	}

	@Override
	public Canvas getCanvas() {
		return owner;
	}

	@Override
	public void drawLine(int x0, int y0, int x1, int y1) {
		int rl, rt, rr, rb;

		int ofsx = translation.x;
		int ofsy = translation.y;

		rl = x0 + ofsx;
		rr = x1 + ofsx;

		rt = y0 + ofsy;
		rb = y1 + ofsy;

		int al = clipRect.left + ofsx;
		int at = clipRect.top + ofsy;
		int ar = clipRect.right + ofsx;
		int ab = clipRect.bottom + ofsy + 1;

		/* Vertical line. */
		if (rl == rr) {
			// Endpoints are ordered first so the one-pixel extension below lands on the far end.
			if (rt > rb) {
				int tmp = rt;
				rt = rb;
				rb = tmp;
			}
			// The end becomes exclusive, so a line from y 2 to y 4 covers three pixels.
			++rb;

			/* Outside the future clip area. */
			if (rr < al || rl > ar || rt > ab || rb < at) {
				return;
			}

			/* Crop only the upper and lower bounds of the line. */
			if (rt < at) {
				rt = at;
			}

			if (rb > ab) {
				rb = ab;
			}
		}

		/* Horizontal line. */
		if (rt == rb) {
			if (rl > rr) {
				int tmp = rl;
				rl = rr;
				rr = tmp;
			}
			++rr;

			/* Outside the future clip area. */
			if (rb < at || rt > ab || rl > ar || rr < al) {
				return;
			}

			/* Crop only the left and right-hand sides of the line. */
			if (rl < al) {
				rl = al;
			}

			if (rr > ar) {
				rr = ar;
			}
		}

		// set points that will draw the line
		pointA.set(rl, rt, 0);
		pointB.set(rr, rb, 0);

		// A line that is neither vertical nor horizontal matches neither branch and is sent
		// uncropped.
		renderer.drawLine(pointA, pointB, color);

	}

	@Override
	public void pushTranslation() {
		// Saves the absolute origin; popTranslation restores it through translateTo.
		translationStack[translationDepth * 2] = translation.x;
		translationStack[translationDepth * 2 + 1] = translation.y;
		++translationDepth;
	}

	@Override
	public void drawRectOutline(int left, int top, int right, int bottom) {

		Rect cachedRect = Rect.obtain();
		cachedRect.set(left, top, right, bottom);
		cachedRect.intersectWith(clipRect);

		if (!cachedRect.isEmpty()) {

			// The edges go straight to the renderer rather than through drawLine, so the rectangle
			// is clipped and translated here.
			cachedRect.offsetBy(translation);

			int x0 = cachedRect.left;
			int y0 = cachedRect.top;
			int width = cachedRect.width();
			int height = cachedRect.height();

			final Vec3 vec0 = engine.Vec3.obtain();
			final Vec3 vec1 = engine.Vec3.obtain();

			vec0.set(x0, y0, 0);
			// The top edge runs one pixel past the right corner and the bottom edge one pixel past
			// the left corner.
			vec1.set(x0 + width + 1, y0, 0);
			renderer.drawLine(vec0, vec1, color);

			vec1.set(x0, y0 + height, 0);
			renderer.drawLine(vec0, vec1, color);

			vec0.set(x0 + width, y0 + height, 0);
			vec1.set(x0 + width, y0, 0);
			renderer.drawLine(vec0, vec1, color);

			vec1.set(x0 - 1, y0 + height, 0);
			renderer.drawLine(vec0, vec1, color);

			engine.Vec3.release(vec1);
			engine.Vec3.release(vec0);

		}

		Rect.release(cachedRect);

	}

	@Override
	public void popTranslation() {
		if (translationDepth <= 0) {
			// Depth zero only traces a warning; the decrement then makes the index negative and
			// the read below throws.
			Tracer.traceAt("popTranslation() without stored translation (needs pushTranslation() " +
			        "before)!", 0);
		}
		--translationDepth;
		// Restores the absolute origin through translateTo, which shifts the clip back as well.
		translateTo(translationStack[translationDepth * 2], translationStack[translationDepth * 2 + 1]);
	}

	@Override
	public void drawFrame(int mode, int dx, int dy, int frame) {
		short w, h, rows;
		int rx, ry;

		short[] entries = ResourceStore.getEntries();
		int off = mode * 7;

		int spriteHandle = entries[off + 0];

		int w0 = entries[off + 4];
		int h0 = entries[off + 5];
		int rows0 = entries[off + 6];

		int ofsx = dx - entries[off + 2];
		int ofsy = dy - entries[off + 3];

		w = (short) w0;
		h = (short) h0;

		rows = (short) rows0;
		rx = rows == 1 ? 0 : frame % rows;
		ry = rows == 1 ? frame : frame / rows;

		clipAndDraw(spriteHandle, ofsx, ofsy, w, h, rx * w, ry * h, w, h, 0);
	}

	@Override
	public void saveClip() {
		// The clip is saved as numbers in the current local frame, so restoreClip does not undo a
		// translate made in between.
		clipStack[stackDepth * 4] = clipRect.left;
		clipStack[stackDepth * 4 + 1] = clipRect.top;
		clipStack[stackDepth * 4 + 2] = clipRect.right;
		clipStack[stackDepth * 4 + 3] = clipRect.bottom;
		++stackDepth;
	}

	@Override
	public void restoreClip() {
		// Without a matching saveClip the depth goes negative and the read throws.
		--stackDepth;
		clipRect.left = clipStack[stackDepth * 4];
		clipRect.top = clipStack[stackDepth * 4 + 1];
		clipRect.right = clipStack[stackDepth * 4 + 2];
		clipRect.bottom = clipStack[stackDepth * 4 + 3];
	}

	@Override
	public void fillRect(int left, int top, int right, int bottom) {

		Rect cachedRect = Rect.obtain();
		cachedRect.set(left, top, right, bottom);
		cachedRect.intersectWith(clipRect);

		if (!cachedRect.isEmpty()) {

			cachedRect.offsetBy(translation);
			renderer.drawQuad(cachedRect.left, cachedRect.top, cachedRect.width(),
			        cachedRect.height(), color);

		}

		Rect.release(cachedRect);

	}

	@Override
	public int getAlpha() {
		return alpha;
	}

	@Override
	public Point getTranslation() {
		// Returns the live origin object, so changing it moves later draws without shifting the
		// clip.
		return translation;
	}

	@Override
	public void flush() {
		renderer.resetBatchers();
	}
}
