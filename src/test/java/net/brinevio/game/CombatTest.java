/*
 * Plays the first level of the game data frame by frame to check combat rules. It covers tower
 * targeting and damage scaled by damage type, kill rewards, traps that wear out, poison bursts,
 * recoil on regenerating creeps, stunned aliens, and upgrade and sell values. Each test starts
 * from loadFirstLevel. tick advances the mission and then GameMain.frameCount by hand, so frame
 * counts keep running across tests' frames. Private fields are read and written through GameData
 * and set, so the tests depend on those field names.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import mojo.BaseNode;
import mojo.KeyframeCurve;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Towers, projectiles, traps, kills and prices, on the first level of the game's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CombatTest {

	private MissionScreen mission;
	private Level map;
	private Path path;

	@Before
	public void loadFirstLevel() {
		mission = GameData.load();
		mission.enterMission(1, 0);
		mission.resumeGame();
		// map is static on MissionScreen. path is the one the first enemy spawn walks.
		map = MissionScreen.map;
		path = map.getEnemies()[0].getPath();
	}

	private void tick(int frames) {
		for (int i = 0; i < frames; i++) {
			// As the engine's advanceFrame does it.
			mission.onFrame();
			GameMain.frameCount++;
		}
	}

	/** A creep of the nth creep type, walking the spawn point's path from its start. */
	private MovingUnit launchCreep(int type, int score, int gold) {
		// Launches a duplicate, so launching never changes the shared prototype.
		MovingUnit creep = (MovingUnit) GameData.prototype(MovingUnit.class, type).duplicate();
		int cell = path.get(0);
		// Places the creep at the centre of the first path cell, in 16.16. Cells are 60 units
		// wide, so column 2 gives (2 * 60 + 30) << 16 = 150 << 16.
		int x = (map.columnOf(cell) * 60 + 30) << 16, y = (map.rowOf(cell) * 60 + 30) << 16;
		creep.launch(x, y, path, 1, 65536, 65536, 0, score, gold, 1);
		mission.addEntityLast(creep);
		return creep;
	}

	private Unit buildTower(int cell) {
		Unit tower = map.placeTower(cell, mission.buildingTypes[0]);
		tick(12);
		tower.beginPhase();
		return tower;
	}

	private int hp(MovingUnit creep) {
		return GameData.intField(creep, "hpFixed");
	}

	/** What a hit of this amount and damage type takes from a creep whose flags select stat 0. */
	private static int scaled(int type, int amount, boolean armoured) {
		// Unarmoured creeps take the full amount.
		if (!armoured) {
			return amount;
		}
		// The damage type indexes a prototype whose stats[0] is a percent. It becomes a 16.16
		// factor, and the product is taken in long. For amount 1000 at 33 percent, 65536 * 33 /
		// 100 = 21626, and 1000 * 21626 >> 16 = 329, one below the exact 330 because both steps
		// truncate.
		int percent = ((int[]) GameData.field(BaseNode.getPrototype(type), "stats"))[0];
		return (int) ((long) amount * (65536L * percent / 100) >> 16);
	}

	@Test
	public void towerTargetsACreepInRangeAndItsShotsAreScaledByTheDamageType() {
		Unit tower = buildTower(path.get(3));
		UnitTemplate stage = (UnitTemplate) GameData.field(tower, "frame");
		// The bullet prototype index is stage.hitboxes[5]. Its damageType and damage give the
		// expected loss.
		EffectSprite bullet = (EffectSprite) BaseNode.getPrototype(stage.hitboxes[5]);
		int type = GameData.intField(bullet, "damageType"), amount = GameData.intField(bullet, "damage");

		for (int kind = 0; kind < 2; kind++) {
			MovingUnit creep = launchCreep(kind, 0, 0);
			// Bit 0 of flags decides whether the hit is scaled.
			boolean armoured = (GameData.intField(creep, "flags") & 1) != 0;
			int before = hp(creep);
			// Allows up to 300 frames for the tower to pick the creep, then up to 120 frames for
			// the first hit.
			for (int i = 0; i < 300 && tower.getTarget() != creep; i++) {
				tick(1);
			}
			assertSame(creep, tower.getTarget());
			for (int i = 0; i < 120 && hp(creep) == before; i++) {
				tick(1);
			}
			assertEquals(scaled(type, amount, armoured), before - hp(creep));
			// Sixteen times the remaining hp is dealt, after which the tower must be left without
			// a target.
			creep.applyDamage(type, before << 4);
			assertNull(tower.getTarget());
			// The shots still flying run out before the next creep comes.
			tick(GameData.intField(bullet, "lifetime") + 1);
		}
	}

	@Test
	public void aKillPaysTheStepsRewardAndTheEndOfThePathPaysNone() {
		int score = GameData.intField(mission, "score"), money = GameData.intField(mission, "money");
		MovingUnit creep = launchCreep(0, 10, 5);
		tick(2);
		// 1000 << 16 is 1000 in 16.16, enough to kill the creep as isDead confirms. The kill pays
		// its score of 10 and gold of 5.
		creep.applyDamage(GameData.intField(GameData.prototype(EffectSprite.class, 0), "damageType"), 1000 << 16);
		assertTrue(creep.isDead());
		assertEquals(score + 10, GameData.intField(mission, "score"));
		assertEquals(money + 5, GameData.intField(mission, "money"));

		MovingUnit walker = launchCreep(0, 10, 5);
		// Runs up to 5000 frames, until the walker dies or reaches state 2. Score and money must
		// stay at their values after the kill.
		for (int i = 0; i < 5000 && !walker.isDead() && GameData.intField(walker, "state") != 2; i++) {
			tick(1);
		}
		assertEquals(score + 10, GameData.intField(mission, "score"));
		assertEquals(money + 5, GameData.intField(mission, "money"));
	}

	@Test
	public void trapDamagesCreepsOnContactAndExpires() {
		int cell = path.get(3);
		Trap trap = map.placeBuilding(cell, mission.trapTypes[0]);
		tick(12);
		trap.reset();
		int type = GameData.intField(trap, "damageType"), damage = GameData.intField(trap, "damage");
		MovingUnit creep = launchCreep(0, 0, 0);
		int before = hp(creep);
		for (int i = 0; i < 600 && hp(creep) == before; i++) {
			tick(1);
		}
		// Trap damage is compared unscaled.
		assertEquals(scaled(type, damage, false), before - hp(creep));
		// Each contact takes the damage off the trap's timer; creeps keep coming until it runs out.
		for (int i = 0; i < 20 && map.getBuilding(cell) != null; i++) {
			tick(150);
			launchCreep(0, 0, 0);
		}
		// The loop above runs up to 20 rounds of 150 frames, sending one new creep each round. The
		// trap's cell must be empty by the end.
		assertNull(map.getBuilding(cell));
	}

	/**
	 * Writes an int field of the object's own class. Reflective failures become AssertionError, so
	 * callers need no throws clause.
	 */
	private static void set(Object o, String name, int value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aCopiedBurstWithOnlyPoisonPoisonsTheCreeps() {
		// A template like the frost burst, with poison in place of its slow.
		BurstSprite template = (BurstSprite) GameData.prototype(BurstSprite.class, 0).duplicate();
		set(template, "slowAmount", 0);
		set(template, "poisonAmount", 40);
		MovingUnit creep = launchCreep(0, 0, 0);
		tick(2);
		// The burst is duplicated from the edited template, so the test relies on duplicate
		// carrying slowAmount and poisonAmount over.
		BurstSprite burst = (BurstSprite) template.duplicate();
		// An end radius of 0 reaches every creep.
		burst.setBurst(creep.posX, creep.posY, 0, 0, 0);
		mission.addEntity(burst);
		tick(2);
		// Two frames later, the creep's recoilUntil must lie past MissionScreen.tickCount.
		assertTrue(GameData.intField(creep, "recoilUntil") > MissionScreen.tickCount);
	}

	@Test
	public void aRegeneratingCreepKilledByRecoilStaysDead() {
		// Creep type 1 regenerates (regenRate > 0).
		MovingUnit creep = launchCreep(1, 0, 0);
		assertTrue(GameData.intField(creep, "regenRate") > 0);
		tick(2);
		// Allows up to 5000 frames for state 2; the creep must then also count as dead.
		creep.delayRecoil(5000);
		for (int i = 0; i < 5000 && GameData.intField(creep, "state") != 2; i++) {
			tick(1);
		}
		assertEquals(2, GameData.intField(creep, "state"));
		assertTrue(creep.isDead());
	}

	@Test
	public void aStunnedAlienFallsBehindOnItsPath() {
		AlienSwarm swarm = GameData.prototype(AlienSwarm.class, 0);
		Alien[] aliens = (Alien[]) GameData.field(swarm, "aliens");
		KeyframeCurve curve = (KeyframeCurve) BaseNode.getPrototype(13);
		// Both aliens start at 300,300 on the same frame with the same curve. Only alien 0 is
		// moved and stunned there.
		aliens[0].init(300, 300, GameMain.frameCount, curve);
		aliens[1].init(300, 300, GameMain.frameCount, curve);
		aliens[0].move();
		aliens[0].stunIfNear(300, 300);
		// frameCount is advanced by hand before each update, since tick is not used here.
		for (int i = 0; i < 5; i++) {
			GameMain.frameCount++;
			aliens[0].update();
			aliens[1].update();
		}
		// The stunned alien ends with a larger xAnchor than the one left to run.
		assertTrue(GameData.intField(aliens[0], "xAnchor") > GameData.intField(aliens[1], "xAnchor"));
	}

	@Test
	public void upgradeAndSellPricesAndRefunds() {
		Unit type = mission.buildingTypes[0];
		int first = type.getFirstFrameTicks();
		Unit tower = buildTower(path.get(3));
		assertEquals(first, tower.getTotalDuration());
		assertTrue(tower.hasNextFrame());
		int next = tower.getNextFrameTicks();
		tower.advanceFrame();
		assertEquals(first + next, tower.getTotalDuration());
		assertFalse(tower.hasNextFrame());
		assertEquals(-1, tower.getNextFrameTicks());
		tower.onRoundEnd();
		// onRoundEnd halves the total with integer division: for example, 100 and 150 give 250,
		// then 125.
		assertEquals((first + next) / 2, tower.getTotalDuration());

		int cell = path.get(3);
		map.removeTower(cell);
		assertNull(map.getTower(cell));
		assertFalse(tower.isAlive());

		// A trap on path cell 5 sells for its full price until onRoundEnd, then for 0.
		Trap trap = map.placeBuilding(path.get(5), mission.trapTypes[0]);
		tick(12);
		trap.reset();
		assertEquals(trap.getPrice(), trap.getSellPrice());
		trap.onRoundEnd();
		assertEquals(0, trap.getSellPrice());
	}
}
