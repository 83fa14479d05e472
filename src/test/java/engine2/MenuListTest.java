/*
 * Tests MenuList key and pointer selection in modes 1 (one selected item), 2 (each item toggles)
 * and 3 (the focused item is the selection). menu() builds a three-item list focused on item 0 and
 * draws it once on a 60 by 90 bitmap before any input. rowY gives a y inside a given row for
 * pointer events.
 */
package engine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuListTest {

    private static MenuList menu(int mode) {
        MenuList menu = new MenuList();
        menu.items = new ArrayList(Arrays.asList(new MenuItem("a"), new MenuItem("b"), new MenuItem("c")));
        menu.selectionMode = mode;
        menu.getItem(0).focused = true;
        menu.drawContent(new Canvas(Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888)));
        return menu;
    }

    private static int rowY(int i) {
        // Rows are taken as font height plus 4 apart and probed 2 pixels in; with a 12-pixel font,
        // for example, row 1 is probed at y 18.
        return i * (Font.getDefaultFont().getHeight() + 4) + 2;
    }

    @Test
    public void keysAndPointersSelectInEachMode() {
        // Mode 2: each item toggles on its own.
        MenuList multiple = menu(2);
        multiple.keyPressed(-2);
        multiple.keyPressed(-5);
        multiple.keyPressed(50);
        multiple.keyPressed(53);
        // The four key presses leave items 0 and 1 both selected, each toggled on its own.
        assertTrue(multiple.getItem(0).selected && multiple.getItem(1).selected);
        multiple.pointerPressed(5, rowY(1));
        assertTrue(multiple.getItem(1).focused);
        assertFalse(multiple.getItem(0).focused);
        multiple.pointerReleased(5, rowY(1));
        // Releasing on item 1, which is already selected, toggles it off.
        assertFalse(multiple.getItem(1).selected);

        // Mode 1: one selected item; up from the first wraps to the last.
        MenuList single = menu(1);
        single.getItem(0).selected = true;
        single.keyPressed(-1);
        single.keyPressed(-5);
        assertEquals(2, single.findSelected());
        assertFalse(single.getItem(0).selected);
        single.locked = true;
        // While locked, press and release move focus to row 1 but leave the selection on item 2.
        single.pointerPressed(5, rowY(1));
        single.pointerReleased(5, rowY(1));
        assertTrue(single.getItem(1).focused);
        assertEquals(2, single.findSelected());
        single.locked = false;
        // Once unlocked, a release alone on row 1 selects it.
        single.pointerReleased(5, rowY(1));
        assertEquals(1, single.findSelected());

        // Mode 3: the focused item is the selection and select reports the select command.
        MenuList implicit = menu(3);
        final Command[] reported = new Command[1];
        implicit.selectCommand = MenuList.SELECT_COMMAND;
        implicit.listener = new MenuBase.CommandListener() {
            @Override
            public void commandAction(Command command, MenuBase screen) {
                reported[0] = command;
            }
        };
        implicit.keyPressed(56);
        assertEquals(1, implicit.findSelected());
        implicit.pointerReleased(5, rowY(2));
        // A release on row 2 moves focus and with it the selection, and reports the select command
        // to the listener.
        assertEquals(2, implicit.findSelected());
        assertSame(MenuList.SELECT_COMMAND, reported[0]);
    }

    @Test
    public void firstSelectInSingleModeSelectsTheFocusedItem() {
        MenuList single = menu(1);
        // With nothing selected yet, key 53 selects the focused item 0.
        single.keyPressed(53);
        assertEquals(0, single.findSelected());
    }
}
