/*
 * Runs the full start through GameHost: it waits up to 60 s for the main menu, then checks that
 * BACK there leaves the activity finishing. stop runs in finally, so the render thread is stopped
 * and the handler put back even when an assertion fails.
 */
package net.brinevio.game;

import static org.junit.Assert.assertTrue;

import mojo.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainActivityTest {

	/** The start as the host does it: splash, loading steps, then the main menu, which BACK ends. */
	@Test
	public void startReachesTheMainMenu() {
		GameHost host = new GameHost();
		host.start();
		try {
			assertTrue("main menu not shown; current screen: " + host.currentScreen(),
					host.waitForScreen(MainMenuScreen.class, 60000));
			assertTrue(GameScreen.instance.getCurrentScreen() instanceof MainMenuScreen);
			// BACK on the main menu ends the game.
			host.command("key back");
			// command waits two frames and polls, so ended is already set by now.
			assertTrue(host.ended);
		} finally {
			host.stop();
		}
	}
}
