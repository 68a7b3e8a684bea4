/*
 * Builds byte arrays for reader tests through a DataOutputStream, which writes big-endian, and
 * wraps them in a ByteReader.
 */
package mojo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes test data in the engine's big-endian asset layout and reads it back with a ByteReader. */
final class TestBytes {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	/**
	 * Each value keeps only its low 8 bits.
	 */
	TestBytes s8(int... v) throws IOException {
		for (int x : v) out.writeByte(x);
		return this;
	}

	/**
	 * Each value keeps only its low 16 bits.
	 */
	TestBytes s16(int... v) throws IOException {
		for (int x : v) out.writeShort(x);
		return this;
	}

	TestBytes s32(int... v) throws IOException {
		for (int x : v) out.writeInt(x);
		return this;
	}

	/**
	 * Writes an s16 length, then the low byte of each char, so the length equals the byte count.
	 */
	TestBytes ascii(String s) throws IOException {
		out.writeShort(s.length());
		out.writeBytes(s);
		return this;
	}

	/** An s16 count, then the ints. */
	TestBytes intArray(int... v) throws IOException {
		out.writeShort(v.length);
		return s32(v);
	}

	ByteReader reader() {
		byte[] b = bytes.toByteArray();
		// Snapshots the bytes written so far; later writes don't reach this reader.
		return new ByteReader(b, 0, b.length);
	}
}
