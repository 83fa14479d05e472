/*
 * Robolectric tests of the game canvas's sound bank and input queue. Most cases build a canvas
 * through bank(), which writes a zero-filled sound file to external storage, loads a one-row bank
 * table into slot 300 and then loads the bank. The test then drives playSound, input or reset and
 * checks the sound object's state. The file is written before ResourceStore is reset, so each case
 * starts from a fresh store that still sees a file of the chosen length.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;
import app.util.StorageUtils;
import java.io.FileOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameCanvasTest {
    /** A canvas with sound bank 300 loaded: this one row, and file 7 of this many bytes. */
    static TestCanvas bank(int fileLength, int... row) throws Exception {
        StorageUtils.setApplication(RuntimeEnvironment.getApplication());
        // The file goes to the external directory, not into TestCanvas.files, so the bank loader
        // reads it from storage; only its length changes between tests, since every byte is zero.
        try (FileOutputStream out = new FileOutputStream(new File(StorageUtils.getExternalDir(), "r7.bin"))) {
            out.write(new byte[fileLength]);
        }
        // Reset after the file write and before the canvas is built, so no table or bank from an
        // earlier test stays in the static store.
        ResourceStore.reset();
        TestCanvas canvas = new TestCanvas();
        // Seven columns, so each seven-int row passed in becomes one bank entry, entry 0.
        canvas.putTable(300, 7, row);
        canvas.loadSoundBank(300);
        return canvas;
    }

    @Test
    public void mutedCanvasPlaysNoSound() throws Exception {
        // one bank row: file 7, no fades, SoundPool format, volume 100
        TestCanvas canvas = bank(16, 7, 0, 0, 0, 100, 0, 0);

        canvas.setMuted(true);
        canvas.playSound(0);
        // While muted, playSound(0) leaves entry 0 idle; after unmuting, the same call starts it,
        // so the mute flag is checked at play time.
        assertFalse(canvas.getSound().isPlaying(0));
        canvas.setMuted(false);
        canvas.playSound(0);
        assertTrue(canvas.getSound().isPlaying(0));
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
        // All 20 points arrive with none dropped, and the last is the tenth tap's release: type 3
        // at x 9, y 5.
        assertEquals(20, events.size());
        assertEquals("3 9,5", events.get(19));
    }

    @Test
    public void rapidTapsWithoutAToggleTableRunNothing() {
        TestCanvas canvas = new TestCanvas();
        for (int i = 0; i < 11; ++i) {
            canvas.handleAction(6);
        }
        // With no toggle table loaded, eleven rapid presses of action 6 leave flag 0 off and throw
        // nothing.
        assertFalse(canvas.isEnabled(0));
    }

    @Test
    public void oneShotPlaysForTheLengthOfItsFile() throws Exception {
        // 120006 bytes at 96 kbit/s: ten seconds
        TestCanvas canvas = bank(120006, 7, 0, 0, 0, 100, 0, 0);
        canvas.playSound(0);
        // 96 kbit/s is 12000 bytes a second, so the entry lasts just over ten seconds; one second
        // in, it must still be playing.
        Thread.sleep(1000);
        assertTrue(canvas.getSound().isPlaying(0));
    }

    @Test
    public void mediaPlayerRowWithoutAFilePlaysNothing() throws Exception {
        TestCanvas canvas = bank(16, -1, 0, 0, 9, 100, 0, 0);
        canvas.playSound(0);
        // The file column is -1, so playSound must leave the entry idle rather than start a
        // player.
        assertFalse(canvas.getSound().isPlaying(0));
    }

    @Test
    public void frameTickAfterResetDoesNothing() throws Exception {
        TestCanvas canvas = bank(16, 7, 0, 0, 0, 100, 0, 0);
        canvas.getSound().reset();
        // Passes if ticking fades on a reset sound object returns without throwing.
        canvas.getSound().tickFades();
    }

    @Test
    public void reloadingOrResettingReleasesTheSoundPool() throws Exception {
        TestCanvas canvas = bank(16, 7, 0, 0, 0, 100, 0, 0);
        SoundPool first = ReflectionHelpers.getField(canvas.getSound(), "soundPool");
        canvas.loadSoundBank(300);
        // Reloading the same bank swaps in a new pool; the first pool must already be released,
        // and reset must release the second.
        SoundPool second = ReflectionHelpers.getField(canvas.getSound(), "soundPool");
        canvas.getSound().reset();
        // PlayerBase's state after release: AudioPlaybackConfiguration.PLAYER_STATE_RELEASED
        assertEquals(0, (int) ReflectionHelpers.getField(first, "mState"));
        assertEquals(0, (int) ReflectionHelpers.getField(second, "mState"));
    }
}
