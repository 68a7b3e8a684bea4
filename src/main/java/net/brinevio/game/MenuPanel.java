package net.brinevio.game;

import mojo.MeshRenderer;
import mojo.Platform;
import mojo.TextAppender;
import mojo.TextBuilder;
import mojo.TextLayout2;

/**
 * Horizontal toolbar of command buttons drawn at the bottom of the
 * screen. Each entry pairs a label/icon with a slot ID that the host
 * scene uses to identify which action was triggered.
 *
 * <p>The panel paints itself and routes touch events through an internal
 * {@link JsonUtils} hit map, so the owner only needs to add items, set
 * positions, and respond to the action dispatched for a slot.</p>
 */
public final class MenuPanel extends ChartComponent {

    /** Maximum simultaneous buttons in a single panel. */
    private static final int BUTTON_CAPACITY = 11;

    /** Title from the previous show — used to decide whether to fade it in again. */
    private static String previousTitle;

    /**
     * At most BUTTON_CAPACITY items may be added between resets. The add methods index items
     * without a bounds check.
     */
    private int count;
    private Button leftSlot;
    private Button rightSlot;
    private int hoverIndex;
    private String title;
    private int startTime;
    private TextAppender label;
    private boolean showTitle;
    private Button[] items = new Button[BUTTON_CAPACITY];
    private JsonUtils hitMap = new JsonUtils(BUTTON_CAPACITY);

    /**
     * All buttons are allocated once and reused after reset. addItem sets only the slot, so other
     * fields keep what an earlier use left.
     */
    public MenuPanel() {
        setFocusable(true);
        for (int i = 0; i < BUTTON_CAPACITY; i++) {
            items[i] = new Button();
        }
    }

    public final void reset() {
        // The label object is kept. Clearing title lets the next setTitle go through even with the
        // same text.
        clearChildren();
        title = null;
        leftSlot = null;
        rightSlot = null;
        count = 0;
        hitMap.reset();
    }

    /** Has no effect; only reads the item count. */
    public final void prepare() {
        int current = count;
    }

    public final void setTitle(String s) {
        if (Platform.equalsSafe(title, s)) return;
        title = s;
        if (label == null) {
            TextLayout2 layout = TextLayout2.getInstance(3);
            label = layout.createMetrics();
            label.setFrame(-8355712);
        }
        if (s != null) {
            label.appendString(s, 0);
        }
    }

    @Override
    public final boolean isEmpty() {
        return count == 0;
    }

    /** Sets the button shown at the left edge. */
    public final void setLeftSlot(Button button) {
        leftSlot = button;
    }

    public final void setRightSlot(Button button) {
        rightSlot = button;
    }

    /** Takes the next button and assigns it the given slot id. */
    public final Button addItem(int slot) {
        // count is incremented after the read, so the first item is items[0].
        Button btn = items[count++];
        btn.slot = slot;
        return btn;
    }

    public final Button addIconItem(int slot, int frameId, int flags, TextBuilder text, boolean sel) {
        Button btn = items[count++];
        // Icon items get an empty label string; their text comes from the given builder.
        btn.setLabel(slot, frameId, flags, "", sel);
        btn.setLabelText(text);
        return btn;
    }

    public final Button addTextItem(int slot, int frameId, int flags, String text, boolean sel) {
        Button btn = items[count++];
        btn.setLabel(slot, frameId, flags, text, sel);
        return btn;
    }

    public final boolean isSelected(int slot) {
        Button btn = findItem(slot);
        return btn == null ? false : btn.highlighted;
    }

    public final void setSelected(int slot, boolean selected) {
        Button btn = findItem(slot);
        if (btn != null) {
            btn.setHighlighted(selected);
        }
    }

    private Button findItem(int slot) {
        Button btn;
        for (int i = 0; i < count; i++) {
            btn = items[i];
            if (btn.slot == slot) {
                return btn;
            }
        }
        return null;
    }

