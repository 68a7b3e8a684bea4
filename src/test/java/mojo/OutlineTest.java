/*
 * Checks Outline.overlaps on hand-built single-part squares. The cases are crossing edges, one
 * square wholly inside another in both argument orders, squares set apart, and an empty outline.
 */
package mojo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OutlineTest {

	/** One closed square part: bounds, the four corners, then the first corner again. */
	private static Outline square(int x, int y, int size) {
		Outline o = new Outline();
		// 14 ints: four for the bounds, then ten for five points.
		int[] c = o.ensureCoords(14);
		int[] pts = {x, y, x + size, y, x + size, y + size, x, y + size, x, y};
		c[0] = x;
		c[1] = y;
		c[2] = x + size;
		c[3] = y + size;
		System.arraycopy(pts, 0, c, 4, pts.length);
		// The part's index entry holds 5 in its top byte, as many as the points written.
		// vertexCount 1 counts that one entry.
		o.ensureIndices(1)[0] = 5 << 24;
		o.vertexCount = 1;
		return o;
	}

	@Test
	public void crossingPartsOverlap() {
		assertTrue(Outline.overlaps(square(0, 0, 10), square(5, 5, 10)));
	}

	@Test
	public void nestedPartsOverlap() {
		// No edges cross here, so the overlap must come from containment, and it is tested both
		// ways round.
		assertTrue(Outline.overlaps(square(3, 3, 2), square(0, 0, 10)));
		assertTrue(Outline.overlaps(square(0, 0, 10), square(3, 3, 2)));
	}

	@Test
	public void separatePartsAndEmptyOutlinesDoNot() {
		assertFalse(Outline.overlaps(square(0, 0, 10), square(20, 0, 10)));
		assertFalse(Outline.overlaps(new Outline(), square(0, 0, 10)));
	}
}
