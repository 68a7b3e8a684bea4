package com.google.android.gms.games.achievement;

import java.util.ArrayList;

/** Stand-in for Google Play games' AchievementBuffer: the loaded achievements. */
public final class AchievementBuffer {

	private final ArrayList<Achievement> items;

	public AchievementBuffer(ArrayList<Achievement> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Achievement get(int index) {
		return items.get(index);
	}
}
