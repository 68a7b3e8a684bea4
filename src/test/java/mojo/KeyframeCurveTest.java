/*
 * Checks every interpolation mode of KeyframeCurve on small curves read from TestBytes data: 0 is
 * linear, 1 quadratic, 2 cubic, 3 constant and 4 cosine.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class KeyframeCurveTest {

	/**
	 * One unit in 16.16 fixed point.
	 */
	private static final int S = 65536;

	private static KeyframeCurve curve(int mode, int[] keys, int... values) throws IOException {
		KeyframeCurve c = new KeyframeCurve();
		// Writes the keys, then the values, each as an s16 count followed by ints, then a byte 1
		// and the mode byte.
		c.read(new TestBytes().intArray(keys).intArray(values).s8(1, mode).reader());
		return c;
	}

	@Test
	public void linearInterpolatesAndClampsPastTheLastKey() throws IOException {
		KeyframeCurve c = curve(0, new int[] {0, 10, 20}, 0, 100, 300);
		assertEquals(50, c.evaluate(5)[0]);
		assertEquals(200, c.evaluate(15)[0]);
		assertEquals(300, c.evaluate(25)[0]);
		// Looped time wraps at the last key, 20. So 35 becomes 15, halfway from 100 to 300.
		assertEquals(200, c.evaluateLooped(35)[0]);
	}

	@Test
	public void quadraticMeetsItsKeys() throws IOException {
		KeyframeCurve c = curve(1, new int[] {0, 10, 20}, 0, 64 * S, 0);
		assertEquals(0, c.evaluate(0)[0]);
		// The parabola through (0,0), (10,64) and (20,0) is 64 - 64(t - 10)^2 / 100, which gives
		// 48 at t = 5.
		assertEquals(48 * S, c.evaluate(5)[0]);
		assertEquals(64 * S, c.evaluate(10)[0]);
	}

	@Test
	public void cubicStaysOnAStraightLine() throws IOException {
		KeyframeCurve c = curve(2, new int[] {0, 10, 20, 30}, 0, 64 * S, 128 * S, 192 * S);
		// The keys are collinear, so the cubic is a straight line and t = 15 gives 96.
		assertEquals(96 * S, c.evaluate(15)[0]);
		assertEquals(128 * S, c.evaluate(20)[0]);
	}

	@Test
	public void constantHoldsAndCosineEases() throws IOException {
		assertEquals(100, curve(3, new int[] {0, 10, 20}, 0, 100, 300).evaluate(15)[0]);
		KeyframeCurve cos = curve(4, new int[] {0, 100}, 0, 1000 * S);
		assertEquals(500 * S, cos.evaluate(50)[0], S);
		// (1 - cos(pi/4)) / 2 of the way at a quarter.
		assertEquals(146 * S, cos.evaluate(25)[0], S);
	}
}
