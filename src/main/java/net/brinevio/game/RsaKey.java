/*
 * Holds an RSA modulus and exponent as public BigInteger fields that RsaSigner reads directly.
 */
package net.brinevio.game;

import java.math.BigInteger;

public final class RsaKey {
    public java.math.BigInteger modulus;
    public java.math.BigInteger exponent;

    public RsaKey() {
    }

    public RsaKey(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }
}
