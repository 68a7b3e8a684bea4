package net.brinevio.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import mojo.GameScreen;
import mojo.InputHandler;
import mojo.Platform;
import mojo.PlatformCanvas;
import mojo.Transition;
import net.brinevio.host.MarketBillingHost;
import net.brinevio.server.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the game under Robolectric, doing only what the device does: builds MainActivity through
 * create, start and resume, gives its canvas a 1280x720 surface, lets the render thread run and
 * feeds it the input of a script (-Dgame.script=FILE; lines "tap X Y", "drag X1 Y1 X2 Y2",
 * "key back|menu|enter", "type TEXT", "press LABEL", "wait FRAMES", '#' comments). Keys and text go
 * to the game's Android dialog while one is showing, as to a device's focused window, and "press"
 * clicks that dialog's button with the label. Without a script it waits ten seconds. It prints each screen the game changes to and the game's log lines, and ends by
 * pausing the activity and stopping the render thread. Run it with
 * {@code mvn -B test -Dtest=GameHost [-Dgame.script=FILE]} (not part of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameHost {

	/** Longest real time one step waits for the game, in ms. */
	private static final long STEP_TIMEOUT = 10000;

	private ActivityController<MainActivity> controller;
	private PlatformCanvas canvas;
	/**
	 * The last screen printed that is not a Transition; poll prints only when the current screen
	 * differs from it.
	 */
	private InputHandler lastScreen;
	/**
	 * The number of "mojo" log entries already printed. ShadowLog keeps every entry, so poll
	 * prints only from this index on.
	 */
	private int logLines;
	/**
	 * Only poll sets this. It is package-visible so that MainActivityTest can check it.
	 */
	boolean ended;
	/** What ended the render thread if it died; the game is then over, as on a device. */
	private volatile Throwable crash;
	private Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * This is non-null only when start launched the local CloudServer; stop shuts that server down
	 * and clears the field.
	 */
	private CloudServer server;

	@Test
	public void run() throws Exception {
		start();
		String script = System.getProperty("game.script");
		// When the property is missing or empty, the game just runs for ten seconds.
		if (script == null || script.length() == 0) {
			waitMillis(10000);
		} else {
			BufferedReader in = new BufferedReader(new FileReader(script));
			try {
				String line;
				// Reading stops as soon as the game has ended, so any lines left in the script are
				// never run.
				while (!ended && (line = in.readLine()) != null)
					command(line.trim());
			} finally {
				in.close();
			}
			// Two more frames let the last command's effect be drawn and polled before stop.
			waitFrames(2);
		}
		stop();
	}

	/** Builds the activity and gives the canvas its surface, as a device does. */
	void start() {
		// the game's cloud and analytics hosts are pointed at a local stand-in unless set already
		if (System.getProperty("brinevio.server") == null) {
			// applySettings points the game at the started server; a run with -Dbrinevio.server
			// given skips both calls.
			server = CloudServer.start();
			server.applySettings();
		}
		MarketBillingHost.install(RuntimeEnvironment.getApplication());
		// The device plays any track: every data source gets a three-minute duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// On a device each start is a new process, so the canvas's statics begin at their defaults.
		for (Field field : PlatformCanvas.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				try {
					// A one-element array of the field's type holds that type's default (0, false
					// or null), so Array.get returns the default boxed, whatever the field's type.
					field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// The whole lifecycle runs before Platform.canvas is read, so the activity must have set
		// that field by the time the chain returns.
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		canvas = Platform.canvas;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(canvas).getFakeSurfaceHolder();
		// Every callback registered on the fake holder gets surfaceCreated, as a device sends it
		// when the surface first appears.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// If layout reports a size of 0, the 1280x720 from the qualifiers is used instead.
		int width = canvas.getWidth() > 0 ? canvas.getWidth() : 1280;
		int height = canvas.getHeight() > 0 ? canvas.getHeight() : 720;
		System.out.println("host: surface " + width + "x" + height);
		// The handler is installed before surfaceChanged, so a failure from that point on is
		// caught and recorded.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace(System.out);
			// Every uncaught exception is printed. It is stored as the crash only when its stack
			// passes through mojo.PlatformCanvasThread; an exception from any other thread does
			// not end the game here.
			for (StackTraceElement frame : e.getStackTrace())
				if (frame.getClassName().equals("mojo.PlatformCanvasThread"))
					crash = e;
		});
		// poll then runs whatever the main looper has queued in response to the size change.
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, width, height);
		poll();
	}

	/** Pauses the activity and stops the render thread; the process is not ended. */
	void stop() {
		poll();
		// A dead render thread would never answer the pause.
		if (crash == null) {
			controller.pause();
			// onDestroyRequest comes between pause and stop, so the render thread is stopped while
			// the activity is paused.
			canvas.onDestroyRequest();
			controller.stop();
			poll();
		}
		// The previous handler is put back in every case, including after a crash.
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		System.out.println(crash != null ? "host: the game crashed" : ended ? "host: the game ended" : "host: paused and stopped");
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The screen the game shows, a running screen change aside. */
	InputHandler currentScreen() {
		// Returns null while GameScreen.instance is unset.
		return GameScreen.instance == null ? null : GameScreen.instance.getCurrentScreen();
	}

	/** Waits until the game shows a screen of this class; false after the timeout. */
	boolean waitForScreen(Class<?> type, long timeout) {
		// Checks about every 5 ms. It returns false both on timeout and once the game has ended,
		// so callers must test the result.
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end && !ended) {
			poll();
			if (type.isInstance(currentScreen()))
				return true;
			pause();
		}
		return false;
	}

	/**
	 * Blank lines and '#' lines are dropped before anything is echoed. Numbers go through
	 * Integer.parseInt, so a malformed line throws and fails the test.
	 */
	void command(String line) {
		if (line.length() == 0 || line.startsWith("#"))
			return;
		System.out.println("host: " + line);
		String[] w = line.split("\\s+");
		String op = w[0];
		if (op.equals("tap")) {
			int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]);
			touch(MotionEvent.ACTION_DOWN, x, y);
			touch(MotionEvent.ACTION_UP, x, y);
		} else if (op.equals("drag")) {
			int x1 = Integer.parseInt(w[1]), y1 = Integer.parseInt(w[2]);
			int x2 = Integer.parseInt(w[3]), y2 = Integer.parseInt(w[4]);
			touch(MotionEvent.ACTION_DOWN, x1, y1);
			// Eight evenly spaced moves using integer division: a drag from (0,0) to (100,50)
			// moves first to (12,6) and lastly to (100,50).
			for (int i = 1; i <= 8; i++)
				touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
			touch(MotionEvent.ACTION_UP, x2, y2);
		} else if (op.equals("key")) {
			// Any key name other than back or menu becomes ENTER.
			int code = w[1].equals("back") ? KeyEvent.KEYCODE_BACK
					: w[1].equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_ENTER;
			key(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			key(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else if (op.equals("type")) {
			// substring(4) drops "type", and the text is not taken from the split words, so its
			// inner spaces are kept.
			String text = line.substring(4).trim();
			// This constructor builds an ACTION_MULTIPLE event that carries the whole string at
			// once, the way a soft keyboard sends text.
			key(new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		} else if (op.equals("press")) {
			String label = line.substring(5).trim();
			// Only the topmost dialog that is showing is searched. If there is none, or the label
			// is missing, the line is reported and nothing is clicked.
			Dialog dialog = dialog();
			Button button = dialog == null ? null : button(dialog.getWindow().getDecorView(), label);
			if (button == null) {
				System.out.println("host: no button " + label + " showing");
			} else {
				button.performClick();
				System.out.println("host: pressed " + label);
				waitFrames(2);
			}
		} else if (op.equals("wait")) {
			waitFrames(Integer.parseInt(w[1]));
		} else {
			System.out.println("host: unknown command " + op);
		}
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same and metaState is 0. The event goes back to its
		// pool once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		controller.get().dispatchTouchEvent(event);
		event.recycle();
		// Each change of the pointers gets its own frame, as on a device.
		waitFrames(2);
	}

	private void key(KeyEvent event) {
		// While a dialog is showing, it receives the key instead of the activity.
		Dialog dialog = dialog();
		if (dialog != null)
			dialog.dispatchKeyEvent(event);
		else
			controller.get().dispatchKeyEvent(event);
		waitFrames(2);
	}

	/** The game's Android dialog on top, if one is showing. */
	private static Dialog dialog() {
		// The list is searched from the end, so the most recently shown dialog that is still
		// showing is returned.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	/** The shown button with this label in a view tree. */
	private static Button button(View view, String label) {
		// A depth-first search that returns the first match in child order; hidden buttons are
		// skipped, and the label must match exactly.
		if (view instanceof Button && view.isShown() && label.equals(((Button) view).getText().toString()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	void waitFrames(int frames) {
		// The target is the frame count read now plus frames: at 100 with 2 it waits until 102. It
		// gives up without failing after STEP_TIMEOUT or once the game has ended.
		int end = GameScreen.frameCount + frames;
		long timeout = System.currentTimeMillis() + STEP_TIMEOUT;
		while (GameScreen.frameCount < end && !ended && System.currentTimeMillis() < timeout) {
			poll();
			pause();
		}
		// One last poll handles the work queued by the final frame.
		poll();
	}

	void waitMillis(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && !ended) {
			poll();
			pause();
		}
	}

	/** Runs the UI thread's work and prints what changed. */
	private void poll() {
		// idle runs every task due on the main looper, and then the billing host's started
		// services run.
		shadowOf(Looper.getMainLooper()).idle();
		MarketBillingHost.runStartedServices(RuntimeEnvironment.getApplication());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mojo");
		while (logLines < logs.size()) {
			ShadowLog.LogItem item = logs.get(logLines++);
			System.out.println("log: " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
		}
		InputHandler screen = currentScreen();
		// Transition screens are never printed, so a change from A through a Transition to B
		// prints only B.
		if (screen != lastScreen && !(screen instanceof Transition)) {
			lastScreen = screen;
			System.out.println("screen: " + (screen == null ? "none" : screen.getClass().getName()));
		}
		// A crash is checked before finishing, so a dead render thread is reported as the reason
		// the game stopped.
		if (!ended && crash != null) {
			ended = true;
			System.out.println("host: the game stopped: " + crash);
		}
		if (!ended && controller.get().isFinishing()) {
			ended = true;
			System.out.println("host: the game asked to exit");
		}
	}

	private static void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// The interrupt flag is set again rather than lost, although the wait loops here never
			// check it.
			Thread.currentThread().interrupt();
		}
	}
}
