/*
 * Record of a byte id, a key, a title and a package-private progress counter.
 */
package net.brinevio.game;

import mojo.BaseObject;

/**
 * Plain data holder. The package-private constructor limits creation to this package.
 */
public final class Leaderboard extends BaseObject {
	public byte id;
	public String key;
	public String title;
	long progress;

	Leaderboard() {
	}
}
