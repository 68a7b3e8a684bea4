/*
 * Drives a PlatformCanvasThread inside a Robolectric activity. Touch and key events are dispatched
 * and then flushed with flushInput; they must reach the current screen's InputHandler or set the
 * exit flag. Graphics set up and torn down twice must leave the sound pool and EGL display
 * cleared. start wires the activity, canvas and a GameScreen into Platform's static fields, so
 * each test calls it first.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformCanvasTest {

	private final StringBuilder log = new StringBuilder();
	private PlatformCanvas canvas;

	private void start() {
		// exitRequested is static. Clearing it here and in tearDown keeps one test's BACK from
		// reaching the next test.
		PlatformCanvas.exitRequested = false;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Platform.activity = activity;
		canvas = new PlatformCanvasThread(activity);
		Platform.canvas = canvas;
		GameScreen game = new GameScreen() {
			@Override
			public BaseNode createObject(int type) {
				// No nodes are built in these tests, so every type yields null.
				return null;
			}
		};
		game.init();
		game.setCurrentScreen(new InputHandler() {
			@Override
			public void onPointerDown(int x, int y) {
				log.append("down ");
			}

			@Override
			public void onPointerDrag(int x, int y) {
				log.append("drag ");
			}

			@Override
			public void onPointerUp(int x, int y) {
				log.append("up ");
			}
		});
		canvas.gameCallbacks = game;
	}

	@After
	public void tearDown() {
		PlatformCanvas.exitRequested = false;
	}

	private void touch(int action) {
		// A touch at 10,20 with down time and event time 0 and no meta state. It is flushed before
		// the next touch is dispatched.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 20, 0));
		canvas.flushInput();
	}

	/** A press, a move and a release reach the screen as onPointerDown, onPointerUp, onPointerDrag. */
	@Test
	public void fingerReachesTheScreensHandlers() {
		start();
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_MOVE);
		touch(MotionEvent.ACTION_UP);
		assertEquals("down up drag ", log.toString());
	}

	/** BACK on a screen opened from nowhere asks the canvas to end the game. */
	@Test
	public void backOnTheRootScreenRequestsExit() {
		start();
		// Both the press and the release are dispatched before the single flush.
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		canvas.flushInput();
		assertTrue(PlatformCanvas.exitRequested);
	}

	/** Graphics started again after a teardown are released by the next teardown. */
	@Test
	public void secondTeardownReleasesTheNewGraphics() {
		start();
		// Selects the implementation, sets Platform.listener and sets up the window, all before
		// any initGraphics call.
		SDK.selectImplementation();
		Platform.listener = canvas.gameCallbacks;
		canvas.setupWindow();
		canvas.initGraphics();
		canvas.destroyGraphics();
		canvas.initGraphics();
		canvas.destroyGraphics();
		// Both are static and must be null after the second destroyGraphics, not only after the
		// first.
		assertNull(PoolSound.pool);
		assertNull(PlatformCanvas.eglDisplay);
	}
}
