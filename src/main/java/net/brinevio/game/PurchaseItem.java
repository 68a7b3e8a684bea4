/*
 * Holds one purchasable entry read from a byte stream: a byte id, a short slot, two ASCII strings,
 * then one skipped byte.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class PurchaseItem extends BaseNode {

    public int id;
    public String title;
    public String subtitle;
    public int slot;

    @Override
    public final void read(ByteReader in) {
        id = in.readByte();
        slot = in.readShort();
        title = in.readAscii();
        subtitle = in.readAscii();
        in.readByte();
    }
}
