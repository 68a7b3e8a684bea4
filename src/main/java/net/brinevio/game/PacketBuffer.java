/*
 * Reads and writes big-endian numbers and length-prefixed strings in a byte array, with position
 * as the cursor and limit as the end of usable data. Writers fill up to limit, flip marks the
 * written bytes for reading, and clear restores the whole array for writing. Every read and write
 * checks its range first and throws RuntimeException rather than go past limit. writeString
 * produces strings as a two-byte unsigned byte count plus a modified UTF-8 body, and readString
 * parses that form.
 */
package net.brinevio.game;

import mojo.Platform;

public final class PacketBuffer {

	private int limit;
	private int position;

	private byte[] buffer;
	
	public PacketBuffer() {
	}
	
	/**
	 * The buffer starts ready to write its whole capacity.
	 */
	public PacketBuffer(int capacity) {
		buffer = new byte[capacity];
		limit = capacity;
	}
	
	public final void wrap(byte[] buffer, int offset, int length) {
		this.buffer = buffer;
		position = 0;
		limit = length;
	}

	public final byte[] getBuffer() {
		return buffer;
	}

	public final int remaining() {
		return limit - position;
	}

	public final int getPosition() {
		return position;
	}

	public final void seekStart(int pos) {
		position = 0;
	}

	public final void flip() {
		limit = position;
		position = 0;
	}
	
	public final void clear() {
		position = 0;
		limit = buffer.length;
	}
	
	// ---------- Input ----------
	
	public final void skipLong(int offset) {
		if (position + 8 > limit)
			throw new RuntimeException();
		position += 8;
	}

	public final int readByte() {
		if (position + 1 > limit)
			throw new RuntimeException();
		// The byte comes back sign-extended, -128 to 127; readUnsignedByte gives 0 to 255.
		return (buffer[position++]);
	}

	public final int readUnsignedByte() {
		if (position + 1 > limit)
			throw new RuntimeException();
		return (buffer[position++] & 0xff);
	}
	
	public final int readShort() {
		if (position + 2 > limit)
			throw new RuntimeException();
		int i = position;
		position += 2;
		byte b[] = buffer;
		// The high byte is not masked, so the result is sign-extended: bytes FF FE give -2.
		return ((b[i] << 8) | (b[i + 1] & 0xff));		
	}	
		
	public final int readUnsignedShort() {
		if (position + 2 > limit)
			throw new RuntimeException();
		int i = position;
		position += 2;
		byte b[] = buffer;
		return (((b[i] & 0xff) << 8) | (b[i + 1] & 0xff));		
	}	
	
