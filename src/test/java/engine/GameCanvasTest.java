package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.StorageUtils;
import java.io.FileOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameCanvasTest {
    @Test
    public void mutedCanvasPlaysNoSound() throws Exception {
        StorageUtils.setApplication(RuntimeEnvironment.getApplication());
        try (FileOutputStream out = new FileOutputStream(new File(StorageUtils.getExternalDir(), "r7.bin"))) {
            out.write(new byte[16]);
        }
        ResourceStore.reset();
        TestCanvas canvas = new TestCanvas();
        // one bank row: file 7, no fades, SoundPool format, volume 100
        canvas.putTable(300, 7, 7, 0, 0, 0, 100, 0, 0);
        canvas.playSound(300);

        canvas.setMuted(true);
        canvas.stopSound(0); // plays row 0
        assertFalse(canvas.getSound().hasCapability(0));
        canvas.setMuted(false);
        canvas.stopSound(0);
        assertTrue(canvas.getSound().hasCapability(0));
    }

    @Test
    public void touchPointsReachTheGameFrameAfterFrame() {
        final List<String> events = new ArrayList<>();
        TestCanvas canvas = new TestCanvas() {
            @Override
            protected boolean handleEvent(int eventType, int px, int py) {
                events.add(eventType + " " + px + "," + py);
                return true;
            }
        };
        // ten taps, one a frame: 20 points, more than one frame's 16
        for (int i = 0; i < 10; ++i) {
            canvas.addTouchDown(i, 5);
            canvas.addTouchUp(i, 5);
            canvas.processInput();
        }
        assertEquals(20, events.size());
        assertEquals("3 9,5", events.get(19));
    }

    @Test
    public void rapidTapsWithoutAToggleTableRunNothing() {
        TestCanvas canvas = new TestCanvas();
        for (int i = 0; i < 11; ++i) {
            canvas.handleAction(6);
        }
        assertFalse(canvas.isEnabled(0));
    }
}
