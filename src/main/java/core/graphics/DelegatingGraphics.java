package core.graphics;

import engine.ResourceStore;

/**
 * Draws straight through the canvas. Rotated, tile and region draws do nothing.
 */
public class DelegatingGraphics
extends BaseGraphics {

    @Override
    public void drawRotatedImage(int imageId, int x, int y, int anchor, int rotationAngle) {
    }

    @Override
    public void drawTile(int xt, int yt, int tw, int th, int tile, int tilesYX) {
    }

    @Override
    public void drawImageFrame(int imageId, int x, int y, int fx, int fy, int fw, int fh) {
        // The whole image is drawn shifted under a frame-sized clip, so only the frame shows.
        // clipRect only narrows, so the stored clip is put back afterwards.
        this.target.clipRect((int)x, (int)y, (int)fw, (int)fh);
        this.target.drawImage(ResourceStore.getSprite((int)imageId), (int)(x - fx), (int)(y - fy), (int)20);
        this.target.setClip((int)this.clipBounds.left, (int)this.clipBounds.top, (int)this.clipBounds.width(), (int)this.clipBounds.height());
    }

    @Override
    public void drawImageRegion(int fx, int fy, int fw, int fh, int transform, int x, int y, int w, int h) {
    }

    @Override
    public void drawImageAt(int imageId, int x, int y, int anchor) {
        // The anchor is passed to the canvas unchanged.
        this.target.drawImage(ResourceStore.getSprite((int)imageId), (int)x, (int)y, (int)anchor);
    }

    @Override
    public void drawLine(int x, int y, int width, int height) {
        this.target.drawLine((int)x, (int)y, (int)width, (int)height);
    }

    @Override
    public void drawRectOutline(int x, int y, int w, int h) {
        this.target.drawRect((int)x, (int)y, (int)w, (int)h);
    }

    @Override
    public void fillRect(int x, int y, int w, int h) {
        this.target.fillRect((int)x, (int)y, (int)w, (int)h);
    }
}
