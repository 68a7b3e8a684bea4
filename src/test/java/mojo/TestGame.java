/*
 * Gives Platform a fresh Robolectric activity before Platform.init, builds GameMain and runs
 * advanceLoading the requested number of times.
 */
package mojo;

import android.app.Activity;

import net.brinevio.game.GameMain;

import org.robolectric.Robolectric;

/** Starts the platform and runs the game's first loading steps on the app's own assets. */
final class TestGame {

	private TestGame() {
	}

	static GameMain load(int steps) {
		Platform.activity = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.init();
		GameMain game = new GameMain();
		// Each call runs one loading step. With steps 0, the game is built but no step runs.
		for (int i = 0; i < steps; i++) {
			game.advanceLoading();
		}
		return game;
	}
}
