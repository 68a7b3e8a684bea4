package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for Google Play games' GamesClient: an in-memory games service. It connects at once,
 * keeps the best submitted score of each leaderboard and the unlocked or incremented achievements
 * (incremental ones have 100 steps), hands the achievements back when loaded and gives plain
 * intents for the leaderboard and achievements screens.
 */
public final class GamesClient {

	public static final int STATUS_OK = 0;

	/**
	 * These are static, so every client in the JVM shares them and they are never cleared.
	 */
	private static final LinkedHashMap<String, Long> scores = new LinkedHashMap<String, Long>();
	private static final LinkedHashMap<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();

	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	private GamesClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		// The callback runs inside connect(), while the real client reports the connection later,
		// on the main thread.
		callbacks.onConnected(null);
	}

	public void disconnect() {
		connected = false;
		callbacks.onDisconnected();
	}

	public boolean isConnected() {
		return connected;
	}

	public void loadAchievements(OnAchievementsLoadedListener listener) {
		// Only achievements already unlocked or incremented are listed, while the real list holds
		// every achievement of the game.
		listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(new ArrayList<Achievement>(achievements.values())));
	}

	public void submitScore(String leaderboardId, long score) {
		Long best = scores.get(leaderboardId);
		// The higher score always wins here, even for a leaderboard ordered lowest first.
		if (best == null || best.longValue() < score) {
			scores.put(leaderboardId, Long.valueOf(score));
		}
	}

	public void unlockAchievement(String id) {
		Achievement a = achievements.get(id);
		if (a == null) {
			a = new Achievement(id, Achievement.TYPE_STANDARD);
			achievements.put(id, a);
		}
		a.unlock();
	}

	public void incrementAchievement(String id, int steps) {
		Achievement a = achievements.get(id);
		if (a == null) {
			a = new Achievement(id, Achievement.TYPE_INCREMENTAL);
			achievements.put(id, a);
		}
		a.increment(steps);
	}

	/** The leaderboard screen's intent, with the leaderboard id and the best score kept for it. */
	public Intent getLeaderboardIntent(String leaderboardId) {
		Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD");
		intent.putExtra("leaderboardId", leaderboardId);
		Long best = scores.get(leaderboardId);
		if (best != null) {
			intent.putExtra("score", best.longValue());
		}
		return intent;
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public static final class Builder {

		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks, GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
		}

		public Builder setGravityForPopups(int gravity) {
			return this;
		}

		public Builder setViewForPopups(View view) {
			return this;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public GamesClient create() {
			return new GamesClient(callbacks);
		}
	}
}
