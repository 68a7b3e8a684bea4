/*
 * Base for signers: callers feed data through update or updateAll, then call sign, which allocates
 * getLength bytes and has writeSignature fill them, or verify to check a signature against the
 * data fed so far.
 */
package net.brinevio.game;

public abstract class Signer {
    public final void updateAll(byte[] input) {
        this.update(input, 0, input.length);
    }

    /**
     * The result size comes entirely from getLength, so writeSignature must fill exactly that many
     * bytes.
     */
    public final byte[] sign() {
        int size = this.getLength();
        byte[] result = new byte[size];
        this.writeSignature(result, 0);
        return result;
    }

    public abstract int getLength();

    public abstract void update(byte[] buffer, int offset, int length);

    public abstract void writeSignature(byte[] output, int offset);

    public abstract boolean verify(byte[] signature);
}
