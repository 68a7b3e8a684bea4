/*
 * Connects a singleton achievements backend to Google Play Games services on Android and copies
 * remote achievement progress into the catalog as percentages. connect hands off to the UI thread
 * (run), which checks that Play services is available, builds a GamesClient and starts connecting.
 * The connection callbacks either launch a resolution activity or report failure. Listeners
 * receive results as events posted through PostTask: 1 for failure, 2 for connected, and 3 when a
 * Play Games screen returns result 10001. The activity must forward its results to
 * onActivityResult, and the connected and connecting flags track state across these asynchronous
 * steps.
 */
package net.brinevio.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.HashMap;

import mojo.Platform;

public final class PlayGamesAchievements extends Achievements implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, OnAchievementsLoadedListener, Runnable {
	private static PlayGamesAchievements instance;
	private GamesClient client;
	private boolean connected, connecting;

	private HashMap loaded = new HashMap();

	public static PlayGamesAchievements getInstance() {
		if (instance == null) {
			instance = new PlayGamesAchievements();
			instance.flags = 6;
		}
		return instance;
	}

	@Override
	public final boolean isAvailable() {
		return connected;
	}

	@Override
	public final void connect() {
		// When already connected, event 2 is sent at once. While a connection is in progress,
		// further calls do nothing.
		if (connected)
			sendEvent(2, null);
		else if (!connecting) {
			connecting = true;
			Platform.activity.runOnUiThread(this);
		}
	}

	@Override
	public final void run() {
		int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Platform.activity);
		// On failure, the flag is cleared and event 1 posted before any dialog shows. The
		// library's error dialog is used when it offers one, otherwise a plain alert.
		if (error != ConnectionResult.SUCCESS) {
			connecting = false;
			PostTask.post(this, 1, null);

			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(error, Platform.activity, 29441, null);
			if (errorDialog != null)
				errorDialog.show();
			else {
				AlertDialog.Builder alert = new AlertDialog.Builder(Platform.activity);
				alert.setTitle("Google Play Services");
				alert.setMessage("Can't connect to Google Play services.");
				alert.setNeutralButton("OK", null);
				alert.show();
			}
			return;
		}

		String[] scopes = new String[] {
			"https://www.googleapis.com/auth/games"
		};
		// Popups appear at the top center over the game's canvas view.
		client = new GamesClient.Builder(Platform.activity, this, this).setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL).setViewForPopups(Platform.canvas).setScopes(scopes).create();
		client.connect();
	}

	@Override
	public final void onDisconnected() {
	}

	@Override
	public final void onConnectionFailed(ConnectionResult result) {
		// A resolvable failure, such as a needed sign-in, starts the resolution activity, whose
		// result returns through onActivityResult as request 29442. If the activity cannot be
		// started, connecting is simply retried.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(Platform.activity, 29442);
			} catch (IntentSender.SendIntentException e) {
				client.connect();
			}
		} else {
			connected = false;
			connecting = false;
			PostTask.post(this, 1, null);
		}
	}

	@Override
	public final void onConnected(Bundle connectionHint) {
		// With no catalog levels there is nothing to sync, so the connection is reported at once.
		// Otherwise reporting waits for onAchievementsLoaded.
		if (!catalog.hasLevels()) {
			connected = true;
			connecting = false;
			PostTask.post(instance, 2, null);
			return;
		}
		client.loadAchievements(this);
	}

	@Override
	public final void onAchievementsLoaded(int statusCode, AchievementBuffer buffer) {
		// The connection is reported even when loading failed; only the progress sync is skipped.
		connected = true;
		connecting = false;
		PostTask.post(instance, 2, null);
		if (statusCode != GamesClient.STATUS_OK)
			return;
		for (int i = 0, count = buffer.getCount(); i < count; i++) {
			Achievement ac = buffer.get(i);
			String id = ac.getAchievementId();
			int type = ac.getType();
			int state = ac.getState();
			// Progress runs from 0 to 100. Incremental achievements give steps as a percentage (3
			// of 4 steps gives 75), and others give 100 when unlocked, else 0.
			int progress = type == Achievement.TYPE_INCREMENTAL ? ac.getCurrentSteps() * 100 / ac.getTotalSteps() : state == Achievement.STATE_UNLOCKED ? 100 : 0;

			AchievementLevel a = catalog.findLevelByName(id);
			if (a != null) {
				a.level = progress;
				// Only ids matching a catalog level are kept, which lets setLevel later tell
				// whether an achievement is incremental.
				loaded.put(id, ac);
			}
		}
	}

	@Override
	public final void reportProgress(String id, long progress) {
		// Submits the value as a leaderboard score, so it needs a client already built by run.
		client.submitScore(id, progress);
	}

	@Override
	public final void openLeaderboard(String id) {
		Intent intent = client.getLeaderboardIntent(id);
		Platform.activity.startActivityForResult(intent, 29443);
	}

	@Override
	public final void setLevel(int type, int newlevel) {
		AchievementLevel ac = catalog.findLevel(type);
		// Levels only rise: an unknown type, or a value not above the current level, is ignored.
		if (ac == null || ac.level >= newlevel)
			return;

		String id = ac.name;
		Achievement achievement = (Achievement) loaded.get(id);
		boolean incremental = achievement != null && achievement.getType() == Achievement.TYPE_INCREMENTAL;

		if (incremental) {
			// Only the gain is sent, in steps. For example, 40 to 70 of 100 steps sends 30.
			int delta = newlevel * achievement.getTotalSteps() / 100 - ac.level * achievement.getTotalSteps() / 100;
			client.incrementAchievement(ac.name, delta);
		} else if (newlevel == 100)
			client.unlockAchievement(ac.name);
		ac.level = newlevel;
	}

	@Override
	public final void showAchievements() {
		Intent intent = client.getAchievementsIntent();
		Platform.activity.startActivityForResult(intent, 29443);
	}

	public final void onActivityResult(int request, int response) {
		if (request == 29442) {
			if (response == Activity.RESULT_OK)
				client.connect();
			else {
				connected = false;
				connecting = false;
				PostTask.post(this, 1, null);
			}
		}
		// Both Play Games screens use request 29443. Result 10001 from either disconnects the
		// client and posts event 3.
		if (request == 29443 && response == 10001) {
			client.disconnect();
			connected = false;
			PostTask.post(this, 3, null);
		}
	}

	public final void disconnect() {
		// Does nothing when no client was built or the client is not connected, and leaves both
		// flags unchanged.
		if (client != null && client.isConnected())
			client.disconnect();
	}
}
