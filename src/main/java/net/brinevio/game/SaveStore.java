/*
 * Writes and reads one encrypted save record per slot through the platform file cache, with a key
 * derived from the device id. Callers call prepareWrite, write their payload into the returned
 * packet, then call save; load returns the packet positioned after the version byte, or null. The
 * header holds a magic short, the record size and a Crc32 checksum, followed by the version byte
 * at offset 8.
 */
package net.brinevio.game;

import mojo.Platform;

public final class SaveStore {

    private byte[] buffer;
    private PacketBuffer packet;
    public int version;
    private Cipher scrambler;

    public SaveStore(int slot) {
        // The key depends on the device id.
        byte[] seed = JsonUtils.toUtf8Bytes("defense" + Platform.getDeviceId());
        byte[] key = Platform.md5(seed, 0, seed.length);
        scrambler = new Cipher(key);
        packet = new PacketBuffer(Cipher.paddedSize(4096));
        buffer = packet.getBuffer();
    }

    public final PacketBuffer prepareWrite() {
        packet.wrap(buffer, 0, buffer.length);
        packet.skipLong(8);
        packet.writeByte(2);
        return packet;
    }

    public final void save(int slot) {
        // The size is the packet position after the payload, so it counts header, version byte and
        // payload; the checksum covers everything after the first 8 bytes.
        int size = packet.getPosition();
        int crc = Crc32.compute(buffer, 8, size - 8);
        // The header fills the 8 bytes skipped by prepareWrite, and encryption then runs over the
        // size rounded by Cipher.paddedSize.
        packet.clear();
        packet.writeShort(64206);
        packet.writeShort(size);
        packet.writeInt(crc);
        int length = Cipher.paddedSize(size);
        scrambler.encrypt(buffer, 0, length, buffer, 0);
        Platform.writeCachedFile(slot, buffer, 0, length);
    }

    public final PacketBuffer load(int slot) {
        // version stays -1 whenever load returns null.
        version = -1;
        byte[] data = Platform.loadCachedFile(slot);
        if (data == null) {
            return null;
        } else {
            int size = data.length;
            // Rejects files shorter than the header, larger than the buffer, or whose length is
            // not already a padded size.
            if (size >= 8 && size <= buffer.length) {
                if (Cipher.paddedSize(size) != size) {
                    return null;
                } else {
                    scrambler.decrypt(data, 0, size, buffer, 0);
                    packet.wrap(buffer, 0, size);
                    // Masking reads the shorts as unsigned; the stored size may be below the file
                    // size because padding follows the record.
                    int magic = packet.readShort() & 0xFFFF;
                    if (magic != 64206) {
                        return null;
                    } else {
                        int storedSize = packet.readShort() & 0xFFFF;
                        if (size < storedSize) {
                            return null;
                        } else {
                            int crc = Crc32.compute(buffer, 8, storedSize - 8);
                            int storedChecksum = packet.readInt();
                            if (crc != storedChecksum) {
                                return null;
                            } else {
                                version = packet.readByte() & 0xFF;
                                return packet;
                            }
                        }
                    }
                }
            } else {
                return null;
            }
        }
    }

}
