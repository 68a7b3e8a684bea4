/*
 * Reads values one after another from a window of a byte array, moving a cursor from start toward
 * end. Numbers are big-endian, and strings and arrays carry a 16-bit length prefix. The typed
 * array readers return shared empty constants for a zero length. readObjects first creates nodes
 * from their ids, then loads a bit array and lets each node read itself, so readObject and readBit
 * only work during that pass or after resetBits. No read checks against end, so reading past the
 * data throws an array index exception.
 */
package mojo;

public final class ByteReader extends BaseObject
{
    /**
     * Shared results for zero-length arrays, so callers must not write into an array they get
     * back.
     */
    private final static byte[] EMPTY_BYTES = {};
    private final static short[] EMPTY_SHORTS = {};
    private final static int[] EMPTY_INTS = {};
    private final static String[] EMPTY_STRINGS = {};

    /**
     * bits and objects are set only while readObjects runs (or, for bits, after resetBits); bitPos
     * counts bits consumed from bits.
     */
    private int bitPos;
    private int[] bits;
    private BaseNode[] objects;
    protected byte[] data;
    private int pos;
    /**
     * Exclusive limit used only by remaining(); the reads themselves never stop at it.
     */
    protected int end;

    protected ByteReader(byte[] data, int start, int end)
    {
        this.data = data;
        this.pos = start;
        this.end = end;
    }

    public final void close()
    {
        // Any read after this throws a NullPointerException.
        data = null;
    }

    public final int remaining()
    {
        return end - pos;
    }

    public final void skip(int n)
    {
        // Moves the cursor without a bounds check; a negative n moves it back.
        pos += n;
    }

    public final boolean readBoolean()
    {
        return readByte() != 0;
    }

    public final int readByte()
    {
        // Sign-extended, so byte 0xFF reads as -1, where readUnsignedByte gives 255.
        return data[pos++];
    }

    public final int readUnsignedByte()
    {
        return data[pos++] & 255;
    }

    // big endian
    public final int readShort()
    {
        // The high byte keeps its sign, so bytes FF FE give -2.
        int i = pos;
        pos += 2;
        byte[] data_ = data;
        return data_[i + 0] << 8
            | (data_[i + 1] & 0xFF);
    }

    private int readUnsignedShort()
    {
        // Same layout as readShort with both bytes masked, giving 0 to 65535; used for string
        // lengths.
        int i = pos;
        pos += 2;
        byte[] data_ = data;
        return (data_[i + 0] & 0xFF) << 8
            | (data_[i + 1] & 0xFF);
    }

    // big endian
    public final int readInt()
    {
        // Bytes 00 00 01 00 give 256; a lead byte of 0x80 or above makes the result negative.
        int i = pos;
        pos += 4;
        byte[] data_ = data;
        return (data_[i + 0] << 24)
            | ((data_[i + 1] & 0xFF) << 16)
            | ((data_[i + 2] & 0xFF) << 8)
            | (data_[i + 3] & 0xFF);
    }

