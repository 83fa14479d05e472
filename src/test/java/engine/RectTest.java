/*
 * Checks clampInside on a rect that sticks out past the right and top of its bounds.
 */
package engine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RectTest {
    @Test
    public void clampInsideMovesAPartlyOutsideRectIn() {
        Rect bounds = new Rect();
        bounds.set(0, 0, 100, 50);
        Rect r = new Rect();
        // Left, top, width, height: 90 to 110 across and -5 to 5 down; clamping shifts it 10 left
        // and 5 down and keeps its 20 by 10 size.
        r.set(90, -5, 20, 10);
        r.clampInside(bounds);
        assertEquals(Arrays.asList(80, 0, 100, 10), Arrays.asList(r.left, r.top, r.right, r.bottom));
    }
}
