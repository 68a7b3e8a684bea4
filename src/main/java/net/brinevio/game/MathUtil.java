/*
 * Integer helpers for fixed-point scaling, linear interpolation, wrapped angle differences,
 * power-of-two rounding, clamping and a time-seeded pseudo-random generator that shares one static
 * seed.
 */
package net.brinevio.game;

import mojo.Platform;
import mojo.FixedMath;

public final class MathUtil {
    private static long seed;

    static {
        seed = Platform.currentTimeMillis();
    }

    public static int scaleWithin(int min, int max, int unit) {
        return min + FixedMath.mul(unit, (max - min));
    }

    public static int interpolate(int start, int end, int step, int total) {
        return ((end - start) * step) / total + start;
    }

    public static int wrapAngleDelta(int a, int b) {
        // A single shift of 411776 brings the difference into -205888..205888: a=0, b=300000 gives
        // -111776.
        int diff = (b - a) % 411776;
        if (diff > 205888) {
            diff -= 411776;
        } else if (diff < -205888) {
            diff += 411776;
        }
        return diff;
    }

    public static int nextPowerOfTwo(int v) {
        // The highest set bit is smeared downward: 5 becomes 8, 8 stays 8, and 0 returns 0.
        v--;
        v |= v >> 16;
        v |= v >> 8;
        v |= v >> 4;
        v |= v >> 2;
        v |= v >> 1;
        return v + 1;
    }

    private static int nextRandom(int bits) {
        // One 48-bit linear congruential step; the top 31 bits of the state are returned, so the
        // result is never negative.
        seed = (seed * 25214903917L + 11) & 281474976710655L;
        return (int) (seed >> 17);
    }

    public static int randomBelow(int range) {
        int v = nextRandom(31);
        // The result lies in 0..range inclusive: range 5 gives 0 to 5.
        return v % (range + 1);
    }

    public static int randomBetween(int min, int max) {
        int v = nextRandom(31);
        return (v % (1 + (max - min))) + min;
    }

    public static int clampBetween(int value, int minValue, int maxValue) {
        int a = minValue - value;
        int b = maxValue - value;
        // branchless max(value, minValue) followed by min(..., maxValue)
        return (a & ~(a >> 31)) + value + (b & (b >> 31));
    }
}
