/*
 * Checks that GameEngine routes keys, pointer events and size changes from its static input
 * handler and render host to the displayable made current, and that replacing the current one
 * sends show and hide. Host answers the activity's configuration queries with fixed values so
 * Robolectric can set it up. Device turns every callback into a token in log, so each assertion
 * compares the full event history in order.
 */
package engine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import app.host.ActivityBase;
import app.host.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameEngineInputTest {

    public static class Host extends GameActivity {
        @Override public String readConfig(String key) { return null; }
        @Override public boolean isDebuggable() { return false; }
        @Override public void initRenderer() { }
        @Override public boolean isRendering() { return true; }
        @Override public boolean isPortrait() { return true; }
        @Override public int getWidthHint() { return 0; }
        @Override public int getHeightHint() { return 0; }
    }

    static class Device extends Displayable {
        final StringBuilder log = new StringBuilder();
        @Override protected void keyPressed(int k) { log.append("press ").append(k).append(';'); }
        @Override protected void keyRepeated(int k) { log.append("repeat ").append(k).append(';'); }
        @Override protected void keyReleased(int k) { log.append("release ").append(k).append(';'); }
        @Override protected void pointerPressed(int x, int y) { log.append("down ").append(x).append(',').append(y).append(';'); }
        @Override protected void pointerDragged(int x, int y) { log.append("drag ").append(x).append(',').append(y).append(';'); }
        @Override protected void pointerReleased(int x, int y) { log.append("up ").append(x).append(',').append(y).append(';'); }
        @Override protected void sizeChanged(int w, int h) { log.append("size ").append(w).append(',').append(h).append(';'); }
        @Override public void onShow() { log.append("show;"); }
        @Override public void onHide() { log.append("hide;"); }
    }

    @Test
    public void keysAndPointersReachTheShownDevice() {
        GameActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        // GameEngine reads the activity from this static, so it is set before the engine is built.
        ActivityBase.activity = activity;
        GameEngine engine = new GameEngine();
        Device first = new Device();
        Device shown = new Device();
        shown.setTouchEnabled(true);
        engine.setCurrent(first);
        // Setting shown replaces first, which gets hide after its show and no input after that.
        engine.setCurrent(shown);

        // All of these reach shown only, in call order.
        GameEngine.inputHandler.pressKey(-1);
        GameEngine.inputHandler.repeatKey(-1);
        GameEngine.inputHandler.releaseKey(-1);
        GameEngine.inputHandler.pointerDown(3, 4);
        GameEngine.inputHandler.pointerMove(5, 6);
        GameEngine.inputHandler.pointerUp(7, 8);
        // The render host passes the new size to the current device through sizeChanged.
        GameEngine.renderHost.setSize(120, 80);

        assertEquals("show;hide;", first.log.toString());
        assertEquals("show;press -1;repeat -1;release -1;down 3,4;drag 5,6;up 7,8;size 120,80;", shown.log.toString());
        assertEquals(120, shown.getPointerX());
        assertEquals(80, shown.getHeight());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The render host's view is placed as the first child of the activity's content.
        assertSame(GameEngine.renderHost.getView(), content.getChildAt(0));

        shown.setTouchEnabled(false);
        GameEngine.inputHandler.pointerDown(1, 1);
        // With touch off, the second pointerDown is not delivered, so "down" still appears once.
        assertEquals(1, shown.log.toString().split("down").length - 1);
        // Clears the static renderer so later tests start without it.
        GameEngine.renderer = null;
    }
}
