/*
 * Starts a local CloudServer, applies its settings and checks that one page hit from
 * AnalyticsTracker reaches it exactly once.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import mojo.Platform;
import net.brinevio.server.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
	@Test
	public void pageHitGoesToTheAnalyticsSetting() throws Exception {
		CloudServer server = CloudServer.start();
		server.applySettings();
		try {
			Platform.activity = Robolectric.buildActivity(Activity.class).create().get();
			AnalyticsTracker tracker = new AnalyticsTracker("UA-00000000-0", "stats.example");
			tracker.load(null);
			tracker.touch();
			tracker.trackPage("/menu");
			// Polls for up to about 10 s, pumping the game's tasks between sleeps. The server is
			// stopped in finally whatever the outcome.
			for (int i = 0; i < 1000 && server.analyticsHits() == 0; i++) {
				Platform.runPendingTasks();
				Thread.sleep(10);
			}
			assertEquals(1, server.analyticsHits());
		} finally {
			server.stop();
		}
	}
}
