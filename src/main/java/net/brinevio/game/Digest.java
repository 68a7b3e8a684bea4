/*
 * Abstract hash: subclasses take bytes through updateRange and write the result with doFinal,
 * while update and digest are wrappers that feed a whole array or return a fresh array of
 * getDigestLength bytes.
 */
package net.brinevio.game;

public abstract class Digest
{
	public Digest()
	{
		super();
	}

	public abstract String getAlgorithmName();

	public abstract int getDigestLength();

	public abstract void updateRange(final byte[] buf, final int offset, final int length);

	public final void update(final byte[] buf)
	{
		this.updateRange(buf, 0, buf.length);
	}

	public abstract void doFinal(final byte[] out, final int offset);

	public final byte[] digest()
	{
		final byte[] buf = new byte[this.getDigestLength()];
		this.doFinal(buf, 0);
		return buf;
	}

	public abstract void reset();
}
