/*
 * Plays a scripted dialogue. begin stores the speaker type and text of each line, arms a 20-frame
 * entry delay and sets state 1. onFocusLost adds the button bar once the delay has passed, and in
 * state 2 it shows the next line with that speaker's portrait, name and voice, or closes after the
 * last line. paint runs the fades, switching from 4 to 3 after 16 frames and from 5 to 2 after 10.
 * A tap, once allowed, sets state 2 directly, and the button bar closes the intro and resumes the
 * game.
 */
package net.brinevio.game;

import mojo.MeshRenderer;
import mojo.QuadSprite;
import mojo.ResourceIndex;
import mojo.TextAppender;
import mojo.TextLayout2;

/**
 * Full-screen overlay that shows a sequence of text lines, each with a speaker portrait and name,
 * advancing to the next line on tap and closing after the last one.
 */
public final class LevelIntroScreen extends Widget
{
    /**
     * LEVEL_NAMES, LEVEL_CODES and LEVEL_SOUNDS are indexed by the same type value from
     * speakers, so they must keep the same length and order.
     */
    private static final String[] LEVEL_NAMES = { "Commander", "Doc", "Supercreep" };

    /**
     * Portrait frame ids passed to GraphicsUtil.getFrame, one per speaker type.
     */
    private static final int[] LEVEL_CODES = { 48, 49, 50 };

    private static final int[] LEVEL_SOUNDS = { 202, 208, 205 };

    /**
     * 1 waits for the entry delay, 2 advances to the next line, 4 fades
     * in, 3 holds, 5 fades out.
     */
    private int state;
    private int stateStart;
    private int levelIndex;
    private int[] speakers;
    private String[] lines;
    private int slideX;
    private int slideY;
    private int enterDeadline;
    private int lastSoundTime;
    private QuadSprite headerImage;
    private TextLayout2 titleRenderer;
    private TextAppender headerText;
    private TextAppender bodyText;
    private FrameDrawer headerFrame;
    private FrameDrawer contentFrame;
    private ButtonBar buttonBar;

