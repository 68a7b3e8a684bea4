/*
 * Static helpers for 16.16 fixed-point numbers. Products and quotients are worked out in a long,
 * so the intermediate cannot overflow before the shift. The trigonometry converts to double, calls
 * StrictMath and rounds the result back.
 */
package mojo;

/**
 * 16.16 fixed-point maths: 65536 is 1.0 and angles are radians, so pi is 205888.
 */
public final class FixedMath {

	private FixedMath() {
	}

	public static int mul(int a, int b) {
		// Example: 1.5 times 2.0 is 98304 * 131072 = 12884901888, and shifting right by 16 gives
		// 196608, which is 3.0.
		return (int) ((long) a * b >> 16);
	}

	public static int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	public static int abs(int a) {
		return a < 0 ? -a : a;
	}

	public static int floor(int a) {
		// Clears the fraction bits, which rounds negatives toward minus infinity: -1.5 (-98304)
		// gives -2.0 (-131072).
		return a & ~0xFFFF;
	}

	public static int ceil(int a) {
		return (a + 0xFFFF) & ~0xFFFF;
	}

	public static int sin(int angle) {
		return (int) Math.round(StrictMath.sin(angle / 65536.0) * 65536.0);
	}

	public static int cos(int angle) {
		return (int) Math.round(StrictMath.cos(angle / 65536.0) * 65536.0);
	}

	/** The angle of the vector (x, y), from -pi to pi. */
	public static int atan2(int y, int x) {
		return (int) Math.round(StrictMath.atan2(y, x) * 65536.0);
	}

	/** The length of the vector (x, y). */
	public static int hypot(int x, int y) {
		return (int) StrictMath.sqrt((double) x * x + (double) y * y);
	}

	/** The integer square root. */
	public static int sqrt(int a) {
		return (int) StrictMath.sqrt(a);
	}

	/** A stored angle in degrees (16.16) as radians: 90 degrees gives 102944. */
	public static int toAngle(int degrees) {
		return (int) ((long) degrees * 205888 / (180L << 16));
	}
}