    /** UTF8 string, with 16-bit length. */
    public final String readUtf8()
    {
        // size counts bytes, not chars; each decoded char uses at least one byte, so a char array
        // of size entries is always large enough.
        int size = readUnsignedShort();
        if (size == 0)
            return "";
        int i = pos;
        byte[] data_ = data;
        pos += size;
        int end = i + size;
        char[] chars = new char[size];
        int count = 0;

        while (i < end)
        {
            int b0 = data_[i++] & 0xff;
            // The top nibble of the lead byte picks a one, two or three byte sequence, e.g. C3 A9
            // gives (0x03 << 6) | 0x29 = 0xE9.
            switch (b0 >> 4)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // 0xxxxxxx
                chars[count++] = (char)b0;
                break;

            case 12:
            case 13:
                // 110x xxxx   10xx xxxx
                chars[count++] = (char)
                    (((b0 & 0x1F) << 6)
                    | (data_[i++] & 0x3F));
                break;

            case 14:
                // 1110 xxxx  10xx xxxx  10xx xxxx
                int b1 = data_[i++];
                int b2 = data_[i++];
                chars[count++] = (char)
                    (((b0 & 0x00F) << 12)
                    | ((b1 & 0x3F) << 6)
                    | ((b2 & 0x3F) << 0));
                break;

            // 10xx xxxx, 1111xxxx
            default:
                // Stray continuation bytes and four-byte lead bytes produce no char, so count can
                // end below size.
                break;
            }
        }
        // Only the first count chars form the string.
        return Platform.newString(chars, 0, count);
    }

    public final String readAscii()
    {
        int size = readUnsignedShort();
        if (size == 0)
            return "";
        int i = pos;
        byte[] data_ = data;
        pos += size;
        // Each byte becomes one char through a signed cast, so a byte of 0xE9 becomes U+FFE9.
        char[] result = new char[size];
        for (int k = 0; k < result.length; k++)
            result[k] = (char)data_[k + i];
        return Platform.newString(result, 0, result.length);
    }

    public final byte[] readByteArray()
    {
        int size = readShort();
        if (size == 0)
            return EMPTY_BYTES;
        // Copies the bytes out, so the result stays valid after close().
        byte[] newBuf = new byte[size];
        Platform.copyBytes(data, pos, newBuf, 0, size);
        pos += size;
        return newBuf;
    }

    public final void readShorts(short[] dest, int offs, int count)
    {
        // Fills dest[offs] to dest[offs + count - 1] from 2 * count big-endian bytes; there is no
        // length prefix, so the caller supplies count.
        int i = pos;
        byte[] data_ = data;
        pos += count * 2;

        for (int k = 0; k < count; k++)
            dest[offs + k] = (short)
                  (data_[k * 2 + i] << 8
                | (data_[k * 2 + i + 1] & 0xFF));
    }

    public final short[] readShortArray()
    {
        int size = readShort();
        if (size == 0)
            return EMPTY_SHORTS;

        int i = pos;
        byte[] data_ = data;
        pos += 2 * size;
        short[] result = new short[size];

        for (int k = 0; k < result.length; k++)
            result[k] = (short)
                  (data_[k * 2 + i] << 8
                | (data_[k * 2 + i + 1] & 0xFF));
        return result;
    }

    public final int[] readIntArray()
    {
        int size = readShort();
        if (size == 0)
            return EMPTY_INTS;

        int i = pos;
        byte[] data_ = data;
        // The prefix counts ints, so the cursor moves 2 + 4 * size bytes in all.
        pos += 4 * size;
        int[] result = new int[size];

        for (int k = 0; k < result.length; k++)
            result[k] =
                  (data_[k * 4 + i + 0] << 24)
                | ((data_[k * 4 + i + 1] & 0xFF) << 16)
                | ((data_[k * 4 + i + 2] & 0xFF) << 8)
                | (data_[k * 4 + i + 3] & 0xFF);
        return result;
    }

    public final String[] readUtf8Array()
    {
        int size = readShort();
        if (size == 0)
            return EMPTY_STRINGS;
        String[] result = new String[size];
        for (int i = 0; i < size; i++)
            result[i] = readUtf8();
        return result;
    }

    public final String[] readAsciiArray()
    {
        int size = readShort();
        if (size == 0)
            return EMPTY_STRINGS;
        String[] result = new String[size];
        for (int i = 0; i < size; i++)
            result[i] = readAscii();
        return result;
    }

    public final BaseNode[] readObjects(LeafNode tag)
    {
        // Two passes: all ids are read and turned into nodes by createObject first, so a node's
        // read can refer to any other node in the array through readObject. The bit array sits
        // between the id list and the node bodies.
        int size = readShort();
        BaseNode[] array = new BaseNode[size];
        for (int i = 0; i < array.length; i++)
        {
            int id = readShort();
            array[i] = GameScreen.instance.createObject(id);
        }
        bitPos = 0;
        bits = readIntArray();
        objects = array;

        for (int i = 0; i < array.length; i++)
        {
            array[i].read(this);
        }
        // Cleared so that readObject and readBit fail outside a readObjects pass unless resetBits
        // loads new bits.
        objects = null;
        bits = null;
        return array;
    }

    /** use within read() function */
    public final BaseNode readObject()
    {
        // This is an index into the array that readObjects is filling, not an object id.
        int i = readShort();
        return objects[i];
    }

    public final void resetBits()
    {
        bitPos = 0;
        bits = readIntArray();
    }

    /** use after resetBits */
    public final boolean readBit()
    {
        // Bits are taken least significant first within each int: bit i is bit (i & 31) of bits[i
        // >> 5], so i = 37 reads bit 5 of bits[1].
        int i = bitPos++;
        int value = bits[i >> 5];
        int j = i & 31;
        return ((value >> j) & 1) != 0;
    }
}