    public LevelIntroScreen()
    {
        setFocusable(true);
        titleRenderer = ResourceIndex.lookup(8);
        headerText = titleRenderer.createMetrics();
        bodyText = titleRenderer.createMetrics();
        headerFrame = new FrameDrawer();
        // The name box is 158 wide and line height plus 10 tall; layoutPanel and paint read its
        // height back.
        headerFrame.buildMesh(158, titleRenderer.getLineHeight() + 4 + 6, 3);
        contentFrame = new FrameDrawer();
        buttonBar = new ButtonBar();
        buttonBar.loadFrame(25);
        buttonBar.setFocusable(true);
        buttonBar.setListener(this);
        setBounds(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }

    public final void closeIntro()
    {
        buttonBar.detach();
        // The game resumes only when detach returns true.
        if (this.detach())
            MissionScreen.instance.resumeGame();
    }

    public final void setReady()
    {
        state = 2;
    }

    @Override
    public final void onEvent(int type, Object source, Object data)
    {
        if (source == buttonBar)
        {
            MissionScreen.playFeedback();
            closeIntro();
        }
    }

    @Override
    public final void onPress(int x, int y)
    {
        // Taps count only from 20 frames after the entry deadline, which is 40 frames after begin.
        if (GameMain.frameCount >= enterDeadline + 20 && contains(x, y))
            state = 2;
    }

    public final void begin(int[] types, String[] ids, int count)
    {
        speakers = types;
        lines = ids;
        levelIndex = -1;
        enterDeadline = GameMain.frameCount + 20;
        // Backdating by 100 frames lets the first line's voice pass the 20-frame gap check.
        lastSoundTime = GameMain.frameCount - 100;
        state = 1;
        // Right after begin the deadline is still 20 frames away, so this call returns and leaves
        // state 1 in place.
        onFocusLost();
    }

    @Override
    public final void onFocusLost()
    {
        if (state == 1)
        {
            if (GameMain.frameCount < enterDeadline)
            {
                return;
            }
            else
            {
                // The button bar is added once, and control falls through so the first line
                // appears in this same call.
                state = 2;
                MissionScreen.instance.addScreen(buttonBar);
            }
        }
        if (state == 2)
        {
            int pos = levelIndex + 1;
            levelIndex = pos;
            if (pos >= lines.length)
            {
                closeIntro();
            }
            else
            {
                String text = titleRenderer.wrapText(384, lines[levelIndex]);
                headerText.appendString(text, 16);
                stateStart = GameMain.frameCount;
                state = 4;
                int typeIndex = speakers[levelIndex];
                headerImage = GraphicsUtil.getFrame(LEVEL_CODES[typeIndex]);
                bodyText.appendString(LEVEL_NAMES[typeIndex], 0);
                // A voice plays only if more than 20 frames have passed since the last one.
                if (GameMain.frameCount - lastSoundTime > 20)
                {
                    lastSoundTime = GameMain.frameCount;
                    Gfx.playRandomSound(LEVEL_SOUNDS[typeIndex], 3);
                }
                layoutPanel();
            }
        }
    }

    public final void layoutPanel()
    {
        QuadSprite nextBtn = GraphicsUtil.getFrame(25);
        int btnW = nextBtn.getWidth() + 32;
        int btnH = nextBtn.getHeight() + 32;
        buttonBar.setBounds(GameMain.screenWidth - btnW, GameMain.screenHeight - btnH, btnW, btnH);
        // Content height is the larger of the wrapped text plus 16 and the portrait column: 158
        // for the portrait, 8 of gap, then the name box.
        int maxH = Math.max(headerText.getHeight() + 16, headerFrame.getLastHeight() + 166);
        // 566 is the 166-pixel portrait column plus the 400-pixel content panel, so the whole
        // block is centred.
        slideX = (GameMain.screenWidth - 566) / 2;
        slideY = (GameMain.screenHeight - maxH) / 2;
        contentFrame.buildMesh(400, maxH, 3);
    }

    @Override
    public final void paint()
    {
        if (state == 1)
            return;
        int alpha = 255;
        int elapsed = GameMain.frameCount - stateStart;
        switch (state)
        {
        case 3:
            break;

        case 4:
            // Alpha rises from 0 toward 191 over 16 frames; after that, state 3 takes over and
            // draws with alpha left at 255.
            alpha = MathUtil.interpolate(0, 191, elapsed, 16);
            if (elapsed >= 16)
            {
                stateStart = GameMain.frameCount;
                state = 3;
            }
            break;

        case 5:
            // Alpha falls from 191 to 0 over 10 frames; at the end, state 2 lets the next
            // onFocusLost show the following line.
            alpha = MathUtil.interpolate(191, 0, elapsed, 10);
            if (elapsed >= 10)
            {
                stateStart = GameMain.frameCount;
                state = 2;
                return;
            }
            break;

        case 2:
            return;
        }
        int alphaExpanded = JsonUtils.replicateByte(alpha);
        // Shadow opacity scales with alpha into the top byte: 255 gives 208 and 191 gives 155.
        int shadowColor = (alpha * 208 / 255) << 24;
        int px = slideX;
        int py = slideY;
        headerImage.setFrame(alphaExpanded);
        headerImage.drawAnchored(px, py + 158, 9);
        int sealY = py + 158 + 8;
        headerFrame.setColor(alphaExpanded);
        headerFrame.draw(px, sealY, 5);
        int shadowX = px + 3;
        int shadowY = sealY + 3;
        MeshRenderer.fillRect(shadowColor, shadowX, shadowY, 152, headerFrame.getLastHeight() - 6);
        int ty = shadowY;
        bodyText.setFrame(alphaExpanded);
        bodyText.drawAnchored(px + 79, ty + 2, 20);
        px += 166;
        contentFrame.setColor(alphaExpanded);
        contentFrame.draw(px, py, 0);
        int h = contentFrame.getLastHeight();
        shadowX = px + 3;
        shadowY = py + 3;
        MeshRenderer.fillRect(shadowColor, shadowX, shadowY, 394, h - 6);
        shadowY = py + h / 2;
        headerText.setFrame(alphaExpanded);
        // The line is centred on the 400-pixel panel at px + 200 and on the panel's mid height.
        headerText.drawAnchored(px + 200, shadowY, 48);
    }
}
