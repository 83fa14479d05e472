/*
 * Tests GameLoop's thread shutdown and its frame-rate counters; the second case swaps the clock
 * for a counter that update advances, so the rates come out exact.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.host.ActivityBase;
import app.host.HostActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
    @Test
    public void stoppingAPausedLoopEndsItsThread() throws Exception {
        HostActivity.install();
        final Thread[] loopThread = new Thread[1];
        GameLoop loop = new GameLoop() {
            protected void processInput() { }
            protected void init() { }
            protected void update() { }
            protected void onStart() { loopThread[0] = Thread.currentThread(); }
        };
        loop.pause();
        loop.attach(new GameBridge());
        // Polls up to 200 times at 10 ms each, two seconds in all, until the loop thread parks in
        // WAITING (the paused state) before stop is sent.
        for (int i = 0; i < 200 && (loopThread[0] == null || loopThread[0].getState() != Thread.State.WAITING); i++) {
            Thread.sleep(10);
        }
        loop.stop();
        // stop must wake the paused thread, let it end within two seconds and mark the host as
        // exited.
        loopThread[0].join(2000);
        assertFalse(loopThread[0].isAlive());
        assertTrue(ActivityBase.exited);
    }

    @Test
    public void steadyFortyMillisecondFramesRateTwentyFive() {
        final long[] clock = {1000};
        GameLoop loop = new GameLoop() {
            protected void processInput() { }
            protected void init() { }
            protected void update() { clock[0] += 40; }
            public long currentTimeMillis() { return clock[0]; }
        };
        // three 8-frame windows
        for (int i = 0; i < 24; i++) {
            loop.runFrame();
        }
        // Each window covers 8 frames of 40 ms, 320 ms in all: 8 × 1000 / 320 = 25, for both
        // counters.
        assertEquals(25, loop.getFps());
        assertEquals(25, loop.getLogicRate());
    }
}
