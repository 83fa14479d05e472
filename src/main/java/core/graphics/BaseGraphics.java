/*
 * Keeps its own copy of the drawing state (color, font, translation and clip) next to a bound
 * Canvas and mirrors each change onto that canvas, so callers can read the state back without
 * asking the canvas. bindTarget must run before any drawing, since it supplies the canvas and
 * seeds the copy from it. Clips and translations are saved on eight-deep stacks of reused objects.
 * Text goes to the canvas font or to BitmapFont, chosen per call by StringResources.hasFont.
 * Sprite frames are found through seven-short records, and image and shape drawing is left to
 * subclasses.
 */
package core.graphics;

import engine.Point;
import engine.Rect;
import engine.ResourceStore;
import engine2.Canvas;
import engine2.Font;
import app.text.StringResources;

public abstract class BaseGraphics
implements Graphics {

    /**
     * Static and shared by all instances. resetPool replaces it with a fresh array of eight empty
     * slots.
     */
    protected static Graphics[] pool = new Graphics[8];
    protected Canvas target;
    protected Rect clipBounds = new Rect();
    protected Point translation = new Point();
    /**
     * Eight preallocated Rects reused through copyFrom. saveClip and restoreClip must pair up and
     * nest at most eight deep, since a ninth save runs past the array.
     */
    private Rect[] clipStack;
    private int stackDepth;
    protected int color;
    protected int fontId;
    private Point[] translationStack;
    private int transformDepth;

    public BaseGraphics() {
        this.color = -1;
        this.clipStack = new Rect[8];
        for (int i = 0; i < 8; ++i) {
            this.clipStack[i] = new Rect();
        }
        this.translationStack = new Point[8];
        for (int i = 0; i < 8; ++i) {
            this.translationStack[i] = new Point();
        }
    }

    public static void resetPool() {
        pool = null;
        pool = new Graphics[8];
    }

    @Override
    public Rect getClipBounds() {
        return this.clipBounds;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void translateTo(int x, int y) {
        // Absolute translation expressed as a relative move. For example, going from (10,5) with
        // translateTo(30,5) moves by (20,0).
        this.translate(x - this.translation.x, y - this.translation.y);
    }

    @Override
    public void drawSprite(int spriteId, int x, int y) {
        this.drawImageAt(spriteId, x, y, 20);
    }

    @Override
    public void setAttribute(int id, Object value) {
    }

    /**
     * pairs[0] is the line count, followed by one start,length pair per line into the string. Bits
     * 0x20 or 0x40 put the last line at startY, and bit 2 centers the block. With 3 lines of
     * height 10 and startY 100, bit 0x20 draws at 80, 90 and 100, and bit 2 draws at 90, 100 and
     * 110. Empty lines are not drawn but still take up a line of height.
     */
    @Override
    public final void drawWrappedText(int textId, short[] pairs, int x, int startY, int anchor) {
        if (pairs == null) {
            this.drawString(textId, x, startY, anchor);
            return;
        }
        short pairCount = pairs[0];
        int lineHeight = StringResources.getFontHeight(this.fontId);
        int currentY = startY;
        if ((anchor & 0x60) != 0) {
            currentY -= (pairCount - 1) * lineHeight;
        } else if ((anchor & 2) != 0) {
            currentY -= (pairCount - 1) * lineHeight / 2;
        }
        int idx = 1;
        int i = 0;
        while (i < pairCount) {
            short start = pairs[idx + 0];
            short len = pairs[idx + 1];
            if (len > 0) {
                this.drawStringRun(textId, start, len, x, currentY, anchor);
            }
            currentY += lineHeight;
            idx += 2;
            ++i;
        }
    }

    /**
     * Seeds the tracked clip and translation from the canvas, so later saves, intersections and
     * translateTo work from what the canvas already has.
     */
    @Override
    public void bindTarget(Canvas canvas) {
        this.target = canvas;
        this.clipBounds.set(canvas.getClipX(), canvas.getClipY(), canvas.getClipWidth(), canvas.getClipHeight());
        this.translation.setXY(canvas.getTranslateX(), canvas.getTranslateY());
    }

    /**
     * Starts from the clip on top of the save stack, not the current one, so a saveClip must come
     * first. The narrowed clip replaces the current one here and on the canvas until restoreClip
     * runs. Returns false when none of the rectangle is visible.
     */
    @Override
    public boolean intersectsClip(int x, int y, int w, int h) {
        this.clipBounds.copyFrom(this.clipStack[this.stackDepth - 1]);
        this.clipBounds.clipTo(x, y, w, h);
        this.target.setClip(this.clipBounds.left, this.clipBounds.top, this.clipBounds.width(), this.clipBounds.height());
        return !this.clipBounds.isEmpty();
    }

    @Override
    public int getColor() {
        return this.color;
    }

    @Override
    public int setColor(int color) {
        int old = this.color;
        this.color = color;
        this.target.setColor(color);
        return old;
    }

    /**
     * The clip is shifted the opposite way, so it stays on the same screen pixels in the new
     * coordinates. A clip at left 0 becomes left -10 after translate(10, 0).
     */
    @Override
    public void translate(int x, int y) {
        this.translation.translate(x, y);
        this.clipBounds.offset(-x, -y);
        this.target.translate(x, y);
    }

    @Override
    public final void setClipRect(int x, int y, int width, int height) {
        this.clipBounds.set(x, y, width, height);
        this.target.setClip(x, y, width, height);
    }

    /**
     * Reads the width and height from shorts 4 and 5 of the sprite record and shifts the origin by
     * the anchor bits. Bit 1 centers and bit 8 right-aligns horizontally; bit 2 centers and bit
     * 0x20 bottom-aligns vertically. For w 16 and h 20 with anchor 1|0x20 at (50, 40), the frame
     * is drawn at (42, 20).
     */
    @Override
    public void drawAligned(int spriteId, int x, int y, int seqId, int anchor) {
        short[] data = ResourceStore.getEntries();
        int base = spriteId * 7;
        short w = data[base + 4];
        short h = data[base + 5];
        int drawX = (anchor & 1) != 0 ? x - (w >> 1) : ((anchor & 8) != 0 ? x - w : x);
        int drawY = (anchor & 2) != 0 ? y - (h >> 1) : ((anchor & 0x20) != 0 ? y - h : y);
        this.drawFrame(spriteId, drawX, drawY, seqId);
    }

    public final void drawStringRun(int textId, int start, int length, int x, int y, int anchor) {
        if (StringResources.hasFont(this.fontId)) {
            this.drawStringInternal(textId, start, length, x, y, anchor);
        } else {
            BitmapFont.drawStringClipped(this, this.fontId, textId, start, length, x, y, anchor);
        }
    }

    @Override
    public int getFont() {
        return this.fontId;
    }

    @Override
    public void setFont(int fontId) {
        this.fontId = fontId;
        Font font = StringResources.getFont(fontId);
        if (font != null) {
            this.target.setFont(font);
        }
    }

    @Override
    public void setParameter(int id, int value) {
    }

    protected void drawStringInternal(int textId, int start, int length, int x, int y, int anchor) {
        // vertical centering is done here, the target draws from the top
        if ((anchor & 2) != 0) {
            y -= this.target.getFont().getHeight() >> 1;
            // Swaps the centering bit 2 for 0x10 after the manual shift. With a 12-pixel font, y
            // moves up by 6.
            anchor = anchor & -3 | 0x10;
        }
        String text = StringResources.getString(textId);
        // The font's color is the text color. The canvas color changes only for
        // this draw.
        int fontColor = StringResources.getFontColor(this.fontId);
        if (this.color != fontColor) {
            this.target.setColor(fontColor);
            this.target.drawSubstring(text, start, length, x, y, anchor);
            this.target.setColor(this.color);
        } else {
            this.target.drawSubstring(text, start, length, x, y, anchor);
        }
    }

    @Override
    public Canvas getCanvas() {
        return this.target;
    }

    @Override
    public void pushTranslation() {
        // Saves only the translation. popTranslation reapplies it through translateTo.
        this.translationStack[this.transformDepth++].copyFrom(this.translation);
    }

    /**
     * Goes through translateTo, so the clip shifts back together with the canvas translation.
     */
    @Override
    public void popTranslation() {
        Point saved = this.translationStack[--this.transformDepth];
        this.translateTo(saved.x, saved.y);
    }

    /**
     * Sprite record layout: short 0 is the image, shorts 2 and 3 are an offset subtracted from the
     * position, shorts 4 and 5 are the frame size, and short 6 is the column count. One column
     * means a vertical strip, so seqId 3 sits at sy 3*fh. Otherwise frames run row by row: seqId 5
     * with 3 columns of 16x16 frames sits at (32, 16).
     */
    @Override
    public void drawFrame(int spriteId, int x, int y, int seqId) {
        short[] data = ResourceStore.getEntries();
        int base = spriteId * 7;
        short imageId = data[base];
        short offsetX = data[base + 2];
        short offsetY = data[base + 3];
        short frameWidth = data[base + 4];
        short frameHeight = data[base + 5];
        short columns = data[base + 6];
        int sx = columns == 1 ? 0 : seqId % columns * frameWidth;
        int sy = columns == 1 ? seqId * frameHeight : seqId / columns * frameHeight;
        this.drawImageFrame(imageId, x - offsetX, y - offsetY, sx, sy, frameWidth, frameHeight);
    }

    @Override
    public void saveClip() {
        this.clipStack[this.stackDepth++].copyFrom(this.clipBounds);
    }

    @Override
    public void flush() {
    }

    @Override
    public final void drawString(int textId, int x, int y, int anchor) {
        if (StringResources.hasFont(this.fontId)) {
            this.drawTextInternal(textId, x, y, anchor);
        } else {
            BitmapFont.drawString(this, this.fontId, textId, x, y, anchor);
        }
    }

    @Override
    public void restoreClip() {
        this.clipBounds.copyFrom(this.clipStack[--this.stackDepth]);
        this.target.setClip(this.clipBounds.left, this.clipBounds.top, this.clipBounds.width(), this.clipBounds.height());
    }

    @Override
    public int getAlpha() {
        return 255;
    }

    protected void drawTextInternal(int textId, int x, int y, int anchor) {
        if ((anchor & 2) != 0) {
            y -= this.target.getFont().getHeight() >> 1;
            anchor = anchor & -3 | 0x10;
        }
        String text = StringResources.getString(textId);
        int fontColor = StringResources.getFontColor(this.fontId);
        if (this.color != fontColor) {
            this.target.setColor(fontColor);
            this.target.drawString(text, x, y, anchor);
            this.target.setColor(this.color);
        } else {
            this.target.drawString(text, x, y, anchor);
        }
    }

    @Override
    public Point getTranslation() {
        return this.translation;
    }
}
