/*
 * Builds a small catalog as raw bytes, loads it through Catalog.read, connects
 * PlayGamesAchievements and checks that a score and a level reach the games service. The catalog
 * holds one achievement entry and one leaderboard entry, written with DataOutputStream and handed
 * to ByteReader through its non-public constructor. connect only finishes once
 * Platform.runPendingTasks has drained the queued work, so the listener's last event is checked
 * after that call. The score then has to appear in the leaderboard intent, and the achievement has
 * to read back as unlocked through a separate GamesClient.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

import mojo.ByteReader;
import mojo.EventListener;
import mojo.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesAchievementsTest {

	@Test
	public void scoreAndAchievementReachTheGamesService() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.activity = activity;
		// catalog: one achievement of type 7, one leaderboard with id 0
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each section is a short count followed, per entry, by a type byte and two UTF strings,
		// so this layout must match what Catalog.read reads field for field.
		out.writeShort(1);
		out.writeByte(7);
		out.writeUTF("ach_swarm");
		out.writeUTF("");
		out.writeShort(1);
		out.writeByte(0);
		out.writeUTF("board_total");
		out.writeUTF("Total");
		// The constructor takes the array, a start offset and a length, and here it is given the
		// whole stream from 0 to bytes.size().
		Constructor<ByteReader> reader = ByteReader.class.getDeclaredConstructor(byte[].class, int.class, int.class);
		reader.setAccessible(true);
		new Catalog().read(reader.newInstance(bytes.toByteArray(), 0, bytes.size()));

		final ArrayList<Integer> events = new ArrayList<Integer>();
		PlayGamesAchievements games = PlayGamesAchievements.getInstance();
		games.registerListener(new EventListener() {
			public void onEvent(int code, Object source, Object data) {
				events.add(code);
			}
		});
		games.connect();
		Platform.runPendingTasks();
		// Only the latest event is asserted, so earlier events raised while connecting do not
		// matter.
		assertEquals(2, (int) events.get(events.size() - 1));

		games.submitScore(0, 4321);
		// The level is set on type 7, the type byte given to the "ach_swarm" entry, which is why
		// that achievement must later read back as unlocked.
		games.setLevel(7, 100);
		games.showLeaderboard(0);
		// showLeaderboard starts an activity, and its extras carry the catalog's string id for
		// board 0 and the score submitted just before.
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals("board_total", board.getStringExtra("leaderboardId"));
		assertEquals(4321, board.getLongExtra("score", 0));

		final ArrayList<Achievement> loaded = new ArrayList<Achievement>();
		GamesClient client = new GamesClient.Builder(activity, games, games).create();
		// The callback copies every achievement out of the buffer, so the asserts below index the
		// plain list.
		client.loadAchievements((status, buffer) -> {
			for (int i = 0; i < buffer.getCount(); i++) {
				loaded.add(buffer.get(i));
			}
		});
		assertEquals("ach_swarm", loaded.get(0).getAchievementId());
		assertEquals(Achievement.STATE_UNLOCKED, loaded.get(0).getState());
	}
}
