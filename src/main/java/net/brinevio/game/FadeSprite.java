/*
 * Fades a full-screen color in and out over time. read takes a color that defaults to white, a
 * keyframe curve and an optional sound. onSpawn adds a ScreenFill widget and plays the sound. Each
 * update then sets the fill's alpha from the curve, and the widget is detached and the entity
 * removed once elapsed ticks reach the curve's last key.
 */
package net.brinevio.game;

public final class FadeSprite extends Projectile {
    private static FadeSprite prototype;

    private int color;
    private mojo.KeyframeCurve animation;
    private int soundId;
    private ScreenFill fill;

    public FadeSprite() {
        this.fill = new ScreenFill();
    }

    @Override
    public final void read(mojo.ByteReader reader) {
        int col;
        if(reader.readBit()) {
            col = reader.readInt();
        }
        else {
            col = 0xFFFFFF;
        }

        this.color = col;
        this.animation = (mojo.KeyframeCurve)reader.readObject();
        int snd;
        if(reader.readBit()) {
            snd = reader.readShort();
        }
        else {
            snd = -1;
        }

        this.soundId = snd;
    }

    @Override
    public final void attach(Unit world, int index) {
        super.attach(world, index);
    }

    @Override
    public final void onSpawn() {
        super.onSpawn();
        MissionScreen.instance.addScreen(this.fill);
        if(this.soundId != -1) {
            Gfx.playRandomSound(this.soundId, 1);
        }

        // Running update once here gives the fill its color before the first paint.
        this.update();
    }

    @Override
    public final void update() {
        int elapsed = MissionScreen.tickCount - this.spawnTime;
        if(elapsed >= this.animation.getLastKey()) {
            this.fill.detach();
            MissionScreen.instance.removeEntity(this);
        }

        // The curve's first value is 16.16; multiplying by 0xFF and shifting right 16 maps 0x10000
        // to 255 and 0x8000 to 127.
        this.fill.color = JsonUtils.withAlpha(this.color, this.animation.evaluate(elapsed)[0] * 0xFF >> 16, 1);
    }

    /**
     * Empty because the ScreenFill widget paints itself.
     */
    @Override
    public final void draw() {
    }

    @Override
    public final mojo.BaseNode newInstance() {
        return new FadeSprite();
    }

    @Override
    public final mojo.BaseNode duplicate() {
        return combine(prototype, this);
    }

    @Override
    protected final void onAttach(mojo.BaseNode node) {
        FadeSprite sup = (FadeSprite)node;
        this.color = sup.color;
        this.animation = sup.animation;
        this.soundId = sup.soundId;
        super.onAttach(sup);
    }

    static {
        prototype = new FadeSprite();
    }
}
