package engine;

import engine2.Canvas;

/**
 * The touch input object implements this as well as Displayable, because GameCanvas casts one to
 * the other.
 */
public interface CanvasBridge {
    Canvas getRenderTarget();

    void attachCanvas(GameCanvas owner);
}
