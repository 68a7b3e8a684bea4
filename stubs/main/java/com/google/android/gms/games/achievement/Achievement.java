package com.google.android.gms.games.achievement;

/** Stand-in for Google Play games' Achievement: one achievement of the player, as the stand-in client keeps it. */
public final class Achievement {

	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String id;
	private final int type;
	private int state = STATE_REVEALED;
	private int currentSteps;
	/**
	 * Every incremental achievement has 100 steps here, while the real total is set per
	 * achievement in the game's configuration.
	 */
	private final int totalSteps = 100;

	public Achievement(String id, int type) {
		this.id = id;
		this.type = type;
	}

	/** Used by the stand-in client: unlocks it. */
	public void unlock() {
		state = STATE_UNLOCKED;
	}

	/** Used by the stand-in client: adds steps, unlocking it at the total. */
	public void increment(int steps) {
		currentSteps = Math.min(currentSteps + steps, totalSteps);
		if (currentSteps == totalSteps) {
			state = STATE_UNLOCKED;
		}
	}

	public String getAchievementId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getState() {
		return state;
	}

	public int getCurrentSteps() {
		return currentSteps;
	}

	public int getTotalSteps() {
		return totalSteps;
	}
}
