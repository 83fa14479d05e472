/*
 * Runs the game's start-up and its rhythm rounds on top of engine.GameCanvas. updateGame moves one
 * stage per frame: loadContent reads the pack in time-limited steps, then settles the language
 * (waiting on LanguageMenu when the selector asks for it), fonts, sounds and preload. The next
 * frame only marks the start; the one after restores the save and builds the widget and view
 * trees; then the dancer's first clip plays. A round lives in session: keys and touches become
 * taps judged by tap, judgements return through handleAction, and endRound records the score and
 * drops the round.
 */
package app.core;

import app.text.LocaleVariantSelector;
import app.text.StringResources;
import app.ui.Widget;
import core.graphics.Graphics;
import core.proxies.midp20.MidpProxy;
import engine.Rect;
import engine.ResourceStore;
import engine2.GameEngine;
import engine2.MenuBase;
import engine2.Command;
import engine2.MenuItem;
import engine2.MenuList;
import render3d.math.FixedMath;
import view.View;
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
    /** The screen's widget attributes for Widget.loadFromData: 27 columns a row. */
    public static final int WIDGET_ATTRS = 1943;
    /** The screen's widget tree: rows [_, first child, next sibling, _, attribute row], root 0. */
    public static final int WIDGET_TREE = 1944;
    /** The screen's views for View: 12 columns a row, root 0. */
    public static final int VIEWS = 1945;
    /** Sound bank handed to loadSoundBank: row 0 the music, rows 6-13 BeatTracker's sounds. */
    public static final int SOUND_BANK = 1946;
    /** Songs: col 0 the chart, 1 BPM, 2 offset, 3 gain table, 4 clip list, 5 effect. */
    private static final int SONGS = 346;
    /** The song row the song widget stands for. */
    private static final int SONG = 0;
    /** Attribute rows (a widget's type id) of the song and judgement widgets. */
    private static final int SONG_WIDGET = 3;
    private static final int JUDGE_WIDGET = 7;
    /** Strings: perfect, early, late and miss follow perfect; score and rating take %1. */
    private static final int STRING_PERFECT = 2;
    private static final int STRING_SCORE = 6;
    private static final int STRING_RATING = 7;
    /** BeatTracker's actions: 74 miss, 75 late, 76 early, 77 perfect. */
    private static final int ACTION_MISS = 74;
    private static final int ACTION_PERFECT = 77;
    /** The rapid-tap action: 11 quick taps run toggle row 0. */
    private static final int ACTION_RAPID_TAP = 6;
    /** The command the dancer answers with a move. */
    private static final int COMMAND_MOVE = 3;
    /** A tap further than this from every active note is stray (BeatTracker misses at 200). */
    private static final int HIT_WINDOW = 200;
    /** Milliseconds the last note's judgement shows before the round ends. */
    private static final int LAST_JUDGEMENT_SHOWN = 500;
    /** Note state of a hit note (0 is pending). */
    private static final int NOTE_HIT = 1;
    /** Widget state bits. */
    private static final int SELECTABLE = 16;
    private static final int SCROLLABLE = 64;
    private static final int FOCUSED = 512;
    /** The soft keys' event flags (engine.GameCanvas.detectSoftKeys). */
    private static final int FLAG_SOFT_LEFT = 262144;
    private static final int FLAG_SOFT_RIGHT = 524288;
    /** State the stage is shown in once loading is over. */
    private static final int STATE_STAGE = 1;
    /** The characters' table: col 18 is a character's frame table. */
    private static final int CHARACTERS = 1920;
    /** The BACK key's event flag (engine.GameCanvas.detectSoftKeys). */
    private static final int FLAG_BACK = 2097152;
    /** Save slot 0 of ResourceStore's record names. */
    private static final String[] SAVE_NAMES = {"save"};
    /** Milliseconds of pack loading per frame. */
    private static final int LOAD_BUDGET = 30;

    /** The screen rectangle set by setBounds. */
    protected final Screen screen = new Screen();
    protected View viewTree;
    protected View rootItem;
    /**
     * Set by loadContent once fonts, sounds and preload are done; until then updateGame does
     * nothing but load.
     */
    protected boolean loaded;
    /**
     * Set by endRound when a round ends; this class never clears it.
     */
    protected boolean saveRequested;
    protected boolean started;
    protected boolean showOverlay;
    protected boolean fireHeld;
    protected boolean randomEffects;
    /** Row of table 1876. */
    protected int levelId;
    /** Song row of table 346, -1 for none. */
    protected int songIndex = -1;
    /**
     * The getElapsedTime value at which startRound began the round; the dancer's sequence and the
     * song clock both start from it.
     */
    protected int levelStartTime;
    /**
     * Passed to BeatTracker when a round starts; 1024 when no save exists, otherwise the saved
     * value.
     */
    protected int volume;
    /** Row of table 1922. */
    protected int itemIndex;
    /** The running round, null outside one. */
    protected BeatTracker session;
    /** The screen's widgets, built once loaded. */
    protected Widget widgetTree;
    /** The last round's score, saved as progress. */
    protected int lastScore;
    /** Row of table 1920, the current character. */
    private int character;
    /**
     * -1 until setState first turns a state on; turning a state off leaves it unchanged.
     */
    private int currentState = -1;
    /**
     * Bit n is set while state n is on. Java masks an int shift to five bits, so codes must stay
     * within 0 to 31; code 33 would share bit 1 with code 1.
     */
    private int activeStates;
    private boolean locked;
    /**
     * True once ResourceStore.loadStep reports that no steps remain.
     */
    private boolean packLoaded;
    /**
     * Set when the dancer's first clip has started, so that clip starts once only.
     */
    private boolean dancing;
    private Vector entries;
    /**
     * Non-null only while the language menu is up: loadContent waits on it and handleCommand sends
     * touches to it.
     */
    private LanguageMenu languageMenu;
    /**
     * Written by the menu's commandAction and read by the loop in loadContent; -1 means no choice
     * yet, and volatile makes a write from another thread visible to the loop.
     */
    private volatile int chosenLanguage = -1;
    /** The loop's elapsed time at setupGame. */
    private long setupTime;
    /**
     * Refilled from screen on every updateScreen rather than allocated per frame.
     */
    private final Rect screenRect = new Rect();
    /** False until the widgets are laid out for the current screen size. */
    private boolean laidOut;
    /**
     * The selectable widget under the current touch and the scrollable one it drags; both are
     * cleared when the touch ends.
     */
    private Widget pressed;
    private Widget dragged;

    /**
     * The origin is public, but width and height change only through setBounds, which also marks
     * the layout stale.
     */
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

    /**
     * setupTime is taken first so getElapsedTime counts from here. setBounds runs before the
     * createRenderer and onInit hooks, so they see the screen size, and the save names are set
     * before restoreState opens slot 0 on a later frame.
     */
    @Override
    protected void setupGame() {
        // Nothing is drawn until the content is loaded; the language menu shows on the host's
        // canvas meanwhile.
        ready = false;
        setupTime = elapsedTime();
        setBounds(0, 0, getWidth(), getHeight());
        createRenderer();
        onInit();
        setCheatCode(TOGGLE_TABLE);
        ResourceStore.setNames(SAVE_NAMES);
    }

    /**
     * Each early return leaves the rest for a later frame, so the stages run in order across
     * frames: load, one drawn frame, title build, first dancer clip, then the per-frame work
     * below.
     */
    @Override
    protected void updateGame() {
        if (!loaded) {
            loadContent();
            return;
        }

        if (!started) {
            // One frame is drawn (the first paint takes the surface) before the scene starts.
            started = true;
            showOverlay = true;
            return;
        }

        if (widgetTree == null) {
            // The scene started with the last paint. The stage is the saved one, else level 0;
            // then the title screen is built.
            if (!restoreState()) {
                // A missing or unreadable save falls back to level 0 and full volume. Both paths
                // turn the stage state on, since readHeader does it when a save is read.
                levelId = 0;
                // BeatTracker's full level.
                volume = 1024;
                setState(STATE_STAGE, true);
            }

            widgetTree = new Widget();
            widgetTree.loadFromData(WIDGET_ATTRS, WIDGET_TREE, 0);
            viewTree = new View(VIEWS, 0);
            rootItem = viewTree;
            // Set before the first layout so the title shows the restored lastScore, or 0 with no
            // save.
            StringResources.setString(STRING_SCORE, String.valueOf(lastScore));
            updateScreen();
            return;
        }

        if (!dancing) {
            // The stage loaded with the last paint; the dancer starts on its character's first
            // move (row 0 of the frame table: clip, duration), now on the game's clock.
            dancing = true;
            int moves = ResourceStore.getCell(CHARACTERS, character, 18);
            playClip(character, ResourceStore.getCell(moves, 0, 0), getElapsedTime(), ResourceStore.getCell(moves, 0, 1));
        }

        // The session advances on the game clock before input is read, so key taps from handleKeys
        // are judged against this frame's song time.
        if (session != null) {
            session.update(getSound(), getElapsedTime(), false);
            // Over a while after the last note is judged (hit, or missed 200 ms after its time), so
            // that judgement shows.
            if (session.timeMs > BeatTracker.timeForBeat(songIndex, ResourceStore.getCell(SONGS, songIndex, 0)) + HIT_WINDOW + LAST_JUDGEMENT_SHOWN) {
                // For example, when timeForBeat gives 60000 for the chart, the round ends on the
                // first frame whose song time passes 60700.
                endRound();
            }
        }

        // Input comes before updateScreen so a focus change is laid out in the same frame.
        handleKeys();
        updateScreen();
        onUpdate();
        // The BACK and right soft key flags are consumed together; onRelease runs before stop.
        if (consumeFlag(FLAG_BACK | FLAG_SOFT_RIGHT)) {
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
            // The do-while runs at least one loadStep each frame even when a step overshoots the
            // 30 ms budget, so loading always advances.
            long end = System.currentTimeMillis() + LOAD_BUDGET;
            do {
                packLoaded = !ResourceStore.loadStep();
            } while (!packLoaded && System.currentTimeMillis() < end);
            // The language is settled on the next frame even when the pack finished inside this
            // one.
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
                // Still waiting: each frame returns here until commandAction stores a choice.
                return;
            }

            StringResources.setLanguage(chosenLanguage);
            // Cleared before the canvas shows again so touches stop going to the menu.
            languageMenu = null;
            MidpProxy.setCurrent(this);
            // The size may have changed while the menu showed.
            setPendingSize(getTouchInput().getPointerX(), getTouchInput().getPointerY());
        }

        // Fonts, sound bank and preload run only after a language is set, by whichever path; ready
        // then lets drawing start.
        StringResources.initFonts(FONT_TABLE);
        loadSoundBank(SOUND_BANK);
        preloadEntries();
        loaded = true;
        ready = true;
    }

    private void showLanguageMenu(int focused) {
        // Reset before the menu shows so a choice left from an earlier menu is not taken.
        chosenLanguage = -1;
        languageMenu = new LanguageMenu(StringResources.getLanguageNames(), focused);
        GameEngine.forBridge(getBridge()).setCurrent(languageMenu);
        // Hiding the canvas paused the loop; it runs on under the menu to hand it the touches.
        resume();
    }

    /**
     * One line per language name; selecting reports the focused line.
     */
    private class LanguageMenu extends MenuList implements MenuBase.CommandListener {
        /**
         * focused must be a valid line, since getItem(focused) is used on it directly.
         */
        LanguageMenu(String[] names, int focused) {
            items = new ArrayList();
            for (int i = 0; i < names.length; ++i) {
                items.add(new MenuItem(names[i]));
            }

            selectionMode = 3;
            selectCommand = SELECT_COMMAND;
            selectedIndex = focused;
            getItem(focused).focused = true;
            listener = this;
        }

        @Override
        public void commandAction(Command command, MenuBase screen) {
            // Stored for the loop to apply on its next loadContent call.
            chosenLanguage = findSelected();
        }
    }

    /**
     * Evaluates the widgets' and views' conditions and lays the widgets out on the screen.
     */
    private void updateScreen() {
        // Refilled every call, so a setBounds from onResize takes effect on the next frame.
        screenRect.set(screen.originX, screen.originY, screen.width, screen.height);
        widgetTree.layoutAndApplyTo(screenRect, this);
        // setBounds clears laidOut, so onWidgetEvent gets type 2 once after the first layout and
        // again after each resize.
        if (!laidOut) {
            laidOut = true;
            onWidgetEvent(widgetTree, 2);
        }

        viewTree.update(this, this);
    }

    /**
     * Reads the saved state, if any, before the title shows.
     */
    private boolean restoreState() {
        // Slot 0 is the only save; a null stream means none exists.
        DataInputStream stream = ResourceStore.openBytesStream(0);
        if (stream == null) {
            return false;
        }

        try {
            // Must read in writeState's order: levelId and character here, then itemIndex, volume
            // and lastScore.
            readHeader(stream);
            readState(stream);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Up and down move the focus among the selectable siblings; fire or the left soft key
     * activates the focused widget, or taps during a round.
     */
    private void handleKeys() {
        // Down is consumed only when up was not pressed this frame.
        boolean up = consumeUpKey();
        Widget focused = widgetTree.findByFlags(FOCUSED);
        if ((up || consumeDownKey()) && focused != null) {
            Widget parent = widgetTree.findBySerial(focused.getParentSerial());
            Widget next = up ? parent.findPrevWithFlag(focused, SELECTABLE, true) : parent.findNextWithFlag(focused, SELECTABLE, true);
            if (next != null) {
                focused.setFocused(false);
                next.setFocused(true);
                parent.onLayout(next);
            }
        }

        // The non-short-circuit | consumes both the fire key and the soft key flag in the same
        // frame, so neither is left to act on the next one.
        if (consumeFireKey() | consumeFlag(FLAG_SOFT_LEFT)) {
            if (session != null) {
                // Key taps are judged at this frame's song time, unlike touches, which are timed
                // by their own timestamps.
                tap(session.timeMs);
            } else if (focused != null) {
                activate(focused);
            }
        }
    }

    private void activate(Widget widget) {
        // Only the song widget does anything when activated.
        if (widget.getTypeId() == SONG_WIDGET) {
            startRound();
        }
    }

    /**
     * The song's chart, the dancer's sequence and the music start together.
     */
    private void startRound() {
        songIndex = SONG;
        session = new BeatTracker(songIndex, ResourceStore.getCell(SONGS, songIndex, 0), true, volume);
        onStateChange(songIndex, 0, 0);
        // Taken once and given to both playSequence and restoreOffset, so the dancer and the song
        // clock share one start.
        levelStartTime = getElapsedTime();
        playSequence(character, ResourceStore.getCell(SONGS, songIndex, 4), ResourceStore.getCell(SONGS, songIndex, 5), levelStartTime, 0);
        // Plays the music (channel 0) from its start, and the song clock runs from now. The last
        // round's music may still play, and a playing channel is not restarted: it stops first.
        stopAudio();
        session.restoreOffset(getSound(), levelStartTime);
    }

    /**
     * Judges a tap at song time against the nearest active note, or counts it stray.
     */
    private void tap(int time) {
        // Only pending notes (state 0 in cell 6) compete, by distance to cell 5, the note's time;
        // the strict < keeps the earlier note on a tie. Example: pending notes at 1000 and 1300
        // and a tap at 1180 give distances 180 and 120, so 1300 wins and, being within 200, is a
        // hit with offset -120. A tap at 1520 is 220 from 1300 and counts as stray.
        int[] nearest = null;
        for (int i = 0; i < session.activeNotes.size(); ++i) {
            int[] note = (int[])session.activeNotes.get(i);
            if (note[6] == 0 && (nearest == null || Math.abs(time - note[5]) < Math.abs(time - nearest[5]))) {
                nearest = note;
            }
        }

        if (nearest != null && Math.abs(time - nearest[5]) <= HIT_WINDOW) {
            // Marked hit before registering, so a later tap can no longer pick this note.
            session.setNoteState(nearest, NOTE_HIT);
            session.registerHit(time - nearest[5]);
        } else {
            session.onStrayTap();
        }
    }

    /**
     * Shows the score and rating, saves the progress (at the next paint) and returns to the title.
     */
    private void endRound() {
        // Score and rating are read before session is dropped; after that, fire and touches go
        // back to the widgets.
        lastScore = session.score;
        StringResources.setString(STRING_SCORE, String.valueOf(lastScore));
        StringResources.setString(STRING_RATING, String.valueOf(session.getRating()));
        widgetTree.findByType(JUDGE_WIDGET).setStringId(STRING_RATING);
        session = null;
        saveRequested = true;
    }

    /**
     * BeatTracker's judgements show on the judgement widget and the dancer answers with a move;
     * the other actions (toggles among them) are the engine's.
     */
    @Override
    public void handleAction(int action) {
        // Judgement kinds map to strings by STRING_PERFECT + ACTION_PERFECT - kind: 77 gives 2
        // (perfect), 76 gives 3 (early), 75 gives 4 (late) and 74 gives 5 (miss).
        int kind = actionKind(action);
        if (kind >= ACTION_MISS && kind <= ACTION_PERFECT) {
            widgetTree.findByType(JUDGE_WIDGET).setStringId(STRING_PERFECT + ACTION_PERFECT - kind);
            onCommand(COMMAND_MOVE);
        } else {
            super.handleAction(action);
        }
    }

    /**
     * Touches go to the language menu while it shows. Then a touch presses the widget under it
     * and drags the list under it; lifting flings the list and activates the pressed widget if
     * the finger is still on it. During a round a touch is a tap, timed by its timestamp.
     */
    @Override
    protected boolean handleCommand(int id, int kind, int x, int y, long timestamp) {
        // The field is read once into a local, because loadContent may clear it between the check
        // and the call.
        LanguageMenu menu = languageMenu;
        if (menu != null) {
            // Kind 1 starts a touch, 3 moves it and 4 lifts it; 5 ends it like 4 but never
            // activates anything.
            if (kind == 1) {
                return menu.onPointerDown(x, y);
            } else if (kind == 4) {
                return menu.onPointerUp(x, y);
            }
        }

        // While the menu shows the title is not built yet, so other kinds end here with false.
        if (widgetTree == null) {
            return false;
        }

        if (session != null) {
            if (kind == 1) {
                // The song time is the game clock now, less how long ago the touch happened by its
                // timestamp, less the session's start. Example: clock 10000, a touch 30 ms old and
                // start 4000 give 5970.
                tap(getElapsedTime() - (int)(currentTimeMillis() - timestamp) - (int)session.getStartTime());
            }

            // During a round every touch is taken and none reaches the widgets.
            return true;
        }

        switch (kind) {
            case 1:
                // Every press counts toward the rapid-tap toggle, before any widget is looked up.
                handleAction(ACTION_RAPID_TAP);
                pressed = widgetTree.findAt(x, y, SELECTABLE);
                if (pressed != null) {
                    pressed.setPressed(true);
                }

                // One touch may both press a selectable widget and drag a scrollable one.
                dragged = widgetTree.findAt(x, y, SCROLLABLE);
                if (dragged != null) {
                    dragged.startDrag(x, y);
                }
                break;
            case 3:
                if (dragged != null) {
                    dragged.dragTo(x, y);
                }
                break;
            case 4:
            case 5:
                if (dragged != null) {
                    dragged.startFling();
                }

                if (pressed != null) {
                    pressed.setPressed(false);
                    // Activation needs a lift (kind 4) over the same widget that was pressed;
                    // lifting elsewhere only releases it.
                    if (kind == 4 && widgetTree.findAt(x, y, SELECTABLE) == pressed) {
                        activate(pressed);
                    }
                }

                pressed = null;
                dragged = null;
                break;
        }

        return true;
    }

    @Override
    protected void onResize(int newWidth, int newHeight) {
        super.onResize(newWidth, newHeight);
        // setBounds clears laidOut, so the next updateScreen lays out for the new size and sends
        // the layout event again.
        setBounds(0, 0, newWidth, newHeight);
    }

    protected void setBounds(int x, int y, int w, int h) {
        screen.originX = x;
        screen.originY = y;
        screen.width = w;
        screen.height = h;
        laidOut = false;
    }

    /**
     * Turns state code on or off. The last state turned on is the current one.
     */
    protected void setState(int code, boolean state) {
        if (state) {
            // Example: setState(1, true) then setState(3, true) gives activeStates 0b1010 and
            // current state 3; turning 3 off gives 0b10, but getCurrentState still returns 3.
            activeStates |= 1 << code;
            currentState = code;
        } else {
            activeStates &= ~(1 << code);
        }
    }

    protected boolean isStateOn(int code) {
        return (activeStates & 1 << code) != 0;
    }

    protected int getCurrentState() {
        return currentState;
    }

    protected boolean isLocked() {
        return locked;
    }

    /**
     * Milliseconds since the game was set up, less the time paused. (The loop's own elapsed time
     * is the wall clock's, which as an int or a float in seconds loses its milliseconds.)
     */
    protected int getElapsedTime() {
        // Cast to int, it wraps after 2^31 ms, about 24.8 days.
        return (int)(elapsedTime() - setupTime);
    }

    protected int getCharacter() {
        return character;
    }

    /**
     * True while a round runs.
     */
    protected boolean isRoundRunning() {
        return session != null;
    }

    /**
     * Writes the state into the save slot.
     */
    protected void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // On an IOException nothing is stored and the slot keeps its previous save.
            writeState(new DataOutputStream(bytes));
        } catch (IOException e) {
            return;
        }

        ResourceStore.setBytes(0, bytes.toByteArray());
        ResourceStore.flushSlot(0);
    }

    protected View findView(int kind) {
        return viewTree != null ? viewTree.findByKind(kind) : null;
    }

    /**
     * The rows of the preload table, each as an int[].
     */
    protected Vector getEntries() {
        if (entries == null) {
            entries = new Vector();
            // Rows are cut at the table's width and a tail shorter than a row is dropped. Example:
            // width 9 and 40 cells give 4 rows, with the last 4 cells unused.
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
        // group is not consulted.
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
            playClip(character, id, time, 0);
        }
    }

    @Override
    public void onEnabledChanged(View view) {
    }

    /**
     * The screen, over the 3D scene the subclass draws first.
     */
    @Override
    protected void paint(Graphics g) {
        // Draws nothing until the title is built; views go under the widgets.
        if (widgetTree != null) {
            viewTree.draw(g);
            widgetTree.draw(g);
        }
    }

    protected void readHeader(DataInputStream stream) throws IOException {
        levelId = stream.readInt();
        character = stream.readInt();
        setState(STATE_STAGE, true);
    }

    /**
     * The header (level and character) comes first, for readHeader; readState reads the rest.
     */
    protected void writeState(DataOutputStream stream) throws IOException {
        // These five ints are the whole save layout; a change in order or count here needs the
        // same change in readHeader and readState.
        stream.writeInt(levelId);
        stream.writeInt(character);
        stream.writeInt(itemIndex);
        stream.writeInt(volume);
        stream.writeInt(lastScore);
    }

    protected void readState(DataInputStream stream) throws IOException {
        itemIndex = stream.readInt();
        volume = stream.readInt();
        lastScore = stream.readInt();
    }

    public void onEnter(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    protected void dispatchFocusedItem() {
    }

    protected void resolvePageIndex() {
    }

    /**
     * updateScreen calls this with type 2 on the first layout after each setBounds.
     */
    protected void onWidgetEvent(Widget w, int type) {
    }

    protected void resetScene() {
    }

    protected void onUpdate() {
    }

    protected void onInit() {
    }

    /**
     * startRound calls this with the song row and two zeros, before the song clock starts.
     */
    protected void onStateChange(int song, int i, int j) {
    }

    protected void renderFrame(Graphics g) {
    }

    protected void onSlotSelected(int v, int effect) {
    }

    /**
     * Called just before stop when the BACK or right soft key ends the game.
     */
    protected void onRelease() {
    }

    /**
     * Receives COMMAND_MOVE for every judgement.
     */
    protected void onCommand(int cmdId) {
    }

    protected void createRenderer() {
    }

    /**
     * Called once, after fonts and the sound bank, at the end of loading.
     */
    protected void preloadEntries() {
    }

    /**
     * startRound passes the character, the song's clip list and effect, the round's start time and
     * 0.
     */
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
