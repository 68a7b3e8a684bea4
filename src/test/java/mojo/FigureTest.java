/*
 * Runs the first five loading steps and checks one animated figure. Its frame bounds clamp to the
 * last frame, transformBounds applies scale and translation, and buildBatch fills Outlines that
 * collide or not depending on their Transform. Transform values and bounds are in 16.16 fixed
 * point.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FigureTest {

	/**
	 * Copies the Rect's four values into a fresh array, so the assertions compare numbers rather
	 * than Rect objects.
	 */
	private static int[] copy(Rect r) {
		return new int[] {r.left, r.top, r.width, r.height};
	}

	@Test
	public void framesClampAndBoundsFollowTheTransform() {
		// Steps 0-4 load the atlases, fonts, sprites and the figures.
		TestGame.load(5);
		Figure fig = null;
		Outline a = new Outline();
		Transform identity = new Transform();
		// The first animated figure with a collision outline.
		for (int i = 0; fig == null; i++) {
			// The search starts at figure 0 and stops at the first one whose last frame is above 0
			// and whose frame-0 outline has vertices. Outline a keeps that outline for the overlap
			// checks below.
			Figure f = Figure.getFrame(i);
			f.buildBatch(a, 0, identity);
			if (f.getLastFrame() > 0 && a.vertexCount > 0)
				fig = f;
		}
		int last = fig.getLastFrame();
		int[] bounds = copy(fig.getFrameBounds(last));
		assertTrue(bounds[2] > 0 && bounds[3] > 0);
		// Asking for a frame five past the last gives the last frame's bounds.
		assertEquals(bounds[0], copy(fig.getFrameBounds(last + 5))[0]);
		assertEquals(bounds[2], copy(fig.getFrameBounds(last + 5))[2]);

		Transform t = new Transform();
		// In 16.16, 2 << 16 is 2.0 and 100 << 16 is 100.0. The left edge therefore moves to twice
		// its value plus 6553600, and width and height double, each within a rounding of 2.
		t.setUniformScale(2 << 16);
		t.setTranslation(100 << 16, 0);
		int[] moved = copy(fig.transformBounds(last, t));
		assertEquals(bounds[2] * 2, moved[2], 2);
		assertEquals(bounds[3] * 2, moved[3], 2);
		assertEquals(bounds[0] * 2 + (100 << 16), moved[0], 2);

		// Outlines: a figure meets itself, and not a copy moved far away.
		Outline b = new Outline();
		// Outline b is refilled by every buildBatch call below, and each check relies on the call
		// replacing what b held before.
		fig.buildBatch(b, 0, identity);
		assertTrue(Outline.overlaps(a, b));
		Transform far = new Transform();
		far.setTranslation(1000 << 16, 0);
		fig.buildBatch(b, 0, far);
		assertFalse(Outline.overlaps(a, b));
		// Frames past the last have no outline.
		fig.buildBatch(b, last + 1, identity);
		assertEquals(0, b.vertexCount);
	}
}
