/*
 * Loads a sound clip named by a short id from the stream and plays it on demand, dropping calls
 * that come fewer than 4 frames after the last play.
 */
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
public final class SoundEffect extends BaseNode {

    /** Frame count when the clip last played; only re-trigger on big shifts. */
    private int lastFrame;
    private int soundId;
    private AudioClip clip;

    @Override
    public final void read(ByteReader reader) {
        soundId = reader.readShort();
        clip = Platform.createSound(1, GameScreen.soundFileFor(soundId));
    }

    public final void play() {
        // abs makes a frameCount that moved backwards count the same as one that moved forwards.
        int diff = Math.abs(GameMain.frameCount - lastFrame);
        // lastFrame starts at 0, and a small change does not move it. Drift therefore adds up, and
        // the clip plays once the total reaches 4, e.g. after frameCount goes 0, 2, 4.
        if (diff < 4) return;
        lastFrame = GameMain.frameCount;
        clip.play();
    }
}
