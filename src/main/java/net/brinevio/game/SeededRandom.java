/*
 * Deterministic byte generator that expands a long seed through SHA-1. The constructor turns the
 * seed into a 20-byte pool with five linear congruential steps and feeds it into hashA. Each
 * refill finishes a copy of hashA into the pool and then feeds that output back into hashA, so
 * successive pools form a chain. nextLong reads 8 pool bytes at a time, refilling partway through
 * when the pool runs out.
 */
package net.brinevio.game;

public final class SeededRandom {
    private final Sha1 hashA = new Sha1();
    private final Sha1 hashB = new Sha1();
    private final byte[] output = new byte[8];
    private final byte[] pool = new byte[20];
    private int poolPos;

    public SeededRandom(long seed) {
        int byteIndex = 0;

        for (int n2 = 0; n2 < 5; n2++) {
            // Uses the multiplier, increment and 48-bit mask of java.util.Random, then keeps the
            // top 32 bits of each state in little-endian order; five steps give 20 bytes.
            seed = (25214903917L * seed + 11L) & 0xFFFFFFFFFFFFL;

            int chunk = (int) (seed >> 16);
            this.pool[byteIndex++] = (byte) (chunk >> 0 & 255);
            this.pool[byteIndex++] = (byte) (chunk >> 8 & 255);
            this.pool[byteIndex++] = (byte) (chunk >> 16 & 255);
            this.pool[byteIndex++] = (byte) (chunk >> 24 & 255);
        }

        byte[] buf = this.pool;
        this.hashA.updateRange(buf, 0, buf.length);
        // Marking the pool as used up makes the first nextLong refill before reading, so the seed
        // bytes themselves are never returned.
        this.poolPos = this.pool.length;
    }

    public final long nextLong() {
        byte[] out = this.output;

        int bufPos = this.poolPos;

        if (bufPos >= this.pool.length) {
            this.refill();
            bufPos = 0;
        }

        // copy bytes from pool to output
        int written = 0;
        // With a 20-byte pool, the first two calls take bytes 0-7 and 8-15; the third takes bytes
        // 16-19, refills, then takes bytes 0-3 of the new pool.
        while (written < 8) {
            int copied = Math.min(this.pool.length - bufPos, 8 - written);
            mojo.Platform.copyBytes(this.pool, bufPos, this.output, written + 0, copied);

            written += copied;
            bufPos += copied;

            if (bufPos >= this.pool.length) {
                this.refill();
                bufPos = 0;
            }
        }

        this.poolPos = bufPos;

        long result = 0L;

        // Bytes are assembled big-endian, so output[0] becomes the most significant byte.
        for (int k = 0; k < 8; k++) {
            int b = this.output[k] & 0xFF;

            result = (result << 8) | b;
        }

        return result;
    }

    private void refill() {
        // Finishing a copy leaves hashA's running state untouched, so hashA keeps absorbing every
        // pool it has produced.
        this.hashB.copyFrom(this.hashA);
        this.hashB.doFinal(this.pool, 0);
        this.hashA.updateRange(this.pool, 0, this.pool.length);
    }
}
