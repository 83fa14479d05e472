package app.ui;

import app.text.StringResources;
import core.graphics.Graphics;
import engine.ResourceStore;
import engine.Point;
import engine.GameCanvas;
import engine.QueuedHandler;
import engine.Rect;

/**
 * Recursive UI node that loads its layout from data tables, lays out and scrolls its children and draws them.
 */
public class Widget {
    private static int instanceCount = 0;
    /**
     * Shared by every widget and meaningful only during one findAt call, so hit testing is not
     * reentrant.
     */
    private static Widget hitTarget;
    private static int hitDistance = Integer.MAX_VALUE;

    /**
     * Arrow sprites and their sizes are shared by all scrollers.
     */
    private static int upArrowId = -1;
    private static int downArrowId = -1;
    private static int upArrowHeight = 0;
    private static int downArrowHeight = 0;

    protected Rect bounds = new Rect();
    protected Rect margin;
    protected Rect viewport;
    protected Point scrollOffset;
    protected Point scrollTarget;
    protected Point dragAnchor;
    protected Point velocity;
    protected int flags;
    protected int spacing;
    protected int paddingX;
    protected int paddingY;
    protected int layoutFlags;
    protected int parentSerial;
    protected int childIndex;
    protected Widget[] children;

    protected short[] lineBreaks;
    private boolean scrollable;
    private boolean dragging;
    private boolean dirty;
    protected int tag = -1;
    protected int depth;

    private int flingSpeed = -1;
    private int animTime;

    protected int typeId;
    protected int layoutType;
    protected int textStyle;
    protected int spriteId;
    protected int stringId;
    protected int paramA;
    protected int paramB;
    protected int state;
    protected int activeKey = 2;
    protected int visibleKey = 2;
    protected int checked;
    protected int columns;
    protected int rows;
    protected int fixedWidth;
    protected int fixedHeight;
    protected int itemSpacing;
    protected int pivotMode;
    protected int anchorMask;
    protected int kind;
    protected Point pivot;

    protected int bgColor;

    /** Unique serial for this widget instance. */
    private int serial = ++instanceCount;

    /**
     * Applies the fling motion for the current frame and decays its speed.
     */
    private void stepFling() {
        if (flingSpeed > 0) {
            stepScrollToTarget();
            int dx = velocity.x;
            int dy = velocity.y;
            // Speed is fixed point with 1024 as full velocity. Negative components are scaled by
            // their magnitude, so the shift rounds toward zero in both directions. Example:
            // velocity.y -30 at speed 900 gives -(27000 >> 10) = -26, not -27.
            dx = (dx < 0) ? -((-dx * flingSpeed) >> 10) : ((dx * flingSpeed) >> 10);
            dy = (dy < 0) ? -((-dy * flingSpeed) >> 10) : ((dy * flingSpeed) >> 10);
            // When the scaled step rounds to zero but the target lies between item boundaries, a
            // one-pixel step in the fling's direction is taken and the speed is raised by one.
            // With the decay below, a speed of 1 becomes 2 and then 1 again, so the fling keeps
            // nudging until scrollTarget.y is a multiple of the item gap.
            if (dy == 0) {
                int itemGap = minChildHeight() + paddingY;
                if (itemGap > 0 && scrollTarget.y % itemGap != 0) {
                    dy = (velocity.y < 0) ? -1 : 1;
                    flingSpeed++;
                }
            }
            // scrollTo takes the new absolute target, not a delta, and clamps it.
            scrollTo(scrollTarget.x + dx, scrollTarget.y + dy);
            // Decays the speed to 900/1024 each frame, e.g. 1024, 900, 791. At speed 1 with no
            // nudge it drops to 0 and the fling stops, back at -1 as before it started.
            flingSpeed = flingSpeed * 900 >> 10;
            if (flingSpeed == 0) {
                flingSpeed = -1;
            }
        }
    }

    /**
     * Smoothly interpolates the live scroll offset toward the scroll target.
     */
    private void stepScrollToTarget() {
        if (scrollOffset.equalsPoint(scrollTarget)) {
            return;
        }
        scrollOffset.interpolateTo(scrollTarget, 512);
        // Snaps once within 2 pixels so the approach does not stall just short of the target.
        // dirty reports the move to consumeDirty.
        if (Math.abs(scrollOffset.y - scrollTarget.y) < 2) {
            scrollOffset.y = scrollTarget.y;
        }
        if (Math.abs(scrollOffset.x - scrollTarget.x) < 2) {
            scrollOffset.x = scrollTarget.x;
        }
        dirty = true;
    }

    /**
     * Computes bounds for a direct sprite id or a packed metadata sprite id.
     */
    private void measureSprite() {
        if (spriteId == -1) {
            return;
        }
        // -1 means no sprite. Ids of 0 and above are loaded on demand when neither cached nor
        // sized. Other negative ids are packed, and only their low word picks the image.
        if (spriteId >= 0) {
            if (!ResourceStore.isCached(spriteId) && ResourceStore.getBaseWidth(spriteId) == 0) {
                ResourceStore.ensureLoaded(spriteId);
            }
            // Only right and bottom are set, so the size relies on left and top being 0, as
            // layoutInsideRect leaves them.
            bounds.right = ResourceStore.getBaseWidth(spriteId);
            bounds.bottom = ResourceStore.getBaseHeight(spriteId);
            return;
        }
        int imageId = ResourceStore.lowWord(spriteId);
        bounds.right = ResourceStore.getSpriteWidth(imageId);
        bounds.bottom = ResourceStore.getSpriteHeight(imageId);
    }

    /**
     * Places the sole child inside this widget's bounds.
     */
    private void alignSingleChild() {
        if (getChildCount() != 1) {
            return;
        }
        placeItem(getChild(0), bounds);
    }

