package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

/**
 * The mission: the map of one Level, its waves, the towers, traps and maze blocks the player
 * builds, and the in-mission overlays. Prototype type 18; the "game" file holds exactly one.
 */
public final class MissionScreen extends AbstractGameScreen
{
	public static MissionScreen instance;

	Level[] levels;
	Unit[] buildingTypes;
	Enemy[] trapTypes;
	TileTable gameData;

	public MissionScreen()
	{
		instance = this;
	}

	/**
	 * Body of the MissionScreen prototype (type 18) in the "game" file. Big-endian, read with
	 * ByteReader; "objref" is a short index into the file's prototype array (any position, earlier
	 * or later than this body). No bits of the shared bit table are consumed. Fields in order:
	 * <ol>
	 * <li>short levelCount, then levelCount x objref Level (type 19): the levels, one pager page
	 * each, in play order; level i gets index i (its slot in the saved scores and stars).</li>
	 * <li>short towerCount, then towerCount x objref Unit (type 24): the tower types, in toolbar
	 * order; tower type i is bit i of unlockedMask and of the saved building masks.</li>
	 * <li>short trapCount, then trapCount x objref Enemy (type 33 or 34): the trap types, shown in
	 * the toolbar after the towers (may be 0).</li>
	 * <li>objref TileTable (type 37): the tile table the maze and walls are drawn with.</li>
	 * </ol>
	 * Example with one level at index 20, one tower at 30, no traps and the tile table at 40:
	 * 00 01 00 14 | 00 01 00 1E | 00 00 | 00 28.
	 */
	@Override
	public final void read(ByteReader reader)
	{
		// Set here, while "game" loads: load step 6 reads instance.levels.
		instance = this;
		int n = reader.readShort();
		levels = new Level[n];
		for (int i = 0; i < n; i++)
		{
			levels[i] = (Level)reader.readObject();
			levels[i].mapId = i;
		}
		n = reader.readShort();
		buildingTypes = new Unit[n];
		for (int i = 0; i < n; i++)
			buildingTypes[i] = (Unit)reader.readObject();
		n = reader.readShort();
		trapTypes = new Enemy[n];
		for (int i = 0; i < n; i++)
			trapTypes[i] = (Enemy)reader.readObject();
		gameData = (TileTable)reader.readObject();
	}
}