    public final int readInt() {
		if (position + 4 > limit)
			throw new RuntimeException();
		int i = position;
		position += 4;
		byte b[] = buffer;
		// The top byte needs no mask because shifting it by 24 pushes its sign bits out of the
		// int.
		return ((b[i + 0] << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | ((b[i + 3] & 0xff) << 0));		
	}	
		
	public final long readLong() {
		if (position + 8 > limit)
			throw new RuntimeException();
		int i = position;
		position += 8;
		byte b[] = buffer;
		return (((long) (b[i + 0] & 0xff) << 56) | ((long) (b[i + 1] & 0xff) << 48) | ((long) (b[i + 2] & 0xff) << 40) | ((long) (b[i + 3] & 0xff) << 32)
				| ((long) (b[i + 4] & 0xff) << 24) | ((long) (b[i + 5] & 0xff) << 16) | ((long) (b[i + 6] & 0xff) << 8) | ((long) (b[i + 7] & 0xff) << 0));
	}
	
	public final String readString() {
		int size = readUnsignedShort();
		// A zero length reads back as "", so a null written by writeString returns as an empty
		// string.
		if (size == 0)
			return "";
	    byte buffer[] = this.buffer;
		int offset = position;
		if (offset + size > limit)
			throw new RuntimeException();
		char chars[];
		int pos, count, end;
		// The first pass counts chars from each lead byte's high nibble so the array is sized
		// exactly; bad bytes are rejected only in the second pass.
		for (end = offset + size, pos = offset, count = 0; pos < end; count++) {
			int c = buffer[pos++] & 0xff;
			switch (c >> 4) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				break;
			case 12: case 13:
				pos++;
				break;
			case 14:
				pos += 2;
				break;
			}
		}
		chars = new char[count];
		for (count = 0, pos = offset; pos < end;) {
			int c = buffer[pos++] & 0xff;
			switch (c >> 4) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				chars[count++] = (char) c;
				break;
			case 12: case 13:
				if (pos + 1 > end)
					throw new RuntimeException();
				byte c2 = buffer[pos++];
				// Continuation bytes must have the form 10xxxxxx.
				if ((c2 & 0xC0) != 0x80)
					throw new RuntimeException();
				// Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9, the letter é.
				chars[count++] = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
				break;
			case 14:
				if (pos + 2 > end)
					throw new RuntimeException();
				c2 = buffer[pos++];
				byte c3 = buffer[pos++];
				if (( (c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
					throw new RuntimeException();
				chars[count++] = (char)(((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
				break;
			// Lead nibbles 8 to 11 (stray continuation bytes) and 15 (four-byte forms) are
			// rejected.
			default:
				throw new RuntimeException();
			}
		}
		position = pos;
		return Platform.newString(chars, 0, chars.length);
	}	
	
	public final void transferFrom(PacketBuffer b, int size) {
		// Copies size bytes from b's position to this buffer's position and advances both cursors;
		// both ranges are checked before any byte moves.
		if (b.position + size > b.limit)
			throw new RuntimeException();
		byte[] src = b.buffer;
		int srcOffset = b.position;
		checkBounds(srcOffset, size, src.length);
		if (position + size > limit)
			throw new RuntimeException();
		Platform.copyBytes(src, srcOffset, buffer, position, size);
		position += size;
		b.position += size;
	}
	
	public final void readInts(int dest[], int offset, int count) {
		for (int i = 0; i < count; i++) {
			dest[offset + i] = readInt();
		}
	}

	// ---------- Output ----------
	
	public final void writeByte(int v) {
		if (position >= limit)
			throw new RuntimeException();
		buffer[position++] = (byte) v;
	}

	public final void writeShort(int v) {
		if (position + 2 > limit)
			throw new RuntimeException();
		int i = position;
		position += 2;
		byte b[] = buffer;
		b[i + 0] = (byte) ((v >> 8) & 0xff);
		b[i + 1] = (byte) ((v >> 0) & 0xff);
	}
	
	public final void writeInt(int v) {
		if (position + 4 > limit)
			throw new RuntimeException();
		int i = position;
		position += 4;
		byte b[] = buffer;
		b[i + 0] = (byte) ((v >> 24) & 0xff);
		b[i + 1] = (byte) ((v >> 16) & 0xff);
		b[i + 2] = (byte) ((v >> 8) & 0xff);
		b[i + 3] = (byte) ((v >> 0) & 0xff);
	}
	
	public final void writeLong(long v) {
		if (position + 8 > limit)
			throw new RuntimeException();
		int i = position;
		position += 8;
		byte b[] = buffer;
		b[i + 0] = (byte) ((v >> 56) & 0xff);
		b[i + 1] = (byte) ((v >> 48) & 0xff);
		b[i + 2] = (byte) ((v >> 40) & 0xff);
		b[i + 3] = (byte) ((v >> 32) & 0xff);
		b[i + 4] = (byte) ((v >> 24) & 0xff);
		b[i + 5] = (byte) ((v >> 16) & 0xff);
		b[i + 6] = (byte) ((v >> 8) & 0xff);
		b[i + 7] = (byte) ((v >> 0) & 0xff);
	}	
	
	public final void writeString(String s) {
		if (s == null) {
			writeShort(0);
		} else {
			byte[] buffer = this.buffer;
			int len = s.length();
			int size = 0;
			for (int i = 0; i < len; i++) {
				char c = s.charAt(i);
				// Char 0 takes the two bytes C0 80, so encoded text never holds a zero byte; chars
				// above 0x7FF, surrogate halves included, take three bytes each.
				if ((c > 0x0000) && (c <= 0x007F))
					size++;
				else if ((c == 0x0000) || (c >= 0x0080) && (c <= 0x07FF))
					size += 2;
				else
					size += 3;
				// The size is measured in a first pass and capped at 65535 to fit the prefix;
				// failing here leaves the buffer untouched.
				if (size > 0xFFFF)
					throw new RuntimeException();
			}
			// Prefix and body are checked together, so a failure never leaves a prefix without its
			// bytes.
			if (position + 2 + size > limit)
				throw new RuntimeException();
			writeShort(size);
			int pos = position;
			for (int i = 0; i < len; i++) {
				char c = s.charAt(i);
				if ((c > 0x0000) && (c <= 0x007F)) {
					buffer[pos++] = (byte) c;
				} else if ((c == 0x0000) || (c >= 0x0080) && (c <= 0x07FF)) {
					buffer[pos++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
					buffer[pos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
				} else {
					buffer[pos++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
					buffer[pos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
					buffer[pos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
				}
			}
			position = pos;
		}
	}
	
	public final void writeBytes(byte[] src, int offset, int count) {
		checkBounds(offset, count, src.length);
		if (position + count > limit)
			throw new RuntimeException();
		Platform.copyBytes(src, offset, buffer, position, count);
		position += count;
	}

	public final void writeInts(int src[]) {
		// Layout is a two-byte count then four bytes per int; readInts takes the count as an
		// argument, so a reader reads the prefix itself first.
		writeShort(src.length);
		for (int i = 0; i < src.length; i++) {
			writeInt(src[i]);
		}
	}
	
	private static void checkBounds(int off, int len, int size) { // overflow-conscious code
		// The OR is negative if any value is, and an off+len that overflows turns negative too.
		// Example: off 10, len 5 and size 12 give size-(off+len) = -3, which throws.
		if ((off | len | (off + len) | (size - (off + len))) < 0)
			throw new RuntimeException();
	}
}
