/*
 * Drives the running game through a GameHost with "tap", "key", "type" and "press" commands,
 * waiting frame by frame for screens and conditions. Work on game objects goes through onGame,
 * which queues a task on Platform and blocks until that task has run. Taps are scaled from the
 * game's virtual screen to the surface's pixels. Widgets are found by a depth-first search of a
 * screen's current scene and matched by action id or by the private text field of a label. The
 * class is its own event listener, so answers records each event in arrival order for whole-list
 * comparison.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mojo.BaseObject;
import mojo.EventListener;
import mojo.GameScreen;
import mojo.Platform;
import mojo.Rect;
import net.brinevio.server.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The menus, options, dialogs and Hall of Fame, driven by taps, keys and typing on the running game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScreensTest implements EventListener {
	private GameHost host;
	private CloudServer server;
	/**
	 * Each event is recorded as its code, or as code, ":" and data when data is present.
	 */
	private final List<String> answers = new ArrayList<String>();

	@Override
	public void onEvent(int code, Object source, Object data) {
		answers.add(code + (data == null ? "" : ":" + data));
	}

	/**
	 * Every test starts a fresh host and blocks for up to 60 s until the main menu shows, before
	 * any widget is looked up in it.
	 */
	private void start() {
		host = new GameHost();
		host.start();
		assertTrue(host.waitForScreen(MainMenuScreen.class, 60000));
	}

	@After
	public void tearDown() {
		if (host != null)
			host.stop();
		// The server's system properties are cleared only when a test started a server, so tests
		// without one leave them as they were.
		if (server != null) {
			server.stop();
			System.clearProperty("brinevio.server");
			System.clearProperty("brinevio.analytics");
			System.clearProperty("brinevio.server.key");
		}
	}

	@Test
	public void optionsSetVolumesThatSurviveSaveAndLoad() throws Exception {
		start();
		load(); // this run's save store, should an earlier test have started the game
		tap(widget(MainMenuScreen.instance, TintedScreen.class, 3));
		assertTrue(host.waitForScreen(OptionsScreen.class, 10000));
		OptionsScreen options = OptionsScreen.instance;
		tap(widget(options, ButtonBar.class, 7)); // music to the top
		tap(widget(options, ButtonBar.class, 6)); // sounds to the bottom
		tap(widget(options, Slider.class, 3)); // then to the middle of the sounds slider
		assertEquals(100, Platform.getVolume(0));
		// The sound level is only required to lie strictly between 0 and 100 and to be a multiple
		// of 10, because the tap on the middle does not pin one exact value.
		int sound = Platform.getVolume(1);
		assertTrue("sound " + sound, sound > 0 && sound < 100 && sound % 10 == 0);

		host.command("key back");
		assertTrue(host.waitForScreen(MainMenuScreen.class, 10000));
		// The save happens first and both volumes are then overwritten with 30, so the asserts
		// after load can only pass if load restores the saved values.
		onGame(new Runnable() {
			public void run() {
				GameMain.saveGame();
				Platform.setVolume(0, 30);
				Platform.setVolume(1, 30);
			}
		});
		load();
		assertEquals(100, Platform.getVolume(0));
		assertEquals(sound, Platform.getVolume(1));
	}

	@Test
	public void helpPageOpensInADialogThatBackCloses() {
		start();
		tap(widget(MainMenuScreen.instance, TintedScreen.class, 6));
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help != null && help.isShowing());
		host.command("key back");
		// Back must close the dialog without ending the game.
		assertFalse(help.isShowing() || host.ended);
		assertTrue(host.currentScreen() instanceof MainMenuScreen);
	}

	@Test
	public void textFieldTakesTypedTextItsFilterAllows() {
		start();
		final ConfirmDialog dialog = new ConfirmDialog("NAME", null, "ab", 5);
		dialog.getResult().setListener(this);
		open(dialog);
		// With the starting text "ab", the filter drops "!" and "?", and of "xyz" only "x" still
		// fits in the 5 characters, giving the answer "abcdx".
		host.command("type c!d?");
		host.command("type xyz");
		tap(widget(dialog, Button2.class, 1));
		assertEquals("[0:abcdx]", answers.toString());
		assertTrue(host.waitForScreen(MainMenuScreen.class, 10000));
	}

	@Test
	public void confirmDialogAnswersOkAndCancel() {
		start();
		ConfirmDialog2 dialog = new ConfirmDialog2(3, new String[] { "Sure?" });
		dialog.addListener(this);
		open(dialog);
		tap(widget(dialog, Button2.class, 1));
		tap(widget(dialog, Button2.class, 2));
		// Button 1 answers 1, button 2 answers 0, and the back key answers 0 as well, giving the
		// three recorded events.
		host.command("key back");
		assertEquals("[1, 0, 0]", answers.toString());
	}

	@Test
	public void confirmDialogShowsTheButtonsOfItsMode() throws Exception {
		start();
		ConfirmDialog2 ok = new ConfirmDialog2(1, new String[] { "Done." });
		ok.addListener(this);
		open(ok);
		// Mode 1 shows exactly one button.
		assertEquals(1, find(ok.currentScene, Button2.class, new ArrayList<Button2>()).size());
		tap(widget(ok, Button2.class, 1));
		final ConfirmDialog2 yesNo = new ConfirmDialog2(2, new String[] { "Sure?" });
		yesNo.addListener(this);
		open(yesNo);
		// open waits only for the screen's class, which the first dialog shares, so this waits
		// until the current screen is this exact object.
		await(() -> host.currentScreen() == yesNo);
		assertEquals(label(yesNo, "YES").getParent(), widget(yesNo, Button2.class, 1));
		assertEquals(label(yesNo, "NO").getParent(), widget(yesNo, Button2.class, 2));
		tap(widget(yesNo, Button2.class, 2));
		assertEquals("[1, 0]", answers.toString());
	}

	@Test
	public void widgetsUseWhatTheirSettersAreGiven() throws Exception {
		start();
		final Slider slider = new Slider();
		// The eight measurements are written on the game thread and compared only after onGame has
		// returned.
		final int[] size = new int[8];
		onGame(() -> {
			Rect r = new Rect();
			mojo.QuadSprite thumb = GraphicsUtil.getFrame(45);
			slider.setSprites(thumb, GraphicsUtil.getFrame(44));
			slider.setPadding(16, 4);
			slider.measure(r, 1000, 1000);
			// The measured size less the thumb sprite's size is what the padding adds, which is 32
			// wide and 8 high for padding 16 and 4, as asserted below.
			size[0] = r.left - thumb.getWidth();
			size[1] = r.top - thumb.getHeight();
			// A label measured again after its font changes, and after wrapping is turned off.
			Label label = new Label(), fresh = new Label();
			label.setTextWithFont("MUSIC AND SOUNDS", mojo.ResourceIndex.lookup(3));
			label.measure(r, 1000, 1000);
			size[2] = r.left;
			label.setFont(mojo.ResourceIndex.lookup(1));
			label.measure(r, 1000, 1000);
			size[3] = r.left;
			fresh.setTextWithFont("MUSIC AND SOUNDS", mojo.ResourceIndex.lookup(1));
			fresh.measure(r, 1000, 1000);
			size[4] = r.left;
			size[5] = r.top;
			label.setWrapped(true);
			// Half the unwrapped width forces a wrapped label onto more than one line, so its
			// height must exceed the single-line height in size[5].
			label.measure(r, size[4] / 2, 1000);
			size[6] = r.top;
			label.setWrapped(false);
			label.measure(r, size[4] / 2, 1000);
			size[7] = r.top;
		});
		assertEquals(32, size[0]);
		assertEquals(8, size[1]);
		// A label whose font changed must measure like a fresh label with that font, and turning
		// wrapping off must bring its height back to one line.
		assertTrue(size[2] != size[4]);
		assertEquals(size[4], size[3]);
		assertTrue(size[6] > size[5]);
		assertEquals(size[5], size[7]);

		slider.setListener(this);
		slider.resetRange(50);
		slider.setValue(30);
		// setValue passes the new value to the listener as the event's code.
		assertEquals("[30]", answers.toString());

		Dialog2 pie = new Dialog2();
		pie.setColor(0x80000000);
		// get reads the private field directly, because there is no getter to check the setter
		// against.
		assertEquals(0x80000000, get(pie, "color"));
		TextField field = new TextField();
		field.setColor(0xFF00FF00);
		assertEquals(0xFF00FF00, get(field, "color"));
		Spacer rule = new Spacer();
		rule.setColor(0xFF112233);
		assertEquals(0xFF112233, get(rule, "color"));
		ListScreen list = new ListScreen();
		list.setVisibleCount(20);
		assertEquals(20, list.visibleCount);

		GapBuffer text = new GapBuffer(50, 100);
		text.setText("hello world");
		assertEquals("world", text.substring(6, 11));
		text.insertAt(5, '!'); // "hello! world", with the gap after the '!'
		assertEquals("lo! wo", text.substring(3, 9));
		assertEquals("world", text.substring(7, 12));
		mojo.TextBuilder out = new mojo.TextBuilder();
		// appendTo adds to the builder rather than replacing its text, so the two ranges join as
		// "lo! wo" followed by "world".
		text.appendTo(out, 3, 9);
		text.appendTo(out, 7, 12);
		assertEquals("lo! woworld", out.toString());

		// Where paint places a button's icon overlay, 10 pixels above its icon.
		final int[] placed = new int[1];
		onGame(() -> {
			Button button = new Button();
			button.setLabel(0, -1, -1, "WAVE", true);
			button.setIcon(0, 65536, 0, 0, 10);
			button.setBounds(0, 0, 100, 100);
			button.paint();
			placed[0] = Gfx.temp.y;
		});
		// Shift binds looser than subtraction, so this is (100 minus the line height of
		// TextLayout2 instance 3 minus 10) moved into the upper 16 bits.
		assertEquals(100 - mojo.TextLayout2.getInstance(3).getLineHeight() - 10 << 16, placed[0]);
	}

	@Test
	public void hallOfFameListsRowsAndReportsAFailedConnection() throws Exception {
		server = CloudServer.start();
		server.applySettings();
		server.addPlayer("Rival", 0, 5000);
		start();
		onGame(new Runnable() {
			public void run() {
				// A session that knows this server's key, as the start makes one.
				new SocialSession("defense");
			}
		});
		ScoreboardScreen board = ScoreboardScreen.instance;
		tap(widget(MainMenuScreen.instance, TintedScreen.class, 2));
		assertTrue(host.waitForScreen(ScoreboardScreen.class, 10000));
		// The rows arrive from the server, so this waits until entries are set and no dialog
		// covers the list.
		await(() -> board.listData.entries != null && !board.isDialogShown());
		ScoreRow[] rows = board.listData.entries;
		assertNotNull(rows);
		assertEquals("Rival", rows[0].name);
		assertFalse(board.isDialogShown());
		List<Object> texts = new ArrayList<Object>();
		for (Label label : find(board.currentScene, Label.class, new ArrayList<Label>()))
			texts.add(get(label, "text"));
		assertTrue(texts.toString(), texts.contains("Rival") && texts.contains("5000"));
		// The rows are laid out in the panel measured again with them: rank, name and score side by side.
		Label score = null;
		for (Label label : find(board.currentScene, Label.class, new ArrayList<Label>()))
			if ("5000".equals(get(label, "text")))
				score = label;
		// The score label's parent is the row: child 0 is the rank, and child 1 wraps the name
		// label.
		ChartComponent row = score.getParent();
		int[] box = box(row), rank = box(row.getChild(0)), value = box(score);
		int[] name = box(((ChartComponent) row.getChild(1)).getChild(0));
		// The edges must increase from left to right, with the row's left, rank, name and score
		// following one another and the score ending inside the row.
		assertTrue(box[0] <= rank[0] && rank[2] <= name[0] && name[2] <= value[0] && value[2] <= box[2]);
		tap(widget(board, Button2.class, 2));
		assertTrue(host.waitForScreen(ProfileScreen.class, 10000));
		host.command("key back");
		assertTrue(host.waitForScreen(ScoreboardScreen.class, 10000));

		// Once the server is stopped, the next visit to the board must fail and show a dialog
		// whose text is "Connection Failed".
		server.stop();
		host.command("key back");
		assertTrue(host.waitForScreen(MainMenuScreen.class, 10000));
		tap(widget(MainMenuScreen.instance, TintedScreen.class, 2));
		assertTrue(host.waitForScreen(ScoreboardScreen.class, 10000));
		await(() -> board.isDialogShown() && "Connection Failed".equals(get(board.dialog, "text")));
		assertTrue(board.isDialogShown());
		assertEquals("Connection Failed", get(board.dialog, "text"));
	}

	@Test
	public void profileRenamesThroughThePlatformPromptAndRefusesAPromoCode() throws Exception {
		server = CloudServer.start();
		server.applySettings();
		start();
		onGame(() -> new SocialSession("defense"));
		ProfileScreen profile = ProfileScreen.instance;
		open(profile);
		// label throws AssertionError while the Username row is absent, and await treats that as
		// not yet rather than failure.
		await(() -> SocialSession.instance.isReady() && !profile.isDialogShown() && label(profile, "Username") != null);
		tap(label(profile, "Username"));
		host.command("type Brine7");
		host.command("press OK");
		// The new name is read from the row's second child, the value beside the Username label.
		await(() -> "Brine7".equals(get(label(profile, "Username").getParent().getChild(1), "text")));
		assertEquals("Brine7", SocialSession.instance.getUserName());

		tap(label(profile, "Redeem Promocode"));
		host.command("type CODE12");
		host.command("press OK");
		await(() -> profile.isDialogShown() && "Cannot Redeem Promocode".equals(get(profile.dialog, "text")));
		host.command("tap 640 100");
		// Typed characters the prompt's filter refuses leave an empty name, which the server refuses.
		tap(label(profile, "Username"));
		host.command("type !?");
		host.command("press OK");
		await(() -> profile.isDialogShown() && "This username is not available".equals(get(profile.dialog, "text")));
		assertEquals("Brine7", SocialSession.instance.getUserName());
	}

	/**
	 * Returns the first label in depth-first order whose private text field equals the text,
	 * throwing AssertionError otherwise so that await keeps waiting.
	 */
	private static Label label(BaseScreen2 screen, String text) throws Exception {
		for (Label label : find(screen.currentScene, Label.class, new ArrayList<Label>()))
			if (text.equals(get(label, "text")))
				return label;
		throw new AssertionError("no label " + text);
	}

	/** The start's last loading step again: it makes the save store and reads the saved slot. */
	private void load() {
		onGame(new Runnable() {
			public void run() {
				try {
					set(GameMain.class, "assetsLoaded", null, false);
					set(GameMain.class, "loadStep", GameMain.game, 6);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				GameMain.game.advanceLoading();
			}
		});
	}

	/** Shows a screen from the main menu, on the game thread. */
	private void open(final BaseScreen2 screen) {
		onGame(new Runnable() {
			public void run() {
				GameMain.game.openScreen(screen);
			}
		});
		assertTrue(host.waitForScreen(screen.getClass(), 10000));
	}

	private void onGame(final Runnable action) {
		// A one-element array lets the anonymous task set a flag that the waiting lambda can read.
		final boolean[] done = { false };
		Platform.queueTask(new BaseObject() {
			@Override
			public void run() {
				action.run();
				done[0] = true;
			}
		});
		// If the action throws, the flag stays false and the wait ends in the time-out assertion.
		await(() -> done[0]);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Lets the game run until the check holds, for at most 20 s. A label not found (a message shows in the menu's place
	 * while a request runs) is waited for as well.
	 */
	private void await(Check check) {
		try {
			long end = System.currentTimeMillis() + 20000;
			while (true) {
				try {
					// An AssertionError from the check is ignored until the deadline and then
					// rethrown, while any other exception is wrapped in an AssertionError at once.
					if (check.ok())
						return;
				} catch (AssertionError e) {
					if (System.currentTimeMillis() >= end)
						throw e;
				}
				assertTrue("timed out", System.currentTimeMillis() < end);
				// One frame passes between checks, so the game keeps running while the test waits.
				host.waitFrames(1);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the middle of a widget, in the surface's pixels. */
	private void tap(Widget w) {
		Rect r = w.getBounds();
		// Multiplying before dividing keeps precision, so a widget centred at x 640 on a 1280-wide
		// game screen would be tapped at 1280 on a 2560-pixel surface.
		int x = (r.left + r.width / 2) * Platform.getScreenWidth() / GameScreen.screenWidth;
		int y = (r.top + r.height / 2) * Platform.getScreenHeight() / GameScreen.screenHeight;
		host.command("tap " + x + " " + y);
	}

	/** A widget's left, top, right and bottom. */
	private static int[] box(Widget w) {
		Rect r = w.getBounds();
		return new int[] { r.left, r.top, r.left + r.width, r.top + r.height };
	}

	/**
	 * Returns the first widget of the type whose action id matches, in the order that find
	 * collects them.
	 */
	private static <T extends Widget> T widget(BaseScreen2 screen, Class<T> type, int action) {
		for (T w : find(screen.currentScene, type, new ArrayList<T>()))
			if (w.getActionId() == action)
				return w;
		throw new AssertionError("no " + type.getSimpleName() + " with action " + action);
	}

	/**
	 * Collects matches depth-first, adding each match before descending into it, so parents come
	 * before their children in the one shared list.
	 */
	private static <T extends Widget> List<T> find(ChartComponent parent, Class<T> type, List<T> out) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			Widget w = parent.getChild(i);
			if (type.isInstance(w))
				out.add(type.cast(w));
			if (w instanceof ChartComponent)
				find((ChartComponent) w, type, out);
		}
		return out;
	}

	private static Object get(Object target, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass is not found and NoSuchFieldException is thrown.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static void set(Class<?> type, String name, Object target, Object value) throws Exception {
		// For a static field the target is null.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
