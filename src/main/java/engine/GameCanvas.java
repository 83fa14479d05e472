/*
 * Runs one frame of a game. Each processInput call advances sound fades, latches key flags and
 * replays queued touch commands and points into handleCommand and handleEvent, then paints, calls
 * updateGame and flushes graphics. Key codes become flag bits through a cached table keyed by
 * rotation. The bits are held in three masks that key press, key release and the consume methods
 * change between frames. Touch input is rotated into the current orientation and buffered under
 * CpuArch's command lock or the point buffer's monitor. A bit set of enabled entries, toggled by
 * packed actions, drives table-based entry scripts and condition kind 4.
 */
package engine;

import audio.SoundPlayer;
import collections.IntHashMap;
import app.debug.Tracer;
import core.graphics.Graphics;
import core.proxies.midp20.MidpProxy;
import cpu.CpuArch;
import engine2.Canvas;
import engine2.GameEngine;
import engine2.Displayable;

public abstract class GameCanvas extends QueuedHandler {
    /**
     * Next id handed to a touch that starts with kind 1, shared by all instances. The constructor
     * starts it at 1, so 0 can mean an unknown touch.
     */
    private static int nextId = 0;
    /**
     * Rows of 8 ints loaded lazily from the cheatCode table; slots 5, 6 and 7 of a row hold packed
     * actions.
     */
    private int[] cheatData;
    private SoundPlayer sound;
    /**
     * Count of consecutive kind-6 actions that each came under 500 ms after the one before.
     */
    private int rapidCount;
    private long lastTapTime;
    /**
     * Used to rotate touch coordinates and to choose the size swap, while rotation selects the
     * key-table bit. setOrientation sets both to the same value.
     */
    private int orientation;
    private int rotation;
    /**
     * Physical screen size. The logical width and height below come from it through applySize,
     * swapped for modes 2 and 4.
     */
    private int screenWidth;
    private int screenHeight;
    private int width;
    private int height;
    /**
     * Bits to clear from currentFlags at the next latchFlags; key release, action kind 8 and the
     * consume methods add to it.
     */
    private int pressedFlags;
    /**
     * Bits set by key presses and kind-7 actions, kept until a latch clears them.
     */
    private int currentFlags;
    /**
     * Snapshot taken by latchFlags that the has and consume methods read during a frame.
     */
    private int heldFlags;
    /**
     * Bits to leave out of the next snapshot even if still set in currentFlags.
     */
    private int releasedFlags;
    /**
     * Soft key bits; cleared only by consumeFlag, takeEventFlags, consumeAny or resetFlags.
     */
    private int eventFlags;
    private Displayable touchInput;
    private Canvas renderTarget;
    private Graphics graphics;
    /**
     * Number of stored points, at most 16, each three ints in pointBuffer.
     */
    private int pointCount;
    /**
     * Number of queued commands, at most 32, each six ints in commandBuffer.
     */
    private int commandCount;
    private int pendingWidth;
    private int pendingHeight;
    /**
     * One bit per entry index, set by action kind 3 and cleared by kind 4. Java masks shift counts
     * to 5 bits, so index 32 shares bit 0 with index 0.
     */
    private int enabledBits;
    private int cheatCount;
    public boolean running2 = true;
    public int lastSoftKeyFrame = 0;
    protected boolean ready = true;
    private int[] scratch = new int[4];
    private int[] pointBuffer;
    private int[] commandBuffer;
    private IntHashMap idMap;
    /**
     * Table id of the entry rows; -1 keeps the table unloaded, so runCheat does nothing.
     */
    private int cheatCode = -1;
    private int soundHandle = -1;

    protected GameCanvas() {
        // Sizes match the caps in addPoint (16 points of 3 ints) and enqueueCommand (32 commands
        // of 6 ints).
        this.pointBuffer = new int[48];
        this.commandBuffer = new int[192];
        this.idMap = new IntHashMap(16);
        // Resets the shared counter, so a new canvas restarts touch ids at 1.
        nextId = 1;
        this.createSound();
    }