    /**
     * Returns the smallest visible child height, preferring measured line heights for text items.
     *
     * @return child height
     */
    private int minChildHeight() {
        // Returns 0 with no children but Integer.MAX_VALUE when every child is hidden. Type 1 text
        // counts as one font line.
        int min = getChildCount() == 0 ? 0 : Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            Widget node = getChild(i);
            if (node.isHidden()) {
                continue;
            }
            int h = node.getBounds().height();
            if (node.getLayoutType() == 1) {
                h = StringResources.getFontHeight(node.getTextStyle());
            }
            if (h < min) {
                min = h;
            }
        }
        return min;
    }

    /**
     * Checks whether all visible children have nearly the same height.
     *
     * @return whether no two heights differ by more than one
     */
    private boolean childrenSameHeight() {
        int height = -1;
        for (int i = 0; i < getChildCount(); i++) {
            Widget node = getChild(i);
            if (node.isHidden()) {
                continue;
            }
            int next = node.getBounds().height();
            if (node.getLayoutType() == 1) {
                next = StringResources.getFontHeight(node.getTextStyle());
            }
            // The first visible child sets the reference height. With no visible children the
            // result is true.
            if (height < 0) {
                height = next;
            }
            if (Math.abs(next - height) > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts children that are currently visible.
     *
     * @return computed value
     */
    private int countVisibleChildren() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (!getChild(i).isHidden()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Places every child inside this widget's bounds.
     */
    private void alignAllChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            placeItem(getChild(i), bounds);
        }
    }

    /**
     * Clears the temporary hit-test state.
     */
    private void clearHitTarget() {
        hitTarget = null;
        hitDistance = Integer.MAX_VALUE;
    }

    /**
     * Resets the shared static widget state.
     */
    public static void resetState() {
        instanceCount = 0;
        hitTarget = null;
        hitDistance = Integer.MAX_VALUE;
        upArrowId = -1;
        downArrowId = -1;
        upArrowHeight = 0;
        downArrowHeight = 0;
    }

    /**
     * Stores sprite ids used for scroll arrows.
     *
     * @param up   sprite of the upper arrow
     * @param down sprite of the lower arrow
     */
    public static void setArrowSprites(int up, int down) {
        // The arrows take vertical strips above and below the viewport, so their heights are kept.
        // A negative id keeps the previous size.
        upArrowId = up;
        downArrowId = down;
        if (upArrowId >= 0) {
            upArrowHeight = ResourceStore.getBaseHeight(upArrowId);
        }
        if (downArrowId >= 0) {
            downArrowHeight = ResourceStore.getBaseHeight(downArrowId);
        }
    }

    /**
     * Updates one generic flag bit on this widget.
     *
     * @param bit       bit flag
     * @param enabled   whether the feature is enabled
     */
    private void setFlagBit(int bit, boolean enabled) {
        if (enabled) {
            this.state |= bit;
            return;
        }
        this.state &= ~bit;
    }

    /**
     * Moves one edge of the rectangle past the side of the anchor selected by its flags, using padding as the gap.
     *
     * @param out     output rectangle
     * @param anchor  anchor widget
     */
    private void applyAnchorRect(Rect out, Widget anchor) {
        Rect target = anchor.bounds;
        int f = anchor.flags;
        // Only the first matching bit applies, tested in the order 0x10, 0x20, 4, 8. The gap is
        // this widget's padding, not the anchor's.
        if ((f & 0x10) != 0) {
            out.top = target.bottom + paddingY;
        } else if ((f & 0x20) != 0) {
            out.bottom = target.top - paddingY;
        } else if ((f & 4) != 0) {
            out.left = target.right + paddingX;
        } else if ((f & 8) != 0) {
            out.right = target.left - paddingX;
        }
    }

    /**
     * Draws one sprite; a packed id below -1 selects an image and a draw mode, and anchor mask bit 0x20
     * stretches the sprite to this widget's bounds.
     *
     * @param g      target graphics context
     * @param spriteId sprite id
     * @param x      render x position
     * @param y      render y position
     * @param anchor alignment anchor
     */
    private void drawSprite(Graphics g, int spriteId, int x, int y, int anchor) {
        // For packed ids below -1 the high word selects the draw mode.
        if (spriteId < -1) {
            int imageId = ResourceStore.lowWord(spriteId);
            int mode = ResourceStore.highWord(spriteId);
            g.drawAligned(imageId, x, y, mode, anchor);
            return;
        }
        // Here anchor bits 1 and 8 centre or right-align, and bits 2 and 0x20 centre or
        // bottom-align. Example: a 100-wide box with anchor 1 starts at x - 50.
        if ((anchorMask & 0x20) != 0) {
            int srcW = ResourceStore.getBaseWidth(spriteId);
            int srcH = ResourceStore.getBaseHeight(spriteId);
            int dstW = bounds.width();
            int dstH = bounds.height();
            int dstX = x;
            int dstY = y;
            if ((anchor & 1) != 0) {
                dstX -= dstW >> 1;
            } else if ((anchor & 8) != 0) {
                dstX -= dstW;
            }
            if ((anchor & 2) != 0) {
                dstY -= dstH >> 1;
            } else if ((anchor & 0x20) != 0) {
                dstY -= dstH;
            }
            g.drawImageRegion(spriteId, dstX, dstY, dstW, dstH, 0, 0, srcW, srcH);
            return;
        }
        g.drawImageAt(spriteId, x, y, anchor);
    }

    /**
     * Aligns a child inside the given rectangle according to the child's flags and moves it there.
     *
     * @param child child
     * @param bounds bounds rectangle
     */
    private void placeItem(Widget child, Rect bounds) {
        // The child's box is aligned from the origin by the child's own flags and clamped inside
        // the target. The difference is applied with moveBy so the whole subtree follows. Each
        // pooled Rect obtained here is released before returning.
        Rect child_bounds = Rect.obtainCopy(child.bounds);
        child_bounds.offset(-child_bounds.left, -child_bounds.top);
        bounds.alignWith(child_bounds, child.flags);
        child_bounds.clampInside(bounds);
        child.moveBy(child_bounds.left - child.bounds.left, child_bounds.top - child.bounds.top);
        Rect.release(child_bounds);
    }

    /**
     * Copies the edges selected by the anchor mask from the source.
     *
     * @param source source rectangle
     */
    private void copyMaskedBounds(Rect source) {
        // Bits 1, 2, 4 and 8 select the left, top, right and bottom edges.
        if ((anchorMask & 1) != 0) {
            bounds.left = source.left;
        }
        if ((anchorMask & 2) != 0) {
            bounds.top = source.top;
        }
        if ((anchorMask & 4) != 0) {
            bounds.right = source.right;
        }
        if ((anchorMask & 8) != 0) {
            bounds.bottom = source.bottom;
        }
    }

    /**
     * Re-aligns the children in the given index range within a column of the given width.
     *
     * @param maxWidth maximum width
     * @param c0 c0
     * @param count count
     */
    private void alignInColumnWidth(int maxWidth, int c0, int count) {
        for (int i = c0; i < count; i++) {
            Widget child = getChild(i);
            Rect cb = child.getBounds();
            Rect bounds = Rect.obtain();
            bounds.set(cb.left, cb.top, maxWidth, cb.height());
            placeItem(child, bounds);
            Rect.release(bounds);
        }
    }

    /**
     * Lays out this widget as a single item and then extends the box by padding when needed.
     *
     * @param bounds bounds rectangle
     */
    private void layoutInsideRect(Rect bounds) {
        // Measurement starts from an empty box at the origin; the container layouts move children
        // with relative moveBy calls and rely on this.
        this.bounds.set(0, 0, 0, 0);
        measureLayout(bounds);
        if (fixedWidth > 0) {
            this.bounds.right = this.bounds.left + fixedWidth;
        }
        if (fixedHeight > 0) {
            this.bounds.bottom = this.bounds.top + fixedHeight;
        }
        // A fixed size re-aligns a sole child within the resized box.
        if (fixedWidth > 0 || fixedHeight > 0) {
            alignSingleChild();
        }
        // Non-containers grow by the padding on both sides, e.g. a measured 40 x 10 with padding
        // 3, 2 becomes 46 x 14. Containers apply padding inside their own layouts.
        if (layoutType != 4) {
            this.bounds.right += paddingX * 2;
            this.bounds.bottom += paddingY * 2;
        }
    }

    /**
     * Dispatches container layout modes selected by the low bits of {@code layoutFlags}.
     *
     * @param bounds bounds rectangle
     */
    private void layoutByFlagsRect(Rect bounds) {
        this.bounds.set(0, 0, 0, 0);
        if (spriteId != -1) {
            if ((layoutFlags & 2048) != 0) {
                int vw = Math.min(bounds.width(), ResourceStore.getWidth(spriteId) - paddingX * 2);
                this.bounds.right = vw;
            }
            if ((layoutFlags & 1024) != 0) {
                int vh = Math.min(bounds.height(), ResourceStore.getHeight(spriteId) - paddingY * 2);
                this.bounds.bottom = vh;
            }
            // Either bit replaces the whole box with the sprite size plus padding, limited to the
            // available area.
            if ((layoutFlags & 3072) != 0) {
                this.bounds.set(0, 0, Math.min(bounds.width(), ResourceStore.getWidth(spriteId) + paddingX * 2), Math.min(bounds.height(), ResourceStore.getHeight(spriteId) + paddingY * 2));
            }
        }
        // Only the low byte selects the mode; values of 8 and above leave the box as set above.
        int layoutMode = layoutFlags & 0xFF;
        switch (layoutMode) {
            case 0:
                layoutCenteredRect(bounds);
                break;
            case 1:
                layoutStackRect(bounds);
                break;
            case 2:
                layoutWrapRowsRect(bounds);
                break;
            case 3:
                layoutWrapColumnsRect(bounds);
                break;
            case 4:
                layoutVerticalRect(bounds);
                break;
            case 5:
                layoutOverlayRect(bounds);
                break;
            case 6:
                layoutAvoidOverlapRect(bounds);
                break;
            case 7:
                layoutFitChildrenRect(bounds);
                break;
            default:
                break;
        }
        // Bits 256 and 512 grow the box to at least the padded sprite height or width, then
        // re-align the children into the larger box.
        if (spriteId != -1) {
            if ((layoutFlags & 256) != 0 && this.bounds.height() < ResourceStore.getHeight(spriteId) + paddingY * 2) {
                this.bounds.bottom = Math.max(this.bounds.bottom, ResourceStore.getHeight(spriteId) + paddingY * 2 + this.bounds.top);
                alignAllChildren();
            }
            if ((layoutFlags & 512) != 0 && this.bounds.width() < ResourceStore.getWidth(spriteId) + paddingX * 2) {
                this.bounds.right = Math.max(this.bounds.right, ResourceStore.getWidth(spriteId) + paddingX * 2 + this.bounds.left);
                alignAllChildren();
            }
        }
        // A scroller moves up by the top arrow strip and grows by both strips, leaving room for
        // the arrows outside its viewport.
        if (isScrollable()) {
            moveBy(0, -upArrowHeight);
            this.bounds.bottom += upArrowHeight + downArrowHeight;
        }
        if (children != null) {
            // The search includes this widget itself. A direct scrollable child met in the loop
            // replaces the result, the last one winning.
            Widget scrollable = findByFlags(64);
            if (scrollable != null) {
                int childCount = getChildCount();
                Rect boundsCopy = Rect.obtainCopy(this.bounds);
                for (int i = 0; i < childCount; i++) {
                    Widget child = getChild(i);
                    if (!child.isScrollable()) {
                        // In modes 6 and 7 only children overlapping the scroller cut its area. In
                        // other modes every non-scrollable child pushes one edge of the area past
                        // itself.
                        if (layoutMode == 6 || layoutMode == 7) {
                            if (child.getBounds().overlaps(scrollable.getBounds())) {
                                applyAnchorRect(boundsCopy, child);
                            }
                        } else {
                            applyAnchorRect(boundsCopy, child);
                        }
                    } else {
                        scrollable = child;
                    }
                }
                scrollable.updateScrollRangeRect(boundsCopy);
                Rect.release(boundsCopy);
            }

            // Children with anchor mask bit 16 copy edges from the final box, so this must stay
            // after every size change above.
            int childCount2 = getChildCount();
            for (int i = 0; i < childCount2; i++) {
                getChild(i).applyMaskRect(this.bounds);
            }
        }
    }

    /**
     * Places each visible child relative to the previous visible child.
     *
     * @param output output rectangle
     */
    private void layoutStackRect(Rect output) {
        this.bounds.copyFrom(output);
        Rect bounds = Rect.obtainCopy(output);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            Widget child = getChild(i);
            if (!child.isHidden()) {
                child.layoutInsideRect(bounds);
                placeItem(child, bounds);
                applyAnchorRect(bounds, child);
            }
        }
        Rect.release(bounds);
    }

    /**
     * Places children sequentially and nudges each child clear of earlier overlaps.
     *
     * @param output output rectangle
     */
    private void layoutAvoidOverlapRect(Rect output) {
        this.bounds.copyFrom(output);
        Rect bounds = Rect.obtainCopy(this.bounds);
        Rect union = Rect.obtain();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            Widget child = getChild(i);
            if (child.isHidden()) {
                continue;
            }
            child.layoutInsideRect(bounds);
            placeItem(child, bounds);
            // union starts as the full area for each child and collects cuts from every
            // overlapping prior.
            union.copyFrom(bounds);
            for (int j = 0; j < i; j++) {
                Widget prior = getChild(j);
                if (prior.isHidden()) {
                    continue;
                }
                // The prior sibling's spacing acts as an avoidance mask. 16 or 32 push an
                // overlapping child below or above it, 4 or 8 push it right or left, and bits 1 or
                // 2 re-place it past the prior. drawContent uses the same field as the draw
                // anchor.
                int mask = prior.getSpacing();
                Rect childBounds = child.getBounds();
                Rect priorBounds = prior.getBounds();
                if (childBounds.overlaps(priorBounds)) {
                    if ((mask & 16) != 0) {
                        child.moveBy(0, priorBounds.bottom - childBounds.top + 1);
                    } else if ((mask & 32) != 0) {
                        child.moveBy(0, priorBounds.top - childBounds.bottom - 1);
                    }
                    childBounds = child.getBounds();
                    priorBounds = prior.getBounds();
                    // Example: a prior spanning y 10 to 30 and a child spanning 20 to 40. The
                    // child's top is not above the prior's, so it moves by 30 - 20 + 1 = 11 to
                    // 31..51. An upward move is limited so the child's top stays at y 0 or below.
                    if (childBounds.top < priorBounds.top) {
                        child.moveBy(0, Math.max(-childBounds.top, priorBounds.top - childBounds.bottom - 1));
                    } else {
                        child.moveBy(0, priorBounds.bottom - childBounds.top + 1);
                    }
                }
                if (!child.isScrollable()) {
                    childBounds = child.getBounds();
                    priorBounds = prior.getBounds();
                    if (childBounds.overlaps(priorBounds)) {
                        if ((mask & 4) != 0) {
                            child.moveBy(priorBounds.right - childBounds.left, 0);
                        } else if ((mask & 8) != 0) {
                            child.moveBy(priorBounds.left - childBounds.right, 0);
                        }
                    }
                    if (childBounds.overlaps(priorBounds) && (mask & 3) != 0) {
                        applyAnchorRect(union, prior);
                        placeItem(child, union);
                    }
                }
            }
        }
        Rect.release(union);
        Rect.release(bounds);
    }

    /**
     * Sets or clears the expanded bit.
     *
     * @param expanded expanded
     */
    private void setExpanded(boolean expanded) {
        setFlagBit(32, expanded);
    }

    /**
     * Runs overlap layout and then expands this container to contain all visible children.
     *
     * @param output output rectangle
     */
    private void layoutFitChildrenRect(Rect output) {
        layoutAvoidOverlapRect(output);
        int childCount = getChildCount();
        this.bounds.setEmpty();
        for (int i = 0; i < childCount; i++) {
            this.bounds.unionWith(getChild(i).getBounds());
        }
    }

    /**
     * Places each child inside the padded rectangle, moving it past the previous visible child when they overlap.
     *
     * @param output output rectangle
     */
    private void layoutCenteredRect(Rect output) {
        Rect acc = Rect.obtainCopy(this.bounds);
        Rect bounds = Rect.obtainCopy(output);
        bounds.inflate(-paddingX, -paddingY, -paddingX, -paddingY);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            Widget child = getChild(i);
            if (!child.isHidden()) {
                child.layoutInsideRect(bounds);
                placeItem(child, bounds);
                // Only index 0 replaces the accumulator. If the first child is hidden, the size
                // the caller derived from the sprite stays in the union.
                if (i == 0) {
                    acc.copyFrom(child.getBounds());
                } else {
                    Widget prev = findPrevVisibleChild(i);
                    // After an overlap the area shrinks past the previous child and the child is
                    // measured again, since wrapped text may need a different size. The shrunk
                    // area carries over to later children.
                    if (prev != null && child.getBounds().overlaps(prev.getBounds())) {
                        applyAnchorRect(bounds, prev);
                        child.layoutInsideRect(bounds);
                        placeItem(child, bounds);
                    }
                    acc.unionWith(child.getBounds());
                }
            }
        }
        this.bounds.copyFrom(acc);
        Rect.release(bounds);
        Rect.release(acc);
    }

    /**
     * Flows children left-to-right, wrapping to a new row when the available width is exceeded.
     *
     * @param bounds bounds rectangle
     */
    private void layoutWrapRowsRect(Rect bounds) {
        int childCount = getChildCount();
        int rowHeight = 0;
        int cursorX = paddingX;
        int cursorY = paddingY;
        // The first row's height starts at the padded box height from the sprite, so that row is
        // never shorter.
        int lineHeight = this.bounds.height() + paddingY * 2;
        int availW = bounds.width();
        Rect pen = Rect.obtainCopy(this.bounds);
        int c0 = 0;
        for (int i = 0; i < childCount; i++) {
            Widget child = getChild(i);
            if (!child.isHidden()) {
                child.layoutInsideRect(bounds);
                Rect childBounds = child.getBounds();
                // Example: width 100, padding 4 and three 40-wide children. The first goes at x 4
                // and the second at 48 (40 + 48 + 4 = 92 fits). The third needs 136, so the
                // finished row is realigned and the third starts a new row at x 0.
                if (childBounds.width() + cursorX + paddingX > availW) {
                    alignInRowHeight(lineHeight, c0, i);
                    cursorY += lineHeight;
                    lineHeight = 0;
                    cursorX = 0;
                    c0 = i;
                }
                rowHeight = childBounds.height() + paddingY * 2;
                if (rowHeight > lineHeight) {
                    lineHeight = rowHeight;
                }
                // The move is relative to where layoutInsideRect left the child.
                child.moveBy(cursorX, cursorY);
                cursorX += childBounds.width() + paddingX;
                if (i == 0 && pen.isEmpty()) {
                    pen.copyFrom(childBounds);
                } else {
                    pen.unionWith(childBounds);
                }
            }
        }
        alignInRowHeight(lineHeight, c0, childCount);
        this.bounds.copyFrom(pen);
        Rect.release(pen);
    }

    /**
     * Flows children like wrapped rows, giving text children the width left after the previous child.
     *
     * @param bounds bounds rectangle
     */
    private void layoutWrapColumnsRect(Rect bounds) {
        int childCount = getChildCount();
        int rowHeight = 0;
        int cursorX = paddingX;
        int cursorY = paddingY;
        int lineHeight = this.bounds.height() + paddingY * 2;
        int availW = bounds.width();
        Rect pen = Rect.obtainCopy(this.bounds);
        int c0 = 0;
        int prevRight = 0;
        for (int i = 0; i < childCount; i++) {
            Widget child = getChild(i);
            if (child.isHidden()) {
                continue;
            }
            // Children with item spacing 0 or 1 are measured in the width left after the previous
            // child's right edge. prevRight is read before that child is moved into its row.
            if (child.getItemSpacing() == 1 || child.getItemSpacing() == 0) {
                Rect childBounds = Rect.obtainCopy(bounds);
                childBounds.left = prevRight + paddingX;
                childBounds.right = availW - paddingX;
                child.layoutInsideRect(childBounds);
                Rect.release(childBounds);
            } else {
                child.layoutInsideRect(bounds);
            }
            Rect childBounds = child.getBounds();
            prevRight = childBounds.right;
            if (childBounds.width() + cursorX + paddingX > availW) {
                alignInRowHeight(lineHeight, c0, i);
                cursorY += lineHeight;
                lineHeight = 0;
                cursorX = 0;
                c0 = i;
            }
            rowHeight = childBounds.height() + paddingY * 2;
            if (rowHeight > lineHeight) {
                lineHeight = rowHeight;
            }
            child.moveBy(cursorX, cursorY);
            cursorX += childBounds.width() + paddingX;
            if (i == 0 && pen.isEmpty()) {
                pen.copyFrom(childBounds);
            } else {
                pen.unionWith(childBounds);
            }
        }
        alignInRowHeight(lineHeight, c0, childCount);
        this.bounds.copyFrom(pen);
        Rect.release(pen);
    }

    /**
     * Stacks children vertically, then aligns them within the width of the resulting column.
     *
     * @param bounds bounds rectangle
     */
    private void layoutVerticalRect(Rect bounds) {
        int childCount = getChildCount();
        int cursorY = paddingY;
        Rect pen = Rect.obtainCopy(this.bounds);
        Rect layoutBounds = Rect.obtainCopy(bounds);
        // The area is moved to the origin so children are measured at 0,0 and then stacked top to
        // bottom. Heights 10 and 20 with padding 2 land at y 2 and 14.
        layoutBounds.offset(-bounds.left, -bounds.top);
        for (int i = 0; i < childCount; i++) {
            Widget child = getChild(i);
            if (!child.isHidden()) {
                child.layoutInsideRect(layoutBounds);
                Rect childBounds = child.getBounds();
                child.moveBy(0, cursorY);
                cursorY += childBounds.height() + paddingY;
                if (i == 0 && pen.isEmpty()) {
                    pen.copyFrom(childBounds);
                } else {
                    pen.unionWith(childBounds);
                }
            }
        }
        Rect.release(layoutBounds);
        this.bounds.copyFrom(pen);
        // this.bounds is final before the children are aligned horizontally within the widest one.
        alignInColumnWidth(pen.width(), 0, childCount);
        Rect.release(pen);
    }

    /**
     * Places every child inside the same padded rectangle and computes the union.
     *
     * @param output output rectangle
     */
    private void layoutOverlayRect(Rect output) {
        Rect bounds = this.bounds.isEmpty() ? Rect.obtainCopy(output) : Rect.obtainCopy(this.bounds);
        bounds.inflate(-paddingX, -paddingY, -paddingX, -paddingY);
        Rect acc = Rect.obtainCopy(this.bounds);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            Widget child = getChild(i);
            if (!child.isHidden()) {
                child.layoutInsideRect(bounds);
                // Without a sprite-derived box the children keep their measured positions and
                // their union becomes the size.
                if (!this.bounds.isEmpty()) {
                    placeItem(child, bounds);
                }
                if (acc.isEmpty()) {
                    acc.copyFrom(child.getBounds());
                } else {
                    acc.unionWith(child.getBounds());
                }
            }
        }
        this.bounds.copyFrom(acc);
        Rect.release(acc);
        Rect.release(bounds);
    }

    /**
     * Computes the scroll viewport and, when all items share one height, trims it to a whole number of items.
     *
     * @param output output rectangle
     */
    private void updateScrollRangeRect(Rect output) {
        int bottomClamp;
        // The viewport is created before the childless return, so getViewport() is non-null once
        // layout has reached this widget.
        if (viewport == null) {
            viewport = new Rect();
        }
        if (children == null) {
            return;
        }
        viewport.copyFrom(output);
        if (margin != null) {
            viewport.intersectWith(margin);
        }
        // This field starts as the state bit and, for equal-height items, becomes whether they
        // overflow the viewport. startDrag and dragTo test this field, while isScrollable()
        // reports only the configured bit.
        scrollable = isScrollable();
        if (isScrollable()) {
            viewport.intersectWith(bounds);
            viewport.top += upArrowHeight;
            viewport.bottom -= downArrowHeight;
            if (childrenSameHeight()) {
                // Example: a 100-pixel viewport, paddingY 4 and 20-pixel items give viewHeight 104
                // and itemHeight 24. Then 104 / 24 * 24 = 96, minus 4 is 92, so the viewport is
                // trimmed to 92. The 8 spare pixels move the widget down: by 4 with flags bit 2,
                // not at all with bit 16. Padding is added to both heights because the last item
                // has no trailing gap.
                int viewHeight = viewport.height() + paddingY;
                int itemHeight = minChildHeight() + paddingY;
                // With those numbers five items need 120 > 104 and can scroll; four cannot.
                scrollable = countVisibleChildren() * itemHeight > viewHeight;
                if (itemHeight < viewHeight) {
                    bottomClamp = viewHeight / itemHeight * itemHeight;
                    bottomClamp -= paddingY;
                    if (bottomClamp <= bounds.height()) {
                        int overflow = viewport.height() - bottomClamp;
                        viewport.bottom = bottomClamp + viewport.top;
                        if ((flags & 16) == 0) {
                            moveBy(0, (flags & 2) != 0 ? overflow >> 1 : overflow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the nearest visible child before the supplied index, used by centered layout overlap correction.
     *
     * @param index index value
     * @return result
     */
    private Widget findPrevVisibleChild(int index) {
        for (int i = index - 1; i >= 0; i--) {
            Widget child = getChild(i);
            if (!child.isHidden()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns whether this widget is drawn, which needs state bits 2 and 4 to be clear.
     *
     * @return result
     */
    public boolean isShown() {
        // Bit 4 alone stops drawing, while layout, which tests only bit 2, still gives the widget
        // space.
        return (this.state & 6) == 0;
    }

    /**
     * Returns whether this widget is hidden.
     *
     * @return result
     */
    public boolean isHidden() {
        return (this.state & 2) != 0;
    }

    /**
     * Returns whether this node is in pressed visual state.
     *
     * @return result
     */
    public boolean isPressed() {
        return (this.state & 8) != 0;
    }

    /**
     * Returns whether this node currently has focus.
     *
     * @return result
     */
    public boolean isFocused() {
        return (this.state & 512) != 0;
    }

    /**
     * Returns whether this node is expanded.
     *
     * @return result
     */
    public boolean isExpanded() {
        return (this.state & 32) != 0;
    }

    /**
     * Returns whether this node can scroll or currently owns scroll state.
     *
     * @return result
     */
    public boolean isScrollable() {
        return (this.state & 64) != 0;
    }

    /**
     * Returns whether this widget is locked; a locked scroller centres its focused child and skips range clamping.
     *
     * @return result
     */
    public boolean isLocked() {
        return (this.state & 256) != 0;
    }

    /**
     * Returns the tag.
     *
     * @return tag
     */
    public int getTag() {
        return this.tag;
    }

    /**
     * Collects all widgets with the requested type id.
     *
     * @param typeId type id
     * @param out    out
     * @param index  index value
     * @return computed value
     */
    public int collectByType(int typeId, Widget[] out, int index) {
        // Pre-order, this widget first. Stops once the array is full and returns the next free
        // slot.
        if (index >= out.length) {
            return index;
        }
        if (typeId == this.typeId) {
            out[index++] = this;
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            index = getChild(i).collectByType(typeId, out, index);
        }
        return index;
    }

    /**
     * Finds the previous sibling before start whose state contains all requested flag bits.
     *
     * @param start start value
     * @param wantedFlags wanted flags
     * @param wrap wrap
     * @return result
     */
    public Widget findPrevWithFlag(Widget start, int wantedFlags, boolean wrap) {
        Widget candidate = null;
        if (this.parentSerial == 0) {
            return null;
        }
        // The start sibling is not tested on a normal pass. Without wrap, running off the front
        // returns null.
        int startIndex = start.childIndex;
        int index = startIndex - 1;
        while (index != startIndex) {
            if (index < 0) {
                if (!wrap) {
                    return null;
                }
                index = getChildCount() - 1;
                continue;
            }
            candidate = getChild(index--);
            if ((candidate.state & wantedFlags) == wantedFlags) {
                return candidate;
            }
        }
        // No other sibling matched; keep the starting sibling.
        return start;
    }

    /**
     * Sets the bg color.
     *
     * @param color color
     */
    public void setBgColor(int color) {
        this.bgColor = color;
    }

    /**
     * Loads this node from the data table rooted at rootIndex.
     *
     * @param tableId table id
     * @param rootIndex root index
     * @param index  index value
     */
    public void loadFromData(int tableId, int rootIndex, int index) {
        this.depth = index;
        // Column 4 of the hierarchy row points at this node's attribute row. depth keeps the
        // hierarchy row index itself, which findByDepth matches.
        int sourceIndex = ResourceStore.getCell(rootIndex, index, 4);
        loadAttributes(tableId, sourceIndex);
        int childCount = ResourceStore.countMatches(rootIndex, index);
        if (childCount > 0) {
            this.children = new Widget[childCount];
            for (int i = 0; i < childCount; i++) {
                int childRootId = index;
                // Children form a linked list: column 1 of this node's row gives the first child,
                // and column 2 of each child's row gives the next sibling. index is reused as the
                // cursor, so after the loop it no longer holds this node's row.
                index = ResourceStore.getCell(rootIndex, childRootId, i == 0 ? 1 : 2);
                // createChild is the hook through which subclasses supply their own widget per
                // row.
                Widget child = createChild(tableId, rootIndex, index);
                child.loadFromData(tableId, rootIndex, index);
                setChild(i, child);
            }
        }
    }

    /**
     * Stores the nearest widget with the requested state bits for touch hit testing.
     *
     * @param x       x position
     * @param y       y position
     * @param flag    flag
     * @param marginX horizontal margin
     * @param marginY vertical margin
     */
    protected void hitTest(int x, int y, int flag, int marginX, int marginY) {
        // A point outside a viewport skips this widget and its whole subtree. Inside, y is shifted
        // by the top arrow strip and then by the scroll offset, so children are tested in content
        // coordinates, the same shift drawSeparators applies.
        if (viewport != null) {
            if (!viewport.contains(x, y)) {
                return;
            }
            y -= upArrowHeight;
        }
        if (isScrollable()) {
            x -= scrollOffset.x;
            y -= scrollOffset.y;
        }
        // An exact hit returns at once without visiting children, so a matching widget shadows any
        // matching descendants under the point.
        if ((this.state & flag) == flag) {
            if (bounds.contains(x, y)) {
                hitTarget = this;
                hitDistance = 0;
                return;
            }
            Rect r = Rect.obtainCopy(bounds);
            r.scaleAboutCenter(1500, 1500);
            r.inflate(marginX, marginY, marginX, marginY);
            if (r.contains(x, y)) {
                int dist = bounds.maxAxisDistanceToPoint(x, y);
                // Near misses compare by distance to the unscaled bounds. '<=' lets a later widget
                // in pre-order win a tie.
                if (dist <= hitDistance) {
                    hitTarget = this;
                    hitDistance = dist;
                }
            }
            Rect.release(r);
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Children receive this widget's padding as their near-miss margin.
            getChild(i).hitTest(x, y, flag, this.paddingX, this.paddingY);
        }
    }

    /**
     * Stores a child and records this widget's serial and the child's index on it.
     *
     * @param index index value
     * @param child child
     */
    public void setChild(int index, Widget child) {
        this.children[index] = child;
        // findPrevWithFlag, findNextWithFlag and onLayout rely on childIndex matching the slot.
        child.parentSerial = getSerial();
        child.childIndex = index;
    }

    /**
     * Computes the node bounds before optional container layout and spacing adjustments.
     *
     * @param parentBounds parent bounds
     */
    protected void measureLayout(Rect parentBounds) {
        int width = parentBounds.width();
        switch (this.layoutType) {
            case 0:
                measureSprite();
                break;
            case 1:
                if (this.stringId >= 0) {
                    width = (fixedWidth > 0 ? fixedWidth : width) - paddingX * 2;
                    this.lineBreaks = StringResources.getWrappedLines(this.stringId, this.textStyle, width);
                    this.bounds.right = Math.min(StringResources.maxTextWidth(this.stringId, this.lineBreaks, this.textStyle), width);
                    this.bounds.bottom = StringResources.lineBlockHeight(this.stringId, this.lineBreaks, this.textStyle);
                }
                break;
            case 2:
                if (this.stringId >= 0) {
                    this.bounds.left = parentBounds.left;
                    this.bounds.right = Math.min(parentBounds.right, parentBounds.left + StringResources.measureWidth(this.stringId, this.textStyle));
                    this.bounds.bottom = StringResources.getFontHeight(this.textStyle);
                }
                break;
            case 3:
                if (spriteId != -1) {
                    measureSprite();
                    break;
                }
                if (this.stringId >= 0) {
                    width = (fixedWidth > 0 ? fixedWidth : width) - paddingX * 2;
                    this.lineBreaks = StringResources.getWrappedLines(this.stringId, this.textStyle, width);
                    this.bounds.right = Math.min(StringResources.maxTextWidth(this.stringId, this.lineBreaks, this.textStyle), width);
                    this.bounds.bottom = StringResources.lineBlockHeight(this.stringId, this.lineBreaks, this.textStyle);
                }
                break;
            case 4:
                layoutByFlagsRect(parentBounds);
                break;
            default:
                break;
        }
        // With bit 16 the edge copy waits until the parent has finished, through applyMaskRect.
        if ((this.anchorMask & 16) == 0) {
            copyMaskedBounds(parentBounds);
        }
    }

    /**
     * Lays out the subtree and writes the resulting root offset back into the provided screen rectangle.
     *
     * @param screenBounds view bounds
     * @param handler     event handler
     */
    public void layoutAndApplyTo(Rect screenBounds, QueuedHandler handler) {
        // Visibility keys are applied first so the layout that follows skips hidden children.
        updateState(handler);
        Rect layoutBounds = Rect.obtainCopy(screenBounds);
        layoutBounds.inflate(-paddingX, -paddingY, -paddingX, -paddingY);
        layoutInsideRect(layoutBounds);
        Rect.release(layoutBounds);
        // alignWith places only this.bounds inside the screen. The children were laid out around
        // the origin, so they are moved by the new top-left corner. Containers (type 4) keep their
        // layout position.
        if (getLayoutType() != 4) {
            screenBounds.alignWith(this.bounds, this.flags);
            shiftChildren(this.bounds.left, this.bounds.top);
        }
    }

    /**
     * Draws this widget in its colour, then advances the scrolling animation.
     *
     * @param g      target graphics context
     */
    public void draw(Graphics g) {
        boolean hasScrollBelow;
        boolean hasScrollAbove;
        int oldColor = g.setColor(this.bgColor);
        // The arrows follow the range scrollTo clamps to: there is content below while the target
        // is above its minimum, and content above while it is below 0. Locked scrollers show no
        // arrows.
        if (isScrollable() && viewport != null && !isLocked() && (upArrowId >= 0 || downArrowId >= 0)) {
            hasScrollBelow = scrollTarget.y > viewport.height() - bounds.height() + upArrowHeight + downArrowHeight && downArrowId >= 0;
            hasScrollAbove = scrollTarget.y < 0 && upArrowId >= 0;
        } else {
            hasScrollAbove = false;
            hasScrollBelow = false;
        }
        if (isShown()) {
            int align = getFlags();
            Rect rect = getBounds();
            Point origin = Point.obtain();
            origin.setXY(rect.left, rect.top);
            rect.alignPointTo(origin, align);
            int drawX = origin.x;
            int drawY = origin.y;
            Point.release(origin);
            if ((align & 4) != 0) {
                drawX += paddingX;
            } else if ((align & 8) != 0) {
                drawX -= paddingX;
            }
            if ((align & 16) != 0) {
                drawY += paddingY;
            } else if ((align & 32) != 0) {
                drawY -= paddingY;
            }
            // State bit 128 fills the bounds in bgColor, one row taller than the box. Boxes one
            // pixel high or less get a line instead.
            if ((this.state & 128) != 0) {
                if (bounds.height() > 1) {
                    g.fillRect(bounds.left, bounds.top, bounds.width(), bounds.height() + 1);
                } else {
                    g.drawLine(bounds.left, bounds.top, bounds.right, bounds.top);
                }
            }
            drawContent(g, drawX, drawY, hasScrollAbove, hasScrollBelow);
        }
        g.setColor(oldColor);
        // Animation advances after drawing, so its result shows next frame. stepFling already
        // interpolates while running, so plain interpolation runs only once the fling has ended.
        if (isScrollable() && viewport != null) {
            stepFling();
            if (flingSpeed <= 0) {
                stepScrollToTarget();
            }
        }
    }

    /**
     * Draws the content selected by the layout type.
     *
     * @param g            graphics
     * @param drawX        x
     * @param drawY        y
     * @param hasScrollAbove  whether the upper scroll arrow is drawn
     * @param hasScrollBelow whether the lower scroll arrow is drawn
     */
    protected void drawContent(Graphics g, int drawX, int drawY, boolean hasScrollAbove, boolean hasScrollBelow) {
        int drawFlags;
        int previousFont;
        // The pivot is applied on every draw, moving the subtree before it is drawn.
        applyPivot();
        // The spacing field doubles as the anchor passed to every draw call below.
        drawFlags = getSpacing();
        switch (getLayoutType()) {
            case 0:
                if (getSpriteId() != -1) {
                    drawSprite(g, getSpriteId(), drawX, drawY, drawFlags);
                }
                break;
            case 1:
                if (getStringId() >= 0) {
                    previousFont = g.getFont();
                    g.setFont(getTextStyle());
                    g.drawWrappedText(getStringId(), this.lineBreaks, drawX, drawY, drawFlags);
                    g.setFont(previousFont);
                }
                break;
            case 2:
                if (getStringId() >= 0) {
                    previousFont = g.getFont();
                    g.setFont(getTextStyle());
                    int textWidth = StringResources.measureWidth(getStringId(), getTextStyle());
                    if (textWidth > bounds.width() - paddingX * 2) {
                        // Text wider than the box scrolls as a marquee with a second copy following it.
                        if (animTime > 180000) {
                            drawX -= (animTime - 180000) >> 10;
                        }
                        g.drawString(getStringId(), drawX, drawY, drawFlags);
                        // The second copy follows one third of the box width behind the first.
                        int gap = bounds.width() / 3;
                        if (drawX + textWidth <= bounds.right - gap) {
                            int secondX = drawX + textWidth + gap;
                            g.drawString(getStringId(), secondX, drawY, drawFlags);
                            // Once the second copy reaches the left padding edge, the clock
                            // returns to the start of scrolling, which puts the first copy back at
                            // its starting x.
                            if (secondX <= bounds.left + paddingX) {
                                animTime = 180000;
                            }
                        }
                        animTime += 4200;
                    } else {
                        g.drawString(getStringId(), drawX, drawY, drawFlags);
                    }
                    g.setFont(previousFont);
                }
                break;
            case 3:
                if (getSpriteId() != -1) {
                    drawSprite(g, getSpriteId(), drawX, drawY, drawFlags);
                } else {
                    int fontStyle = getTextStyle();
                    int oldFont = g.getFont();
                    g.setFont(fontStyle);
                    g.drawWrappedText(getStringId(), this.lineBreaks, drawX, drawY, drawFlags);
                    g.setFont(oldFont);
                }
                break;
            case 4:
                if (getSpriteId() != -1) {
                    int oldColor = g.setColor(-1);
                    drawSprite(g, getSpriteId(), drawX, drawY, drawFlags);
                    g.setColor(oldColor);
                }
                drawSeparators(g);
                if (hasScrollAbove || hasScrollBelow) {
                    drawArrows(g, hasScrollAbove, hasScrollBelow);
                    break;
                }
                break;
            default:
                break;
        }
    }

    protected void drawArrows(Graphics g, boolean hasScrollAbove, boolean hasScrollBelow) {
        Rect viewRect = getViewport();
        int align = getFlags();
        if (hasScrollAbove) {
            int x = viewRect.left + paddingX;
            int y = viewRect.top;
            int flip = 32;
            if ((align & 8) != 0) {
                x = viewRect.right - paddingX;
                flip |= 8;
            } else if ((align & 1) != 0) {
                x = viewRect.centerX();
                flip |= 1;
            }
            // The upper arrow uses anchor bit 32 at the viewport top and the lower arrow bit 16 at
            // the bottom. Horizontal placement follows this widget's flags 8 and 1.
            g.drawImageAt(upArrowId, x, y, flip);
        }
        if (hasScrollBelow) {
            int x = viewRect.left + paddingX;
            int y = viewRect.bottom;
            int flip = 16;
            if ((align & 8) != 0) {
                x = viewRect.right - paddingX;
                flip |= 8;
            } else if ((align & 1) != 0) {
                x = viewRect.centerX();
                flip |= 1;
            }
            g.drawImageAt(downArrowId, x, y, flip);
        }
    }

    /**
     * Appends a child and stores this widget's serial and the child's index on it.
     *
     * @param child child
     */
    public void addChild(Widget child) {
        if (child != null) {
            int count = getChildCount();

            Widget oldChildren[] = this.children;
            // Grows by one slot per call, copying the array. A null child is ignored.
            if (oldChildren == null) {
                this.children = new Widget[1];
            } else {
                this.children = new Widget[oldChildren.length + 1];
                System.arraycopy(oldChildren, 0, this.children, 0, oldChildren.length);
            }
            setChild(count, child);
        }
    }

    /**
     * Sets or clears state bit 128, which makes draw fill this widget's bounds.
     *
     * @param filled filled
     */
    public void setFilled(boolean filled) {
        setFlagBit(128, filled);
    }

    /**
     * Synchronizes visibility/active flags with the shared QueuedHandler and recursively updates children.
     *
     * @param keys keys
     * @return whether the visibility of any node in the subtree changed
     */
    public boolean updateState(QueuedHandler keys) {
        boolean shown = isShown();
        boolean changed = false;
        // A key of 0 leaves the bit unchanged. Parents consume their keys before children, and the
        // visible key before the active key. Expanded can only be set while shown.
        if (this.visibleKey != 0) {
            boolean wasShown = isShown();
            shown = keys.testCondition(this.visibleKey);
            setShown(shown);
            changed = wasShown != isShown();
        }
        if (this.activeKey != 0) {
            setExpanded(keys.testCondition(this.activeKey) && shown);
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Widget child = getChild(i);
            changed |= child.updateState(keys);
        }
        return changed;
    }

    /**
     * Returns the item spacing.
     *
     * @return item spacing
     */
    public int getItemSpacing() {
        return this.itemSpacing;
    }

    protected Widget createChild(int tableIndex, int rowIndex, int attrIndex) {
        return new Widget();
    }

    /**
     * Finds the next sibling within the parent's children after start whose state contains all requested flag bits.
     *
     * @param start start value
     * @param wantedFlags wanted flags
     * @param wrap wrap
     * @return result
     */
    public Widget findNextWithFlag(Widget start, int wantedFlags, boolean wrap) {
        if (parentSerial == 0) {
            return null;
        }
        // The start sibling is not tested on a normal pass. Without wrap, running off the end
        // returns null.
        int startIndex = start.childIndex;
        int index = startIndex + 1;
        while (index != startIndex) {
            if (index >= getChildCount()) {
                if (!wrap) {
                    return null;
                }
                index = 0;
                continue;
            }
            Widget candidate = getChild(index++);
            if ((candidate.state & wantedFlags) == wantedFlags) {
                return candidate;
            }
        }
        // No other sibling matched; keep the starting sibling.
        return start;
    }

    /**
     * Sets the spacing.
     *
     * @param spacing spacing
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Reads this node's attributes from the given row of the data table.
     *
     * @param tableId table id
     * @param index  index value
     */
    public void loadAttributes(int tableId, int index) {
        // typeId is the attribute row, so widgets loaded from the same row share a type id.
        this.typeId = index;
        this.layoutType = ResourceStore.getCell(tableId, index, 0);
        this.textStyle = ResourceStore.getCell(tableId, index, 1);
        this.stringId = ResourceStore.getCell(tableId, index, 2);
        this.spriteId = ResourceStore.getCell(tableId, index, 3);
        this.layoutFlags = ResourceStore.getCell(tableId, index, 4);
        this.flags = ResourceStore.getCell(tableId, index, 5);
        this.spacing = ResourceStore.getCell(tableId, index, 6);
        this.paddingX = ResourceStore.getCell(tableId, index, 15);
        this.paddingY = ResourceStore.getCell(tableId, index, 16);
        this.checked = ResourceStore.getCell(tableId, index, 13);
        this.columns = ResourceStore.getCell(tableId, index, 11);
        this.rows = ResourceStore.getCell(tableId, index, 12);
        this.visibleKey = ResourceStore.getCell(tableId, index, 10);
        this.activeKey = ResourceStore.getCell(tableId, index, 9);
        this.fixedWidth = ResourceStore.getCell(tableId, index, 18);
        this.fixedHeight = ResourceStore.getCell(tableId, index, 19);
        this.bgColor = ResourceStore.getCell(tableId, index, 20);
        this.itemSpacing = ResourceStore.getCell(tableId, index, 26);
        this.anchorMask = ResourceStore.getCell(tableId, index, 25);
        this.kind = ResourceStore.getCell(tableId, index, 17);
        this.pivotMode = ResourceStore.getCell(tableId, index, 24);
        // Pivot columns are read only for a non-zero mode; otherwise pivot stays null and
        // applyPivot does nothing.
        if (this.pivotMode != 0) {
            int x = ResourceStore.getCell(tableId, index, 22);
            int y = ResourceStore.getCell(tableId, index, 23);
            this.pivot = new Point(x, y);
        }
        setPressed(ResourceStore.getCell(tableId, index, 7) == 1);
        setFocused(ResourceStore.getCell(tableId, index, 8) == 1);
        // A column 14 value above 0 makes the widget scrollable, and the value 2 also locks it.
        setScrollable(ResourceStore.getCell(tableId, index, 14) > 0);
        setLocked(ResourceStore.getCell(tableId, index, 14) == 2);
        setFlagBit(128, ResourceStore.getCell(tableId, index, 21) == 1);
        setSelectable(this.checked != 0);
    }

    /**
     * Called with the visible viewport after scrolling to a child; does nothing by default.
     *
     * @param bounds bounds rectangle
     */
    public void onLayoutRect(Rect bounds) {
    }

    protected void drawSeparators(Graphics g) {
        Point oldOrigin = Point.obtainCopy(g.getTranslation());
        Rect viewRect = getViewport();
        if (viewRect != null) {
            g.saveClip();
            // The clip reaches paddingY above and paddingY + 1 below the viewport so the
            // half-padding lines at both ends stay visible.
            g.intersectsClip(viewRect.left, viewRect.top - this.paddingY, viewRect.width(), viewRect.height() + this.paddingY + 1);
            // Content is shifted by the scroll offset plus the top arrow strip, the same shift
            // hitTest removes.
            g.translate(getScrollX(), getScrollY() + upArrowHeight);
        }
        int zebraIndex = 0;
        int lastSeparatorIndex = 0;
        boolean hasDivider = false;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Widget child = getChild(i);
            if (!child.isShown()) {
                continue;
            }
            if (child.kind == 1) {
                Rect childBounds = child.getBounds();
                // Kinds 1 and 2 share one counter, so stripes alternate across both.
                int oldColor = g.setColor((zebraIndex & 1) == 1 ? 1074794512 : 1086374080);
                g.fillRect(childBounds.left, childBounds.top - this.paddingY / 2, childBounds.width(), childBounds.height() + this.paddingY);
                g.setColor(oldColor);
                zebraIndex++;
                lastSeparatorIndex = i;
                continue;
            }
            if (child.kind == 2) {
                hasDivider = true;
                Rect childBounds = child.getBounds();
                int oldColor = g.setColor(1074794512);
                g.drawLine(bounds.left, childBounds.top - (this.paddingY >> 1), bounds.right, childBounds.top - (this.paddingY >> 1));
                g.setColor(oldColor);
                zebraIndex++;
                lastSeparatorIndex = i;
            }
        }
        // When any divider exists, lines are also drawn above the first child and below the last
        // striped or divided one.
        if (hasDivider) {
            int oldColor = g.setColor(1086374080);
            g.drawLine(bounds.left, getChild(0).getBounds().top - (this.paddingY >> 1), bounds.right, getChild(0).getBounds().top - (this.paddingY >> 1));
            g.drawLine(bounds.left, getChild(lastSeparatorIndex).getBounds().bottom + (this.paddingY >> 1), bounds.right, getChild(lastSeparatorIndex).getBounds().bottom + (this.paddingY >> 1));
            g.setColor(oldColor);
        }
        // Children are drawn after the stripes so they sit on top.
        for (int i = 0; i < count; i++) {
            getChild(i).draw(g);
        }
        // Translation is restored to the saved origin rather than undone step by step.
        g.translateTo(oldOrigin.x, oldOrigin.y);
        Point.release(oldOrigin);
        if (viewRect != null) {
            g.restoreClip();
        }
    }

    /**
     * Scrolls so the given child lies inside the viewport, or is centred when locked, then reports the visible area.
     *
     * @param layoutedChild laid out child
     */
    public void onLayout(Widget layoutedChild) {
        // Auto-scrolling to a child is skipped while a fling runs (speed 0 or above) or a drag is
        // in progress.
        if (isScrollable() && flingSpeed < 0 && !dragging) {
            int index = layoutedChild.childIndex;
            // The index check rejects widgets that are not a direct child of this widget.
            if (index < getChildCount() && getChild(index) == layoutedChild) {
                Rect bounds = Rect.obtainCopy(layoutedChild.bounds);
                if (!isLocked()) {
                    bounds.offsetBy(scrollTarget);
                    // The test uses the child's position under the target. The new target puts the
                    // child's top or bottom edge on the viewport's.
                    if (bounds.top < viewport.top) {
                        scrollTo(0, viewport.top - layoutedChild.bounds.top);
                    } else if (bounds.bottom > viewport.bottom) {
                        scrollTo(0, viewport.bottom - layoutedChild.bounds.bottom);
                    }
                } else {
                    // Locked scrollers always centre the child.
                    scrollTo(0, getViewport().centerY() - bounds.centerY());
                }
                Rect.release(bounds);
                bounds = Rect.obtainCopy(getViewport());
                // The reported area is in content coordinates and uses the current offset, not the
                // target, so it lags while the animation runs.
                bounds.offset(0, -scrollOffset.y);
                onLayoutRect(bounds);
                Rect.release(bounds);
            }
        }
    }

    /**
     * Sets the shown bit and clears the hidden bit, or the reverse.
     *
     * @param shown shown
     */
    public void setShown(boolean shown) {
        // Bits 1 and 2 are always written as a pair.
        setFlagBit(1, shown);
        setFlagBit(2, !shown);
    }

    /**
     * Returns the widget nearest to the supplied point among those whose state has all requested bits.
     *
     * @param x      x position
     * @param y      y position
     * @param flag   flag
     * @return result
     */
    public Widget findAt(int x, int y, int flag) {
        // The root gets no extra margin. Clearing afterwards leaves the shared state ready for the
        // next query.
        hitTest(x, y, flag, 0, 0);
        Widget result = hitTarget;
        clearHitTarget();
        return result;
    }

    protected void applyPivot() {
        if (pivot == null) {
            return;
        }
        int x = this.pivot.x;
        int y = this.pivot.y;
        int w = GameCanvas.instance().getWidth();
        int h = GameCanvas.instance().getHeight();
        // Mode 2 reads the pivot as 1/1024 fractions of the screen, e.g. x 512 on a 240-wide
        // screen gives 120. Negative values count back from the right or bottom, so -10 gives 230.
        if (pivotMode == 2) {
            x = x * w >> 10;
            y = y * h >> 10;
        }
        if (x < 0) {
            x += w;
        }
        if (y < 0) {
            y += h;
        }
        int sx = 0;
        int mode = getFlags();
        // Flags 4 and 8 pin the left or right edge to the pivot, otherwise the centre. Bits 16 and
        // 32 do the same vertically.
        if ((mode & 4) != 0) {
            sx = x - bounds.left;
        } else if ((mode & 8) != 0) {
            sx = x - bounds.right;
        } else {
            sx = x - (bounds.right + bounds.left >> 1);
        }
        int sy = 0;
        if ((mode & 16) != 0) {
            sy = y - bounds.top;
        } else if ((mode & 32) != 0) {
            sy = y - bounds.bottom;
        } else {
            sy = y - (bounds.bottom + bounds.top >> 1);
        }
        if (sx != 0 || sy != 0) {
            moveBy(sx, sy);
        }
    }

    /**
     * Stores the layout flags.
     *
     * @param layoutFlags layout flags
     */
    public void setLayoutFlags(int layoutFlags) {
        this.layoutFlags = layoutFlags;
    }

    /**
     * Sets the fixed size.
     *
     * @param width  width
     * @param height height
     */
    public void setFixedSize(int width, int height) {
        this.fixedWidth = width;
        this.fixedHeight = height;
    }

    /**
     * Sets or clears the pressed bit.
     *
     * @param pressed pressed
     */
    public void setPressed(boolean pressed) {
        setFlagBit(8, pressed);
    }

    /**
     * Sets the text style.
     *
     * @param textStyle text style
     */
    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    /**
     * Sets the padding.
     *
     * @param paddingX padding x
     * @param paddingY padding y
     */
    public void setPadding(int paddingX, int paddingY) {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
    }

    /**
     * Sets the focused.
     *
     * @param focused focused
     */
    public void setFocused(boolean focused) {
        setFlagBit(512, focused);
    }

    /**
     * Returns and clears the dirty flag.
     *
     * @return result
     */
    public boolean consumeDirty() {
        boolean oldDirty = this.dirty;
        this.dirty = false;
        return oldDirty;
    }

    /**
     * Returns the text style.
     *
     * @return text style
     */
    public int getTextStyle() {
        return this.textStyle;
    }

    /**
     * Returns the by serial.
     *
     * @param serial serial
     * @return result
     */
    public Widget findBySerial(int serial) {
        if (getSerial() != serial) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                Widget child = getChild(i);
                Widget found = child.findBySerial(serial);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return this;
    }

    /**
     * Moves this widget and its whole subtree by a screen-space delta.
     *
     * @param dx d x
     * @param dy d y
     */
    public void moveBy(int dx, int dy) {
        // Children move first, then this box and its viewport. Scroll state is left unchanged.
        if (dx != 0 || dy != 0) {
            shiftChildren(dx, dy);
            bounds.offset(dx, dy);
            if (viewport != null) {
                viewport.offset(dx, dy);
            }
        }
    }

    /**
     * Sets the scrollable.
     *
     * @param scrollable scrollable
     */
    public void setScrollable(boolean scrollable) {
        // The scroll points exist only once the widget has been made scrollable. Turning it off
        // keeps them; turning it on again replaces them with new points.
        if (!isScrollable() && scrollable) {
            this.scrollOffset = new Point();
            this.scrollTarget = new Point();
            this.dragAnchor = new Point();
            this.velocity = new Point();
        }
        setFlagBit(64, scrollable);
    }

    /**
     * Returns the by flags.
     *
     * @param mask mask
     * @return result
     */
    public Widget findByFlags(int mask) {
        return findByTypeAndFlags(-1, mask);
    }

    /**
     * Scrolls back by one page, the viewport height less one item height, unless everything fits.
     */
    public void scrollPageBack() {
        // Uses the live offset, not the target. Paging by one item less than the viewport keeps
        // one item from the previous page in view. A viewport from an earlier layout is required.
        if (isScrollable() && !viewport.containsRect(bounds)) {
            scrollTo(scrollOffset.x, scrollOffset.y + (viewport.height() - minChildHeight()));
        }
        dirty = true;
    }

    /**
     * Scrolls forward by one page, the viewport height less one item height, unless everything fits.
     */
    public void scrollPageForward() {
        if (isScrollable() && !viewport.containsRect(bounds)) {
            scrollTo(scrollOffset.x, scrollOffset.y - (viewport.height() - minChildHeight()));
        }
        dirty = true;
    }

    /**
     * Moves this node so its top-left corner lands at the supplied screen position.
     *
     * @param x x position
     * @param y y position
     */
    public void moveTo(int x, int y) {
        moveBy(x - this.bounds.left, y - this.bounds.top);
    }

    /**
     * Sets the locked.
     *
     * @param locked locked
     */
    public void setLocked(boolean locked) {
        setFlagBit(256, locked);
    }

    /**
     * Finds the first widget at the requested depth from the loaded hierarchy.
     *
     * @param depth depth
     * @return result
     */
    public Widget findByDepth(int depth) {
        if (depth != this.depth) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                Widget child = getChild(i);
                Widget found = child.findByDepth(depth);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return this;
    }

    /**
     * Returns the by type and flags.
     *
     * @param typeId  type id
     * @param mask mask
     * @return result
     */
    public Widget findByTypeAndFlags(int typeId, int mask) {
        if ((typeId != -1 && this.typeId != typeId) || (mask != -1 && (this.state & mask) != mask)) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                Widget child = getChild(i);
                Widget found = child.findByTypeAndFlags(typeId, mask);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return this;
    }

    public void setSelectable(boolean selectable) {
        setFlagBit(16, selectable);
    }

    /**
     * Returns the viewport.
     *
     * @return viewport
     */
    public Rect getViewport() {
        return this.viewport;
    }

    /**
     * Returns the first descendant with the requested type id.
     *
     * @param typeId  type id
     * @return result
     */
    public Widget findByType(int typeId) {
        if (typeId != this.typeId) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                Widget child = getChild(i);
                Widget found = child.findByType(typeId);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return this;
    }

    /**
     * Captures the current scroll offset at drag start.
     *
     * @param x x position
     * @param y y position
     */
    public void startDrag(int x, int y) {
        if (this.scrollable) {
            this.dragAnchor.setXY(x, y);
            // The anchor is the touch point minus the offset, so while dragging the offset equals
            // touch minus anchor.
            this.dragAnchor.subtract(this.scrollOffset);
            this.flingSpeed = -1;
            // dragging turns off clamping in scrollTo and auto-scroll in onLayout until
            // startFling.
            this.dragging = true;
        }
    }

    /**
     * Returns the flags.
     *
     * @return flags
     */
    public int getFlags() {
        return this.flags;
    }

    /**
     * Stores the flags.
     *
     * @param flags flags
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Stores the drag target and computes the scroll velocity sample.
     *
     * @param x x position
     * @param y y position
     */
    public void dragTo(int x, int y) {
        if (this.scrollable) {
            int dx = x - this.dragAnchor.x;
            int dy = y - this.dragAnchor.y;
            scrollTo(dx, dy);
            // Velocity is the change since the previous sample. Setting scrollOffset directly
            // makes the content follow the finger without interpolation.
            int swayX = dx - this.scrollOffset.x;
            int swayY = dy - this.scrollOffset.y;
            this.velocity.setXY(swayX, swayY);
            this.scrollOffset.setXY(dx, dy);
        }
    }

    /**
     * Returns the layout type.
     *
     * @return layout type
     */
    public int getLayoutType() {
        return this.layoutType;
    }

    /**
     * Sets the source string id for text and wrapped text types.
     *
     * @param stringId string id
     */
    public void setStringId(int stringId) {
        this.stringId = stringId;
        // Changing the text restarts the marquee clock.
        animTime = 0;
    }

    /**
     * Returns the type id.
     *
     * @return type id
     */
    public int getTypeId() {
        return this.typeId;
    }

    /**
     * Replaces text on all nodes marked with string-apply spacing.
     *
     * @param stringId string id
     */
    public void applyStringId(int stringId) {
        // Recursion stops at the first marked node on each branch; that node's children are not
        // visited.
        if ((itemSpacing & 1) != 0) {
            setStringId(stringId);
        } else {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                Widget child = getChild(i);
                child.applyStringId(stringId);
            }
        }
    }

    /**
     * Returns the string id.
     *
     * @return string id
     */
    public int getStringId() {
        return this.stringId;
    }

    /**
     * Sets the source sprite id.
     *
     * @param spriteId sprite id
     */
    public void setSpriteId(int spriteId) {
        this.spriteId = spriteId;
        animTime = 0;
    }

    /**
     * Returns the sprite id.
     *
     * @return sprite id
     */
    public int getSpriteId() {
        return this.spriteId;
    }

    /**
     * Replaces sprite ids on all nodes marked with sprite-apply spacing.
     *
     * @param spriteId sprite id
     */
    public void applySpriteId(int spriteId) {
        if ((itemSpacing & 2) != 0) {
            setSpriteId(spriteId);
        } else {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                Widget child = getChild(i);
                child.applySpriteId(spriteId);
            }
        }
    }

    /**
     * Returns the bounds.
     *
     * @return bounds
     */
    public Rect getBounds() {
        return this.bounds;
    }

    /**
     * Returns the child.
     *
     * @param index index value
     * @return result
     */
    public Widget getChild(int index) {
        return this.children[index];
    }

    /**
     * Returns the child count.
     *
     * @return child count
     */
    public int getChildCount() {
        return this.children == null ? 0 : this.children.length;
    }

    /**
     * Stores the checked.
     *
     * @param checked checked
     */
    public void setChecked(int checked) {
        this.checked = checked;
        setSelectable(checked != 0);
    }

    /**
     * Returns the serial.
     *
     * @return serial
     */
    public int getSerial() {
        return this.serial;
    }

    /**
     * Stores the columns.
     *
     * @param columns columns
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * Finds the currently visible child with the largest overlap with the viewport.
     *
     * @return result
     */
    public Widget findLargestVisibleChild() {
        int largestArea;
        Widget largest;
        largestArea = Integer.MIN_VALUE;
        largest = null;
        if (isScrollable()) {
            int count = getChildCount();
            Rect r = Rect.obtain();
            for (int i = 0; i < count; i++) {
                Widget child = getChild(i);
                if (!child.isHidden()) {
                    r.copyFrom(child.bounds);
                    // Areas use the target, i.e. where scrolling will end. Returns null when not
                    // scrollable or when every child is hidden.
                    r.offsetBy(this.scrollTarget);
                    r.intersectWith(viewport);
                    int area = r.width() * r.height();
                    if (area > largestArea) {
                        largestArea = area;
                        largest = child;
                    }
                }
            }
            Rect.release(r);
        }
        return largest;
    }

    /**
     * Stores the rows.
     *
     * @param rows rows
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * Starts the fling and clears the drag state.
     */
    public void startFling() {
        // 1024 applies the last drag velocity in full on the first frame. Clearing dragging turns
        // clamping back on.
        this.flingSpeed = 1024;
        this.dragging = false;
    }

    /**
     * Sets the visible key.
     *
     * @param visibleKey visible key
     */
    public void setVisibleKey(int visibleKey) {
        this.visibleKey = visibleKey;
    }

    /**
     * Sets the active key.
     *
     * @param activeKey active key
     */
    public void setActiveKey(int activeKey) {
        this.activeKey = activeKey;
    }

    /**
     * Returns whether a fling or a drag is still active.
     *
     * @return result
     */
    public boolean isAnimating() {
        return this.flingSpeed >= 0 || this.dragging;
    }

    /**
     * Returns the scroll x.
     *
     * @return scroll x
     */
    public int getScrollX() {
        return isScrollable() ? this.scrollOffset.x : 0;
    }

    /**
     * Sets the tag.
     *
     * @param tag tag
     */
    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * Returns the scroll y.
     *
     * @return scroll y
     */
    public int getScrollY() {
        return isScrollable() ? this.scrollOffset.y : 0;
    }

    /**
     * Returns the parent serial.
     *
     * @return parent serial
     */
    public int getParentSerial() {
        return this.parentSerial;
    }

    /**
     * Returns the spacing.
     *
     * @return spacing
     */
    public int getSpacing() {
        return this.spacing;
    }

    /**
     * Returns the checked.
     *
     * @return checked
     */
    public int getChecked() {
        return this.checked;
    }

    /**
     * Returns the columns.
     *
     * @return columns
     */
    public int getColumns() {
        return this.columns;
    }

    /**
     * Returns the rows.
     *
     * @return rows
     */
    public int getRows() {
        return this.rows;
    }

    /**
     * Moves every child by the given delta.
     *
     * @param dx d x
     * @param dy d y
     */
    private void shiftChildren(int dx, int dy) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Widget widget = getChild(i);
            widget.moveBy(dx, dy);
        }
    }

    /**
     * Re-aligns the children of a completed row within the row's height.
     *
     * @param maxHeight padded height of the completed row
     * @param c0 c0
     * @param count count
     */
    private void alignInRowHeight(int maxHeight, int c0, int count) {
        for (int i = c0; i < count; i++) {
            Widget child = getChild(i);
            Rect cb = child.getBounds();
            Rect bounds = Rect.obtain();
            // The box starts paddingY above the child because the row cursor included the top
            // padding. Its height is the row's padded height.
            bounds.set(cb.left, cb.top - this.paddingY, cb.width(), maxHeight);
            placeItem(child, bounds);
            Rect.release(bounds);
        }
    }

    /**
     * Copies the masked edges of the given rectangle when anchor mask bit 16 is set.
     *
     * @param bounds bounds rectangle
     */
    private void applyMaskRect(Rect bounds) {
        if ((anchorMask & 16) != 0) {
            copyMaskedBounds(bounds);
        }
    }

    /**
     * Sets the scroll target and clamps it against this widget's scroll range.
     *
     * @param offsetX target x
     * @param offsetY target y
     */
    private void scrollTo(int offsetX, int offsetY) {
        // Nothing is added to the current target. Clamping of y is skipped while
        // a drag is in progress, while locked, and before a layout has created the
        // viewport. x is never clamped.
        this.scrollTarget.setXY(offsetX, offsetY);
        if (viewport != null && !this.dragging && !isLocked()) {
            // Example: a 92-pixel viewport, 200 pixels of content and arrow strips of 8 and 8 give
            // minY = 92 - 200 + 16 = -92, so the target y runs from -92 to 0.
            int minY = viewport.height() - bounds.height() + upArrowHeight + downArrowHeight;
            if (scrollTarget.y < minY) {
                scrollTarget.y = minY;
            }
            if (scrollTarget.y > 0) {
                scrollTarget.y = 0;
            }
        }
    }
}
