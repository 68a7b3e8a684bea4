/*
 * Boots the whole game through GameHost in a 1280x720 landscape configuration. Once the main menu
 * shows, it inspects what the start loaded: data files, images, levels, towers, traps, prototypes,
 * upgrade products and fonts. The last part switches the default locale to German, reloads
 * Platform and the game prototypes, checks the language and font mapping, and restores English in
 * finally. Locale.setDefault affects the whole JVM, so the restore keeps later tests in English.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import mojo.BaseNode;
import mojo.GameScreen;
import mojo.Platform;
import mojo.ResourceIndex;
import mojo.TextLayout2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The asset files (written by tools/assets/GenAssets.java) as the game's own start loads them: the
 * content every job needs is there, and a second language switches the language and font set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AssetsTest {

	@Test
	public void startLoadsTheContentTheJobsNeed() {
		GameHost host = new GameHost();
		host.start();
		try {
			// Waits up to 60000 ms for the main menu. The host is stopped whether or not the menu
			// appears.
			assertTrue("main menu not shown; current screen: " + host.currentScreen(),
					host.waitForScreen(MainMenuScreen.class, 60000));
		} finally {
			host.stop();
		}
		// the mf file table passes its size and CRC checks for every data file
		for (String name : new String[] {"atlases", "fonts", "sprites", "figures", "game", "nls", "nls_de"})
			assertNotNull(name, Platform.loadAsset(name));
		for (int id : new int[] {61, 77, 78, 79})
			assertNotNull("image " + id, Platform.loadImage(GameScreen.getString(id)));

		MissionScreen mission = MissionScreen.instance;
		assertEquals(2, mission.levels.length);
		// Each of the two levels needs at least three waves and a positive max health.
		for (Level level : mission.levels)
			assertTrue(level.title, level.getWaveCount() >= 3 && level.getMaxHealth() > 0);

		boolean upgrades = false, charges = false;
		// At least one tower type must have a next frame, and at least one must be charging; they
		// need not be the same type.
		for (Unit tower : mission.buildingTypes) {
			upgrades |= tower.hasNextFrame();
			charges |= tower.isCharging();
		}
		assertTrue("towers", mission.buildingTypes.length >= 2 && upgrades && charges);
		assertTrue("traps", mission.trapTypes.length >= 1);

		// creeps, and the premium upgrades each sold as a product
		Set<Class<?>> kinds = new HashSet<Class<?>>();
		int creeps = 0;
		// getPrototype throws ArrayIndexOutOfBoundsException past the last prototype, which ends
		// the scan.
		for (int i = 0;; i++) {
			BaseNode node;
			try {
				node = BaseNode.getPrototype(i);
			} catch (ArrayIndexOutOfBoundsException end) {
				break;
			}
			kinds.add(node.getClass());
			if (node instanceof MovingUnit)
				creeps++;
		}
		assertTrue("creeps", creeps >= 2);
		assertTrue(kinds.contains(EffectSprite.class) && kinds.contains(Catalog.class) && kinds.contains(LevelCarousel.class));
		// Prototype 235 must be a HintDialog. Items 1 and 2 must be on it and found in
		// LocaleTable.
		HintDialog upgradesPage = (HintDialog) BaseNode.getPrototype(235);
		for (int id = 1; id <= 2; id++)
			assertTrue("upgrade " + id, upgradesPage.hasItem(id) && LocaleTable.instance.findById(id) != null);

		// fonts the code asks for by index and by type
		for (int i = 0; i <= 8; i++)
			assertNotNull("font " + i, TextLayout2.getInstance(i));
		for (int type : new int[] {1, 2, 3, 4, 5, 6, 8})
			assertNotNull("font type " + type, ResourceIndex.lookup(type));

		// German: nls and nls_de match, and the game file then picks the German font set
		try {
			Locale.setDefault(Locale.GERMAN);
			Platform.init();
			BaseNode.loadPrototypes("game");
			assertEquals("de", GameScreen.getLanguage());
			// Under German, font type 1 resolves to font 3; after English is restored, it resolves
			// to font 1.
			assertSame(TextLayout2.getInstance(3), ResourceIndex.lookup(1));
		} finally {
			Locale.setDefault(Locale.ENGLISH);
			Platform.init();
			BaseNode.loadPrototypes("game");
		}
		assertSame(TextLayout2.getInstance(1), ResourceIndex.lookup(1));
	}
}
