/*
 * Extends DelegatingGraphics with two image kinds: type 4 resources are int pixel arrays drawn
 * with MidpProxy.drawRgb, and type 1 resources are sprites drawn by region. Rotated images are
 * rendered in software into a square pixel buffer, created on the first rotated draw, whose window
 * follows the drawing on the canvas. Each rotated draw maps buffer pixels back to the source,
 * blends them in and grows a dirty rectangle. That rectangle reaches the canvas only when a later
 * draw no longer fits the window or flush is called.
 */
package core.graphics;

import core.proxies.midp20.MidpProxy;
import engine.GameCanvas;
import engine.Point;
import engine.Rect;
import engine.ResourceStore;
import render3d.math.FixedMath;

public class MIDP20Graphics
extends DelegatingGraphics {

    private int[] pixels;
    private int tileSize;
    /**
     * Part of the buffer, in canvas coordinates, holding blended pixels not yet drawn to the
     * canvas. renderRegion keeps it inside cacheRect.
     */
    private Rect dirtyRegion;
    /**
     * Canvas position of the buffer. It stays tileSize square, and only its origin moves.
     */
    private Rect cacheRect;
    private Rect viewRect;
    private Rect tileRect;
    /**
     * Inverse rotation: rows 0 and 1 are the per-axis steps and row 2 is the offset, all scaled by
     * 1024 until drawTransformedPixels shifts the offset.
     */
    private int[][] transform = new int[3][2];

    @Override
    public void flush() {
        this.flushCache();
    }

    @Override
    public void drawTile(int frame, int x, int y, int palette, int anchor, int scale) {
    }

    @Override
    public void drawImageRegion(int imageId, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
    }

    @Override
    public void drawImageFrame(int imageId, int x, int y, int fx, int fy, int fw, int fh) {
        int type = ResourceStore.getType(imageId);
        if (type == 4) {
            int imageWidth = ResourceStore.getBaseWidth(imageId);
            MidpProxy.drawRgb(this.target, ResourceStore.getInts(imageId), x, y, fx, fy, fw, fh, imageWidth, true);
        } else if (type == 1) {
            this.target.drawRegion(ResourceStore.getSprite(imageId), fx, fy, fw, fh, 0, x, y, 20);
        }
    }

    /**
     * Type 4 pixel arrays get the anchor applied here, so width 20 with anchor 1 starts at x - 10.
     * Other types go to the canvas with the anchor unchanged.
     */
    @Override
    public void drawImageAt(int imageId, int x, int y, int anchor) {
        if (ResourceStore.getType(imageId) == 4) {
            int width = ResourceStore.getBaseWidth(imageId);
            int height = ResourceStore.getBaseHeight(imageId);
            int drawX = x;
            int drawY = y;
            if ((anchor & 1) != 0) {
                drawX -= width >> 1;
            } else if ((anchor & 8) != 0) {
                drawX -= width;
            }
            if ((anchor & 2) != 0) {
                drawY -= height >> 1;
            } else if ((anchor & 32) != 0) {
                drawY -= height;
            }
            MidpProxy.drawRgb(this.target, ResourceStore.getInts(imageId), drawX, drawY, 0, 0, width, height, width, true);
            return;
        }
        this.target.drawImage(ResourceStore.getSprite(imageId), x, y, anchor);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        super.fillRect(x, y, width, height);
    }

    @Override
    public void drawRotatedImage(int imageId, int cx, int cy, int flipFlags, int angle) {
        if (this.tileSize == 0) {
            this.initBuffers();
        }
        Point sinCos = Point.obtain();
        // x and y are used below as cosine and sine scaled by 1024, hence the >> 10.
        FixedMath.sinCos(angle, sinCos);
        int alignedCos = sinCos.x;
        int alignedSin = sinCos.y;
        Point.release(sinCos);
        int srcWidth = ResourceStore.getBaseWidth(imageId);
        int srcHeight = ResourceStore.getBaseHeight(imageId);
        int srcDiagonalSq = srcWidth * srcWidth + srcHeight * srcHeight;
        // side of the square that holds the image at any angle: its diagonal, plus one
        int paddedSize = FixedMath.sqrtFixedInt(srcDiagonalSq << 10) + 1024 >> 10;
        int dx = 0;
        int dy = 0;
        // Flag bits move the pivot from the image center by half a side (4 or 8 horizontally, 0x10
        // or 0x20 vertically), and that offset is rotated too. With cosine 1024, sine 0, width 40
        // and bit 4, the image center lands at cx + 20.
        if ((flipFlags & 4) != 0) {
            dx += srcWidth >> 1;
        } else if ((flipFlags & 8) != 0) {
            dx -= srcWidth >> 1;
        }
        if ((flipFlags & 0x10) != 0) {
            dy += srcHeight >> 1;
        } else if ((flipFlags & 0x20) != 0) {
            dy -= srcHeight >> 1;
        }
        int rotX = (cx + (dx * alignedCos - dy * alignedSin >> 10));
        int rotY = (cy + (dx * alignedSin + dy * alignedCos >> 10));
        if (this.renderCentered(rotX, rotY, paddedSize)) {
            int[] pixelData = ResourceStore.getInts(imageId);
            this.drawRotatedSprite(pixelData, srcWidth, srcHeight, paddedSize, alignedCos, alignedSin, rotX, rotY);
        }
    }

    private void drawRotatedSprite(int[] src, int srcWidth, int srcHeight, int size, int cosTheta, int sinTheta, int destX, int destY) {
        int x1 = destX - this.cacheRect.left;
        int y1 = destY - this.cacheRect.top;
        this.tileRect.set(x1 - (size >> 1), y1 - (size >> 1), size, size);
        // inverse rotation from buffer coordinates to image coordinates
        this.transform[0][0] = cosTheta;
        this.transform[0][1] = -sinTheta;
        this.transform[1][0] = sinTheta;
        this.transform[1][1] = cosTheta;
        // Adding srcWidth << 9, which is half the width at scale 1024, maps the buffer point (x1,
        // y1) to the image center.
        this.transform[2][0] = -x1 * cosTheta - y1 * sinTheta + (srcWidth << 9);
        this.transform[2][1] = x1 * sinTheta - y1 * cosTheta + (srcHeight << 9);
        this.drawTransformedPixels(src, this.transform, this.tileRect, srcWidth, srcHeight);
    }

    // Maps each buffer pixel back into the source image and alpha-blends it into the buffer.
    private void drawTransformedPixels(int[] src, int[][] m, Rect bounds, int srcWidth, int srcHeight) {
        // Works in 1/64-pixel units and samples each buffer pixel at its center (+32). A
        // 1024-scaled matrix times 64-scaled positions gives 16.16 fixed point, hence the offset's
        // << 6 and the >>> 16 below. The shift changes m in place, and drawRotatedSprite rebuilds
        // it on every call.
        bounds.clipTo(0, 0, this.tileSize, this.tileSize);
        m[2][0] = m[2][0] << 6;
        m[2][1] = m[2][1] << 6;
        int currentY = (bounds.top << 6) + 32;
        int endY = (bounds.bottom << 6) + 32;
        int startX = (bounds.left << 6) + 32;
        int endX = (bounds.right << 6) + 32;
        int tx = this.transform[0][0] * startX + this.transform[1][0] * currentY + this.transform[2][0];
        int ty = this.transform[0][1] * startX + this.transform[1][1] * currentY + this.transform[2][1];
        int sdx = this.transform[0][0] << 6;
        int tdx = this.transform[0][1] << 6;
        int sdy = this.transform[1][0] << 6;
        int tdy = this.transform[1][1] << 6;
        int pixelWidth = this.tileSize;
        int[] buffer = this.pixels;
        while (currentY != endY) {
            int bufIndex = (currentY >> 6) * pixelWidth + (startX >> 6);
            int rowTy = ty;
            int rowTx = tx;
            int dx = startX;
            while (dx != endX) {
                // The unsigned shift turns negative coordinates into huge ones, so the single <
                // check below rejects both sides of the image.
                int x = rowTx >>> 16;
                int y = rowTy >>> 16;
                if (x < srcWidth && y < srcHeight) {
                    int srcPixel = src[x + y * srcWidth];
                    int srcAlpha = srcPixel & 0xFF000000;
                    // An opaque source pixel replaces the buffer pixel, zero alpha is skipped, and
                    // an empty buffer pixel takes the source as is. Otherwise the channels blend
                    // and the new alpha is a + (dstA*(255-a) >> 8). For a = 128, source green
                    // 0xFF00 over green 0 gives 0x7F00.
                    if (srcAlpha == -16777216) {
                        buffer[bufIndex] = srcPixel;
                    } else if (srcAlpha != 0) {
                        int dstPixel = buffer[bufIndex];
                        int dstAlpha = dstPixel & 0xFF000000;
                        if (dstAlpha == 0) {
                            buffer[bufIndex] = srcPixel;
                        } else {
                            int alpha = srcAlpha >>> 24;
                            int invAlpha = 255 - alpha;
                            int green = ((srcPixel & 0xFF00) * alpha + (dstPixel & 0xFF00) * invAlpha) >> 8 & 0xFF00;
                            int rb = ((srcPixel & 0xFF00FF) * alpha + (dstPixel & 0xFF00FF) * invAlpha) >> 8 & 0xFF00FF;
                            buffer[bufIndex] = green | rb | (((dstAlpha >>> 24) * (255 - alpha) >> 8) + alpha) << 24;
                        }
                    }
                }
                rowTx += sdx;
                rowTy += tdx;
                ++bufIndex;
                dx += 64;
            }
            tx += sdy;
            ty += tdy;
            currentY += 64;
        }
    }

    private void clearPixels(int x, int y, int width, int height) {
        int pixelWidth = this.tileSize;
        int[] buffer = this.pixels;
        int endX = x + width;
        int endY = y + height;
        int rowY = y;
        while (rowY < endY) {
            int bufIndex = x + rowY * pixelWidth;
            int dx = x;
            while (dx < endX) {
                buffer[bufIndex] = 0;
                ++dx;
                ++bufIndex;
            }
            ++rowY;
        }
    }

    private boolean renderCentered(int x, int y, int size) {
        int halfSize = size >> 1;
        return this.renderRegion(x - halfSize, y - halfSize, size, size);
    }

    /**
     * When the region overlaps the clip, the window is first recentered, which works only when
     * nothing is pending. If it still does not contain the region, pending pixels are flushed and
     * the now free window is recentered. The dirty area then grows by the region, cut to the
     * window.
     */
    private boolean renderRegion(int x, int y, int width, int height) {
        this.viewRect.left = x;
        this.viewRect.top = y;
        this.viewRect.right = x + width;
        this.viewRect.bottom = y + height;
        if (this.clipBounds.overlaps(this.viewRect)) {
            this.updateCache(this.viewRect);
            if (!this.cacheRect.containsRect(this.viewRect)) {
                this.flushCache();
                this.updateCache(this.viewRect);
            }
            this.dirtyRegion.unionWith(this.viewRect);
            this.dirtyRegion.intersectWith(this.cacheRect);
            return true;
        }
        return false;
    }

    // Recenters the cache window on the region while nothing is pending.
    private void updateCache(Rect region) {
        if (this.dirtyRegion.isEmpty()) {
            int cw = this.cacheRect.width();
            int ch = this.cacheRect.height();
            // With a 200-pixel window and a 50-pixel region at left 300, the window starts at 300
            // - 75 = 225.
            int cx = region.left - (cw - region.width() >> 1);
            int cy = region.top - (ch - region.height() >> 1);
            this.cacheRect.set(cx, cy, cw, ch);
        }
    }

    private void flushCache() {
        // The tileSize check lets flush run before initBuffers, while dirtyRegion is still null.
        if (this.tileSize <= 0 || this.dirtyRegion.isEmpty()) return;
        int destX = this.dirtyRegion.left;
        int destY = this.dirtyRegion.top;
        int srcX = destX - this.cacheRect.left;
        int srcY = destY - this.cacheRect.top;
        int width = this.dirtyRegion.width();
        int height = this.dirtyRegion.height();
        // The buffer is tileSize wide, so that is the scanline length. The drawn area is cleared
        // afterwards so later blends start from empty pixels.
        MidpProxy.drawRgb(this.getCanvas(), this.pixels, destX, destY, srcX, srcY, width, height, this.tileSize, true);
        this.clearPixels(srcX, srcY, width, height);
        this.dirtyRegion.setEmpty();
    }

    private void initBuffers() {
        this.dirtyRegion = new Rect();
        this.cacheRect = new Rect();
        this.viewRect = new Rect();
        this.tileRect = new Rect();
        GameCanvas canvas = GameCanvas.instance();
        // Half the larger canvas side: a 240x320 canvas gives a 160x160 buffer of 25600 ints.
        this.tileSize = Math.max(canvas.getWidth(), canvas.getHeight()) >> 1;
        this.cacheRect.set(0, 0, this.tileSize, this.tileSize);
        this.pixels = new int[this.tileSize * this.tileSize];
    }
}
