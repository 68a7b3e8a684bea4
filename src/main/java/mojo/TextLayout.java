/*
 * A text block whose glyphs its TextRenderer draws once into a texture, which is then drawn as a
 * single quad through batch. appendChars clears the previous result and asks the renderer to draw
 * the chars, and the renderer calls setTexture back with the measured size. Drawing is skipped
 * while the width is zero.
 */
package mojo;

import net.brinevio.game.JsonUtils;

public final class TextLayout extends TextAppender
{
    private TextRenderer renderer;
    private QuadSprite batch = new QuadSprite();

    private int textWidth, textHeight;

    TextLayout(TextRenderer renderer)
    {
        setOwner(renderer);
        this.renderer = renderer;
    }

    public final @Override int getWidth()
    {
        return textWidth;
    }

    public final @Override int getHeight()
    {
        return textHeight;
    }

    public final @Override int getFrame()
    {
        return batch.getFrame();
    }

    public final @Override void setFrame(int i)
    {
        batch.setFrame(i);
    }

    public final @Override void setFrameFromPair(int p, int q)
    {
        batch.setFrame(JsonUtils.blendColor(p, q));
    }

    public final @Override void renderWith(Transform transform)
    {
        if (textWidth <= 0)
            return;
        batch.renderWith(transform);
    }

    public final @Override void drawAnchored(int p0, int p1, int i)
    {
        if (textWidth <= 0)
            return;
        batch.drawAnchored(p0, p1, i);
    }

    final void setTexture(Texture newTexture, int width, int height)
    {
        // Width and height are the measured text size, which can be smaller than the texture's
        // size.
        textWidth = width; textHeight = height;
        batch.reset(0, 0, width, height, newTexture);
    }

    public final @Override TextAppender appendChars(
        char[] text, int offset, int count, int type)
    {
        // Reset before rendering, so an append of zero chars leaves an empty layout that
        // renderWith and drawAnchored skip.
        textWidth = 0;
        textHeight = 0;
        batch.release();

        if (count != 0)
        {
            renderer.renderLines(this,
                text, offset, count, type);
        }
        return this;
    }
}
