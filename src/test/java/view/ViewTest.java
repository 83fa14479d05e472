/*
 * Builds one-row view tables in the store and checks a leaf View's movement and the height it
 * takes from a frame in the entries table.
 */
package view;

import static org.junit.Assert.assertEquals;

import engine.ResourceStore;
import engine.TestCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {
    /** One leaf view from a one-row view table: left 4, top 6, 10 by 8, no children. */
    private static View leaf() throws Exception {
        ResourceStore.reset();
        TestCanvas canvas = new TestCanvas();
        // Slot 310 gets 12 columns: bounds 4, 6, 10, 8, then no children.
        canvas.putTable(310, 12, 4, 6, 10, 8, 0, 0, 0, -1, 0, 0, 0, 0);
        return new View(310, 0);
    }

    @Test
    public void moveByOnALeafMovesNothing() throws Exception {
        View view = leaf();
        view.moveBy(3, 3);
        assertEquals(4, view.getBounds().left);
    }

    @Test
    public void tileViewHeightIsItsFrameHeight() throws Exception {
        View view = leaf();
        // frame 1 of the entries table is 12 by 16; the tile is drawn in palette 3
        short[] entries = new short[14];
        entries[7 + 4] = 12;
        entries[7 + 5] = 16;
        ResourceStore.put(entries, 311, 3, 7, 2);
        ResourceStore.setEntriesTable(311);
        view.setResource(ResourceStore.packFlags(1, 3));
        // Height comes from frame 1's 16, not the view's own 8.
        assertEquals(16, view.getHeight());
    }
}
