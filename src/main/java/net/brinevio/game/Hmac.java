/*
 * HMAC signer over a Digest. The constructor builds the 64-byte inner and outer pads and starts
 * the inner hash, and update feeds message bytes. writeSignature closes the inner hash, hashes the
 * outer pad with that result, copies out the final value and restarts the inner hash, so the same
 * instance can sign again.
 */
package net.brinevio.game;

import mojo.Platform;

public final class Hmac extends Signer
{
	private Digest digest;
	private byte[] innerKey;
	private byte[] outerKey;
	private byte[] hashBuffer;

	public Hmac(final Digest digest, final byte[] key)
	{
		super();
		this.digest = digest;
		this.hashBuffer = new byte[digest.getDigestLength()];
		byte[] actualKey = key;
		// keys longer than the block size are hashed first
		if (actualKey.length > 64)
		{
			digest.reset();
			digest.update(actualKey);
			digest.doFinal(this.hashBuffer, 0);
			// hashBuffer is reused later, but the pads below are copied from it before that
			// happens.
			actualKey = this.hashBuffer;
		}
		this.innerKey = new byte[64];
		this.outerKey = new byte[64];
		// Keys shorter than 64 bytes end up zero-padded, because new arrays start zeroed.
		Platform.copyBytes(actualKey, 0, this.innerKey, 0, actualKey.length);
		Platform.copyBytes(actualKey, 0, this.outerKey, 0, actualKey.length);
		// inner and outer HMAC pads
		for (int j = 0; j < 64; ++j)
		{
			this.innerKey[j] ^= 0x36;
			this.outerKey[j] ^= 0x5C;
		}
		this.startInner();
	}

	@Override
	public final int getLength()
	{
		return this.digest.getDigestLength();
	}

	private void startInner()
	{
		this.digest.reset();
		this.digest.update(this.innerKey);
	}

	@Override
	public final void update(final byte[] buf, final int offset, final int length)
	{
		this.digest.updateRange(buf, offset, length);
	}

	@Override
	public final void writeSignature(final byte[] buffer, final int offset)
	{
		// The inner result must be taken before the digest is reused for the outer pass.
		this.digest.doFinal(this.hashBuffer, 0);
		this.digest.update(this.outerKey);
		this.digest.update(this.hashBuffer);
		this.digest.doFinal(this.hashBuffer, 0);
		Platform.copyBytes(this.hashBuffer, 0, buffer, offset, this.hashBuffer.length);
		this.startInner();
	}

	@Override
	public final boolean verify(final byte[] signature)
	{
		return JsonUtils.bytesEqual(signature, this.sign());
	}
}
