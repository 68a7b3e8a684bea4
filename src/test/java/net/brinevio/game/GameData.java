package net.brinevio.game;

import android.app.Activity;

import java.lang.reflect.Field;

import mojo.BaseNode;
import mojo.Platform;

import org.robolectric.Robolectric;

/**
 * Test fixture: loads the game's assets the way GameMain's loading steps do (atlases, fonts,
 * sprites, figures, then the "game" prototypes with the MissionScreen and its levels), without the
 * splash and the render thread, and reads the state the mission keeps to itself.
 */
final class GameData {

	private GameData() {
	}

	static MissionScreen load() {
		Platform.activity = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.init();
		GameMain game = new GameMain();
		GameMain.instance2 = game;
		game.configureViewport();
		// Steps 0 to 5; step 6 reads the save slots, which these tests leave alone.
		for (int step = 0; step <= 5; step++) {
			game.advanceLoading();
		}
		// The mission's clock starts again; no creep has moved for a while.
		MissionScreen.tickCount = 0;
		MovingUnit.currentTick = -1000;
		return MissionScreen.instance;
	}

	/** The nth prototype of a class in the "game" file. */
	static <T> T prototype(Class<T> type, int nth) {
		for (int i = 0;; i++) {
			BaseNode node = BaseNode.getPrototype(i);
			if (type.isInstance(node) && nth-- == 0) {
				return type.cast(node);
			}
		}
	}

	/** A private int field of an object (the mission's money, a creep's hit points). */
	static int intField(Object o, String name) {
		return ((Integer) field(o, name)).intValue();
	}

	static Object field(Object o, String name) {
		try {
			Class<?> c = o.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
					if (c == null) {
						throw e;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
