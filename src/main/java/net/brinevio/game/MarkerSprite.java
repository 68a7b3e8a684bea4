package net.brinevio.game;

import mojo.Figure;

/**
 * Looping animated marker placed on a grid cell; drawn only while the
 * state set via {@link #setActive(int)} is non-zero.
 */
public final class MarkerSprite extends Actor {

    public static int STATE_OFF = 0;
    public static int STATE_ON = 1;

    private PageTurnSprite player = new PageTurnSprite();
    private int active;

    /**
     * Every call restarts the animation from frame 237, even when the state does not change. The
     * state only gates drawing.
     */
    public final void setActive(int state) {
        active = state;
        Figure frame = Figure.getFrame(237);
        player.setFrameRange(frame);
        player.setRepeat(0);
    }

    public final void setCellPosition(int cellX, int cellY) {
        int x = cellX * 60 + 30;
        int y = cellY * 60 + 30;
        // Positions are 16.16 fixed point at the cell centre. Cell (2, 1) gives 150 << 16 and 90
        // << 16.
        player.setPosition(x << 16, y << 16);
    }

    @Override
    public final void update() {
        player.advance();
    }

    @Override
    public final void draw() {
        // A zero state hides the marker, but update still advances the animation.
        if (active == 0) return;
        MissionScreen.pushEffect(player, 5);
    }
}
