/*
 * Info panel for one actor. show or showWithLevels sets the title, the wrapped description and an
 * optional level bar. addRow and addRowWithIcon add label and value rows, and setUnlockTier adds
 * an UNLOCK button. layoutDialog must run after all content is set: it sums the text heights into
 * panelHeight, builds the border mesh and centres the bounds. paint and onRelease both measure
 * from top + panelHeight, so they follow that layout.
 */
package net.brinevio.game;

import mojo.MeshRenderer;
import mojo.NumberText;
import mojo.TextAppender;
import mojo.TextBuilder;
import mojo.TextLayout2;

/**
 * Centred info dialog 450 pixels wide. rowTexts holds label and value pairs, so at most four rows
 * fit. Text is appended to the existing appenders.
 */
public final class UnitInfoDialog extends Widget {
    /**
     * Actor being described, returned by getOwner; no method here clears it.
     */
    private Actor owner;
    private TextAppender titleText;
    private TextAppender subtitleText;
    private TextAppender levelText;
    private TextAppender unlockButton;
    private TextAppender[] rowTexts;
    /**
     * Border mesh, rebuilt at the current size in layoutDialog and drawn in paint.
     */
    private FrameDrawer frame;
    /**
     * Count of label and value pairs in rowTexts; reset to 0 on each show.
     */
    private int rowCount;
    /**
     * Total height set by layoutDialog; 0 until it runs.
     */
    private int panelHeight;
    /**
     * Hint id for the UNLOCK button, or -1 for no button.
     */
    private int unlockTier;
    /**
     * Levels lit in the bar; the bar shows only when this is above 0.
     */
    private int unlockLevel;
    public final Actor getOwner() {
        return owner;
    }
    public final void show(Actor owner, String name, String description) {
        // Passing -1 for both gives unlockLevel min(0, -1) = -1, so there is no level bar.
        showWithLevels(owner, name, description, -1, -1);
    }
    public final void showWithLevels(Actor owner, String name, String description, int currentLevel, int maxLevels) {
        this.owner = owner;
        titleText.appendString(name, 0);
        // 428 is the 450 width minus 22 of borders and padding, the same inner width paint uses.
        description = subtitleText.getOwner().wrapText(428, description);
        subtitleText.appendString(description, 0);
        // One level or fewer means no level bar: unlockLevel then becomes at most -1.
        if (maxLevels <= 1) maxLevels = -1;
        // The mask's top bit is always bit maxLevels - 1, so the string always has maxLevels
        // digits. currentLevel 5 of 4 is capped at 4 and writes 1111.
        unlockLevel = Math.min(currentLevel + 1, maxLevels);
        if (unlockLevel > 0) {
            // one bit per unlocked level, left-aligned within maxLevels bits
            int mask = ((1 << unlockLevel) - 1);
            mask <<= (maxLevels - unlockLevel);
            TextBuilder sb = Gfx.textBuffer;
            sb.clear();
            // For example, level 1 of 4 gives unlockLevel 2 and mask 0b11 << 2, written as "1100".
            NumberText.writeRadix(sb, mask, 2);
            levelText.append(sb, 0);
        }
        // Rows and unlock tier start empty for each showing.
        rowCount = 0;
        unlockTier = -1;
    }
    public final void addRow(String label, String value, int color) {
        // Row n uses slots 2n and 2n + 1, so row 3 uses slots 6 and 7, and a fifth row would index
        // past the eight appenders.
        int i = (rowCount++ * 2);
        rowTexts[(i + 0)].appendString(label, 0);
        rowTexts[(i + 1)].appendString(value, 0).setFrame(color);
    }
    public final void addRowWithIcon(String label, TextBuilder value, int color) {
        int i = (rowCount++ * 2);
        rowTexts[(i + 0)].appendString(label, 0);
        // The value is appended from a TextBuilder, so it can carry prebuilt text.
        rowTexts[(i + 1)].append(value, 0).setFrame(-1);
    }
    public final void setUnlockTier(int tier) {
        unlockTier = tier;
    }
    public final void layoutDialog() {
        final int width = 450;
        // 22 is both 3-pixel borders plus 8-pixel padding. 11 is the gap under the title. Each row
        // is one title line plus 8 between rows.
        int h = (22 + 11 + titleText.getHeight() + subtitleText.getHeight());
        if (rowCount > 0) {
            // With a title height of 20 and 3 rows, this adds 60 + 11 + 16 = 87.
            h += (titleText.getHeight() * rowCount + 11 + (rowCount - 1) * 8);
        }
        if (unlockLevel > 0) {
            h += levelText.getHeight();
        }
        if (unlockTier >= 0) {
            h += (unlockButton.getHeight() + 16);
        }
        // panelHeight holds the total height, which paint and onRelease use to find the bottom
        // strip.
        panelHeight = h;
        frame.buildMesh(width, h, 3);
        // On an 800-pixel screen, x is 175.
        int x = ((GameMain.screenWidth - width) / 2);
        // Centred, then raised 38 pixels.
        int y = ((GameMain.screenHeight - h) / 2 - 38);
        setBounds(x, y, width, h);
    }
    public final void dismiss() {
        detach();
    }
    @Override
    public final void onRelease(int mx, int my) {
        // A tap in the strip above the unlock button shows the hint for unlockTier and keeps the
        // dialog open. Any other tap inside closes it; taps outside do nothing.
        if (unlockTier >= 0) {
            int h = unlockButton.getHeight();
            // y0 lies 8 pixels above the y that paint uses for the button. Only my is compared, so
            // any release below that line counts.
            int y0 = (top + panelHeight - 3 - 16 - h);
            if (my > y0) {
                MissionScreen.playFeedback();
                MissionScreen.showHint(unlockTier);
                return;
            }
        }
        if (contains(mx, my)) {
            MissionScreen.playFeedback();
            detach();
        }
    }
    @Override
    public final void paint() {
        final int width = 450;
        int x = left;
        int y = top;
        // The fill covers the inside of the 3-pixel border.
        MeshRenderer.fillRect(-805306368, x + 3, y + 3, width - 3 * 2, panelHeight - 3 * 2);
        frame.draw(x, y, 0);
        // Content starts 11 pixels in: 3 of border and 8 of padding.
        x += (3 + 8);
        y += (3 + 8);
        titleText.drawAnchored(x, y, 0);
        y += (titleText.getHeight() + 3);
        // The separator runs from left + 3 to left + 447, the full inner width.
        int x2 = (x - 8);
        MeshRenderer.drawLine(-1, x2, y, x + width - 3 * 2 - 8, y);
        y += 8;
        subtitleText.drawAnchored(x, y, 0);
        y += subtitleText.getHeight();
        if (rowCount > 0) {
            y += 3;
            MeshRenderer.drawLine(-1, x2, y, x + width - 3 * 2 - 8, y);
            int ofsY = titleText.getHeight();
            y += 8;
            for (int i = 0; i < rowCount; i++) {
                int c = (i * 2);
                TextAppender key = rowTexts[c];
                TextAppender val = rowTexts[(c + 1)];
                key.drawAnchored(x, y, 0);
                // Values are drawn at left + 439, 11 pixels in from the right side.
                val.drawAnchored(x + 428, y, 2);
                y += (ofsY + 8);
            }
        }
        if (unlockLevel > 0) {
            int h = levelText.getHeight();
            // The level bar sits on the bottom border.
            y = (top + panelHeight - 3 - h);
            MeshRenderer.fillRect(4210752, left + 3, y, width - 3 * 2, h);
            levelText.drawAnchored(left + (width / 2), y, 16);
        }
        if (unlockTier >= 0) {
            int h = unlockButton.getHeight();
            // The button is drawn 8 pixels above the bottom border. Its tap area begins 16 above
            // it.
            y = (top + panelHeight - 3 - 8 - h);
            unlockButton.drawAnchored(left + (width / 2), y, 20);
        }
    }
    public UnitInfoDialog() {
        setFocusable(true);
        TextLayout2 layout = TextLayout2.getInstance(3);
        titleText = layout.createMetrics();
        titleText.setFrame(-1);
        subtitleText = layout.createMetrics();
        subtitleText.setFrame(-4144960);
        levelText = TextLayout2.getInstance(7).createMetrics();
        // Eight appenders hold the four label and value pairs.
        rowTexts = new TextAppender[8];
        for (int i = 0; i < rowTexts.length; i++) {
            rowTexts[i] = layout.createMetrics();
        }
        frame = new FrameDrawer();
        unlockButton = TextLayout2.getInstance(8).createMetrics();
        unlockButton.setFrame(-16711936);
        // The button text is set once here and never cleared.
        unlockButton.appendString("UNLOCK", 0);
    }
}
