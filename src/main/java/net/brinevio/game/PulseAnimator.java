package net.brinevio.game;

import mojo.AudioClip;
import mojo.BaseNode;
import mojo.ByteReader;
import mojo.GameScreen;
import mojo.Platform;

/**
 * Replays a clip whenever {@link GameMain#frameCount} has moved by at least 4
 * since the last time it was played.
 */
public final class PulseAnimator extends BaseNode {

    /** Last speed we played the sound for; only re-trigger on big shifts. */
    private int lastSpeed;
    private int animId;
    private AudioClip animation;

    @Override
    public final void read(ByteReader reader) {
        animId = reader.readShort();
        animation = Platform.createSound(1, GameScreen.soundFileFor(animId));
    }

    public final void updateSpeed() {
        int diff = Math.abs(GameMain.frameCount - lastSpeed);
        // lastSpeed starts at 0, and a small change does not move it. Drift therefore adds up, and
        // the clip plays once the total reaches 4, e.g. after speed goes 0, 2, 4.
        if (diff < 4) return;
        lastSpeed = GameMain.frameCount;
        animation.play();
    }
}
