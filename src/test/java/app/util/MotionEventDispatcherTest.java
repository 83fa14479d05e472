/*
 * Checks that a cancel releases every pointer the canvas tracks. One finger goes down, a second
 * joins, and then a two-pointer cancel arrives. The canvas's private idMap is read by reflection
 * before and after the cancel.
 */
package app.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import collections.IntHashMap;
import engine.TestCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MotionEventDispatcherTest {
    /**
     * Both pointers share down time 0; pointer 0 is at (10,10) and pointer 1 at (30,10).
     */
    static MotionEvent twoFingers(int action) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 10;
        }
        // The pointer count 2 matches the arrays above.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void cancelReleasesEveryFingerOfTheGesture() {
        TestCanvas canvas = new TestCanvas();
        MotionEventDispatcher.dispatchMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0), canvas);
        // The action packs pointer index 1 into its index bits, so the event reports the second
        // finger coming down.
        MotionEventDispatcher.dispatchMotionEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), canvas);
        // the canvas knows a finger by its pointer id plus the gesture's down time (0)
        IntHashMap down = ReflectionHelpers.getField(canvas, "idMap");
        assertNotNull(down.get(1));
        // The cancel carries both pointers, and both entries must be gone afterwards.
        MotionEventDispatcher.dispatchMotionEvent(twoFingers(MotionEvent.ACTION_CANCEL), canvas);
        assertNull(down.get(0));
        assertNull(down.get(1));
    }
}
