/*
 * Every test starts from the same point: data from GameData, a bare Transition and a placeholder
 * screen on GameMain, the pager with its state cleared, then the first level entered and its
 * dialogue tapped through until phase reaches 1. Input goes straight to the current InputHandler,
 * and frames are stepped by hand on the test thread, so no render thread runs. Taps are in screen
 * pixels; tapCell and tapButton turn map cells and toolbar slots into those pixels. phase is 0
 * during the dialogue, 1 while waiting for a wave and 3 once the mission has ended.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.InputHandler;
import mojo.Transition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays the first level of the game's data through the screens: entered from the level pager,
 * its dialogue tapped through, blocks and towers built with taps on the map and the toolbar, the
 * waves started from the toolbar until the mission ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MissionTest {

	private MissionScreen mission;
	private GameMain game;

	@Before
	public void enterFirstLevelFromThePager() {
		mission = GameData.load();
		game = GameMain.game;
		// What GameMain.init sets up for screen changes, without its splash (the data is loaded).
		setField(game, "transitions", new Transition());
		// setScreen then changes from this placeholder rather than from no screen at all.
		game.setCurrentScreen(new InputHandler());
		// The pager and the data outlive a test: no level has stars or a best score yet.
		GameScreen.instance.loadState(null);
		game.setScreen(GameScreen.instance);
		frames(30);
		assertSame(GameScreen.instance, game.getCurrentScreen());
		// The pager's play button on the first page.
		GameScreen.instance.onPageChosen(0);
		frames(30);
		assertSame(mission, game.getCurrentScreen());
		assertEquals(0, MissionScreen.map.mapId);
		// The level's dialogue holds the waves back until it is tapped through.
		for (int i = 0; i < 20 && GameData.intField(mission, "phase") == 0; i++) {
			// Up to 20 rounds of 45 frames followed by a centre tap; the loop stops as soon as
			// phase leaves 0.
			frames(45);
			tap(GameMain.screenWidth / 2, GameMain.screenHeight / 2);
		}
		frames(2);
		assertEquals(1, GameData.intField(mission, "phase"));
	}

	private static void setField(Object o, String name, Object value) {
		try {
			// The field is looked up on GameScreen, not on the class of o, so only fields that
			// GameScreen itself declares can be set this way.
			java.lang.reflect.Field f = mojo.GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs frames the way the render loop does: the screen ticks, then it draws. */
	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.advanceFrame();
			game.drawScreen();
		}
	}

	private void tap(int x, int y) {
		InputHandler screen = game.getCurrentScreen();
		// A pointer down and then a drag at the same point, with no up call; the following frame
		// lets the screen act on them.
		screen.onPointerDown(x, y);
		screen.onPointerDrag(x, y);
		frames(1);
	}

	/** Taps the middle of a map cell. */
	private void tapCell(int cell) {
		Level map = MissionScreen.map;
		// Cells are 60 pixels, and +30 aims at a cell's centre, less the 16.16 scroll: with no
		// scroll, column 3, row 2 is tapped at (210, 150).
		tap(map.columnOf(cell) * 60 + 30 - (MissionScreen.scrollX >> 16),
				map.rowOf(cell) * 60 + 30 - (MissionScreen.scrollY >> 16));
	}

	/** Taps the ith of count buttons in the toolbar's row (MenuPanel.layout). */
	private void tapButton(int i, int count) {
		// The width is (screenWidth - 120) / 9, kept between 60 and 90. At 1280 that is 128,
		// clamped to 90, so three buttons start at (1280 - 270) / 2 = 505 and button 1 is tapped
		// at x 640.
		int w = MathUtil.clampBetween((GameMain.screenWidth - 120) / 9, 60, 90);
		int left = (GameMain.screenWidth - count * w) / 2;
		tap(left + i * w + w / 2, GameMain.screenHeight - 38);
	}

	/** Taps the WAVE button at the right end of the toolbar. */
	private void startWave() {
		// Ten pixels in from the right edge, on the same row as the toolbar buttons.
		tap(GameMain.screenWidth - 10, GameMain.screenHeight - 38);
	}

	private int money() {
		return GameData.intField(mission, "money");
	}

	/** Starts the waves one after another until the mission ends. */
	private void playWaves() {
		// Starts a wave each time phase is back at 1, one frame at a time, for at most 20000
		// frames.
		for (int f = 0; f < 20000 && GameData.intField(mission, "phase") != 3; f++) {
			if (GameData.intField(mission, "phase") == 1)
				startWave();
			frames(1);
		}
		assertEquals(3, GameData.intField(mission, "phase"));
	}

	private int[] pager(String name) {
		return (int[]) GameData.field(GameScreen.instance, name);
	}

	@Test
	public void towersOnBlocksWinTheLevelAndTheWinIsRecorded() {
		Level map = MissionScreen.map;
		Path path = map.getEnemies()[0].getPath();
		// The first building type's getFirstFrameTicks is taken as the price each tower costs.
		int gunPrice = mission.buildingTypes[0].getFirstFrameTicks();
		for (int k = 1; k <= 3; k++) {
			// Cells at a quarter, a half and three quarters of the way along the path: for a
			// 20-cell path, those are cells 5, 10 and 15.
			int cell = path.get(path.getSize() * k / 4);
			// An open cell offers a block (first button) and the two traps.
			tapCell(cell);
			tapButton(0, 1 + mission.trapTypes.length);
			assertTrue(map.isOccupied(cell));
			// The cell stays selected: as a block it offers the three towers and its removal.
			int before = money();
			tapButton(0, mission.buildingTypes.length + 1);
			assertTrue(map.hasTower(cell));
			assertEquals(before - gunPrice, money());
		}
		assertEquals(3, map.getKillCount());
		assertEquals(1, MissionScreen.unlockedMask);

		playWaves();
		int health = GameData.intField(mission, "health");
		assertTrue(health > 0);
		// A win stores the remaining health as the level's score and the mission score as its best
		// score, both at index 0 for the first level, and sets that level's flag to 1.
		assertEquals(health, pager("levelScores")[0]);
		assertEquals(GameData.intField(mission, "score"), pager("bestScores")[0]);
		assertTrue(pager("bestScores")[0] > 0);
		assertTrue(GameData.intField(GameScreen.instance, "unlockedLevels") >= 1);
		assertEquals(1, pager("levelFlags")[0]);

		// The end card's tap goes back to the pager.
		frames(45);
		tap(GameMain.screenWidth / 2, GameMain.screenHeight / 2);
		frames(30);
		assertSame(GameScreen.instance, game.getCurrentScreen());
	}

	@Test
	public void wavesWithoutTowersLoseAtHealthZeroAndRecordNoStars() {
		int unlocked = GameData.intField(GameScreen.instance, "unlockedLevels");
		playWaves();
		assertEquals(0, GameData.intField(mission, "health"));
		// With no towers, the stored score is 0 and the number of unlocked levels does not change.
		assertEquals(0, pager("levelScores")[0]);
		assertEquals(unlocked, GameData.intField(GameScreen.instance, "unlockedLevels"));
	}

	@Test
	public void retryWaveFromThePauseMenuPutsBackTheWaveStart() {
		Level map = MissionScreen.map;
		int cell = map.getEnemies()[0].getPath().get(4);
		tapCell(cell);
		tapButton(0, 1 + mission.trapTypes.length);
		int money = money();
		startWave();
		// Runs frames until the first creep costs health, at most 3000.
		for (int f = 0; f < 3000 && GameData.intField(mission, "health") == map.getMaxHealth(); f++)
			frames(1);
		assertTrue(GameData.intField(mission, "health") < map.getMaxHealth());

		// Back opens the pause menu; RETRY WAVE (its second bar) puts back the wave's start.
		game.getCurrentScreen().onKeyUp(1);
		// onKeyUp(1) stands for back on this screen; after 30 frames the pause menu must be the
		// current screen, or the cast fails.
		frames(30);
		PauseMenu pause = (PauseMenu) game.getCurrentScreen();
		// Child 1 of the menu's owner component is the second bar; onEvent with 0 and a null third
		// argument acts as a tap on it.
		pause.onEvent(0, ((ChartComponent) GameData.field(pause, "owner")).getChild(1), null);
		frames(30);
		assertSame(mission, game.getCurrentScreen());
		assertEquals(1, GameData.intField(mission, "phase"));
		assertEquals(map.getMaxHealth(), GameData.intField(mission, "health"));
		// The block built before the wave survives the restart: the money is the same, the cell is
		// still occupied and one block is counted.
		assertEquals(money, money());
		assertEquals(0, map.getWaveIndex());
		assertTrue(map.isOccupied(cell));
		assertEquals(1, map.getKillCount());
	}

	@Test
	public void aChargedTowerFiresWhenItsPanelIsTapped() {
		Level map = MissionScreen.map;
		int cell = map.getEnemies()[0].getPath().get(5);
		tapCell(cell);
		tapButton(0, 1 + mission.trapTypes.length);
		// The second tower type charges during waves.
		tapButton(1, mission.buildingTypes.length + 1);
		Unit storm = map.getTower(cell);
		// A newly built tower of the second type reports isFleeing before any wave has started.
		assertTrue(storm.isFleeing());
		startWave();
		// Waits up to 3000 frames for the tower's state field to reach 9, the value this test
		// treats as charged.
		for (int f = 0; f < 3000 && GameData.intField(storm, "state") != 9; f++)
			frames(1);
		assertEquals(9, GameData.intField(storm, "state"));
		// Its panel sits at the top of the column at the right edge.
		tap(GameMain.screenWidth - 52, 100);
		// A tap at (1228, 100) on a 1280-wide screen must move the tower out of state 9.
		assertTrue(GameData.intField(storm, "state") != 9);
	}
}
