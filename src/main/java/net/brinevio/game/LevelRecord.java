package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

/**
 * Deserialised in this order: short protoId, int pathColor, short moverFigure.
 */
public final class LevelRecord extends BaseNode {
    public int protoId;
    public int pathColor;
    public int moverFigure;

    @Override
    public final void read(ByteReader b) {
        protoId = b.readShort();
        pathColor = b.readInt();
        moverFigure = b.readShort();
    }
}
