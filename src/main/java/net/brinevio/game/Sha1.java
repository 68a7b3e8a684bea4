/*
 * SHA-1 message digest. updateRange buffers input in 64-byte blocks and compresses each full block
 * into the five chaining words h0 to h4. doFinal appends the padding and the message length in
 * bits, compresses the last one or two blocks, writes the 20-byte big-endian result and resets the
 * state. copyFrom clones the chaining words and byte count, which SeededRandom uses to finish a
 * hash without disturbing the original.
 */
package net.brinevio.game;

public final class Sha1 extends Digest {
    private int h0, h1, h2, h3, h4;
    private int byteCount;
    private final int[] schedule = new int[80];
    /**
     * 128 bytes, not 64, because the final padding can spill into a second block.
     */
    private byte[] block = new byte[128];

    public Sha1() {
        reset();
    }

    @Override
    public final String getAlgorithmName() {
        return "SHA-1";
    }

    @Override
    public final int getDigestLength() {
        return 20;
    }

    public final void copyFrom(Sha1 other) {
        this.h0 = other.h0;
        this.h1 = other.h1;
        this.h2 = other.h2;
        this.h3 = other.h3;
        this.h4 = other.h4;
        this.byteCount = other.byteCount;
        mojo.Platform.copyInts(other.schedule, 0, this.schedule, 0, 80);
    }

    @Override
    public final void reset() {
        this.h0 = 0x67452301;
        this.h1 = 0xefcdab89;
        this.h2 = 0x98badcfe;
        this.h3 = 0x10325476;
        this.h4 = 0xc3d2e1f0;
        this.byteCount = 0;
    }

    @Override
    public final void updateRange(byte[] data, int offset, int len) {
        byte[] block = this.block;

        // The low 6 bits of the running count give how many bytes are already buffered in the
        // current block.
        int bufPos = this.byteCount & 0x3F;
        this.byteCount += len;

        int space = 0x40 - bufPos;

        // Example: with 10 bytes buffered and len 100, space is 54; the block is filled and
        // compressed, no whole blocks remain, and the last 46 bytes start a new buffered block.
        if (len < space) {
            mojo.Platform.copyBytes(data, offset, block, bufPos, len);
        } else {
            mojo.Platform.copyBytes(data, offset, block, bufPos, space);
            this.processBlock(block, 0);

            int remaining = len - space;
            int blocks = remaining / 64;

            int offset2 = offset + space;

            // Full 64-byte blocks are compressed straight from the caller's array, without copying
            // them into block.
            for (int i1 = 0; i1 < blocks; ++i1) {
                this.processBlock(data, offset2);
                offset2 += 64;
                remaining -= 64;
            }
            mojo.Platform.copyBytes(data, offset2, block, 0, remaining);
        }
    }

    @Override
    public final void doFinal(byte[] out, int offset) {
        byte[] block = this.block;

        int pad = this.byteCount % 64;
        // Pads to 56 mod 64 so the 8-byte length ends a block: 10 buffered bytes get 46 padding
        // bytes (one block), while 60 get 60 (two blocks).
        int padLen = ((pad < 56) ? (56 - pad) : (120 - pad));
        int blockPos = 0;

        int index = (blockPos + pad) % 64;

        // The padding starts with a single 1 bit followed by zeros.
        block[index++] = (byte) 0x80;

        int toZero = padLen - 1;

        for (int n = 0; n < toZero; n++) {
            block[index++] = 0;
        }

        // The length is written as a big-endian bit count, so the byte count is multiplied by 8.
        long totalBits = this.byteCount << 3;

        block[index++] = (byte) (totalBits >> 56);
        block[index++] = (byte) (totalBits >> 48);
        block[index++] = (byte) (totalBits >> 40);
        block[index++] = (byte) (totalBits >> 32);
        block[index++] = (byte) (totalBits >> 24);
        block[index++] = (byte) (totalBits >> 16);
        block[index++] = (byte) (totalBits >> 8);
        block[index++] = (byte) totalBits;

        int totalLen = pad + padLen + 8;
        int blockCount = totalLen / 64;
        int off = 0;

        for (int n = 0; n < blockCount; n++) {
            this.processBlock(block, off);
            off += 64;
        }

        writeInt(out, 0, this.h0);
        writeInt(out, 4, this.h1);
        writeInt(out, 8, this.h2);
        writeInt(out, 12, this.h3);
        writeInt(out, 16, this.h4);

        // Resetting lets the same object start a new hash right away.
        this.reset();
    }

    private static void writeInt(byte[] out, int offset, int value) {
        out[offset++] = (byte) (value >> 24);
        out[offset++] = (byte) (value >> 16);
        out[offset++] = (byte) (value >> 8);
        out[offset++] = (byte) value;
    }

    private void processBlock(byte[] input, int offset) {
        int h0 = this.h0;
        int h1 = this.h1;
        int h2 = this.h2;
        int h3 = this.h3;
        int h4 = this.h4;

        int[] schedule = this.schedule;

        for (int i = 0; i < 16; i++) {
            // The top byte is left unmasked because shifting it by 24 pushes its sign bits out of
            // the int.
            int b0 = input[offset + 0];
            int b1 = input[offset + 1] & 0xFF;
            int b2 = input[offset + 2] & 0xFF;
            int b3 = input[offset + 3] & 0xFF;
            schedule[i] = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
            offset += 4;
        }

        for (int i = 16; i < 80; i++) {
            int tmp = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16];
            // Each extended word is the XOR of four earlier words rotated left by one bit.
            schedule[i] = (tmp << 1) | (tmp >>> 31);
        }

        int i = 0;

        // The four 20-round groups differ only in their boolean function and additive constant;
        // the locals h0 to h4 act as the working registers and rotate one place each round.
        for (int n = 0; n < 20; n++) {
            int a = (h0 << 5) | (h0 >>> 27);
            int b = h1 & h2 | ~h1 & h3;
            int t = 0x5a827999 + h4 + a + b + schedule[i];
            h4 = h3;
            h3 = h2;
            h2 = (h1 << 30) | (h1 >>> 2);
            h1 = h0;
            h0 = t;
            i++;
        }

        for (int n = 0; n < 20; n++) {
            int a = (h0 << 5) | (h0 >>> 27);
            int b = h1 ^ h2 ^ h3;
            int t = 0x6ed9eba1 + h4 + a + b + schedule[i];
            h4 = h3;
            h3 = h2;
            h2 = (h1 << 30) | (h1 >>> 2);
            h1 = h0;
            h0 = t;
            i++;
        }

        for (int n = 0; n < 20; n++) {
            int a = (h0 << 5) | (h0 >>> 27);
            int b = h1 & h2 | h1 & h3 | h2 & h3;
            int t = 0x8f1bbcdc + h4 + a + b + schedule[i];
            h4 = h3;
            h3 = h2;
            h2 = (h1 << 30) | (h1 >>> 2);
            h1 = h0;
            h0 = t;
            i++;
        }

        for (int n = 0; n < 20; n++) {
            int a = (h0 << 5) | (h0 >>> 27);
            int b = h1 ^ h2 ^ h3;
            int t = 0xca62c1d6 + h4 + a + b + schedule[i];
            h4 = h3;
            h3 = h2;
            h2 = (h1 << 30) | (h1 >>> 2);
            h1 = h0;
            h0 = t;
            i++;
        }

        // Adding the working registers back into the chaining state finishes the block.
        this.h0 += h0;
        this.h1 += h1;
        this.h2 += h2;
        this.h3 += h3;
        this.h4 += h4;
    }
}
