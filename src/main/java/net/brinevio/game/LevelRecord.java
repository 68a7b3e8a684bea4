package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

/**
 * Deserialised in this order: short startX, int speed, short delay.
 */
public final class LevelRecord extends BaseNode {
    public int startX;
    public int speed;
    public int delay;

    @Override
    public final void read(ByteReader b) {
        startX = b.readShort();
        speed = b.readInt();
        delay = b.readShort();
    }
}