    /**
     * Fetches the render target once from the touch input, which must also be a CanvasBridge, and
     * binds graphics to it. Later calls do nothing while a target is set.
     */
    private void initRenderTarget() {
        if(this.renderTarget == null) {
            this.renderTarget = ((CanvasBridge)this.touchInput).getRenderTarget();
            if(this.renderTarget != null) {
                this.graphics.bindTarget(this.renderTarget);
            }
        }
    }

    private final void latchFlags() {
        // Example: a key press with table value 2 sets currentFlags to 2, so this latch gives
        // heldFlags 2. After consumeUpKey, pressedFlags and releasedFlags both hold 2, so the next
        // latch leaves heldFlags 0 and clears 2 from currentFlags. A press and a release inside
        // one frame still show as held for that frame.
        this.heldFlags = this.currentFlags & ~this.releasedFlags;
        this.currentFlags &= ~this.pressedFlags;
        this.pressedFlags = 0;
        this.releasedFlags = 0;
    }

    /**
     * Advances sound fades once per frame; does nothing after releaseAudio.
     */
    private void closeSound() {
        if(this.sound != null) {
            this.sound.tickFades();
        }
    }

    private final void flushCommands() {
        // A pending size replaces the screen size first, and the logical size follows the mode
        // that getOrientationFor returns.
        if(this.pendingWidth != 0) {
            this.screenWidth = this.pendingWidth;
            this.screenHeight = this.pendingHeight;
            this.pendingWidth = 0;
            this.pendingHeight = 0;
            this.applySize(this.getOrientationFor(this.screenWidth, this.screenHeight), this.screenWidth, this.screenHeight);
        }

        // The command lock is held while handleCommand runs, so enqueueCommand waits until the
        // replay ends.
        CpuArch.lockCommands();
        int[] commands = this.commandBuffer;
        int index = 0;

        for(int offset = 0; index < this.commandCount; ++index) {
            // Slot 3 is masked to 32 bits before the OR. Without the mask, a negative low word
            // such as -1 would sign-extend and set all 32 high bits of the timestamp.
            this.handleCommand(commands[offset + 0], commands[offset + 1], commands[offset + 4], commands[offset + 5], (long)commands[offset + 2] << 32 | ((long)commands[offset + 3] & 4294967295L));
            offset += 6;
        }

        this.commandCount = 0;
        CpuArch.unlockCommands();
        synchronized(this.pointBuffer) {
            // Touch points go to handleEvent as id, x and y, and the buffer starts empty again.
            int[] pts = this.pointBuffer;
            for(int i = 0; i < this.pointCount; ++i) {
                this.handleEvent(pts[i * 3 + 0], pts[i * 3 + 1], pts[i * 3 + 2]);
            }

            this.pointCount = 0;
        }
    }

    public static void resetNextId() {
        nextId = 0;
    }

    /**
     * Stores six ints per command: mapped id, kind, timestamp high word, timestamp low word, x and
     * y. Commands past 32 are dropped before resolveId runs, so a dropped kind-1 command gets no
     * mapped id and its later commands resolve to 0.
     */
    private final void enqueueCommand(int id, int kind, int px, int py, long timestamp, boolean laterMode) {
        CpuArch.lockCommands();
        if(this.commandCount < 32) {
            int mappedId = this.resolveId(id, kind);
            int x2;
            int y2;
            if(laterMode) {
                // map screen coordinates into the current orientation
                switch(this.orientation) {
                    case 0:
                        x2 = px;
                        y2 = py;
                        break;
                    case 1:
                    default:
                        x2 = px;
                        y2 = py;
                        break;
                    case 2:
                        x2 = py;
                        y2 = this.height - px;
                        break;
                    // Example: with width 240 and height 320 in mode 3, the point (40, 100)
                    // becomes (200, 220).
                    case 3:
                        x2 = this.width - px;
                        y2 = this.height - py;
                        break;
                    case 4:
                        x2 = this.width - py;
                        y2 = px;
                }
            } else {
                x2 = px;
                y2 = py;
            }

            int base = this.commandCount * 6;
            int[] cmds = this.commandBuffer;
            cmds[base + 0] = mappedId;
            cmds[base + 1] = kind;
            cmds[base + 4] = x2;
            cmds[base + 5] = y2;
            // The 64-bit timestamp is split into two words; flushCommands joins them again.
            cmds[base + 2] = (int)(timestamp >> 32);
            cmds[base + 3] = (int)(timestamp & 4294967295L);
            ++this.commandCount;
        }

        CpuArch.unlockCommands();
    }

