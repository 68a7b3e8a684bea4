/*
 * Checks ByteReader and NumberText. One test reads a serialized node table through readObjects,
 * one reads a reader over a slice of an array, and one checks the ends of parseLong's range. The
 * first test builds its input with TestBytes and inspects private fields of the created nodes
 * through field, so its assertions depend on those field names.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import net.brinevio.game.GameMain;

import org.junit.Test;

public class ByteReaderTest {

	/**
	 * Reads a field by name from the object's own runtime class. getDeclaredField does not search
	 * superclasses, so asking for an inherited field throws NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void prototypesAreMadeByTheGameAndShareOneBitTable() throws Exception {
		// The game builds every node from its type id; two FadeSprites (30) refer forward to a curve (3).
		new GameMain();
		// The layout is an s16 node count of 3, then the type ids of nodes 0 to 2, then the shared
		// bit table, then each node's data in order. Each sprite's s16 2 is the index of the curve
		// node. The curve's keys 0 and 10 and values 0 and 100 make evaluate(5) give 50.
		ByteReader r = new TestBytes().s16(3, 30, 30, 3)
				// bits: first sprite has a colour and no sound, the second no colour and a sound
				.intArray(0x9)
				.s32(0xFF0000).s16(2)
				.s16(2).s16(5)
				.intArray(0, 10).intArray(0, 100).s8(1, 0)
				.reader();

		BaseNode[] nodes = r.readObjects(new LeafNode());

		// Every byte is consumed, so the reader took exactly the fields the bit table switched on.
		// Absent fields fall back to a colour of 0xFFFFFF and a sound id of -1.
		assertEquals(0, r.remaining());
		assertTrue(nodes[2] instanceof KeyframeCurve);
		assertSame(nodes[2], field(nodes[0], "animation"));
		assertEquals(0xFF0000, field(nodes[0], "color"));
		assertEquals(-1, field(nodes[0], "soundId"));
		assertEquals(0xFFFFFF, field(nodes[1], "color"));
		assertEquals(5, field(nodes[1], "soundId"));
		assertEquals(50, ((KeyframeCurve) nodes[2]).evaluate(5)[0]);
	}

	/** A reader over part of an array starts at its start offset and ends at its end. */
	@Test
	public void readsFromTheStartOffset() {
		// The arguments are the array, the start index and the end index (exclusive). Bytes 1 and
		// 2 remain, and they read big-endian as 0x0102 = 258.
		ByteReader r = new ByteReader(new byte[] { 9, 1, 2, 7 }, 1, 3);
		assertEquals(2, r.remaining());
		assertEquals(0x0102, r.readShort());
		assertEquals(0, r.remaining());
	}

	/** Numbers past long range throw, with or without a sign; the range's ends still parse. */
	@Test
	public void parseLongRejectsOverflow() {
		assertEquals(Long.MIN_VALUE, NumberText.parseLong("-9223372036854775808"));
		assertEquals(Long.MAX_VALUE, NumberText.parseLong("+9223372036854775807"));
		// The first two exceed the long range by far, with and without a sign. The third is
		// exactly Long.MAX_VALUE + 1.
		for (String s : new String[] { "25000000000000000000", "-25000000000000000000", "9223372036854775808" }) {
			try {
				NumberText.parseLong(s);
				fail(s);
			} catch (NumberFormatException expected) {
			}
		}
	}
}
