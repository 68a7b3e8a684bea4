/*
 * Shows a unit's figure, title and wrapped description in a 400-pixel-wide panel centred on
 * screen. setUnit copies the text, the figure and the 16.16 scale from a MovingUnit. layout must
 * run after it, because it derives panelHeight and the bounds that paint and onPress rely on. A
 * press inside the bounds plays feedback and detaches the panel.
 */
package net.brinevio.game;

import mojo.Figure;
import mojo.MeshRenderer;
import mojo.Rect;
import mojo.FixedMath;
import mojo.TextAppender;
import mojo.TextLayout2;
import mojo.Transform;

/**
 * Modal panel that shows unit art, name, and description text and closes when tapped.
 */
public final class InfoPanel extends Widget
{
    private int panelHeight;
    private Figure figure;
    private int figureSize;
    private TextAppender titleText;
    private TextAppender descText;
    private FrameDrawer frame;

    public InfoPanel()
    {
        setFocusable(true);
        TextLayout2 ts = TextLayout2.getInstance(3);
        titleText = ts.createMetrics();
        titleText.setFrame(-1);
        descText = ts.createMetrics();
        descText.setFrame(-4144960);
        frame = new FrameDrawer();
    }

    public final void setUnit(MovingUnit unit)
    {
        String title = unit.label;
        String desc = unit.description;
        titleText.appendString(title, 0);
        // The description is wrapped to 378 pixels before it is appended, so layout can use its
        // height.
        String wrapped = descText.getOwner().wrapText(378, desc);
        descText.appendString(wrapped, 0);
        figure = unit.getImage();
        figureSize = unit.getScale();
    }

    public final void layout()
    {
        // figureSize is 16.16, so this gives the image box side in pixels: scale 65536 gives 75
        // and 98304 gives 112.
        int imageSize = (figureSize * 75 >> 16);
        int innerHeight = imageSize + 22 + 8 + descText.getHeight();
        panelHeight = innerHeight;
        frame.buildMesh(400, innerHeight, 3);
        setBounds((GameMain.screenWidth - 400) / 2, (GameMain.screenHeight - innerHeight) / 2, 400, innerHeight);
    }

    public final void close()
    {
        this.detach();
    }

    @Override
    public final void onPress(int x, int y)
    {
        // Presses outside the panel are ignored and leave it open.
        boolean hit = this.contains(x, y);
        if (hit)
        {
            MissionScreen.playFeedback();
            close();
        }
    }

    @Override
    public final void paint()
    {
        short left = this.left;
        short top = this.top;
        int shadowX = left + 3;
        int shadowY = top + 3;
        // The shadow sits 3 pixels in from each edge, so 394 is the 400 width less 6.
        MeshRenderer.fillRect(-805306368, shadowX, shadowY, 394, panelHeight - 6);
        frame.draw(left, top, 0);
        Rect frameRect = figure.getFrameBounds(0);
        int frameCenterX = frameRect.left + frameRect.width / 2;
        int frameCenterY = frameRect.top + frameRect.height / 2;
        int scaledSize = figureSize * 75 >> 16;
        int padding = 8;
        int drawX = left + 3 + padding;
        int drawY = top + 3 + padding;
        // Moves the frame's bounds centre onto the image box centre. The box centre is shifted into
        // 16.16, and the frame centre (already 16.16) is scaled as the art is drawn.
        int translateX = (drawX + scaledSize / 2 << 16) - FixedMath.mul(figureSize, frameCenterX);
        int translateY = (drawY + scaledSize / 2 << 16) - FixedMath.mul(figureSize, frameCenterY);
        Transform transform = Gfx.temp2;
        transform.setUniformScale(figureSize);
        transform.setTranslation(translateX, translateY);
        figure.render(0, transform);
        // The title starts to the right of the image box and is vertically centred on it; the
        // description starts below the box after the same padding.
        int titleX = drawX + scaledSize + padding;
        int titleY = drawY + scaledSize / 2;
        titleText.drawAnchored(titleX, titleY, 32);
        int descX = drawX;
        int descY = drawY + (scaledSize + padding);
        descText.drawAnchored(descX, descY, 0);
        descText.getHeight();
    }
}
