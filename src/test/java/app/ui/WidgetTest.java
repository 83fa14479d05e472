/*
 * Exercises Widget trees loaded from attribute and tree tables: layout into a screen rectangle,
 * drawing through a recording graphics, point lookup, focus search and text sizing. The tables go
 * into a TestCanvas, loadFromData builds the tree, and layoutAndApplyTo must run before bounds or
 * drawing are checked. Searches that might loop run through within, so a search that never ends
 * fails after five seconds.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import app.text.StringResources;
import core.graphics.DelegatingGraphics;
import engine.Rect;
import engine.ResourceStore;
import engine.TestCanvas;
import engine2.Canvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /** Records the fills and images a widget draws; clip, colour and translation stay real. */
    static class RecordingGraphics extends DelegatingGraphics {
        /**
         * Each entry is a readable string, so one list comparison checks both the order and the
         * arguments of the draws.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void fillRect(int x, int y, int w, int h) {
            // The colour is logged in hex, so blue appears as ff0000ff.
            calls.add("fill " + x + "," + y + "," + w + "," + h + " " + Integer.toHexString(getColor()));
        }

        @Override
        public void drawImageAt(int imageId, int x, int y, int anchor) {
            calls.add("image " + imageId + " " + x + "," + y);
        }
    }

    @Test
    public void tableTreeLaysOutDrawsAndHitTests() throws Exception {
        ResourceStore.reset();
        TestCanvas canvas = new TestCanvas();
        // Two attribute rows of 27 columns; row r, column c sits at 27 * r + c.
        int[] attrs = new int[2 * 27];
        // row 0: a container (type 4) stacking its children (layout 1), no text or sprite, filled blue
        attrs[0] = 4;
        attrs[2] = -1;
        attrs[3] = -1;
        attrs[4] = 1;
        attrs[20] = 0xff0000ff;
        attrs[21] = 1;
        // row 1: the 4x3 image of slot 303, anchored top-left (0x14), stacked below, selectable
        attrs[27 + 2] = -1;
        attrs[27 + 3] = 303;
        attrs[27 + 5] = 0x14;
        attrs[27 + 6] = 0x14;
        attrs[27 + 13] = 1;
        canvas.putTable(301, 27, attrs);
        // tree rows: (-, first child, next sibling, -, attribute row)
        canvas.putTable(302, 5, 0, 1, -1, 0, 0, 0, -1, 2, 0, 1, 0, -1, -1, 0, 1);
        canvas.putTable(303, 4, new int[12]);

        Widget root = new Widget();
        root.loadFromData(301, 302, 0);
        Rect screen = new Rect();
        screen.set(0, 0, 40, 30);
        root.layoutAndApplyTo(screen, canvas);
        Widget first = root.getChild(0);
        Widget second = root.getChild(1);
        // The first child fills (0,0)-(4,3), and the second is stacked right below it at
        // (0,3)-(4,6).
        assertEquals(Arrays.asList(0, 0, 4, 3, 0, 3, 4, 6), Arrays.asList(first.getBounds().left, first.getBounds().top,
                first.getBounds().right, first.getBounds().bottom, second.getBounds().left, second.getBounds().top,
                second.getBounds().right, second.getBounds().bottom));

        RecordingGraphics g = new RecordingGraphics();
        g.bindTarget(new Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        root.draw(g);
        // The container's blue fill comes first, then one image at each child's top-left.
        assertEquals(Arrays.asList("fill 0,0,40,31 ff0000ff", "image 303 0,0", "image 303 0,3"), g.calls);

        // (2,4) lies inside the second child and (1,1) inside the first; (30,25) is 26 to the
        // right of both, beyond the limit of 16.
        assertSame(second, root.findAt(2, 4, 16));
        assertSame(first, root.findAt(1, 1, 16));
        assertNull(root.findAt(30, 25, 16));
    }

    /** Runs a search on a thread of its own, so one that never ends fails the test instead of hanging it. */
    static Widget within(Callable<Widget> search) throws Exception {
        // get throws a TimeoutException after five seconds. The daemon flag keeps a search that
        // never stops from holding the JVM open.
        FutureTask<Widget> task = new FutureTask<>(search);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void focusSearchWithNoSelectableSiblingEndsAtItsStart() throws Exception {
        Widget root = new Widget();
        Widget list = new Widget();
        root.addChild(list);
        for (int i = 0; i < 3; i++) {
            list.addChild(new Widget());
        }
        // forward from the first line and back from the last, round to the start
        assertSame(list.getChild(0), within(() -> list.findNextWithFlag(list.getChild(0), 16, true)));
        assertSame(list.getChild(2), within(() -> list.findPrevWithFlag(list.getChild(2), 16, true)));
    }

    @Test
    public void oneLineTextInAPaddedContainerIsAsWideAsItsText() throws Exception {
        ResourceStore.reset();
        StringResources.reset();
        TestCanvas canvas = new TestCanvas();
        int[] attrs = new int[2 * 27];
        // row 0: a container (type 4) placing its children inside its padding of 5
        attrs[0] = 4;
        attrs[2] = -1;
        attrs[3] = -1;
        attrs[15] = 5;
        // row 1: one line (type 2) of string 0 in the default font
        attrs[27] = 2;
        attrs[27 + 3] = -1;
        canvas.putTable(301, 27, attrs);
        canvas.putTable(302, 5, 0, 1, -1, 0, 0, 0, -1, -1, 0, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A string file of 40 entries, all the same text, read once setLanguage runs.
        out.writeShort(40);
        for (int i = 0; i < 40; i++) {
            out.writeUTF("Step Hall");
        }
        // Put straight into ResourceStore under id 1282 rather than through the canvas files.
        ResourceStore.put(bytes.toByteArray(), 1282, 2, bytes.size(), 1);
        StringResources.setLanguage(0);
        Widget root = new Widget();
        root.loadFromData(301, 302, 0);
        Rect screen = new Rect();
        screen.set(0, 0, 200, 30);
        root.layoutAndApplyTo(screen, canvas);
        // The child takes the measured width of string 0 in font 0, not the 200-pixel screen less
        // the padding.
        assertEquals(StringResources.measureWidth(0, 0), root.getChild(0).getBounds().width());
    }
}
