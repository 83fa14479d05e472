/*
 * Checks that CanvasMIDP20GameTouchscreen passes show and hide and pointer callbacks on to an
 * attached TestCanvas: attachCanvas comes first, onHide and onShow switch the canvas's paused
 * state, and every pointer call is appended to the canvas's pointBuffer as a flat triple.
 */
package core.canvas.midp20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.TestCanvas;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CanvasMIDP20GameTouchscreenTest {
    @Test
    public void hidingPausesTheGameAndShowingResumesIt() {
        // Each test builds its own canvas and screen, so the two tests share no state.
        TestCanvas canvas = new TestCanvas();
        CanvasMIDP20GameTouchscreen screen = new CanvasMIDP20GameTouchscreen();
        screen.attachCanvas(canvas);
        screen.onShow();
        assertFalse(canvas.isPaused());
        screen.onHide();
        assertTrue(canvas.isPaused());
        screen.onShow();
        assertFalse(canvas.isPaused());
    }

    @Test
    public void dragAndReleaseReachTheCanvasAsDragAndUp() {
        TestCanvas canvas = new TestCanvas();
        CanvasMIDP20GameTouchscreen screen = new CanvasMIDP20GameTouchscreen();
        screen.attachCanvas(canvas);
        screen.pointerPressed(4, 5);
        screen.pointerDragged(6, 7);
        screen.pointerReleased(6, 7);
        // touch points are (id, x, y) with ids 1 down, 2 drag, 3 up
        int[] points = ReflectionHelpers.getField(canvas, "pointBuffer");
        // Only the first nine ints, the three triples recorded here, are compared, which ignores
        // any space in the buffer beyond them.
        assertArrayEquals(new int[] {1, 4, 5, 2, 6, 7, 3, 6, 7}, Arrays.copyOf(points, 9));
    }
}
