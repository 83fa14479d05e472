/*
 * Turns each engine tick into a request-and-wait: onTick requests a present on the engine's
 * playback, wakes the renderer, and returns once the request has been cleared. Subclasses draw
 * through getPlaybackCanvas, which is the same canvas the renderer presents.
 */
package game.scene;

import engine2.Canvas;
import engine2.GameEngine;
import engine2.Displayable;
import engine2.RenderHost;

/**
 * A screen that hands its frame to the engine's render host and waits until it is shown.
 * Nothing in this class stores the streaming flag.
 */
public abstract class FrameDevice extends Displayable {
    
    protected FrameDevice(boolean streaming) {
    }

    /**
     * Sets the request flag on the engine's playback, wakes the engine and
     * yields until the playback is no longer busy.
     */
    public void flushFrame(int x, int y, int w, int h) {
        RenderHost playback = GameEngine.instance.playback;
        if (playback != null) {
            // The flag is set before the wake so that the renderer's present sees the request.
            playback.setRequested(true);
            // When onTick runs on the renderer thread, wakeUp presents at once and clears the
            // flag, so the loop below exits without spinning.
            GameEngine.instance.wakeUp();
            try {
                // Spins on Thread.yield with no timeout, so the calling thread is held until the
                // playback clears its busy state.
                while (playback.isBusy()) {
                    Thread.yield();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    @Override
    public void onTick(Canvas canvas) {
        // Each tick blocks in flushFrame until the playback is idle.
        flushFrame();
    }

    /**
     * Calls flushFrame over the full width and height.
     */
    public void flushFrame() {
        // Width and height come from the current canvas and are 0 while none exists.
        flushFrame(0, 0, getWidth(), getHeight());
    }



    /**
     * Returns the canvas of the engine's playback, or null on failure.
     */
    protected Canvas getPlaybackCanvas() {
        // A null playback or any failure in getCanvas gives null rather than an exception.
        try {
            return GameEngine.instance.playback.getCanvas();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
