/*
 * Mutable 4x4 matrix of int entries in 16.16 fixed point, where 1<<16 stands for one, matching the
 * identity defaults and the 0x10000 divisor in Matrix4.setFromFixed. Every method overwrites this
 * matrix in place: setIdentity and setPerspective build whole matrices, setRotationY and
 * setTranslation fill parts, and translate, scale and multiplyFixed modify the existing entries.
 * All products and quotients go through FixedMath.
 */
package net.brinevio.game;

import mojo.BaseObject;
import mojo.FixedMath;

public final class FixedMatrix4 extends BaseObject {
	/**
	 * A null argument gives false; otherwise all sixteen entries must be equal.
	 */
	public boolean equals(Object o) {
		FixedMatrix4 that = (FixedMatrix4) o;
		boolean eq;
		eq =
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

	/**
	 * Each int entry is widened to long, so the 32-bit shift yields only its sign bits: a
	 * non-negative entry contributes itself and a negative one its complement, e.g. -1 contributes
	 * 0.
	 */
	public int hashCode() {
		long mbit_00 = m00;
		long mbit_01 = m01;
		long mbit_02 = m02;
		long mbit_03 = m03;
		long mbit_10 = m10;
		long mbit_11 = m11;
		long mbit_12 = m12;
		long mbit_13 = m13;
		long mbit_20 = m20;
		long mbit_21 = m21;
		long mbit_22 = m22;
		long mbit_23 = m23;
		long mbit_30 = m30;
		long mbit_31 = m31;
		long mbit_32 = m32;
		long mbit_33 = m33;
		return (int) (mbit_00 ^ (mbit_00 >> 32)) ^ (int) (mbit_01 ^ (mbit_01 >> 32)) ^ (int) (mbit_02 ^ (mbit_02 >> 32))
				^ (int) (mbit_03 ^ (mbit_03 >> 32)) ^ (int) (mbit_10 ^ (mbit_10 >> 32))
				^ (int) (mbit_11 ^ (mbit_11 >> 32)) ^ (int) (mbit_12 ^ (mbit_12 >> 32))
				^ (int) (mbit_13 ^ (mbit_13 >> 32)) ^ (int) (mbit_20 ^ (mbit_20 >> 32))
				^ (int) (mbit_21 ^ (mbit_21 >> 32)) ^ (int) (mbit_22 ^ (mbit_22 >> 32))
				^ (int) (mbit_23 ^ (mbit_23 >> 32)) ^ (int) (mbit_30 ^ (mbit_30 >> 32))
				^ (int) (mbit_31 ^ (mbit_31 >> 32)) ^ (int) (mbit_32 ^ (mbit_32 >> 32))
				^ (int) (mbit_33 ^ (mbit_33 >> 32));
	}

	/**
	 * Row-major entries mRC (row R, column C), starting as the identity; column 3 holds the
	 * translation that setTranslation and translate write.
	 */
	public int m00 = 1 << 16;
	public int m01;
	public int m02;
	public int m03;
	public int m10;
	public int m11 = 1 << 16;
	public int m12;
	public int m13;
	public int m20;
	public int m21;
	public int m22 = 1 << 16;
	public int m23;
	public int m30;
	public int m31;
	public int m32;
	public int m33 = 1 << 16;

	/**
	 * Sets this to a times b, entry (i,j) summing a's row i against b's column j. All results go
	 * to locals before any field is written, so a or b may be this matrix itself.
	 */
	public void multiply(FixedMatrix4 a, FixedMatrix4 b) {
		int n00 = FixedMath.mul(a.m00, b.m00) + FixedMath.mul(a.m01, b.m10) + FixedMath.mul(a.m02, b.m20)
			+ FixedMath.mul(a.m03, b.m30);
		int n01 = FixedMath.mul(a.m00, b.m01) + FixedMath.mul(a.m01, b.m11) + FixedMath.mul(a.m02, b.m21)
			+ FixedMath.mul(a.m03, b.m31);
		int n02 = FixedMath.mul(a.m00, b.m02) + FixedMath.mul(a.m01, b.m12) + FixedMath.mul(a.m02, b.m22)
			+ FixedMath.mul(a.m03, b.m32);
		int n03 = FixedMath.mul(a.m00, b.m03) + FixedMath.mul(a.m01, b.m13) + FixedMath.mul(a.m02, b.m23)
			+ FixedMath.mul(a.m03, b.m33);
		int n10 = FixedMath.mul(a.m10, b.m00) + FixedMath.mul(a.m11, b.m10) + FixedMath.mul(a.m12, b.m20)
			+ FixedMath.mul(a.m13, b.m30);
		int n11 = FixedMath.mul(a.m10, b.m01) + FixedMath.mul(a.m11, b.m11) + FixedMath.mul(a.m12, b.m21)
			+ FixedMath.mul(a.m13, b.m31);
		int n12 = FixedMath.mul(a.m10, b.m02) + FixedMath.mul(a.m11, b.m12) + FixedMath.mul(a.m12, b.m22)
			+ FixedMath.mul(a.m13, b.m32);
		int n13 = FixedMath.mul(a.m10, b.m03) + FixedMath.mul(a.m11, b.m13) + FixedMath.mul(a.m12, b.m23)
			+ FixedMath.mul(a.m13, b.m33);
		int n20 = FixedMath.mul(a.m20, b.m00) + FixedMath.mul(a.m21, b.m10) + FixedMath.mul(a.m22, b.m20)
			+ FixedMath.mul(a.m23, b.m30);
		int n21 = FixedMath.mul(a.m20, b.m01) + FixedMath.mul(a.m21, b.m11) + FixedMath.mul(a.m22, b.m21)
			+ FixedMath.mul(a.m23, b.m31);
		int n22 = FixedMath.mul(a.m20, b.m02) + FixedMath.mul(a.m21, b.m12) + FixedMath.mul(a.m22, b.m22)
			+ FixedMath.mul(a.m23, b.m32);
		int n23 = FixedMath.mul(a.m20, b.m03) + FixedMath.mul(a.m21, b.m13) + FixedMath.mul(a.m22, b.m23)
			+ FixedMath.mul(a.m23, b.m33);
		int n30 = FixedMath.mul(a.m30, b.m00) + FixedMath.mul(a.m31, b.m10) + FixedMath.mul(a.m32, b.m20)
			+ FixedMath.mul(a.m33, b.m30);
		int n31 = FixedMath.mul(a.m30, b.m01) + FixedMath.mul(a.m31, b.m11) + FixedMath.mul(a.m32, b.m21)
			+ FixedMath.mul(a.m33, b.m31);
		int n32 = FixedMath.mul(a.m30, b.m02) + FixedMath.mul(a.m31, b.m12) + FixedMath.mul(a.m32, b.m22)
			+ FixedMath.mul(a.m33, b.m32);
		int n33 = FixedMath.mul(a.m30, b.m03) + FixedMath.mul(a.m31, b.m13) + FixedMath.mul(a.m32, b.m23)
			+ FixedMath.mul(a.m33, b.m33);
		m00 = n00;
		m01 = n01;
		m02 = n02;
		m03 = n03;
		m10 = n10;
		m11 = n11;
		m12 = n12;
		m13 = n13;
		m20 = n20;
		m21 = n21;
		m22 = n22;
		m23 = n23;
		m30 = n30;
		m31 = n31;
		m32 = n32;
		m33 = n33;
	}

	public void setIdentity() {
		m00 = (1 << 16);
		m01 = 0;
		m02 = 0;
		m03 = 0;
		m10 = 0;
		m11 = (1 << 16);
		m12 = 0;
		m13 = 0;
		m20 = 0;
		m21 = 0;
		m22 = (1 << 16);
		m23 = 0;
		m30 = 0;
		m31 = 0;
		m32 = 0;
		m33 = (1 << 16);
	}

	/**
	 * Writes only the upper-left 3x3 block, using FixedMath.cos and sin of the angle; the
	 * translation column and bottom row keep their old values.
	 */
	public void setRotationY(int radians) {
		int x = FixedMath.cos(radians);
		int z = FixedMath.sin(radians);
		m00 = x;
		m01 = 0;
		m02 = z;
		m10 = 0;
		m11 = (1 << 16);
		m12 = 0;
		m20 = -z;
		m21 = 0;
		m22 = x;
	}

	// z is ignored; the Z translation is always reset to 0
	public void setTranslation(int x, int y, int z) {
		m03 = x;
		m13 = y;
		m23 = 0;
	}

	/**
	 * Applies the offset in the matrix's own frame: the new column 3 is the upper three rows
	 * applied to (x, y, z, 1), so existing rotation and scale turn the offset first.
	 */
	public void translate(int x, int y, int z) {
		int xx = FixedMath.mul(m00, x) + FixedMath.mul(m01, y) + FixedMath.mul(m02, z) + m03;
		int xy = FixedMath.mul(m10, x) + FixedMath.mul(m11, y) + FixedMath.mul(m12, z) + m13;
		int xz = FixedMath.mul(m20, x) + FixedMath.mul(m21, y) + FixedMath.mul(m22, z) + m23;
		m03 = xx;
		m13 = xy;
		m23 = xz;
	}

	// Flips the Y axis; the arguments are ignored
	public void multiplyFixed(int z, int w, int h) {
		// Rows 0 and 2 are multiplied by one, row 1 by minus one, and row 3 is left unchanged.
		m00 = FixedMath.mul(m00, 1 << 16);
		m01 = FixedMath.mul(m01, 1 << 16);
		m02 = FixedMath.mul(m02, 1 << 16);
		m03 = FixedMath.mul(m03, 1 << 16);
		m10 = FixedMath.mul(m10, -1 << 16);
		m11 = FixedMath.mul(m11, -1 << 16);
		m12 = FixedMath.mul(m12, -1 << 16);
		m13 = FixedMath.mul(m13, -1 << 16);
		m20 = FixedMath.mul(m20, 1 << 16);
		m21 = FixedMath.mul(m21, 1 << 16);
		m22 = FixedMath.mul(m22, 1 << 16);
		m23 = FixedMath.mul(m23, 1 << 16);
	}

	/**
	 * Post-multiplies by a diagonal scale: columns 0, 1 and 2 take z, w and h, leaving the
	 * translation column and bottom row alone.
	 */
	public void scale(int z, int w, int h) {
		m00 = FixedMath.mul(m00, z);
		m01 = FixedMath.mul(m01, w);
		m02 = FixedMath.mul(m02, h);
		m10 = FixedMath.mul(m10, z);
		m11 = FixedMath.mul(m11, w);
		m12 = FixedMath.mul(m12, h);
		m20 = FixedMath.mul(m20, z);
		m21 = FixedMath.mul(m21, w);
		m22 = FixedMath.mul(m22, h);
	}

	/**
	 * Builds a full projection: m00 = n/width, m11 = n/height, m22 = -(f+n)/(f-n), m23 =
	 * -2nf/(f-n), m32 = -1 and m33 = 0, so output w is minus input z. f must differ from n, since
	 * depth is a divisor.
	 */
	public void setPerspective(int width, int height, int n, int f) {
		int depth = f - n;
		m00 = FixedMath.div(n, width);
		m01 = 0;
		m02 = 0;
		m03 = 0;
		m10 = 0;
		m11 = FixedMath.div(n, height);
		m12 = 0;
		m13 = 0;
		m20 = 0;
		m21 = 0;
		m22 = -FixedMath.div(f + n, depth);
		m23 = FixedMath.mul(n, FixedMath.div(f, depth)) * -2;
		m30 = 0;
		m31 = 0;
		m32 = -(1 << 16);
		m33 = 0;
	}

	static {
		new FixedMatrix4();
		new FixedVector3();
		new FixedVector3();
		new FixedVector3();
	}
}
