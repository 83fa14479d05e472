/*
 * Carries MIDP display calls over to the engine: flushGraphics hands a finished frame to the
 * render host and blocks until it is taken, drawRgb turns MIDP's source position into an array
 * offset, and setCurrent puts the game's touch view back on the display.
 */
package core.proxies.midp20;

import engine.GameCanvas;
import engine.GameLoop;
import engine2.Canvas;
import engine2.GameEngine;
import engine2.Displayable;
import engine2.RenderHost;

/**
 * The MIDP calls the game makes on the display layer.
 */
public final class MidpProxy {

    private MidpProxy() {
    }

    /**
     * Shows the frame drawn on the device's canvas, MIDP flushGraphics style: when the device is
     * the shown one, asks the render host for the frame and waits until it is on the view.
     */
    public static void flushGraphics(Displayable device) {
        if (device != null && device == GameEngine.current) {
            RenderHost playback = GameEngine.renderHost;
            playback.setRequested(true);
            GameEngine.instance.wakeUp();
            // Spins with yields until the host is no longer busy; a device that is not the current
            // one returns at once with nothing shown.
            while (playback.isBusy()) {
                Thread.yield();
            }
        }
    }

    /**
     * Draws a width x height block of ARGB pixels that starts at (srcX, srcY) in rgb, whose rows
     * are scanlength apart, at (x, y).
     */
    public static void drawRgb(Canvas canvas, int[] rgb, int x, int y, int srcX, int srcY, int width, int height, int scanlength, boolean alpha) {
        // Example: srcX 3, srcY 2 and scanlength 100 start at offset 203.
        canvas.drawRGB(rgb, srcY * scanlength + srcX, scanlength, x, y, width, height, alpha);
    }

    /**
     * Shows the loop's touch input again and puts the render host's view on the screen.
     */
    public static void setCurrent(GameLoop loop) {
        GameEngine.forBridge(loop.getBridge()).setCurrent(GameCanvas.getTouchInput());
    }
}
