/*
 * Static drawing and sound helpers: a shared scratch Transform handed out by scratchAt, a
 * point-in-rectangle test, and sound playback that looks up a SoundEffect prototype by id and
 * plays it.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.TextBuilder;
import mojo.Transform;

public final class Gfx
{
    public static final TextBuilder textBuffer;
    public static final Transform temp;
    public static final Transform temp2;

    public static Transform scratchAt(final int x, final int y)
    {
        Gfx.temp.setTranslation(x, y);
        return Gfx.temp;
    }

    public static boolean inRect(final int px, final int py, final int rx, final int ry, final int rw, final int rh)
    {
        // The test is half-open and excludes the right and bottom edges; for example, rx=10 with
        // rw=5 accepts px 10 to 14.
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    /**
     * Returns the shared prototype itself, after play() (which plays it at most once per 4 frames).
     */
    public static SoundEffect playSound(final int id)
    {
        final SoundEffect sound = (SoundEffect)BaseNode.getPrototype(id);
        sound.play();
        return sound;
    }

    public static SoundEffect playRandomSound(final int base, final int count)
    {
        final SoundEffect sound = (SoundEffect)BaseNode.getPrototype(MathUtil.randomBelow(count - 1) + base);
        sound.play();
        return sound;
    }

    static
    {
        textBuffer = new TextBuilder(64);
        temp = new Transform();
        new Transform();
        temp2 = new Transform();
    }
}
