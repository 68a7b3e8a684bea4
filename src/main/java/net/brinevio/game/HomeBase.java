/*
 * Animated map sprite. read() loads a table of animation ids. start() places a PageTurnSprite at
 * the centre of a 60-pixel cell in 16.16 fixed point, shows the table's last animation and orients
 * it by one of eight directions. update() advances the sprite, and draw() queues it on effect
 * layer 2 only while it is on screen. emitEffect() spawns a pooled effect at the sprite's
 * position, limited by MissionScreen.tickCount. A duplicate shares its source's frames array,
 * through onAttach.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

/**
 * Sprite placed on a map cell with a direction-dependent orientation; it plays frame animations
 * and can emit a periodic effect at its position.
 */
public final class HomeBase extends Actor
{
    /**
     * Template instance passed together with this to combine() in duplicate().
     */
    private static HomeBase INSTANCE_PROTO = new HomeBase();

    int cellIndex;

    private short[] frames;
    private int lastFrameTick;
    private PageTurnSprite path = new PageTurnSprite();

    @Override
    public final void read(ByteReader reader)
    {
        frames = reader.readShortArray();
    }

    public final void start(int column, int row, int dir)
    {
        lastFrameTick = 0;
        // start() needs at least one entry, because frameCount is the last index and would be -1
        // for an empty array.
        int frameCount = frames.length - 1;
        // The last entry of frames is the starting animation.
        int firstFrame = frames[frameCount];
        applyFrame(firstFrame);
        // Cells are 60 pixels; the sprite sits at the cell centre in 16.16.
        int x = column * 60 + 30;
        x = x << 16;
        int y = row * 60 + 30;
        y = y << 16;
        path.setPosition(x, y);
        int signX = 1;
        // directions 4 and above are mirrored horizontally
        if (dir >= 4)
        {
            signX = -1;
            dir = dir - 4;
        }
        // Directions 0–3 pick an (x, y) pair from SpriteBatch.directions. Direction 5, for
        // example, becomes mirrored direction 1, which reads entries 2 and 3.
        int index = dir * 2 + 0;
        int vx = SpriteBatch.directions[index];
        int index2 = dir * 2 + 1;
        int vy = SpriteBatch.directions[index2];
        int signY = 1;
        // Shifting gives 16.16 scale factors of 65536 or -65536; the vertical one is always
        // positive.
        signX = signX << 16;
        signY = signY << 16;
        path.setTransform(vx << 16, vy << 16, signX, signY);
    }

    public final void emitEffect()
    {
        int lastTick = lastFrameTick;
        // MissionScreen.tickCount advances once per mission frame, so the gap is counted in ticks,
        // not in calls to this method.
        int diff = MissionScreen.tickCount - lastTick;
        // Emits at most once per 4 ticks. lastFrameTick starts at 0, so the first call after
        // start() emits.
        if (diff >= 4)
        {
            lastFrameTick = MissionScreen.tickCount;
            PooledEffect.obtain(123, path.posX, path.posY, 5, 0);
        }
    }

    public final void setFrame(int idx)
    {
        // idx must be within frames.
        int frameId = frames[idx];
        applyFrame(frameId);
    }

    @Override
    public final void update()
    {
        path.advance();
    }

    private void applyFrame(int efxId)
    {
        path.loadFrames(efxId);
        // Every frame change, from start() or setFrame(), resets the repeat setting to 0.
        path.setRepeat(0);
    }

    @Override
    public final void draw()
    {
        boolean onScreen = path.isOnScreen();
        if (onScreen)
            MissionScreen.pushEffect(path, 2);
    }

    @Override
    public final BaseNode newInstance()
    {
        return new HomeBase();
    }

    @Override
    public final BaseNode duplicate()
    {
        return combine(INSTANCE_PROTO, this);
    }

    @Override
    protected final void onAttach(BaseNode s)
    {
        HomeBase other = (HomeBase) s;
        // The array is shared with the source, not copied.
        frames = other.frames;
        super.copyFrom(other);
    }
}
