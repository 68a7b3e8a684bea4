/*
 * JUnit tests for BufferData: index generation for quads and fans, and the bounds and comparison
 * of a transformed quad. indices reads back the first count index values, so each case checks an
 * exact array.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ShortBuffer;

import org.junit.Test;

public class BufferDataTest {

	private static short[] indices(BufferData data, int count) {
		// The short view starts at the byte buffer's current position.
		ShortBuffer b = data.getBuffer().asShortBuffer();
		short[] out = new short[count];
		b.get(out);
		return out;
	}

	/**
	 * Quads get two triangles over their strip-ordered corners; a fan turns around vertex 0. Both
	 * are written from the given offset on.
	 */
	@Test
	public void indexBuffers() {
		BufferData quads = new BufferData();
		quads.allocate(12, 4);
		// 12 indices make two quads of six indices over four vertices each, so the second quad
		// starts at vertex 4.
		quads.addQuads(0, 12);
		assertArrayEquals(new short[] { 0, 1, 2, 2, 1, 3, 4, 5, 6, 6, 5, 7 }, indices(quads, 12));

		BufferData fan = new BufferData();
		fan.allocate(9, 4);
		// 9 indices make three triangles, each sharing vertex 0 and the previous edge.
		fan.addFan(0, 9);
		assertArrayEquals(new short[] { 0, 1, 2, 0, 2, 3, 0, 3, 4 }, indices(fan, 9));

		BufferData tail = new BufferData();
		tail.allocate(9, 4);
		tail.addQuads(3, 6);
		// The first three slots stay 0, and vertex numbers start at 0 whatever the offset.
		assertArrayEquals(new short[] { 0, 0, 0, 0, 1, 2, 2, 1, 3 }, indices(tail, 9));
		tail.addFan(0, 3);
		tail.addFan(6, 3);
		// Each fan of 3 writes 0, 1, 2 at its offset, and the second one overwrites the quad's
		// slots 6 to 8.
		assertArrayEquals(new short[] { 0, 1, 2, 0, 1, 2, 0, 1, 2 }, indices(tail, 9));
	}

	/**
	 * A figure part 4x1 px, scaled 1 by 2, turned 90 degrees and moved to x 10, covers x 8..10 and
	 * y 0..4; a copy of its quad matches it, a quad in another colour does not.
	 */
	@Test
	public void figurePartQuadBoundsAndCompare() {
		BufferData data = new BufferData();
		// Room for three quads, at vertex offsets 0, 4 and 8.
		data.allocate(12, 3);
		int angle = FixedMath.toAngle(90 << 16);
		data.addQuadPCTxSAT(0, 10 << 16, 0, angle, 0x10000, 0x20000, 0, 0, 4, 1, 0, 0, 0x10000, 0x10000, -1);
		Rect rect = new Rect();
		data.getBounds(rect, 0, 4);
		assertEquals(8 << 16, rect.left);
		assertEquals(0, rect.top);
		assertEquals(2 << 16, rect.width);
		assertEquals(4 << 16, rect.height);

		data.addQuadPCTxSAT(4, 10 << 16, 0, angle, 0x10000, 0x20000, 0, 0, 4, 1, 0, 0, 0x10000, 0x10000, -1);
		data.addQuadPCTxSAT(8, 10 << 16, 0, angle, 0x10000, 0x20000, 0, 0, 4, 1, 0, 0, 0x10000, 0x10000, 0x80000000);
		// The quads at vertices 4 and 0 share every argument; the one at 8 differs only in the
		// last, the colour.
		assertTrue(data.isCompatible(4, 0, 4));
		assertFalse(data.isCompatible(8, 0, 4));
	}
}
