/*
 * Checks RSA signatures in the padded-hash layout: data is fed to a Digest through update, verify
 * raises the signature to the public exponent modulo the modulus, and then compares the result
 * byte for byte with an encoding it builds itself. The constructor picks a fixed header for the
 * digest's algorithm name, and emsaEncode places that header before the hash. Key length in bytes
 * is the modulus bit length rounded up, and it sets both the accepted signature size and the
 * encoded message size.
 */
package net.brinevio.game;

import java.math.BigInteger;

public final class RsaSigner extends Signer {
    /**
     * Fixed header bytes, one array per supported digest name; the constructor picks one and
     * emsaEncode copies it in front of the hash.
     */
    private static final byte[] md2Prefix = new byte[]{0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10};
    private static final byte[] md5Prefix = new byte[]{0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};
    private static final byte[] sha1Prefix = new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
    private static final byte[] sha256Prefix = new byte[]{0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    private static final byte[] sha384Prefix = new byte[]{0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30};
    private static final byte[] sha512Prefix = new byte[]{0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};

    private Digest digest;
    private byte[] prefix;
    private RsaKey publicKey;
    private GraphicsUtil privateKey;

    public RsaSigner(Digest digest, RsaKey publicKey, GraphicsUtil privateKey) {
        this.digest = digest;

        // Only these six names are accepted; any other digest makes the constructor throw
        // IllegalArgumentException.
        String name = digest.getAlgorithmName();

        byte[] p;
        if (name.equals("MD2")) {
            p = md2Prefix;
        } else if (name.equals("MD5")) {
            p = md5Prefix;
        } else if (name.equals("SHA-1")) {
            p = sha1Prefix;
        } else if (name.equals("SHA-256")) {
            p = sha256Prefix;
        } else if (name.equals("SHA-384")) {
            p = sha384Prefix;
        } else if (name.equals("SHA-512")) {
            p = sha512Prefix;
        } else {
            throw new IllegalArgumentException();
        }

        this.prefix = p;
        this.publicKey = publicKey;
        this.privateKey = null;
    }

    @Override
    public final int getLength() {
        // The byte length rounds bits up, so a 2047-bit modulus gives (2047 + 7) / 8 = 256 bytes.
        int size = 0;
        if (this.publicKey != null) {
            size = this.publicKey.modulus.bitLength();
        } else if (this.privateKey != null) {
            GraphicsUtil tmp = this.privateKey;
            size = ((BigInteger) null).bitLength();
        }

        int result = (size + 7) / 8;
        return result;
    }

    @Override
    public final void update(byte[] b, int offset, int len) {
        this.digest.updateRange(b, 0, len);
    }

    @Override
    public final void writeSignature(byte[] b, int offset) {
        if (this.privateKey == null) {
            throw new IllegalStateException();
        } else {
            GraphicsUtil tmpKey = this.privateKey;
            int length = (((BigInteger) null).bitLength() + 7) / 8;
            byte[] hash = this.digest.digest();
            byte[] em = emsaEncode(this.prefix, hash, length);
            tmpKey = this.privateKey;
            byte[] sig = rsaModPow(em, null, null);
            mojo.Platform.copyBytes(sig, 0, b, 0, sig.length);
        }
    }

    @Override
    public final boolean verify(byte[] sig) {
        if (this.publicKey == null) {
            throw new IllegalStateException();
        } else {
            // Reading digest() here finishes the hash over everything passed to update, so all
            // data must be supplied before verify is called.
            int keyLength = (this.publicKey.modulus.bitLength() + 7) / 8;
            byte[] hash = this.digest.digest();

            // A signature of the wrong size is rejected before any arithmetic is done.
            if (sig.length != keyLength) {
                return false;
            } else {
                try {
                    byte[] em = rsaModPow(sig, this.publicKey.modulus, this.publicKey.exponent);
                    byte[] expectedEm = emsaEncode(this.prefix, hash, keyLength);
                    boolean result = JsonUtils.bytesEqual(em, expectedEm);
                    return result;
                } catch (Exception e) {
                    return false;
                }
            }
        }
    }

    /**
     * Treats the input as an unsigned big-endian integer, computes m^exp mod mod, and returns
     * exactly ceil(bits/8) bytes.
     */
    private static byte[] rsaModPow(byte[] inputData, BigInteger mod, BigInteger exp) {
        BigInteger m = new BigInteger(1, inputData);
        // The value must be smaller than the modulus, or the result could not round-trip through
        // modPow.
        if (m.compareTo(mod) >= 0) {
            throw new IllegalStateException();
        } else {
            m = m.modPow(exp, mod);
            // Shift binds more loosely than addition, so this is (bitLength + 7) / 8, the same
            // byte length used elsewhere in this class.
            int targetLen = mod.bitLength() + 7 >> 3;
            byte[] buffer = m.toByteArray();
            byte[] result;
            if (buffer.length != targetLen) {
                // toByteArray adds a leading zero sign byte when the top bit is set (257 bytes for
                // a 2048-bit key), which is removed here; shorter results are left-padded with
                // zeros instead.
                if (buffer.length == targetLen + 1 && buffer[0] == 0) {
                    byte[] newBuffer = new byte[targetLen];
                    mojo.Platform.copyBytes(buffer, 1, newBuffer, 0, targetLen);
                    result = newBuffer;
                } else {
                    byte[] newBuffer = new byte[targetLen];
                    mojo.Platform.copyBytes(buffer, 0, newBuffer, targetLen - buffer.length, buffer.length);
                    result = newBuffer;
                }
            } else {
                result = buffer;
            }

            return result;
        }
    }

    /**
     * Builds 0x00, 0x01, a run of 0xFF bytes, 0x00, then prefix and hash, filling exactly emLen
     * bytes.
     */
    private static byte[] emsaEncode(byte[] prefix, byte[] hash, int emLen) {
        int tLen = prefix.length + hash.length;
        // Requires at least 8 fill bytes: with a 256-byte key, a 19-byte prefix and a 32-byte
        // hash, tLen is 51 and the fill run is 256 - 51 - 3 = 202 bytes.
        if (emLen < tLen + 11) {
            throw new IllegalArgumentException("emLen too short");
        } else {
            byte[] em = new byte[emLen];
            em[0] = 0;
            em[1] = 1;
            int psLen = emLen - tLen - 3;
            int offset = 2;

            for (int n = 0; n < psLen; n++) {
                em[offset++] = -1;
            }

            em[offset++] = 0;
            mojo.Platform.copyBytes(prefix, 0, em, offset, prefix.length);
            mojo.Platform.copyBytes(hash, 0, em, offset + prefix.length, hash.length);
            return em;
        }
    }
}
