package app.core;

import app.text.LocaleVariantSelector;
import app.text.StringResources;
import app.ui.Widget;
import core.graphics.Graphics;
import core.proxies.midp20.MidpProxy;
import engine.ResourceStore;
import engine2.GameEngine;
import engine2.MenuBase;
import engine2.MenuGroup;
import engine2.MenuItem;
import engine2.MenuList;
import render3d.math.FixedMath;
import view.View2;
import view.ViewVisitor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The game's base: loads the pack, picks the language and fonts, then starts the stage and runs
 * the game's update each frame. Subclasses supply the scene through the hooks below.
 */
public abstract class GameCanvas extends engine.GameCanvas implements ViewVisitor {
    /** Font table handed to StringResources.initFonts. */
    public static final int FONT_TABLE = 1940;
    /** Toggle table handed to setCheatCode: rows of 8 ints, see engine.GameCanvas.runCheat. */
    public static final int TOGGLE_TABLE = 1941;
    /** Preload entries: rows of at least 9 ints, [1] type 3 or 4, [4] id, [6] group, [8] key. */
    public static final int PRELOAD_TABLE = 1942;
    /** State the stage is shown in once loading is over. */
    private static final int STATE_STAGE = 1;
    /** The characters' table: col 18 is a character's frame table. */
    private static final int CHARACTERS = 1920;
    /** The BACK key's event flag (engine.GameCanvas.detectCheats). */
    private static final int FLAG_BACK = 2097152;
    /** Save slot 0 of ResourceStore's record names. */
    private static final String[] SAVE_NAMES = {"save"};
    /** Milliseconds of pack loading per frame. */
    private static final int LOAD_BUDGET = 30;

    /** The screen rectangle set by setBounds. */
    protected final Screen screen = new Screen();
    protected View2 viewTree;
    protected View2 rootItem;
    protected boolean loaded;
    protected boolean refreshRequested;
    protected boolean started;
    protected boolean showOverlay;
    protected boolean fireHeld;
    protected boolean randomEffects;
    /** Row of table 1876. */
    protected int levelId;
    /** Song row of table 346, -1 for none. */
    protected int beatIndex = -1;
    protected int levelStartTime;
    protected int volume;
    /** Row of table 1922. */
    protected int itemIndex;
    /** The running round, null outside one. */
    protected BeatTracker session;
    /** Row of table 1920, the current character. */
    private int currentFrame;
    private int currentIndex = -1;
    private int heldStates;
    private boolean locked;
    private boolean packLoaded;
    private boolean dancing;
    private Vector entries;
    private LanguageMenu languageMenu;
    private volatile int chosenLanguage = -1;

    public static class Screen {
        public int originX;
        public int originY;
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getCenterX() {
            return originX + width / 2;
        }

        public int getCenterY() {
            return originY + height / 2;
        }
    }

    @Override
    protected void setupGame() {
        // Nothing is drawn until the content is loaded; the language menu shows on the host's
        // canvas meanwhile.
        ready = false;
        setBounds(0, 0, getWidth(), getHeight());
        createRenderer();
        onInit();
        setCheatCode(TOGGLE_TABLE);
        ResourceStore.setNames(SAVE_NAMES);
    }

    @Override
    protected void update2() {
        if (!loaded) {
            loadContent();
            return;
        }

        if (!started) {
            // One frame is drawn (the first paint takes the surface) before the stage starts.
            started = true;
            showOverlay = true;
            levelId = 0;
            setKeyState(STATE_STAGE, true);
            return;
        }

        if (!dancing) {
            // The stage loaded with the last paint; the dancer starts on its character's first
            // move (row 0 of the frame table: clip, duration).
            dancing = true;
            int moves = ResourceStore.getCell(CHARACTERS, currentFrame, 18);
            playClip(currentFrame, ResourceStore.getCell(moves, 0, 0), 0, ResourceStore.getCell(moves, 0, 1));
        }

        onUpdate();
        if (consumeFlag(FLAG_BACK)) {
            onRelease();
            stop();
        }
    }

    /**
     * One step of the start: the pack within the frame's budget, then the language (through the
     * menu when the selector leaves it open), fonts and preload. The stage starts a frame later.
     */
    private void loadContent() {
        if (!packLoaded) {
            long end = System.currentTimeMillis() + LOAD_BUDGET;
            do {
                packLoaded = !ResourceStore.loadStep();
            } while (!packLoaded && System.currentTimeMillis() < end);
            return;
        }

        if (languageMenu == null) {
            int language = new LocaleVariantSelector().selectVariant(getBridge(), StringResources.getLanguageNames(), StringResources.currentIndex, true);
            if (language < 0) {
                showLanguageMenu(-1 - language);
                return;
            }

            StringResources.setLanguage(language);
        } else {
            if (chosenLanguage < 0) {
                return;
            }

            StringResources.setLanguage(chosenLanguage);
            languageMenu = null;
            MidpProxy.setCurrent(this);
            // The size may have changed while the menu showed.
            setPendingPosition(getTouchInput().getPointerX(), getTouchInput().getPointerY());
        }

        StringResources.initFonts(FONT_TABLE);
        onPause();
        loaded = true;
        ready = true;
    }

    private void showLanguageMenu(int focused) {
        chosenLanguage = -1;
        languageMenu = new LanguageMenu(StringResources.getLanguageNames(), focused);
        GameEngine.forBridge(getBridge()).setInput(languageMenu);
        // Hiding the canvas paused the loop; it runs on under the menu to hand it the touches.
        resume();
    }

