/*
 * Paints the whole screen in one solid color, which FadeSprite updates every tick.
 */
package net.brinevio.game;

public final class ScreenFill extends Widget {
    int color;

    public ScreenFill() {
    }

    @Override
    public final void onFocusLost() {
    }

    @Override
    public final void paint() {
        mojo.MeshRenderer.fillRect(this.color, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }
}