    /**
     * Sets the highlighted state of every button whose {@code extra} value
     * is non-zero: it is highlighted only when {@code extra} is at most
     * {@code conditionA}, none of its {@code flags} bits are in
     * {@code conditionC}, and all of its {@code count} bits are in
     * {@code conditionB}.
     */
    public final void updateVisibility(int conditionA, int conditionB, int conditionC) {
        for (int i = 0; i < count; i++) {
            Button btn = items[i];
            int brightnessMode = btn.extra;
            int cost = btn.flags;
            int state = btn.count;
            // An extra of 0 exempts the button: its highlighted state is left as it is.
            if (brightnessMode == 0) continue;
            // Example: extra 2, conditionA 3, flags 0b01, conditionC 0b10, count 0b011, conditionB
            // 0b111 gives highlighted. Raising extra to 4 turns it off.
            boolean enable = brightnessMode <= conditionA
                    && (cost & conditionC) == 0
                    && (state & conditionB) == state;
            btn.setHighlighted(enable);
        }
    }

    public final boolean triggerItem(int actionId) {
        // A hidden panel ignores triggers. The match is on tint, and the action is dispatched with
        // the button's slot.
        if (!visible) return false;
        for (int i = 0; i < count; i++) {
            Button btn = items[i];
            if (btn.tint != actionId) continue;
            sendEvent(btn.slot, null);
            return true;
        }
        return false;
    }

    public final void open() {
        visible = true;
        startTime = MissionScreen.tickCount;
        showTitle = false;
        if (title != null) {
            // previousTitle is static, so the title fades in only when it differs from the last
            // title shown by any panel.
            showTitle = !Platform.equalsSafe(previousTitle, title);
            previousTitle = title;
        }
        layout();
    }

    /**
     * Lays the buttons out in a centred row along the bottom of the screen;
     * the side slots fill the space left at either edge, up to one button
     * width.
     */
    public final void layout() {
        // Width scales with the screen and is clamped to 60..90. A 480 px screen gives 40, raised
        // to 60; a 960 px screen gives 93, lowered to 90.
        int btnWidth = MathUtil.clampBetween((GameMain.screenWidth - 120) / 9, 60, 90);
        int totalW = count * btnWidth;
        int leftEdge = (GameMain.screenWidth - totalW) / 2;
        int btnHeight = 76;
        int y = GameMain.screenHeight - btnHeight;
        hitMap.reset();
        int x = leftEdge;
        for (int i = 0; i < count; i++) {
            Button btn = items[i];
            btn.setBounds(x, y, btnWidth, btnHeight);
            hitMap.add(btn.slot, x, y, btnWidth, btnHeight);
            x += btnWidth;
        }
        // Side slots take the gap left of the centred row, capped at one button width. Five 90 px
        // buttons on 960 px leave 255, capped to 90.
        int margin = leftEdge;
        if (margin >= btnWidth) {
            margin = btnWidth;
        }
        if (leftSlot != null) {
            leftSlot.setBounds(0, y, margin, btnHeight);
            hitMap.add(leftSlot.slot, 0, y, margin, btnHeight);
        }
        if (rightSlot != null) {
            rightSlot.setBounds(GameMain.screenWidth - margin, y, margin, btnHeight);
            hitMap.add(rightSlot.slot, GameMain.screenWidth - margin, y, margin, btnHeight);
        }
        setBounds(0, y, GameMain.screenWidth, btnHeight);
    }

    @Override
    public final void onPress(int x, int y) {
        hoverIndex = hitMap.indexAt(x, y);
    }

    @Override
    public final void onRelease(int x, int y) {
        int idx = hitMap.indexAt(x, y);
        if (idx == -1) return;
        // An action fires only when press and release land on the same hit entry.
        if (idx != hoverIndex) return;
        sendEvent(idx, null);
    }

    @Override
    public final void paint() {
        MeshRenderer.fillRect(-1610612736, 0, GameMain.screenHeight - 76, GameMain.screenWidth, 76);
        if (showTitle) {
            // Elapsed is clamped to 0, so the title stays at full alpha for 30 ticks after open.
            // It then interpolates toward 0 over the next 30 ticks.
            int elapsed = MissionScreen.tickCount - startTime - 30;
            int alpha = MathUtil.interpolate(255, 0, Math.max(elapsed, 0), 30);
            if (alpha > 0) {
                int color = JsonUtils.replicateByte(alpha);
                label.setFrame(color);
                label.drawAnchored(GameMain.screenWidth / 2, GameMain.screenHeight - 76, 24);
            }
        }
        // Paint order is background, title, side slots, then the row items on top.
        if (leftSlot != null) {
            leftSlot.paint();
        }
        if (rightSlot != null) {
            rightSlot.paint();
        }
        for (int i = 0; i < count; i++) {
            items[i].paint();
        }
    }
}
