/*
 * Drawing state lasts between calls: colour, alpha, font, translation and clip, each readable back
 * through a getter. pushTranslation with popTranslation, and saveClip with restoreClip, pair up
 * around such changes. In drawWrappedText's pairs, {2, 0, 5, 6, 4} holds two lines: characters 0
 * to 4 and 6 to 9.
 */
package core.graphics;

import engine.Point;
import engine.Rect;
import engine2.Canvas;

/**
 * The 2D drawing surface the game and the UI draw on: the canvas-backed BaseGraphics family and
 * the GL-backed GlesGraphics. Image and sprite ids are ResourceStore slots; anchors are MIDP
 * anchor bits.
 */
public interface Graphics {

    Rect getClipBounds();

    void setAlpha(int alpha);

    int getAlpha();

    /** Moves the origin to the absolute position (x, y). */
    void translateTo(int x, int y);

    void setParameter(int id, int value);

    void drawSprite(int spriteId, int x, int y);

    void setAttribute(int id, Object value);

    /** Draws the lines of a text; pairs holds the line count, then (start, length) per line. */
    void drawWrappedText(int textId, short[] pairs, int x, int y, int anchor);

    void bindTarget(Canvas canvas);

    /** Narrows the clip saved by saveClip to the box; false when nothing is left. */
    boolean intersectsClip(int x, int y, int w, int h);

    int getColor();

    /** Returns the previous color. */
    int setColor(int color);

    /**
     * Moves the origin relative to where it is, unlike translateTo.
     */
    void translate(int x, int y);

    void setClipRect(int x, int y, int w, int h);

    void drawAligned(int spriteId, int x, int y, int frame, int anchor);

    void drawFrame(int spriteId, int x, int y, int frame);

    int getFont();

    void setFont(int fontId);

    void pushTranslation();

    void popTranslation();

    void saveClip();

    void restoreClip();

    void flush();

    void drawString(int textId, int x, int y, int anchor);

    Point getTranslation();

    Canvas getCanvas();

    void drawRotatedImage(int imageId, int x, int y, int anchor, int angle);

    void drawTile(int frame, int x, int y, int palette, int anchor, int scale);

    void drawImageFrame(int imageId, int x, int y, int fx, int fy, int fw, int fh);

    void drawImageRegion(int imageId, int x, int y, int w, int h, int sx, int sy, int sw, int sh);

    void drawImageAt(int imageId, int x, int y, int anchor);

    void drawLine(int x0, int y0, int x1, int y1);

    void drawRectOutline(int x, int y, int w, int h);

    void fillRect(int x, int y, int w, int h);
}
