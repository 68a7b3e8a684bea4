/*
 * Holds one record read from data as a short index, a short count, then a byte array payload.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class ScoreRecord extends BaseNode {
    public int index;
    public int count;
    public byte[] payload;

    @Override
    public final void read(ByteReader b) {
        index = b.readShort();
        count = b.readShort();
        payload = b.readByteArray();
    }
}
