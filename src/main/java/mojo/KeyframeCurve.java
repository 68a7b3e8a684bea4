/*
 * Curve of keys with valueCount 16.16 values per key, stored key after key, blended by mode as
 * linear, quadratic, cubic, constant or cosine-eased. evaluate clamps positions past the last key,
 * and evaluateLooped wraps them by duration first. Both fill a static four-element array shared by
 * all curves, so valueCount must not exceed 4 and each result lasts only until the next
 * evaluation.
 */
package mojo;

public final class KeyframeCurve extends BaseNode {

	private int[] keys, values;
	private int valueCount, mode;
	private int cachedIndex, duration;
	
	@Override
	public final void read(ByteReader br) {
		keys  = br.readIntArray();
		values = br.readIntArray();
		valueCount = br.readUnsignedByte();
		mode = br.readUnsignedByte();
		duration = getLastKey();
	}
	
	public final int getLastKey() {
		return keys[keys.length - 1];
	}
	
	public final int[] evaluate(int pos) {
		interpolate(pos, scratch);
		return scratch;
	}

	public final int[] evaluateLooped(int pos) {
		pos %= duration;		
		interpolate(pos, scratch);
		return scratch;
	}
	
	private void interpolate(int pos, int[] result) {
		pos = Math.min(pos, keys[keys.length - 1]);
		// The search starts at cachedIndex; at or past the last key the last segment is used, and
		// at or before the first key the first.
		int mid = cachedIndex, lo=0, hi=keys.length - 1;
		if (pos >= keys[hi]) {
			mid = hi - 1;
		}
		else {
			if (pos > keys[0]) {
				// binary search, starting from the last found key
				while (true) {
					if (pos < keys[mid]) {
						hi = mid;
					}
					else if (pos < keys[mid + 1]) {
						break;
					}
					else {
						lo = mid;
					}
					mid = (lo + hi) / 2;
				}
			}
			else {
				mid = 0;
			}
		}
		
		cachedIndex = mid;
		
		// tween is pos's fraction of the segment in 16.16: keys 0 and 100 at pos 25 give 16384.
		int pos0 = keys[cachedIndex];
		int tween = pos - pos0;
		tween <<= 16;
		int pos1 = keys[cachedIndex + 1] - pos0;
		pos1 <<= 16;
		tween = FixedMath.div(tween, pos1);
		
		switch (mode) {
			case 0 : { // linear
				// Example: values 100 and 200 at tween 16384 give 100 + 25 = 125.
				int i0 = valueCount * cachedIndex;
				for (int i=0; i < valueCount; i++) {
					final int p0 = values[i0];
					result[i] = p0 + FixedMath.mul(tween, values[valueCount + i0] - p0);
					i0 += 1;
				}
				break;
			}
			
			case 1 : { // quadratic
				int i0 = valueCount * cachedIndex;
				final int np1 = (keys.length - 1) * valueCount;
				for (int i=0; i < valueCount; i++) {
					final int p0 = values[i0];
					final int p1 = values[valueCount + i0];
					// The third value is clamped to the last key; the blend yields p0 at tween 0
					// and p1 at tween 65536.
					final int p2 = values[Math.min(np1, valueCount * 2 + i0)];
					final int l0 = p0 + FixedMath.mul(p1 - p0, tween);
					final int l1 = p1 + FixedMath.mul(p2 - p1, tween - 65536);
					final int tween2 = FixedMath.mul(tween, tween);
					result[i] = FixedMath.mul(l0, 65536 - tween2) + FixedMath.mul(l1, tween2);
					i0 += 1;
				}
				break;
			}
			
			case 2 : { // cubic: a*t^3 + b*t^2 + c*t + d
				final int last = valueCount * (keys.length - 1);
				for (int i=0, i0=valueCount * cachedIndex; i < valueCount; i++, i0++) {
					int p0 = values[i0];
					int p1 = values[valueCount + i0];
					// p2 is the previous key's value, clamped to the first, and p3 the value two
					// keys on, clamped to the last; the curve still yields p0 at tween 0 and p1 at
					// 65536.
					int p2 = values[Math.max(0, i0 - valueCount)];
					int p3 = values[Math.min(last, valueCount * 2 + i0)];
					int a = p3 - p1 - p2 + p0;
					int b = p2 - p0 - a;
					int c = p1 - p2;
					int d = p0;
					int tween2 = FixedMath.mul(tween, tween);
					int result_pre = FixedMath.mul(FixedMath.mul(a, tween), tween2);
					result_pre = FixedMath.mul(b, tween2) + result_pre;
					result[i] = d + (FixedMath.mul(c, tween) + result_pre);
				}
				break;				
			}

			case 3 : { // constant
				for (int i=0, i0=valueCount * cachedIndex; i < valueCount; i++, i0++) {
					result[i] = values[i0];
				}
				break;
			}
			
			case 4 : { // cosine
				int i0 = valueCount * cachedIndex;
				// 205888 is pi in 16.16 fixed point
				tween = FixedMath.mul(65536 - FixedMath.cos(FixedMath.mul(tween, 205888)), 32768);
				for (int i=0; i < valueCount; i++) {
					final int p0 = values[i0];
					final int p1 = values[i0 + valueCount];
					result[i] = p0 + FixedMath.mul(tween, p1 - p0);
					i0 += 1;
				}
				break;
			}

			// Other modes leave the shared array untouched.
			default :
				break;
		}
	}

	private static final int[] scratch = new int[4];
}
