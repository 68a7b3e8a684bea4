package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.Figure;

/**
 * Short-lived animated effect. Instances come from a pool via
 * {@link #obtain(int, int, int, int, int)}; each one removes itself from
 * the mission once its animation has finished.
 */
public final class PooledEffect extends Actor {

    /** Shared prototype — cloned each spawn. */
    private static PooledEffect pool = new PooledEffect();

    private PageTurnSprite player = new PageTurnSprite();

    /** Spawns an effect at position (x, y) with the given frame and angle. */
    public static PooledEffect obtain(int frameId, int x, int y, int tint, int angle) {
        // Instances come from the shared prototype's obtain, not from new.
        PooledEffect effect = (PooledEffect) pool.obtain();

        Figure frame = Figure.getFrame(frameId);
        effect.player.setFrameRange(frame);
        // Tag 5 is later passed to pushEffect as the effect layer. Instances set up through read
        // keep whatever tag they already had.
        effect.player.setTag(5);
        effect.player.setScale(65536, 65536);
        effect.player.setAngle(angle);
        effect.player.setPosition(x, y);
        effect.player.setBlend(1);
        int originY = frame.getOriginY();
        // The frame's origin Y is used as the repeat count, with 0 falling back to 1.
        int repeat = originY != 0 ? originY : 1;
        effect.player.setRepeat(repeat);

        MissionScreen.instance.addEntity(effect);
        return effect;
    }

    @Override
    public final void read(ByteReader reader) {
        Figure frame = Figure.getFrame(reader.readShort());
        player.setFrameRange(frame);
        player.setBlend(1);
    }

    public final PageTurnSprite getPlayer() {
        return player;
    }

    /** Forwards to {@link Actor#onRemove()}. */
    @Override
    public final void onRemove() {
        super.onRemove();
    }

    @Override
    public final void update() {
        // advance returns false once the last repeat ends, and the effect then removes itself from
        // the mission.
        boolean done = !player.advance();
        if (done) {
            MissionScreen.instance.removeEntity(this);
        }
    }

    @Override
    public final void draw() {
        MissionScreen.pushEffect(player, player.getTag());
    }

    @Override
    public final BaseNode newInstance() {
        return new PooledEffect();
    }

    @Override
    public final BaseNode duplicate() {
        // Copies go through the shared prototype.
        return combine(pool, this);
    }

    @Override
    protected final void onAttach(BaseNode node) {
        super.onAttach(node);
    }
}