    /**
     * One line per language name; selecting reports the focused line.
     */
    private class LanguageMenu extends MenuList implements MenuBase.Listener {
        LanguageMenu(String[] names, int focused) {
            items = new ArrayList();
            for (int i = 0; i < names.length; ++i) {
                items.add(new MenuItem(names[i]));
            }

            selectionMode = 3;
            activeGroup = emptyGroup;
            selectedIndex = focused;
            getItem(focused).focused = true;
            listener = this;
        }

        @Override
        public void onGroupSelected(MenuGroup group, MenuBase screen) {
            chosenLanguage = findSelected();
        }
    }

    /**
     * Touches go to the language menu while it shows.
     */
    @Override
    protected boolean handleCommand(int id, int kind, int x, int y, long timestamp) {
        LanguageMenu menu = languageMenu;
        if (menu != null) {
            if (kind == 1) {
                return menu.onPointerDown(x, y);
            } else if (kind == 4) {
                return menu.onPointerUp(x, y);
            }
        }

        return false;
    }

    @Override
    protected void onResize(int newWidth, int newHeight) {
        super.onResize(newWidth, newHeight);
        setBounds(0, 0, newWidth, newHeight);
    }

    protected void setBounds(int x, int y, int w, int h) {
        screen.originX = x;
        screen.originY = y;
        screen.width = w;
        screen.height = h;
    }

    /**
     * Turns state code on or off. The last state turned on is the current one.
     */
    protected void setKeyState(int code, boolean state) {
        if (state) {
            heldStates |= 1 << code;
            currentIndex = code;
        } else {
            heldStates &= ~(1 << code);
        }
    }

    protected boolean isKeyHeld(int code) {
        return (heldStates & 1 << code) != 0;
    }

    protected int getCurrentIndex() {
        return currentIndex;
    }

    protected boolean isLocked() {
        return locked;
    }

    protected int getElapsedTime() {
        return (int)elapsedTime();
    }

    protected int getCurrentFrame() {
        return currentFrame;
    }

    /**
     * True while a round runs.
     */
    protected boolean applyCurrentFrame() {
        return session != null;
    }

    /**
     * Writes the state into the save slot.
     */
    protected void storeFocusedState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeState(new DataOutputStream(bytes));
        } catch (IOException e) {
            return;
        }

        ResourceStore.setBytes(0, bytes.toByteArray());
        ResourceStore.flushSlot(0);
    }

    protected View2 findView(int kind) {
        return viewTree != null ? viewTree.findByKind(kind) : null;
    }

    /**
     * The rows of the preload table, each as an int[].
     */
    protected Vector getEntries() {
        if (entries == null) {
            entries = new Vector();
            int width = ResourceStore.getBaseWidth(PRELOAD_TABLE);
            int[] cells = ResourceStore.getInts(PRELOAD_TABLE);
            for (int offset = 0; offset + width <= cells.length; offset += width) {
                int[] row = new int[width];
                System.arraycopy(cells, offset, row, 0, width);
                entries.addElement(row);
            }
        }

        return entries;
    }

    /**
     * An entry keyed -1 matches every value, any other key only its own.
     */
    protected boolean matchEntry(int key, int group, int value) {
        return key == -1 || key == value;
    }

    protected Object createObject(String className) {
        return instantiate(className);
    }

    protected int randomBelow(int bound) {
        return FixedMath.randomBelow(bound);
    }

    /**
     * Plays clip id on the current character from the given time, when enabled.
     */
    protected void playEvent(int id, int time, boolean enabled) {
        if (enabled) {
            playClip(currentFrame, id, time, 0);
        }
    }

    @Override
    public void visit(View2 view) {
    }

    @Override
    protected void paint(Graphics g) {
    }

    protected void readHeader(DataInputStream stream) throws IOException {
        levelId = stream.readInt();
        currentFrame = stream.readInt();
        setKeyState(STATE_STAGE, true);
    }

    /**
     * The header (level and character) comes first, for readHeader; readState reads the rest.
     */
    protected void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(levelId);
        stream.writeInt(currentFrame);
        stream.writeInt(itemIndex);
        stream.writeInt(volume);
    }

    protected void readState(DataInputStream stream) throws IOException {
        itemIndex = stream.readInt();
        volume = stream.readInt();
    }

    public void onEnter(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    protected void dispatchFocusedItem() {
    }

    protected void resolvePageIndex() {
    }

    protected void onWidgetEvent(Widget w, int type) {
    }

    protected void resetScene() {
    }

    protected void onUpdate() {
    }

    protected void onInit() {
    }

    protected void onStateChange(int song, int i, int j) {
    }

    protected void renderFrame(Graphics g) {
    }

    protected void onSlotSelected(int v, int effect) {
    }

    protected void onRelease() {
    }

    protected void onCommand(int cmdId) {
    }

    protected void createRenderer() {
    }

    protected void onPause() {
    }

    protected void playSequence(int effectParam, int clipIndex, int effectId, int slotParam, int slotParamAlt) {
    }

    protected void playClip(int param, int clip, int slot, int slotAlt) {
    }

    protected void onStartBlend() {
    }

    protected void onEndBlend() {
    }

    protected void onFrameStep(int id, int state) {
    }
}