    public static GameCanvas instance() {
        // Casts whatever getCurrent returns, so it holds only while a GameCanvas is current.
        return (GameCanvas)getCurrent();
    }

    /**
     * The concrete game loop reads the files the launcher unpacked; it is made by name so the
     * engine builds without the game classes.
     */
    public static GameLoop createGameLoop() {
        return (GameLoop)instantiate("app.model.FileStreamLoader");
    }

    public static Displayable getTouchInput() {
        return instance().touchInput;
    }

    /**
     * Paints only when ready, running and given a target. Clip and translation are reset to the
     * full logical size, and a failure there is ignored so paint still runs.
     */
    private void renderTo(Canvas target) {
        if(this.ready && this.isRunning() && target != null) {
            this.renderTarget = target;
            this.graphics.bindTarget(target);
            Graphics gfx = this.graphics;

            try {
                gfx.setClipRect(0, 0, this.width, this.height);
                gfx.translateTo(0, 0);
            } catch (Exception e) {
            }

            this.paint(gfx);
        }

    }

    private final void setSize(int w, int h) {
        // The change test runs before the fields are overwritten; ResourceStore and onResize hear
        // only of a real change.
        int changed = (w == this.width && h == this.height) ? 0 : 1;
        this.width = w;
        this.height = h;
        if(changed != 0) {
            ResourceStore.setScreenSize(this.width, this.height);
            this.onResize(this.width, this.height);
        }

    }

    /**
     * Kind 1 maps the raw id to a fresh sequential id, kinds 4 and 5 remove the mapping and return
     * it, and other kinds look it up. An unknown raw id gives 0. Example after construction: downs
     * with raw ids 7 and 9 get 1 and 2, a move on 9 gives 2, and kind 4 on 7 gives 1 and forgets
     * 7.
     */
    private final int resolveId(int id, int kind) {
        int mappedId;
        switch(kind) {
            case 1:
                mappedId = nextId++;
                this.idMap.put(id, new Integer(mappedId));
                break;
            case 4:
            case 5:
                Integer removed = (Integer)this.idMap.remove(id);
                if(removed != null) {
                    mappedId = removed.intValue();
                } else {
                    mappedId = 0;
                }
                break;
            default:
                Integer existing = (Integer)this.idMap.get(id);
                if(existing != null) {
                    mappedId = existing.intValue();
                } else {
                    mappedId = 0;
                }
        }

        return mappedId;
    }

    /**
     * Modes 0 and 3 keep the given width and height, and 2 and 4 swap them. Mode 1 and any other
     * value leave the logical size unchanged.
     */
    private void applySize(int mode, int a, int b) {
        switch(mode) {
            case 0:
            case 3:
                this.setSize(a, b);
                break;
            case 2:
            case 4:
                this.setSize(b, a);
        }

    }

    /**
     * All three codes are checked without short-circuit. Any match keeps the key out of the key
     * table, even when the throttle kept its flag unset.
     */
    private boolean detectSoftKeys(int key) {
        boolean detected = false;
        detected |= this.matchSoftKey(key, -6, 262144);
        detected |= this.matchSoftKey(key, -7, 524288);
        detected |= this.matchSoftKey(key, -74, 2097152);
        return detected;
    }

    private void onKey(int key) {
    }

