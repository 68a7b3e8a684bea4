/*
 * Loads the packed "mf" asset table and an optional translation table. loadTable checks the header
 * size and CRC, unmasks the body in place with applyXorMask, then reads app strings, named file
 * entries with offsets and lengths, and a string list. initLanguage builds the key-to-text map
 * that localize consults, and findEntry checks a buffer against a named file entry.
 */
package mojo;

import net.brinevio.game.Crc32;
import net.brinevio.game.ObjectMap;

class Resources2
{
	static void initLanguage()
	{
		// language stays "en" unless every step below succeeds, including the key and value counts
		// matching.
		language = "en";
		String requestedLanguage = Platform.getLanguage();
		if (language.equals(requestedLanguage))
			return;

		ByteReader mf = Platform.loadAsset("nls");
		if (mf == null)
			return;

		ByteReader lf = Platform.loadAsset("nls_" + requestedLanguage);
		if (lf == null)
			return;

		String[] keys = mf.readAsciiArray();
		String[] values = lf.readUtf8Array();
		mf.close();
		lf.close();
		if (keys.length != values.length)
			return;

		table = new ObjectMap(keys.length, 70);
		for (int i = 0; i < keys.length; i++)
		{
			String v = values[i];
			// Null or empty translations are skipped, so localize returns the key for them.
			if (v != null && v.length() > 0)
				table.put(keys[i], v);
		}
		language = requestedLanguage;
	}

	static void loadTable()
	{
		ByteReader buf = Platform.loadAsset("mf");
		if (buf == null)
			throw new IllegalStateException();
		int size = buf.remaining(); // remainingBytes
		if (size < 8)
			throw new IllegalStateException();
		int magic = buf.readShort();
		if ((magic & 0xffff) != 44252)
			throw new IllegalStateException();
		// The header holds a 2-byte tag, a 2-byte total size that counts the 8 header bytes, and a
		// 4-byte CRC of the rest. A size field of 1000 means 992 data bytes and a 1000-byte asset.
		int dataSize = (buf.readShort() & 0xffff) - 8;
		if (size != (8 + dataSize))
			throw new IllegalStateException();
		int crc32 = buf.readInt();
		// The CRC covers the masked bytes, so it is checked before applyXorMask changes them.
		int computed = Crc32.compute(buf.data, 8, dataSize);
		if (computed != crc32)
			throw new IllegalStateException();
		applyXorMask(buf.data, 8, dataSize);
		// The first string is read and discarded.
		buf.readAscii();
		appTitle = buf.readAscii();
		appUrl = buf.readAscii();
		appVersion = buf.readAscii();
		int count = buf.readShort(); // filesSize
		keys = new String[count];
		offsets = new int[count];
		lengths = new int[count];
		for (int j = 0; j < count; j++)
		{
			keys[j] = buf.readAscii();
			offsets[j] = buf.readInt();
			lengths[j] = buf.readInt();
		}
		count = buf.readShort(); // textsSize
		strings = new String[count];
		for (int j = 0; j < count; j++)
			strings[j] = buf.readAscii();
	}

	static String localize(String key)
	{
		if (table != null)
		{
			Object value = table.get(key);
			if (value != null)
				key = (String)value;
		}
		return key;
	}

	private static void applyXorMask(byte[] data, int offset, int length)
	{
		// Each group of four bytes is XORed with a 32-bit word built from two state values, lowest
		// byte first, and both states step after each group. The final one to three bytes use the
		// next word. Since the start values are fixed, running it twice restores the input.
		int count = length / 4;
		int i = 0;
		int w = 362436069;
		int z = 521288629;
		while( i < count )
		{
			int r = (w << 16) + z;
			int x = offset++;
			data[x] ^= r >> 0;
			x = offset++;
			data[x] ^= r >> 8;
			x = offset++;
			data[x] ^= r >> 16;
			x = offset++;
			data[x] ^= r >> 24;
			w = (w >> 16 & 0xffff) + (w & 0xffff) * 36969;
			z = (z >> 16 & 0xffff) + (z & 0xffff) * 18000;
			i++;
		}

		int n = length & 3;
		int r = (w << 16) + z;
		for(i = 0; i < n; i++)
		{
			int j = offset++;
			data[j] ^= r >> i * 8;
		}
	}

	static ByteReader findEntry(String file, ByteReader buf)
	{
		if ((buf != null) && (keys != null))
		{
			for (int i = 0; i< keys.length; i++)
			{
				if ((!file.equals(keys[i])))
					continue;
				int offset = offsets[i];
				int size = lengths[i];
				// For a matching key, buf is returned only when its end equals the recorded offset
				// and the CRC of its first offset bytes equals the recorded length; otherwise null
				// is returned. With no match, or no table loaded, buf comes back unchanged.
				if (buf.end != offset)
				{
					buf = null;
				}
				else
				{
					int crc = Crc32.compute(buf.data, 0, offset);
					if (crc != size) {
						buf = null;
					}
				}
				break;
			}
		}
		return buf;
	}

	private static ObjectMap table;
	static String language;
	static String strings[];
	private static String keys[];
	private static int offsets[];
	private static int lengths[];
	static String appTitle;
	static String appUrl;
	static String appVersion;
}
