/*
 * Loads the game's data into the JVM's statics once, then gives each test the MissionScreen with
 * its clock reset, along with reflective readers for prototypes and private fields. Every call to
 * load installs a new Robolectric activity and its assets on Platform. The screen size, the sound
 * pool with its loader, and GameMain's loading steps are set up only on the first call, which the
 * loaded flag guards. prototype, field and intField read state that load has already filled in.
 */
package net.brinevio.game;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mojo.BaseNode;
import mojo.Platform;
import mojo.PlatformCanvas;
import mojo.PoolSound;

import org.robolectric.Robolectric;

/**
 * Test fixture: loads the game's assets the way GameMain's loading steps do (atlases, fonts,
 * sprites, figures, the "game" prototypes with the MissionScreen and its levels, then the save
 * slots), without the splash and the render thread, and reads the state the mission keeps to
 * itself.
 */
final class GameData {

	private GameData() {
	}

	/**
	 * This is set before loading starts, so if a load throws part way, later tests in the same
	 * class loader do not try it again.
	 */
	private static boolean loaded;

	/**
	 * Loads once per class loader: the loaders keep their data in statics and do not run twice.
	 * Each call restarts the mission's clock.
	 */
	static MissionScreen load() {
		// Each test has its own application: the platform gets its activity and assets.
		Platform.activity = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.assets = Platform.activity.getAssets();
		if (!loaded) {
			loaded = true;
			// What the canvas does when its surface comes: a 1280x720 surface at 160 dpi, the
			// platform's init and the sound pool.
			setStatic(PlatformCanvas.class, "screenWidth", 1280);
			setStatic(PlatformCanvas.class, "screenHeight", 720);
			setStatic(PlatformCanvas.class, "dpi", 160);
			Platform.init();
			try {
				SoundPool pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
				setStatic(PoolSound.class, "pool", pool);
				// mojo.SoundPoolLoader is reached only by reflection here; its constructor and
				// setPool are made accessible before they are used.
				Constructor<?> c = Class.forName("mojo.SoundPoolLoader").getDeclaredConstructor();
				c.setAccessible(true);
				Object loader = c.newInstance();
				Method setPool = loader.getClass().getDeclaredMethod("setPool", SoundPool.class);
				setPool.setAccessible(true);
				setPool.invoke(loader, pool);
				setStatic(PoolSound.class, "loader", loader);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			GameMain game = new GameMain();
			// GameMain.game is set before configureViewport and before any loading step runs.
			GameMain.game = game;
			game.configureViewport();
			// Every step, as the splash runs them; a later GameMain of the same tests then finds
			// the assets loaded (the loaders do not run twice).
			while (!game.advanceLoading()) {
			}
		}
		// The mission's clock starts again; no creep has moved for a while.
		MissionScreen.tickCount = 0;
		// Both values are statics, so without this reset a test would start at the tick where the
		// previous test stopped.
		MovingUnit.currentTick = -1000;
		return MissionScreen.instance;
	}

	/**
	 * Writes a static field of any access level; the null target works only because the field is
	 * static, and Field.set unboxes an Integer into an int field.
	 */
	private static void setStatic(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The nth prototype of a class in the "game" file. */
	static <T> T prototype(Class<T> type, int nth) {
		// Walks the prototype indices from 0. nth counts down only on matching prototypes, so nth
		// 0 returns the first prototype of the type and nth 1 the second.
		for (int i = 0;; i++) {
			BaseNode node = BaseNode.getPrototype(i);
			if (type.isInstance(node) && nth-- == 0) {
				return type.cast(node);
			}
		}
	}

	/** A private int field of an object (the mission's money, a creep's hit points). */
	static int intField(Object o, String name) {
		// f.get boxes an int field as an Integer; a field of any other type fails this cast with a
		// ClassCastException.
		return ((Integer) field(o, name)).intValue();
	}

	/**
	 * Looks the name up in the object's own class and then in each superclass, so inherited
	 * private fields are found; if two classes declare the same name, the most derived one wins.
	 */
	static Object field(Object o, String name) {
		try {
			Class<?> c = o.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					// Once the search passes Object, the last NoSuchFieldException is rethrown and
					// becomes an AssertionError.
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
