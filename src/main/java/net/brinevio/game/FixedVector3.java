/*
 * Three-int vector with no setters, compared component by component and hashed by XOR of the
 * components.
 */
package net.brinevio.game;

import mojo.BaseObject;

public final class FixedVector3 extends BaseObject {
	/**
	 * XOR lets distinct vectors collide, e.g. (1,2,3) and (0,0,0) both hash to 0.
	 */
	public int hashCode() {
		return (vx ^ vy ^ vz);
	}

	public boolean equals(Object object) {
		boolean eq = false;
		if (object instanceof FixedVector3) {
			FixedVector3 other = (FixedVector3) object;
			if ((vx == other.vx) && (vy == other.vy) && (vz == other.vz)) {
				eq = true;
			}
		}
		return eq;
	}

	public FixedVector3() {
	}

	private FixedVector3(int x, int y, int z) {
		this.vx = x;
		this.vy = y;
		this.vz = z;
	}

	/**
	 * Components use 1<<16 as one, as the unit axes built in the static block show.
	 */
	private int vx;
	private int vy;
	private int vz;

	static {
		new FixedVector3(0, 0, 0);
		new FixedVector3(1 << 16, 0, 0);
		new FixedVector3(0, 1 << 16, 0);
		new FixedVector3(0, 0, 1 << 16);
		new FixedVector3(-1 << 16, 0, 0);
		new FixedVector3(0, -1 << 16, 0);
		new FixedVector3(0, 0, -1 << 16);
	}
}
