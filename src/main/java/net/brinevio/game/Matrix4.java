/*
 * Float 4x4 matrix stored as row-major fields, starting as the identity. It is filled from a
 * FixedMatrix4 by setFromFixed or directly by setOrtho, and copyToColumnMajor flattens it into a
 * float array in column-major order. Equality compares all sixteen entries with == and hashing
 * mixes their float bit patterns.
 */
package net.brinevio.game;

public final class Matrix4 {
	/**
	 * The bottom row is private, so only setFromFixed, setOrtho and the identity defaults set it.
	 */
	public float m00 = 1.0f;
	public float m01;
	public float m02;
	public float m03;
	public float m10;
	public float m11 = 1.0f;
	public float m12;
	public float m13;
	public float m20;
	public float m21;
	public float m22 = 1.0f;
	public float m23;
	private float m30;
	private float m31;
	private float m32;
	private float m33 = 1.0f;

	public String toString() {
		return "[\n[" + m00 + "\t" + m01 + "\t" + m02 + "\t" + m03 + "]\n[" + m10 + "\t" + m11 + "\t" + m12 + "\t" + m13
				+ "]\n[" + m20 + "\t" + m21 + "\t" + m22 + "\t" + m23 + "]\n[" + m30 + "\t" + m31 + "\t" + m32 + "\t"
				+ m33 + "]\n]\n";
	}

	/**
	 * floatToIntBits gives an int, so after widening the shift leaves only sign bits: each term is
	 * the bit pattern itself, or its complement for negative patterns, and all sixteen terms are
	 * XORed.
	 */
	public int hashCode() {
		long mbit_00 = Float.floatToIntBits(m00);
		long mbit_01 = Float.floatToIntBits(m01);
		long mbit_02 = Float.floatToIntBits(m02);
		long mbit_03 = Float.floatToIntBits(m03);
		long mbit_10 = Float.floatToIntBits(m10);
		long mbit_11 = Float.floatToIntBits(m11);
		long mbit_12 = Float.floatToIntBits(m12);
		long mbit_13 = Float.floatToIntBits(m13);
		long mbit_20 = Float.floatToIntBits(m20);
		long mbit_21 = Float.floatToIntBits(m21);
		long mbit_22 = Float.floatToIntBits(m22);
		long mbit_23 = Float.floatToIntBits(m23);
		long mbit_30 = Float.floatToIntBits(m30);
		long mbit_31 = Float.floatToIntBits(m31);
		long mbit_32 = Float.floatToIntBits(m32);
		long mbit_33 = Float.floatToIntBits(m33);
		return (int) (mbit_00 ^ (mbit_00 >> 32)) ^ (int) (mbit_01 ^ (mbit_01 >> 32)) ^ (int) (mbit_02 ^ (mbit_02 >> 32))
				^ (int) (mbit_03 ^ (mbit_03 >> 32)) ^ (int) (mbit_10 ^ (mbit_10 >> 32))
				^ (int) (mbit_11 ^ (mbit_11 >> 32)) ^ (int) (mbit_12 ^ (mbit_12 >> 32))
				^ (int) (mbit_13 ^ (mbit_13 >> 32)) ^ (int) (mbit_20 ^ (mbit_20 >> 32))
				^ (int) (mbit_21 ^ (mbit_21 >> 32)) ^ (int) (mbit_22 ^ (mbit_22 >> 32))
				^ (int) (mbit_23 ^ (mbit_23 >> 32)) ^ (int) (mbit_30 ^ (mbit_30 >> 32))
				^ (int) (mbit_31 ^ (mbit_31 >> 32)) ^ (int) (mbit_32 ^ (mbit_32 >> 32))
				^ (int) (mbit_33 ^ (mbit_33 >> 32));
	}

	public boolean equals(Object o) {
		if ((o == null) || !(o instanceof Matrix4)) {
			return false;
		} else {
			Matrix4 that = (Matrix4) o;
			boolean eq =
				(that != null)
					&& (m00 == that.m00)
					&& (m01 == that.m01)
					&& (m02 == that.m02)
					&& (m03 == that.m03)
					&& (m10 == that.m10)
					&& (m11 == that.m11)
					&& (m12 == that.m12)
					&& (m13 == that.m13)
					&& (m20 == that.m20)
					&& (m21 == that.m21)
					&& (m22 == that.m22)
					&& (m23 == that.m23)
					&& (m30 == that.m30)
					&& (m31 == that.m31)
					&& (m32 == that.m32)
					&& (m33 == that.m33);
			return eq;
		}
	}

	/**
	 * Divides each 16.16 entry by 65536, so 0x10000 becomes 1.0f and 0x8000 becomes 0.5f.
	 */
	public void setFromFixed(FixedMatrix4 that) {
		m00 = ((float) that.m00 / 0x10000);
		m01 = ((float) that.m01 / 0x10000);
		m02 = ((float) that.m02 / 0x10000);
		m03 = ((float) that.m03 / 0x10000);
		m10 = ((float) that.m10 / 0x10000);
		m11 = ((float) that.m11 / 0x10000);
		m12 = ((float) that.m12 / 0x10000);
		m13 = ((float) that.m13 / 0x10000);
		m20 = ((float) that.m20 / 0x10000);
		m21 = ((float) that.m21 / 0x10000);
		m22 = ((float) that.m22 / 0x10000);
		m23 = ((float) that.m23 / 0x10000);
		m30 = ((float) that.m30 / 0x10000);
		m31 = ((float) that.m31 / 0x10000);
		m32 = ((float) that.m32 / 0x10000);
		m33 = ((float) that.m33 / 0x10000);
	}

	/**
	 * a needs at least 16 elements; entry (row r, column c) goes to a[4*c + r], so the translation
	 * m03, m13, m23 lands at indexes 12, 13 and 14.
	 */
	public void copyToColumnMajor(float[] a) {
		a[0] = m00;
		a[1] = m10;
		a[2] = m20;
		a[3] = m30;
		a[4] = m01;
		a[5] = m11;
		a[6] = m21;
		a[7] = m31;
		a[8] = m02;
		a[9] = m12;
		a[10] = m22;
		a[11] = m32;
		a[12] = m03;
		a[13] = m13;
		a[14] = m23;
		a[15] = m33;
	}

	/**
	 * Maps [l,r], [b,t] and eye-space depths -n..-f onto -1..1; e.g. l=0, r=800 gives m00=0.0025
	 * and m03=-1, sending x=0 to -1 and x=800 to 1.
	 */
	public void setOrtho(float l, float r, float b, float t, float n, float f) {
		float width = r - l;
		float height = t - b;
		float depth = f - n;
		// A zero extent would divide by zero, so it is rejected before any field changes.
		if ((width == 0) || (height == 0) || (depth == 0)) {
			throw new IllegalArgumentException();
		}
		m00 = 2.0f / width;
		m01 = 0.0f;
		m02 = 0.0f;
		m03 = -(r + l) / width;
		m10 = 0.0f;
		m11 = 2.0f / height;
		m12 = 0.0f;
		m13 = -(t + b) / height;
		m20 = 0.0f;
		m21 = 0.0f;
		m22 = -2.0f / depth;
		m23 = -(f + n) / depth;
		m30 = 0.0f;
		m31 = 0.0f;
		m32 = 0.0f;
		m33 = 1.0f;
	}

	static {
		new Matrix4();
	}
}
