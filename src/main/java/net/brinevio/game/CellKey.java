/*
 * Mutable x,y pair used as a hash key: equal when both coordinates match, hashed as x XOR y, so
 * (1,2) and (2,1) share hash 3.
 */
package net.brinevio.game;

import mojo.BaseObject;

public final class CellKey extends BaseObject {
	public int x;
	public int y;

	public int hashCode() {
		return (this.x ^ this.y);
	}

	public boolean equals(Object object) {
		boolean eq = false;
		if (object instanceof CellKey) {
			CellKey other = (CellKey) object;
			if ((x == other.x) && (y == other.y)) {
				eq = true;
			}
		}
		return eq;
	}
}
