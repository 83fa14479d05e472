package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import core.graphics.DelegatingGraphics;
import engine.Rect;
import engine.ResourceStore;
import engine.TestCanvas;
import engine2.Canvas;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /** Records the fills and images a widget draws; clip, colour and translation stay real. */
    static class RecordingGraphics extends DelegatingGraphics {
        final List<String> calls = new ArrayList<>();

        @Override
        public void fillRect(int x, int y, int w, int h) {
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
        assertEquals(Arrays.asList(0, 0, 4, 3, 0, 3, 4, 6), Arrays.asList(first.getBounds().left, first.getBounds().top,
                first.getBounds().right, first.getBounds().bottom, second.getBounds().left, second.getBounds().top,
                second.getBounds().right, second.getBounds().bottom));

        RecordingGraphics g = new RecordingGraphics();
        g.bindTarget(new Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        root.draw(g);
        assertEquals(Arrays.asList("fill 0,0,40,31 ff0000ff", "image 303 0,0", "image 303 0,3"), g.calls);

        assertSame(second, root.findAt(2, 4, 16));
        assertSame(first, root.findAt(1, 1, 16));
        assertNull(root.findAt(30, 25, 16));
    }
}
