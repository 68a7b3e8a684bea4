/*
 * Draws a PageTurnSprite animation centred in the widget's bounds, with frames loaded at repeat 0
 * by show or setValue; show also makes the widget focusable under the given action id, and each
 * onFocusLost advances the animation once.
 */
package net.brinevio.game;

/**
 * Focusable widget that plays a PageTurnSprite animation centred in its bounds.
 */
public final class Indicator extends Widget
{
    private PageTurnSprite sprite = new PageTurnSprite();

    public final void show(int efxId, int i)
    {
        setActionId(i);
        setFocusable(true);
        sprite.loadFrames(efxId);
        sprite.setRepeat(0);
    }

    public final void setValue(int v)
    {
        sprite.loadFrames(v);
        sprite.setRepeat(0);
    }

    @Override
    public final void onFocusLost()
    {
        sprite.advance();
    }

    @Override
    public final void paint()
    {
        int centerX = left + width / 2;
        int centerY = top + height / 2;
        sprite.drawAt(centerX, centerY);
    }
}
