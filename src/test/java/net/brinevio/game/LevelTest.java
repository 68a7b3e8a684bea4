/*
 * Checks the first level's map logic directly, with no screen input: a path that goes around a
 * block, the refusal of a block that would seal the route, a creep's walk to the base, the path
 * finder's depth limit and its nearest-free search, route duplication, and a batch sprite's bounds
 * and draw offset. Each test loads the data through GameData, enters mission 1 with 0, resumes the
 * game, and then steps the mission with tick.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import mojo.BufferData;
import mojo.GlRenderer;
import mojo.Rect;
import mojo.Sprite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LevelTest {

	private MissionScreen mission;
	private Level map;

	@Before
	public void loadFirstLevel() {
		mission = GameData.load();
		mission.enterMission(1, 0);
		mission.resumeGame();
		map = MissionScreen.map;
	}

	private int baseCell() {
		// Unit 0 of the map is taken as the base, so every path checked here must end on its cell.
		return map.getUnits()[0].cellIndex;
	}

	/** Runs the mission's frames. */
	private void tick(int frames) {
		for (int i = 0; i < frames; i++) {
			// As the engine's advanceFrame does it.
			mission.onFrame();
			// The frame counter advances after onFrame, the same order the engine uses.
			GameMain.frameCount++;
		}
	}

	@Test
	public void pathGoesAroundBlocksAndABlockThatCutsEveryPathIsRefused() {
		StateSprite spawn = map.getEnemies()[0];
		Path path = spawn.getPath();
		assertEquals(spawn.pathId, path.get(0));
		assertEquals(baseCell(), path.get(path.getSize() - 1));

		int cell = path.get(path.getSize() / 2);
		assertTrue(map.canBlockPath(cell));
		map.markTile(cell);
		// One frame lets the block take effect before the spawn's path is read again.
		tick(1);
		Path around = spawn.getPath();
		assertEquals(-1, around.indexOf(cell));
		assertEquals(baseCell(), around.get(around.getSize() - 1));
		// Consecutive cells must be exactly one column or one row apart (a Manhattan distance of
		// 1), so no step is diagonal or skips a cell, and no cell on the way is blocked.
		for (int i = 1; i < around.getSize(); i++) {
			int a = around.get(i - 1), b = around.get(i);
			assertEquals(1, Math.abs(map.columnOf(a) - map.columnOf(b)) + Math.abs(map.rowOf(a) - map.rowOf(b)));
			assertFalse(map.isOccupied(b));
		}

		// Wall the cell's column off row by row: the last open cell would cut every path.
		int column = map.columnOf(cell), last = -1;
		// Each open cell is blocked once a later open cell is found, so the last open cell stays
		// free while the others are allowed. Blocking that last cell would close the column, so it
		// is refused; freeing the middle cell opens a gap, and the same block is then allowed.
		for (int row = 0; row < map.height; row++) {
			int c = map.indexOf(column, row);
			if (map.isOccupied(c)) {
				continue;
			}
			if (last != -1) {
				assertTrue(map.canBlockPath(last));
				map.markTile(last);
			}
			last = c;
		}
		assertFalse(map.canBlockPath(last));
		map.unmarkTile(cell);
		assertTrue(map.canBlockPath(last));
	}

	@Test
	public void creepWalksItsRouteAndReachesTheBase() {
		int health = GameData.intField(mission, "health");
		map.startWave();
		ObjectList creeps = new ObjectList(16);
		MovingUnit creep = null;
		// Waits up to 200 frames, taking the first entry of collectSelected(creeps, 2) as the
		// wave's creep.
		for (int i = 0; i < 200 && creep == null; i++) {
			tick(1);
			mission.collectSelected(creeps, 2);
			creep = creeps.getSize() > 0 ? (MovingUnit) creeps.get(0) : null;
		}
		assertTrue("no creep spawned", creep != null);
		Path path = map.getEnemies()[0].getPath();
		int lastX = creep.posX, lastY = creep.posY, steps = 0;
		// The loop runs until the creep leaves that list, capped at 5000 frames, so the last
		// position seen is where it vanished.
		while (isListed(creep) && steps++ < 5000) {
			lastX = creep.posX;
			lastY = creep.posY;
			// Positions are 16.16 fixed point and cells are 60 pixels wide: a posX of 150<<16 is
			// pixel 150, which is column 2.
			int cell = map.indexOf((lastX >> 16) / 60, (lastY >> 16) / 60);
			assertTrue("off its route at cell " + cell, path.indexOf(cell) != -1);
			tick(1);
		}
		int base = baseCell();
		assertEquals(map.columnOf(base), (lastX >> 16) / 60);
		assertEquals(map.rowOf(base), (lastY >> 16) / 60);
		// On arrival, the mission's health drops by exactly the creep's layer field.
		assertEquals(health - GameData.intField(creep, "layer"), GameData.intField(mission, "health"));
	}

	@Test
	public void searchSkipsNodesPastTheDepthLimitAndTheNearestFreeCellMayBeAnOrthogonalNeighbour() {
		GridPathfinder finder = new GridPathfinder();
		finder.setWidth(3);
		finder.setHeight(3);
		// The middle cell costs 16; the cheap way round it is 4 steps deep, past the limit of 2.
		finder.setTerrain(new byte[] { 0, 0, 0, 0, 4, 0, 0, 0, 0 });
		finder.prepare();
		Path path = new Path(8);
		// With a depth limit of 2, the cheaper route around the middle is skipped, so the path
		// found is the three cells 3, 4 and 5 straight through it.
		assertTrue(finder.findPath(path, 3, 5, 2));
		assertEquals(3, path.getSize());
		assertEquals(4, path.get(1));

		// Only the right-hand neighbour of the blocked middle cell is free.
		byte[] walls = new byte[25];
		Arrays.fill(walls, (byte) -1);
		walls[13] = 0;
		finder.setWidth(5);
		finder.setHeight(5);
		finder.setTerrain(walls);
		finder.prepare();
		// With 5 columns, cell 13 is 12 + 1 on the same row, and it is the only free cell in the
		// grid.
		assertEquals(13, finder.findNearestFree(12, 0, Integer.MAX_VALUE));
	}

	@Test
	public void aDuplicatedRouteKeepsItsTotalLength() {
		// The first path of the first group in the first wave, read through the map's private
		// waves field.
		Route route = ((Spawner[]) GameData.field(map, "waves"))[0].groups[0].paths[0];
		assertTrue(route.getTotalLength() > 0);
		// The copy reports the same total length as the original.
		assertEquals(route.getTotalLength(), ((Route) route.duplicate()).getTotalLength());
	}

	@Test
	public void aBatchSpriteAboveTheTopEdgeKeepsItsColumnAndTheBatchDrawsAtItsOffset() {
		SpriteBatch batch = new SpriteBatch();
		// The sprite is 8 pixels on each side and centred on (100, -2), so its corners give left
		// 96 and top -6 in 16.16; the negative top shows nothing is clipped to the screen.
		batch.useFrame(48);
		batch.reserve(1);
		// The route dot is 8 pixels wide, centred on x 100.
		batch.addSprite(100, -2, 0, -1, Sprite.getSprite(48).getQuadFrame(0));
		batch.flush();
		Rect r = new Rect();
		((BufferData) GameData.field(batch, "vertexData")).getBounds(r, 0, 4);
		assertEquals(96, r.left >> 16);
		assertEquals(-6, r.top >> 16);

		GlRenderer renderer = GlRenderer.instance;
		// draw takes 16.16 offsets, so 5<<16 is 5 pixels; these are added to the renderer's own
		// offsets in the matrix cells m03 and m13.
		batch.draw(5 << 16, 7 << 16);
		Matrix4 m = (Matrix4) GameData.field(renderer, "translationMatrix");
		assertEquals((Float) GameData.field(renderer, "offsetX") + 5, m.m03, 0);
		assertEquals((Float) GameData.field(renderer, "offsetY") + 7, m.m13, 0);
	}

	private boolean isListed(Actor a) {
		// A new list is filled on every call, so the check always reflects the current frame.
		ObjectList all = new ObjectList(16);
		mission.collectSelected(all, 2);
		return all.contains(a);
	}
}
