/*
 * Forwards the platform's input and lifecycle callbacks to one GameCanvas. Key presses and
 * releases, pointer down, drag and up, showing, hiding and size changes each become one call on
 * the canvas registered through attachCanvas. Every handler checks that canvas for null, so events
 * that arrive before attachCanvas are dropped. getRenderTarget exposes the device's own canvas for
 * drawing, and onTick does no work.
 */
package core.canvas.midp20;

import engine.CanvasBridge;
import engine.GameCanvas;
import engine2.Canvas;
import game.scene.FrameDevice;

public class CanvasMIDP20GameTouchscreen
extends FrameDevice
implements CanvasBridge {

    /**
     * Null until attachCanvas runs. Each later call replaces it, so only the latest canvas
     * receives events.
     */
    private GameCanvas listener;

    public CanvasMIDP20GameTouchscreen() {
        super(false);
        setTouchEnabled(true);
    }

    @Override
    public void attachCanvas(GameCanvas canvas) {
        this.listener = canvas;
        // Seeds the canvas with the current size, so it holds one before the first
        // sizeChanged call.
        canvas.setPendingSize(getPointerX(), getPointerY());
    }

    @Override
    protected void keyPressed(int keyCode) {
        if (this.listener != null) {
            this.listener.onKeyPressed(keyCode);
        }
    }

    @Override
    protected void pointerPressed(int x, int y) {
        if (this.listener != null) {
            // Pointer callbacks map one to one onto touch entries: down here, drag and up below,
            // with the coordinates passed on unchanged.
            this.listener.addTouchDown(x, y);
        }
    }

    @Override
    public Canvas getRenderTarget() {
        return getCanvas();
    }

    @Override
    public void onTick(Canvas canvas) {
    }

    @Override
    protected void keyReleased(int keyCode) {
        if (this.listener != null) {
            this.listener.onKeyReleased(keyCode);
        }
    }

    @Override
    protected void pointerDragged(int x, int y) {
        if (this.listener != null) {
            this.listener.addTouchDrag(x, y);
        }
    }

    @Override
    protected void pointerReleased(int x, int y) {
        if (this.listener != null) {
            this.listener.addTouchUp(x, y);
        }
    }

    @Override
    public void onShow() {
        if (this.listener != null) {
            this.listener.resumeIfPaused();
        }
    }

    @Override
    public void onHide() {
        if (this.listener != null) {
            this.listener.pauseIfRunning();
        }
    }

    @Override
    protected void sizeChanged(int width, int height) {
        // Size changes only update the pending size. They queue no touch event.
        if (this.listener != null) {
            this.listener.setPendingSize(width, height);
        }
    }
}