    /**
     * Sets the flag only when more than 3 frames have passed since the last soft key. A key at
     * frame 10 and again at 13 sets it once, and the frame counter is shared by all three keys.
     */
    private final boolean matchSoftKey(int key, int keyCode, int flag) {
        if(key == keyCode) {
            int frames = getFrameCount();
            if(frames - this.lastSoftKeyFrame > 3) {
                this.lastSoftKeyFrame = frames;
                this.eventFlags |= flag;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans rows of three ints (key, value, required mask) for the first row with this key whose
     * mask holds every bit in flags, and returns its value. It returns 0 when no row matches or
     * the table is not cached.
     */
    private final int findKeyValue(int tableId, int key, int flags) {
        if(ResourceStore.isCached(tableId)) {
            int[] arr = ResourceStore.getInts(tableId);
            int rows = ResourceStore.getBaseHeight(tableId);
            int found = 0;
            int offset = 0;

            for(int row = 0; row < rows; ++row) {
                if(arr[offset + 0] == key && (arr[offset + 2] & flags) == flags) {
                    found = arr[offset + 1];
                    break;
                }

                offset += 3;
            }

            if(found == 0) {
                int gameAction = 0;

                try {
                    if(this.touchInput == null) {
                        return 0;
                    }

                    // An exception leaves gameAction at 0, so no fallback lookup is tried.
                    gameAction = this.touchInput.getGameAction(key);
                } catch (Exception e) {
                }

                // retry the lookup with the fallback key for this game action
                int translated = 0;
                switch(gameAction) {
                    case 1:
                        translated = 232644061;
                        break;
                    case 2:
                        translated = 178956970;
                        break;
                    case 5:
                        translated = 214748364;
                        break;
                    case 6:
                        translated = 196852667;
                        break;
                    case 8:
                        translated = 250539758;
                        break;
                    default:
                        break;
                }

                // The fallback key is looked up with the same flags. If that finds nothing, the
                // call asks the touch input for the fallback key's own game action.
                if(translated != 0) {
                    return this.findKeyValue(tableId, translated, flags);
                }
            }

            return found;
        } else {
            return 0;
        }
    }

    /**
     * The table is loaded the first time it is found cached. Slot 5 runs whenever its kind is
     * nonzero. An enabled row then disables itself and runs slot 7, and a disabled row enables
     * itself and runs slot 6. The toggle is skipped when the slot's action is already that kind or
     * has kind 0, so a kind-0 slot leaves the row's state as it was.
     */
    private void runCheat(int index) {
        if(this.cheatCode >= 0 && this.cheatData == null && ResourceStore.isCached(this.cheatCode)) {
            this.cheatCount = ResourceStore.getBaseHeight(this.cheatCode);
            this.cheatData = ResourceStore.getInts(this.cheatCode);
        }

        // Nothing runs while the table is not cached.
        if(this.cheatData == null) {
            return;
        }

        int base = index * 8;
        int action = this.cheatData[base + 5];
        if(actionKind(action) != 0) {
            Tracer.trace("Cheat " + index + " action " + action);
            this.handleAction(action);
        }

        if(this.isEnabled(index)) {
            int action2 = this.cheatData[base + 7];
            if(actionKind(action2) != 0 && actionKind(action2) != 4) {
                this.handleAction(packPair(4, index));
            }

            this.handleAction(this.cheatData[base + 7]);
        } else {
            int action2 = this.cheatData[base + 6];
            if(actionKind(action2) != 0 && actionKind(action2) != 3) {
                this.handleAction(packPair(3, index));
            }

            this.handleAction(this.cheatData[base + 6]);
        }

    }

    /**
     * Only rows whose mask has the bit for the current rotation match; rotation 2 gives flags 4.
     */
    private final int lookupKey(int key) {
        int flags = 0;
        flags |= 1 << this.rotation;
        return this.findKeyValue(1951, key, flags);
    }

    private final void addPoint(int id, int px, int py) {
        synchronized(this.pointBuffer) {
            int outX;
            int outY;
            // Points past 16 per frame are dropped.
            if(this.pointCount < 16) {
                switch(this.orientation) {
                    case 0:
                        outX = px;
                        outY = py;
                        break;
                    case 1:
                    default:
                        outX = px;
                        outY = py;
                        break;
                    case 2:
                        outX = py;
                        outY = this.height - px;
                        break;
                    case 3:
                        outX = this.width - px;
                        outY = this.height - py;
                        break;
                    case 4:
                        outX = this.width - py;
                        outY = px;
                }

                int pb = this.pointCount * 3;
                int[] pts = this.pointBuffer;
                // A repeat of the last stored point is dropped. Id 0 is no touch id, so the first
                // point of a frame is always stored.
                int prevId = pb > 0 ? pts[pb - 3] : 0;
                int prevX = pb > 0 ? pts[pb - 2] : 0;
                int prevY = pb > 0 ? pts[pb - 1] : 0;
                if(prevId != id || prevX != outX || prevY != outY) {
                    pts[pb + 0] = id;
                    pts[pb + 1] = outX;
                    pts[pb + 2] = outY;
                    ++this.pointCount;
                }
            }

        }
    }

    private void createSound() {
        // Loaded by class name; every sound method checks for null first.
        this.sound = (SoundPlayer)instantiate("sound.android.Sound");
    }

    protected abstract void updateGame();

    public void loadSoundBank(int bankId) {
        if(this.sound != null) {
            this.sound.loadBank(bankId);
        }

    }

    public void playSound(int soundId) {
        if(this.sound != null) {
            this.sound.play(soundId);
        }

    }

    public void fadeOutSound(int soundId) {
        if(this.sound != null) {
            this.sound.fadeOut(soundId);
        }

    }

    protected final void setOrientation(int mode) {
        // Orientation and rotation change together, so touch mapping and key lookup switch at
        // once. The logical size is then recomputed from the stored screen size.
        this.orientation = mode;
        this.rotation = mode;
        this.applySize(mode, this.screenWidth, this.screenHeight);
    }

    /**
     * Returns true if any bit of flag was set and clears all of them, so one soft key press is
     * seen once.
     */
    public final boolean consumeFlag(int flag) {
        if((this.eventFlags & flag) != 0) {
            this.eventFlags &= ~flag;
            return true;
        } else {
            return false;
        }
    }

    public void onKeyPressed(int key) {
        this.onKey(key);
        if(!this.detectSoftKeys(key)) {
            int keyFlags = this.lookupKey(key);
            // Table values 0 and 1 never mark a press.
            if(keyFlags != 0 && keyFlags != 1) {
                this.currentFlags |= keyFlags;
            }
        }

    }

    protected void setCheatCode(int code) {
        this.cheatCode = code;
    }

    public void onKeyReleased(int key) {
        // Marks the key's bits for clearing at the next latch. A value of 1 is skipped, and 0 adds
        // nothing.
        int keyFlags = this.lookupKey(key);
        if(keyFlags != 1) {
            this.pressedFlags |= keyFlags;
        }

    }

    public boolean isEnabled(int id) {
        return (this.enabledBits & 1 << id) != 0;
    }

    protected void afterFrame() {
    }

    protected abstract void paint(Graphics g);

    public final void renderFrame(Canvas target) {
        // Every Throwable from target setup or paint is discarded so the frame loop goes on.
        try {
            this.initRenderTarget();
            this.renderTo(target);
        } catch (Throwable e) {
        }

    }

    @Override
    public boolean testCondition(int condition) {
        boolean met = false;
        // Kind 4 holds when the entry bit named by the argument is enabled.
        switch(conditionKind(condition)) {
            case 4:
                met = this.isEnabled(conditionArg(condition));
                break;
            default:
                met = super.testCondition(condition);
        }

        return met;
    }

    protected boolean handleCommand(int id, int kind, int x, int y, long timestamp) {
        return false;
    }

    public final boolean isRotated() {
        return this.rotation != 0;
    }

    public final boolean hasHeldFlags() {
        return (this.heldFlags) != 0;
    }

    /**
     * Held keys win: every flag set is cleared, pending event flags included. Otherwise the event
     * flags are taken and cleared.
     */
    public final boolean consumeAny() {
        if(this.hasHeldFlags()) {
            this.resetFlags();
            return true;
        } else {
            return this.takeEventFlags() != 0;
        }
    }

    /**
     * Each direction covers two bits, and either one counts.
     */
    public final boolean hasUpKey() {
        return (this.heldFlags & 258) != 0;
    }

    public final boolean hasDownKey() {
        return (this.heldFlags & 4100) != 0;
    }

    public final boolean hasFireKey() {
        return (this.heldFlags & 16392) != 0;
    }

    public final boolean hasLeftKey() {
        return (this.heldFlags & 1040) != 0;
    }

    public final boolean hasRightKey() {
        return (this.heldFlags & 2080) != 0;
    }

    public final boolean consumeUpKey() {
        if(this.hasUpKey()) {
            // Marked both released and to-clear, so the next latch drops the bits from the
            // snapshot and from currentFlags. The key stays unseen until a new press.
            int mask = this.heldFlags & 258;
            this.heldFlags &= ~mask;
            this.pressedFlags |= mask;
            this.releasedFlags |= mask;
            return true;
        } else {
            return false;
        }
    }

    public final boolean consumeFireKey() {
        if(this.hasFireKey()) {
            int mask = this.heldFlags & 16392;
            this.heldFlags &= ~mask;
            this.pressedFlags |= mask;
            this.releasedFlags |= mask;
            return true;
        } else {
            return false;
        }
    }

    public final boolean consumeLeftKey() {
        if(this.hasLeftKey()) {
            int mask = this.heldFlags & 1040;
            this.heldFlags &= ~mask;
            this.pressedFlags |= mask;
            this.releasedFlags |= mask;
            return true;
        } else {
            return false;
        }
    }

    public final boolean consumeDownKey() {
        if(this.hasDownKey()) {
            int mask = this.heldFlags & 4100;
            this.heldFlags &= ~mask;
            this.pressedFlags |= mask;
            this.releasedFlags |= mask;
            return true;
        } else {
            return false;
        }
    }

    public final boolean consumeRightKey() {
        if(this.hasRightKey()) {
            int mask = this.heldFlags & 2080;
            this.heldFlags &= ~mask;
            this.pressedFlags |= mask;
            this.releasedFlags |= mask;
            return true;
        } else {
            return false;
        }
    }

    public final void pauseIfRunning() {
        // requestPause in this class also stops audio.
        if(!this.isPaused()) {
            this.pause();
            this.requestPause();
        }

    }

    public final void resumeIfPaused() {
        if(this.isPaused()) {
            this.resume();
        }

    }

    public final int getOrientation() {
        return this.orientation;
    }

    public final int getRotation() {
        return this.rotation;
    }

    protected void releaseAudio() {
        // After this every sound method does nothing; createSound runs only in the constructor.
        if(this.sound != null) {
            this.sound.reset();
            this.sound = null;
        }

    }

    public void startAudio() {
        if(this.sound != null) {
            this.sound.fadeOutAll();
        }

    }

    public void stopAudio() {
        if(this.sound != null) {
            this.sound.stopAll();
        }

    }

    protected void onResume() {
    }

    protected Graphics getGraphics() {
        return this.graphics;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public final void resetFlags() {
        this.releasedFlags = 0;
        this.eventFlags = 0;
        this.pressedFlags = 0;
        this.currentFlags = 0;
        this.heldFlags = 0;
    }

    public final int takeEventFlags() {
        int flags = this.eventFlags;
        this.eventFlags = 0;
        return flags;
    }

    protected SoundPlayer getSound() {
        return this.sound;
    }

    @Override
    protected void update() {
    }

    protected void onResize(int newWidth, int newHeight) {
    }

    public final void queueCommand(int id, int kind, int x, int y, long timestamp) {
        this.enqueueCommand(id, kind, x, y, timestamp, true);
    }

    public void setMuted(boolean muted) {
        if(this.sound != null) {
            this.sound.setMuted(muted);
        }

    }

    protected boolean handleEvent(int eventType, int px, int py) {
        return false;
    }

    @Override
    protected final void processInput() {
        // Order matters. The snapshot is taken before commands and updateGame run, and renderFrame
        // paints before updateGame, so a frame shows the state left by the previous update.
        this.closeSound();
        this.latchFlags();
        this.flushCommands();
        if(this.isRunning()) {
            // The argument is read before initRenderTarget fetches a target. While renderTarget is
            // still null this frame paints nothing, and the next frame passes the fetched target.
            this.renderFrame(this.renderTarget);

            try {
                // Exceptions from the game update are discarded so afterFrame and flushGraphics
                // still run.
                this.updateGame();
            } catch (Throwable e) {
            }

            this.afterFrame();
            // Flushes through the touch input, which init also made the current displayable.
            MidpProxy.flushGraphics(this.touchInput);
        }

    }

    @Override
    protected void init() {
        // Created by class name. It must be both a Displayable and a CanvasBridge, since it is
        // cast to each.
        this.touchInput = (Displayable)instantiate("core.canvas.midp20.CanvasMIDP20GameTouchscreen");
        ((CanvasBridge)this.touchInput).attachCanvas(this);
        GameEngine.forBridge(this.getBridge()).setCurrent(this.touchInput);
        this.graphics = (Graphics)instantiate("core.graphics.MIDP20Graphics");
        if(this.renderTarget != null) {
            this.graphics.bindTarget(this.renderTarget);
        }

        // Input and a pending size queued before init are applied before setupGame.
        this.flushCommands();
        this.setupGame();
    }

    /**
     * Returns the previous graphics. The new one is not bound to renderTarget here, and
     * onGraphicsChanged is told after the field changes.
     */
    protected Graphics swapGraphics(Graphics newGraphics) {
        Graphics old = this.graphics;
        this.graphics = newGraphics;
        this.onGraphicsChanged(newGraphics);
        return old;
    }

    protected void onGraphicsChanged(Graphics newGraphics) {
    }

    @Override
    public void handleAction(int action) {
        int arg = actionArg(action);
        // Kind 3 enables and kind 4 disables the entry bit named by the argument. Kind 5 runs that
        // entry, kind 7 presses the argument's bits, and kind 8 marks them for clearing at the
        // next latch.
        switch(actionKind(action)) {
            case 3:
                this.enabledBits |= 1 << arg;
                break;
            case 4:
                this.enabledBits &= ~(1 << arg);
                break;
            case 5:
                this.runCheat(arg);
                break;
            case 6:
                long now = currentTimeMillis();
                // Example: taps at 0, 300, 600 ms and so on up to 3000 ms give counts 1 to 11, so
                // the last one runs entry 0 and restarts the count. A gap of 500 ms or more starts
                // a new run at 1.
                if(now - this.lastTapTime < 500L) {
                    ++this.rapidCount;
                    if(this.rapidCount >= 11) {
                        this.runCheat(0);
                        this.rapidCount = 0;
                    }
                } else {
                    this.rapidCount = 1;
                }

                this.lastTapTime = now;
                break;
            case 7:
                this.currentFlags |= arg;
                break;
            case 8:
                this.pressedFlags |= arg;
                break;
            default:
                // Other kinds go to QueuedHandler, whose handleAction does nothing.
                super.handleAction(action);
        }

    }

    @Override
    protected void cleanup() {
        this.releaseAudio();
        this.touchInput = null;
        super.cleanup();
    }

    @Override
    public void requestPause() {
        this.stopAudio();
        super.requestPause();
    }

    /**
     * Applied at the next flushCommands. A width of 0 counts as nothing pending.
     */
    public final void setPendingSize(int width, int height) {
        this.pendingWidth = width;
        this.pendingHeight = height;
    }

    public int getOrientationFor(int width, int height) {
        // Keeps the current rotation for any size.
        return this.getRotation();
    }

    public final void addTouchDown(int x, int y) {
        // handleEvent receives 1 for down, 2 for drag and 3 for up.
        this.addPoint(1, x, y);
    }

    public final void addTouchUp(int x, int y) {
        this.addPoint(3, x, y);
    }

    public final void addTouchDrag(int x, int y) {
        this.addPoint(2, x, y);
    }

    protected abstract void setupGame();
}
