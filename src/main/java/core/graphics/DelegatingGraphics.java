/*
 * Implements the image and shape primitives of BaseGraphics by passing each one straight to the
 * bound canvas, with images fetched as sprites from ResourceStore. Rotated images, tiles and
 * scaled regions are accepted and draw nothing.
 */
package core.graphics;

import engine.ResourceStore;

public class DelegatingGraphics
extends BaseGraphics {

    @Override
    public void drawRotatedImage(int imageId, int x, int y, int anchor, int rotationAngle) {
    }

    @Override
    public void drawTile(int frame, int x, int y, int palette, int anchor, int scale) {
    }

    /**
     * Shows one frame by clipping the canvas to the destination and drawing the whole image
     * shifted back by the frame origin. Frame (32, 16) at (100, 50) puts the image at (68, 34).
     * The tracked clip is then put back on the canvas.
     */
    @Override
    public void drawImageFrame(int imageId, int x, int y, int fx, int fy, int fw, int fh) {
        this.target.clipRect(x, y, fw, fh);
        this.target.drawImage(ResourceStore.getSprite(imageId), x - fx, y - fy, 20);
        this.target.setClip(this.clipBounds.left, this.clipBounds.top, this.clipBounds.width(), this.clipBounds.height());
    }

    @Override
    public void drawImageRegion(int imageId, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
    }

    @Override
    public void drawImageAt(int imageId, int x, int y, int anchor) {
        this.target.drawImage(ResourceStore.getSprite(imageId), x, y, anchor);
    }

    @Override
    public void drawLine(int x0, int y0, int x1, int y1) {
        this.target.drawLine(x0, y0, x1, y1);
    }

    @Override
    public void drawRectOutline(int x, int y, int w, int h) {
        this.target.drawRect(x, y, w, h);
    }

    @Override
    public void fillRect(int x, int y, int w, int h) {
        this.target.fillRect(x, y, w, h);
    }
}
