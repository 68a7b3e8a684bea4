package com.google.android.gms.games.achievement;

/** Stand-in for Google Play games' OnAchievementsLoadedListener. */
public interface OnAchievementsLoadedListener {
	void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
