/*
 * Runs one mission. read() loads the levels, tower types, trap types and tile table.
 * enterMission() and resetSession() go through startLevel(), which loads the map and resets score,
 * health, money and the block allowance. The phase moves from intro to build, then alternates
 * build and wave, then ends; resumeGame(), the WAVE toolbar slot, endWave() (called once the map
 * is no longer busy) and endMission() drive it. Actors live in a doubly linked list walked by
 * onFrame(). Each tick they are reindexed into a SpatialIndex for queries and pair finding, and
 * removed actors are recycled only at tick end. Toolbar events go to build(), whose results
 * saveWaveState() snapshots and reloadState() restores.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

/**
 * The mission: the map of one Level, its waves, the towers, traps and maze blocks the player
 * builds, and the in-mission overlays. Prototype type 18; the "game" file holds exactly one.
 */
public final class MissionScreen extends AbstractGameScreen
{
	/**
	 * Both the constructor and read() overwrite this, so it holds the most recent MissionScreen
	 * made or read.
	 */
	public static MissionScreen instance;
	/** Game ticks since the mission screen was made; entities time themselves by it. */
	public static int tickCount;
	/** Origin of the view on the map, 16.16 pixels. */
	public static int scrollX, scrollY;
	/** The view size in pixels. */
	public static int screenWidth, screenHeight;
	/** The level being played. */
	public static Level map;
	/** Bit i: buildingTypes[i] was built in this mission. */
	public static int unlockedMask;

	private static final int LAYERS = 8;
	/**
	 * Static draw queues: pushEffect fills them during a tick, and drawAliens draws and empties
	 * them; onFrame also clears them at the start of each tick.
	 */
	private static ObjectList[] layers = new ObjectList[LAYERS];

	/**
	 * Phase only moves forward, except that endWave goes from WAVE back to BUILD and reloadState
	 * always sets BUILD.
	 */
	private static final int PHASE_INTRO = 0, PHASE_BUILD = 1, PHASE_WAVE = 2, PHASE_END = 3;
	// Toolbar slots: tower types are 0..15, trap types 16..31.
	private static final int SLOT_TRAP = 16, SLOT_BLOCK = 32, SLOT_UNBLOCK = 33, SLOT_UPGRADE = 34, SLOT_SELL = 35,
			SLOT_MENU = 36, SLOT_WAVE = 37;

	/**
	 * Filled by read(); each level's array index is also written into its mapId.
	 */
	Level[] levels;
	Unit[] buildingTypes;
	Trap[] trapTypes;
	TileTable gameData;

	/**
	 * Rebuilt from the actor list every tick, so queries see the positions after the latest
	 * refresh().
	 */
	private final SpatialIndex index = new SpatialIndex();
	/**
	 * Ends of the doubly linked actor list; isListed treats an actor as listed when it has a
	 * previous link or is the head.
	 */
	private Actor head, tail;
	/**
	 * Actors unlinked during a tick; flushRemoved() recycles them once the tick's list walks are
	 * done.
	 */
	private final ObjectList removed = new ObjectList(16);
	private final ObjectList query = new ObjectList(16);
	private Actor[] armActors = new Actor[8];
	/**
	 * Two ints per growing actor, the cell and then the due tick, so armData is kept at twice the
	 * length of armActors.
	 */
	private int[] armData = new int[16];
	private int armCount;
	private static final int ARM_TICKS = 10;
	private final TileBackground backdrop = new TileBackground();

	private Scene scene;
	private MetricsView hud;
	private MenuPanel toolbar;
	private MessageQueue messages;
	private IntroScreen announcer;
	private LevelIntroScreen dialogue;
	private TitleCard card;
	private InfoPanel infoPanel;
	private UnitInfoDialog infoDialog;
	private PauseMenu pauseMenu;
	private Button menuButton, waveButton;
	/**
	 * Panels shown now, in column order. allPanels keeps every panel ever made so that detached
	 * ones can be reused.
	 */
	private Effect[] panels = new Effect[4];
	private int panelCount;
	private final ObjectList allPanels = new ObjectList(4);

	private int mode, levelIndex, phase;
	/**
	 * build() refuses a maze block once map.getKillCount() reaches blockAllowance, and the HUD
	 * shows the difference between the two.
	 */
	private int score, health, money, blockAllowance, techMask;
	private int selectedCell = -1;
	// Per cell: the tower type (0..) or trap type (SLOT_TRAP+j) built there, -1 if none.
	private int[] cellTypes;
	/**
	 * Pointer position and scroll at the last press, used to tell a drag from a tap and to scroll
	 * relative to the press.
	 */
	private int pressX, pressY, pressScrollX, pressScrollY;
	private boolean mapPressed, dragged;

	// The state at the start of the current wave, for "retry wave".
	private int savedScore, savedHealth, savedMoney, savedAllowance, savedWave;
	/**
	 * Grown to the cell count by saveWaveState and never shrunk; only the first savedCount entries
	 * count. An entry of 0xFF marks a maze block. Otherwise bits 0–7 hold the type. For a tower,
	 * bits 8–15 hold the frame index and bits 16 and up the hit count; for a trap, bits 8 and up
	 * hold the counter.
	 */
	private int[] savedCells = new int[0];
	private int[] savedData = new int[0];
	private int savedCount;

	public MissionScreen()
	{
		// Layers are static, so every new screen recreates all eight and replaces those of any
		// earlier screen.
		instance = this;
		setTitle("/mission");
		for (int i = 0; i < LAYERS; i++)
			layers[i] = new ObjectList(32);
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
	 * <li>short trapCount, then trapCount x objref Trap (type 33 or 34): the trap types, shown in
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
			// mapId ties each level to its slot in the saved scores and stars.
			levels[i].mapId = i;
		}
		n = reader.readShort();
		buildingTypes = new Unit[n];
		for (int i = 0; i < n; i++)
			buildingTypes[i] = (Unit)reader.readObject();
		n = reader.readShort();
		trapTypes = new Trap[n];
		for (int i = 0; i < n; i++)
			trapTypes[i] = (Trap)reader.readObject();
		gameData = (TileTable)reader.readObject();
	}

	/* The level. */

	/**
	 * Loads level idx onto the map and starts its dialogue. Mode 1 (the first level) shows the
	 * block and tower help when the dialogue ends.
	 */
	public final void enterMission(int mode, int idx)
	{
		this.mode = mode;
		this.levelIndex = idx;
		// The tech mask is taken from HintDialog.unlockMask before the level is built.
		setAvailableTech(HintDialog.unlockMask);
		startLevel(true);
	}

	private void startLevel(boolean withDialogue)
	{
		// Must run first: clearEntities reads the scene's children, and the rest of the method
		// uses messages, hud and announcer.
		ensureScene();
		// Actors of the previous attempt go before the map is reloaded.
		clearEntities();
		map = levels[levelIndex];
		map.load(backdrop);
		// One entry per map cell, all set to -1, meaning nothing built.
		cellTypes = new int[map.width * map.height];
		for (int i = 0; i < cellTypes.length; i++)
			cellTypes[i] = -1;
		unlockedMask = 0;
		score = 0;
		health = map.getMaxHealth();
		money = map.getStartGold();
		Spawner first = map.currentWave();
		// Example: getBonusGold() 5 and a first wave with delay 3 give 8 blocks. With no current
		// wave, only the bonus counts.
		blockAllowance = map.getBonusGold() + (first != null ? first.delay : 0);
		selectedCell = -1;
		scrollX = scrollY = 0;
		// With the scroll zeroed, clampScroll centres a map that is smaller than the view.
		clampScroll();
		closeOverlays();
		messages.reset();
		hud.resetSeries();
		announcer.restart();
		announcer.finishAll();
		// Snapshot taken before anything is built, so a retry before the first wave restores an
		// empty map.
		saveWaveState();
		phase = PHASE_INTRO;
		// Restarts pass false, skip the dialogue and go straight to resumeGame().
		IdStringTable timeline = withDialogue ? map.timeline : null;
		if (timeline != null && timeline.ids.length > 0)
		{
			dialogue.begin(timeline.ids, timeline.values, timeline.ids.length);
			addScreen(dialogue);
		}
		else
			resumeGame();
		refreshToolbar();
	}

	/** Ends the dialogue: the player builds until he starts the first wave. */
	public final void resumeGame()
	{
		// Only the intro phase moves on, so a second call, for example from the dialogue after a
		// restart, does nothing.
		if (phase != PHASE_INTRO)
			return;
		phase = PHASE_BUILD;
		if (mode == 1)
		{
			messages.addText("Tap an open cell to build a maze block");
			messages.addText("Tap a block to build a tower on it");
		}
		dialogue.detach();
		refreshToolbar();
	}

	private void startWave()
	{
		// Only the build phase can start a wave; a tap on WAVE at any other time is ignored.
		if (phase != PHASE_BUILD)
			return;
		// Snapshot taken before map.startWave, so a retry restores the build state just before
		// this wave.
		saveWaveState();
		Spawner wave = map.currentWave();
		announcer.restart();
		// Falls back to a one-based number: wave index 0 shows "WAVE 1".
		announcer.addText(wave.label != null ? wave.label : "WAVE " + (map.getWaveIndex() + 1), 0, 0);
		announcer.enter(false);
		map.startWave();
		phase = PHASE_WAVE;
		// Actors get onPause here, and then onResume followed by onRoundEnd in endWave, so the
		// calls always pair up.
		for (Actor a = head; a != null; a = a.next)
			a.onPause();
		refreshToolbar();
	}

	private void endWave()
	{
		for (Actor a = head; a != null; a = a.next)
		{
			a.onResume();
			a.onRoundEnd();
		}
		// After the last wave the mission is won, and no nextWave or build phase follows.
		if (!map.hasNextWave())
		{
			endMission(true);
			return;
		}
		map.nextWave();
		phase = PHASE_BUILD;
		announcer.restart();
		announcer.addText("WAVE CLEARED", 0, 0);
		Spawner wave = map.currentWave();
		if (wave.delay > 0)
		{
			// The wave's extra blocks are granted as the announcer shows them.
			mojo.TextBuilder tb = Gfx.textBuffer;
			tb.clear();
			// With a delay of 3, the text reads "+3 BLOCKS".
			tb.appendNullable("+", 0).appendInt(wave.delay).appendNullable(" BLOCKS", 0);
			announcer.addFrame(tb, 3, wave.delay);
		}
		announcer.enter(false);
		refreshToolbar();
	}

	/**
	 * Won: after the last wave with no creeps left; lost: at health 0. The pager records the
	 * result at once (stars are the health left), the end card waits for a tap.
	 */
	private void endMission(boolean success)
	{
		// onDamage can call this again on later hits; the guard makes every call after the first
		// do nothing.
		if (phase == PHASE_END)
			return;
		phase = PHASE_END;
		announcer.finishAll();
		closeOverlays();
		// Stars are the health left on a win and 0 on a loss; with 7 health left, stars is 7.
		int stars = success ? health : 0;
		// The pager records the result here, before the player taps the card.
		GameScreen.instance.recordLevelResult(success, score, stars, money);
		card.show(success ? "MISSION COMPLETE" : "MISSION FAILED", success, map.rating(stars));
		addScreen(card);
		refreshToolbar();
	}

	/** A creep reached a base. */
	public final void onDamage(MovingUnit unit, int damage)
	{
		if (phase == PHASE_END)
			return;
		// Health is clamped at zero: with 3 health and 5 damage it becomes 0 and the mission
		// fails.
		health = Math.max(health - damage, 0);
		if (health == 0)
			endMission(false);
	}

	/** Adds to the score and the money. */
	public final void applyDelta(int scoreDelta, int moneyDelta)
	{
		score += scoreDelta;
		money += moneyDelta;
	}

	/** Adds maze blocks to the allowance. */
	public final void adjustPower(int blocks)
	{
		blockAllowance += blocks;
	}

	public final void setAvailableTech(int mask)
	{
		techMask = mask;
		refreshToolbar();
	}

	public final boolean isWaveRunning()
	{
		// Also true in the build phase while the map is still busy, which keeps REMOVE off the
		// toolbar and stops unblocking.
		return phase == PHASE_WAVE || (map != null && map.isBusy());
	}

	/* Pause menu actions. */

	/** Quits to the level pager. */
	public final void endFrame()
	{
		clearEntities();
		closeOverlays();
		// Forcing PHASE_END makes later damage, end calls and toolbar builds do nothing.
		phase = PHASE_END;
		GameMain.game.setScreen(GameScreen.instance);
	}

	/** Restarts the level. */
	public final void resetSession()
	{
		startLevel(false);
	}

	/** Puts the mission back as it was when the last wave was started (or the level began). */
	public final void reloadState()
	{
		clearEntities();
		announcer.restart();
		announcer.finishAll();
		// map.load resets the level, and addProgress is then given the saved wave index.
		map.load(backdrop);
		map.addProgress(savedWave);
		score = savedScore;
		health = savedHealth;
		money = savedMoney;
		blockAllowance = savedAllowance;
		// cellTypes is rebuilt only from the snapshot, so anything built after it is dropped.
		for (int i = 0; i < cellTypes.length; i++)
			cellTypes[i] = -1;
		for (int i = 0; i < savedCount; i++)
		{
			int cell = savedCells[i];
			int data = savedData[i];
			// Example: data 0x00020301 is tower type 1 with frame index 3 and hit count 2. Type 17
			// is trapTypes[1], restarted at data >>> 8.
			int type = data & 0xFF;
			// Blocks are only marked; their cellTypes entry stays -1. A block's entry comes before
			// the tower on it, so the block exists before placeTower.
			if (type == 0xFF)
			{
				map.markTile(cell);
				continue;
			}
			if (type >= SLOT_TRAP)
			{
				Trap trap = map.placeBuilding(cell, trapTypes[type - SLOT_TRAP]);
				trap.restartAt(data >>> 8);
			}
			else
			{
				Unit tower = map.placeTower(cell, buildingTypes[type]);
				tower.resume((data >>> 8) & 0xFF, data >>> 16);
			}
			cellTypes[cell] = type;
		}
		closeOverlays();
		selectedCell = -1;
		// Always ends in the build phase, with nothing selected.
		phase = PHASE_BUILD;
		refreshToolbar();
	}

	private void saveWaveState()
	{
		savedScore = score;
		savedHealth = health;
		savedMoney = money;
		savedAllowance = blockAllowance;
		savedWave = map.getWaveIndex();
		int n = cellTypes.length;
		// Arrays only grow; after a smaller map, the larger arrays are reused.
		if (savedCells.length < n)
		{
			savedCells = new int[n];
			savedData = new int[n];
		}
		savedCount = 0;
		for (int cell = 0; cell < n; cell++)
		{
			int data = -1;
			// Tile flag 0x08 is what cellUse treats as a maze block. Its 0xFF entry is written
			// before any tower entry for the same cell, so one cell can take two entries.
			if ((map.getTileFlags(cell) & 0x08) != 0)
			{
				savedCells[savedCount] = cell;
				savedData[savedCount++] = 0xFF;
			}
			Unit tower = map.getTower(cell);
			Trap trap = map.getBuilding(cell);
			// Example: type 2 at frame 1 with 5 hits packs to 2 | 1 << 8 | 5 << 16 = 0x00050102.
			// The frame index must fit in 8 bits.
			if (tower != null && cellTypes[cell] >= 0)
				data = cellTypes[cell] | tower.getFrameIndex() << 8 | tower.getHitCount() << 16;
			else if (trap != null && cellTypes[cell] >= SLOT_TRAP)
				data = cellTypes[cell] | trap.getCounter() << 8;
			if (data != -1)
			{
				savedCells[savedCount] = cell;
				savedData[savedCount++] = data;
			}
		}
	}

	/* Entities. */

	/** Adds an actor at the head of the list: it is first updated on the next tick. */
	public final void addEntity(Actor a)
	{
		// previous is cleared first because isListed reads it; a new head must not look listed by
		// a stale link.
		a.previous = null;
		a.next = head;
		if (head != null)
			head.previous = a;
		else
			tail = a;
		head = a;
		// spawn stamps spawnTime with the current tick, then calls onSpawn.
		spawn(a);
	}

	/** Adds an actor at the end of the list: it is updated in the tick that adds it. */
	public final void addEntityLast(Actor a)
	{
		a.next = null;
		a.previous = tail;
		if (tail != null)
			tail.next = a;
		else
			head = a;
		tail = a;
		spawn(a);
	}

	private void spawn(Actor a)
	{
		a.bucketCode = -1;
		a.spawnTime = tickCount;
		a.onSpawn();
	}

	private boolean isListed(Actor a)
	{
		// The head has no previous link, so it is matched by identity. A removed actor has
		// previous null and is not the head.
		return a.previous != null || head == a;
	}

	/**
	 * Takes an actor off the list at once; it is recycled at the end of the tick. Its next link is
	 * kept, so a walk of the list that is at this actor goes on.
	 */
	public final void removeEntity(Actor a)
	{
		// The guard makes removing an actor twice, or one never added, do nothing.
		if (!isListed(a))
			return;
		if (a.previous != null)
			a.previous.next = a.next;
		else
			head = a.next;
		if (a.next != null)
			a.next.previous = a.previous;
		else
			tail = a.previous;
		a.previous = null;
		index.remove(a);
		a.onRemove();
		// Queued rather than recycled, because the list walk that called this may still hold the
		// actor.
		removed.add(a);
	}

	private void clearEntities()
	{
		// Growing actors are dropped so that armGrown never arms an actor that was removed.
		for (int i = 0; i < armCount; i++)
			armActors[i] = null;
		armCount = 0;
		// Removing the head each time empties the list; flushRemoved then recycles everything at
		// once.
		while (head != null)
			removeEntity(head);
		flushRemoved();
		index.clear();
		for (int i = 0; i < LAYERS; i++)
			layers[i].clear();
		for (int i = 0; i < panelCount; i++)
		{
			panels[i].detach();
			panels[i] = null;
		}
		panelCount = 0;
		// A flash of a removed fade stays no longer.
		for (int i = scene.getChildCount() - 1; i >= 0; i--)
			if (scene.getChild(i) instanceof ScreenFill)
				scene.getChild(i).detach();
	}

	private void flushRemoved()
	{
		for (int i = 0, n = removed.getSize(); i < n; i++)
		{
			Actor a = (Actor)removed.get(i);
			// next is cleared only now, after the tick's walks. An actor added back after removal
			// is listed again and is not recycled.
			a.next = null;
			if (!isListed(a))
				a.recycle();
		}
		removed.clear();
	}

	/** The actors of the given kind whose bounds meet the rectangle (map pixels). */
	public final void queryEntities(ObjectList out, int mask, int x0, int y0, int x1, int y1)
	{
		// Matching by mask and rectangle happens inside the index, which holds only what the last
		// onFrame inserted.
		index.queryRect(out, mask, x0, y0, x1, y1);
	}

	/** Every listed actor of the given kind. */
	public final void collectSelected(ObjectList out, int mask)
	{
		// Walks the live list, so unlike queryEntities it sees actors added since the last
		// reindex.
		for (Actor a = head; a != null; a = a.next)
			if ((a.collisionMask & mask) != 0)
				out.add(a);
	}

	/** Queues an entity to be drawn this frame in a layer (0 at the bottom). */
	public static void pushEffect(Entity e, int layer)
	{
		// The layer is clamped into 0..7: -1 goes to layer 0, 9 to layer 7.
		layers[Math.max(0, Math.min(layer, LAYERS - 1))].add(e);
	}

	public static void pushSpriteEffect(Entity e, int layer)
	{
		pushEffect(e, layer);
	}

	/** Plays one of count sounds from base when the sprite is in view. */
	public static void pushEffectAt(PageTurnSprite s, int base, int count)
	{
		if (s.isOnScreen())
			Gfx.playRandomSound(base, count);
	}

	/** Plays a sound at a sprite in view; -1 plays none. */
	public static void attachEffect(PageTurnSprite s, int soundId)
	{
		if (soundId != -1 && s.isOnScreen())
			Gfx.playSound(soundId);
	}

	public static void vibrateFor(PageTurnSprite s, int soundId)
	{
		attachEffect(s, soundId);
	}

	/** The click of a control in the mission. */
	public static void playFeedback()
	{
		GameMain.game.playClick();
	}

	/** Opens the premium upgrades at the item of a tier. */
	public static void showHint(int tier)
	{
		// The dialog is the prototype instance at index 235; its item is selected before it is
		// pushed.
		HintDialog h = (HintDialog)BaseNode.getPrototype(235);
		h.selectItemById(tier);
		GameMain.game.pushScreen(h);
	}

	/* The frame. */

	@Override
	public final void onFrame()
	{
		// Nothing ticks before a level has been loaded.
		if (map == null)
			return;
		tickCount++;
		for (int i = 0; i < LAYERS; i++)
			layers[i].clear();
		// The map updates before the actors, so they see this tick's map state.
		map.update();
		for (Actor a = head; a != null; a = a.next)
			if (isListed(a))
				a.update();
		// The index is rebuilt after all updates and holds only actors still listed.
		index.clear();
		for (Actor a = head; a != null; a = a.next)
		{
			a.refresh();
			index.insert(a);
		}
		// Pairs are found only after every actor is inserted, so each pair is seen with both
		// positions refreshed.
		index.findPairs();
		// Actors removed by collisions are recycled here, at the end of the tick.
		flushRemoved();
		// Growing towers and traps are armed after removals, so one sold this tick stays unarmed.
		armGrown();
		scene.onFocusLost();
		// The wave ends on the first tick the map is no longer busy.
		if (phase == PHASE_WAVE && !map.isBusy())
			endWave();
		updateHud();
	}

	@Override
	protected final void drawAliens()
	{
		if (map == null)
			return;
		// The backdrop is drawn before the offset is set, so it is not moved by the map scroll.
		backdrop.scroll();
		backdrop.draw();
		// The scroll is 16.16 like the map and actor coordinates, so the offset is simply its
		// negative.
		mojo.GlRenderer.instance.setOffset(-scrollX, -scrollY);
		map.draw();
		for (Actor a = head; a != null; a = a.next)
			a.draw();
		for (int i = 0; i < LAYERS; i++)
		{
			ObjectList layer = layers[i];
			// Layered entities draw through update(), bottom layer first, and each layer is
			// emptied after drawing.
			for (int k = 0, n = layer.getSize(); k < n; k++)
				((Entity)layer.get(k)).update();
			layer.clear();
		}
		mojo.GlRenderer.instance.resetOffset();
	}

	private void updateHud()
	{
		hud.setScore(score);
		hud.setHealth(health);
		hud.setMoney(money);
		// The HUD shows the blocks still available: the allowance less map.getKillCount().
		hud.setAllowance(blockAllowance - map.getKillCount());
		// Clamped after the last wave: with 5 waves and index 5, the HUD shows 5/5.
		hud.setWave(Math.min(map.getWaveIndex() + 1, map.getWaveCount()), map.getWaveCount());
	}

	@Override
	protected final void initScene()
	{
		ensureScene();
		setScene(scene);
	}

	private void ensureScene()
	{
		// Built once; later calls and initScene reuse the same widgets.
		if (scene != null)
			return;
		screenWidth = GameMain.screenWidth;
		screenHeight = GameMain.screenHeight;
		scene = new Scene();
		scene.setBounds(0, 0, screenWidth, screenHeight);
		hud = new MetricsView();
		hud.init();
		scene.addChild(hud);
		messages = new MessageQueue();
		// The message area leaves 76 px plus 56 px of the height free for other widgets.
		messages.setBounds(8, 48, screenWidth / 2, screenHeight - 76 - 56);
		scene.addChild(messages);
		toolbar = new MenuPanel();
		toolbar.setListener(this);
		scene.addChild(toolbar);
		announcer = new IntroScreen();
		scene.addChild(announcer);
		dialogue = new LevelIntroScreen();
		card = new TitleCard();
		infoPanel = new InfoPanel();
		infoDialog = new UnitInfoDialog();
		menuButton = new Button();
		menuButton.setLabel(SLOT_MENU, -1, -1, "MENU", true);
		waveButton = new Button();
		waveButton.setLabel(SLOT_WAVE, -1, -1, "WAVE", true);
		Dialog2 pie = new Dialog2();
		pie.setSprite(GraphicsUtil.getFrame(52));
		pie.setColor(0x80000000);
		pie.buildMeshes();
		Effect.overlay = pie;
	}

	/** The mission places its widgets itself: the scene is not laid out. */
	@Override
	public final void onResize(int width, int height)
	{
		GameMain.instance.configureViewport();
		if (aliens != null)
			TileBackground.buildBuffer();
	}

	private void closeOverlays()
	{
		infoPanel.close();
		infoDialog.dismiss();
		dialogue.detach();
		card.detach();
	}

	/** Adds an overlay widget on top of the mission. */
	public final void addScreen(Widget w)
	{
		ensureScene();
		// A widget already in the scene is left in place; otherwise it is detached from any other
		// parent first.
		if (w.getParent() == scene)
			return;
		w.detach();
		scene.addChild(w);
	}

	/** Shows a message line. */
	public final void showText(mojo.TextBuilder text)
	{
		messages.addImage(text);
	}

	/** The button of a charging tower, in a column at the right edge; panels are reused. */
	public final Effect obtainUnitPanel()
	{
		Effect e = null;
		// The first panel with no parent is reused; a new one is made only when all panels are
		// shown.
		for (int i = 0, n = allPanels.getSize(); i < n && e == null; i++)
			if (!((Effect)allPanels.get(i)).hasParent())
				e = (Effect)allPanels.get(i);
		if (e == null)
		{
			e = new Effect();
			e.setFocusable(true);
			e.setListener(this);
			allPanels.add(e);
		}
		if (panelCount == panels.length)
		{
			// The array doubles when full, for example from 4 to 8.
			Effect[] grown = new Effect[panelCount * 2];
			System.arraycopy(panels, 0, grown, 0, panelCount);
			panels = grown;
		}
		panels[panelCount++] = e;
		addScreen(e);
		layoutPanels();
		return e;
	}

	public final void releaseUnitPanel(Effect e)
	{
		e.detach();
		int k = 0;
		// Compaction keeps the order of the other panels, and the tail is nulled to drop stale
		// references.
		for (int i = 0; i < panelCount; i++)
			if (panels[i] != e)
				panels[k++] = panels[i];
		for (int i = k; i < panelCount; i++)
			panels[i] = null;
		panelCount = k;
		layoutPanels();
	}

	private void layoutPanels()
	{
		for (int i = 0; i < panelCount; i++)
			panels[i].setBounds(screenWidth - 96, 56 + i * 96, 88, 88);
	}

	/** A trap at the selected cell ran out: the toolbar shows the cell again. */
	public final void refreshIfSelected(int cell)
	{
		if (cell == selectedCell)
			refreshToolbar();
	}

	/* Input. */

	/** Back, MENU and the end card: after the mission, back to the pager; else the pause menu. */
	public final void handleBack()
	{
		// After the mission, back, MENU and the card tap all return to the pager instead of
		// pausing.
		if (phase == PHASE_END)
		{
			card.startFadeOut();
			clearEntities();
			GameMain.game.setScreen(GameScreen.instance);
			return;
		}
		if (pauseMenu == null)
		{
			// Made on first use and reused afterwards.
			pauseMenu = new PauseMenu();
			pauseMenu.setLabel("QUIT", null);
		}
		GameMain.game.pushScreen(pauseMenu);
	}

	@Override
	protected final void forwardToTarget()
	{
		handleBack();
	}

	@Override
	public final void onPointerDown(int x, int y)
	{
		super.onPointerDown(x, y);
		// A press counts for the map only before the end and when no scene widget is active.
		mapPressed = phase != PHASE_END && !scene.hasActive();
		dragged = false;
		pressX = x;
		pressY = y;
		pressScrollX = scrollX;
		pressScrollY = scrollY;
	}

	/** The pointer moves while down: a drag of the map scrolls it. */
	@Override
	public final void onPointerUp(int x, int y)
	{
		scene.onDrag(x, y);
		if (!mapPressed)
			return;
		// The threshold is a Manhattan distance: 10 px right and 7 down makes 17, which is a drag.
		// It stays a drag until the next press.
		if (!dragged && Math.abs(x - pressX) + Math.abs(y - pressY) > 16)
			dragged = true;
		if (dragged)
		{
			// A drag of 20 px to the right lowers scrollX by 20 << 16, so the map follows the
			// pointer.
			scrollX = pressScrollX - (x - pressX << 16);
			scrollY = pressScrollY - (y - pressY << 16);
			clampScroll();
		}
	}

	/** The pointer is released: a tap on the map selects its cell. */
	@Override
	public final void onPointerDrag(int x, int y)
	{
		scene.onRelease(x, y);
		// Screen coordinates become map pixels by adding the integer part of the 16.16 scroll.
		if (mapPressed && !dragged)
			tapMap(x + (scrollX >> 16), y + (scrollY >> 16));
		mapPressed = false;
	}

	private void clampScroll()
	{
		// The 76 px at the bottom of the screen are not part of the map view.
		int viewH = screenHeight - 76;
		int w = map.width * 60, h = map.height * 60;
		// A map narrower than the screen is centred at a negative scroll: screen 800 and 10 cells
		// (600 px) give scrollX = -100 << 16. Otherwise scrollX is clamped to 0..w - screenWidth.
		scrollX = w <= screenWidth ? -(screenWidth - w) / 2 << 16 : Math.max(0, Math.min(scrollX, w - screenWidth << 16));
		scrollY = h <= viewH ? -(viewH - h) / 2 << 16 : Math.max(0, Math.min(scrollY, h - viewH << 16));
	}

	/** A tap at map pixel (wx, wy): a creep shows its info, a cell is selected. */
	private void tapMap(int wx, int wy)
	{
		query.clear();
		// Only actors of mask 2 within 8 px of the tap are found, and only a listed MovingUnit
		// opens the info panel.
		index.queryRect(query, 2, wx - 8, wy - 8, wx + 8, wy + 8);
		for (int i = 0, n = query.getSize(); i < n; i++)
		{
			Object o = query.get(i);
			if (o instanceof MovingUnit && isListed((Actor)o))
			{
				infoPanel.setUnit((MovingUnit)o);
				infoPanel.layout();
				addScreen(infoPanel);
				return;
			}
		}
		// Negative map coordinates select no cell.
		int cell = wx < 0 || wy < 0 ? -1 : map.indexOf(wx / 60, wy / 60);
		// Tapping the selected cell again deselects it.
		selectedCell = cell == selectedCell ? -1 : cell;
		playFeedback();
		refreshToolbar();
	}

	/** What can be built at a cell: 1 a maze block, 2 a tower, 3 a trap, or 0 nothing. */
	private int cellUse(int cell)
	{
		int flags = map.getTileFlags(cell);
		// The order of checks matters: a cell with any 0x67 flag offers nothing, even when it also
		// has 0x08.
		if ((flags & 0x67) != 0)
			return 0;
		if ((flags & 0x08) != 0)
			return 2;
		if ((flags & 0x10) != 0)
			return 0;
		return 1;
	}

	/**
	 * Rebuilds the toolbar for the selected cell: a tower offers upgrade and sell, a trap sell, a
	 * maze block its towers and removal, an open cell a block and the traps.
	 */
	private void refreshToolbar()
	{
		// Returns early before ensureScene or before any level is loaded.
		if (toolbar == null || map == null)
			return;
		toolbar.reset();
		// During the intro and after the end, the toolbar stays empty; the WAVE button appears
		// only in the build phase.
		if (phase == PHASE_BUILD || phase == PHASE_WAVE)
		{
			toolbar.setLeftSlot(menuButton);
			if (phase == PHASE_BUILD)
				toolbar.setRightSlot(waveButton);
			if (selectedCell >= 0)
				fillToolbar(selectedCell);
		}
		toolbar.updateVisibility(money, techMask, 0);
		toolbar.open();
	}

	private void fillToolbar(int cell)
	{
		Unit tower = map.getTower(cell);
		Trap trap = map.getBuilding(cell);
		// A tower takes precedence over a trap, and both over the cell's own use.
		if (tower != null)
		{
			toolbar.setTitle(tower.getName());
			if (tower.hasNextFrame())
				addPriced(SLOT_UPGRADE, "UPGRADE", tower.getNextFrameTicks(), 0);
			addPriced(SLOT_SELL, "SELL +" + tower.getTotalDuration(), 0, 0);
		}
		else if (trap != null)
		{
			toolbar.setTitle(trap.getTitle());
			addPriced(SLOT_SELL, "SELL +" + trap.getSellPrice(), 0, 0);
		}
		else if (cellUse(cell) == 1)
		{
			toolbar.setTitle("OPEN GROUND");
			addPriced(SLOT_BLOCK, "BLOCK", 0, 0);
			for (int j = 0; j < trapTypes.length; j++)
				addPriced(SLOT_TRAP + j, trapTypes[j].getTitle(), trapTypes[j].getPrice(), trapTypes[j].getFlagMask());
		}
		else if (cellUse(cell) == 2)
		{
			toolbar.setTitle("MAZE BLOCK");
			for (int i = 0; i < buildingTypes.length; i++)
				addPriced(i, buildingTypes[i].getName(), buildingTypes[i].getFirstFrameTicks(), buildingTypes[i].getFlags());
			// REMOVE is hidden while a wave runs or the map is busy, matching the check in
			// build().
			if (!isWaveRunning())
				addPriced(SLOT_UNBLOCK, "REMOVE", 0, 0);
		}
	}

	private void addPriced(int slot, String name, int price, int tech)
	{
		mojo.TextBuilder tb = Gfx.textBuffer;
		tb.clear();
		tb.appendNullable(name, 0);
		// A price of 0 shows no cost.
		if (price > 0)
			tb.appendNullable(" $", 0).appendInt(price);
		// The item is enabled only when the price is no more than the money; the price and tech
		// mask go on the button.
		Button b = toolbar.addIconItem(slot, -1, -1, tb, price <= money);
		b.extra = price;
		b.count = tech;
		b.flags = 0;
	}

	@Override
	public final void onEvent(int code, Object source, Object data)
	{
		// Any Effect source is a unit panel: the tap finishes it and nothing else is done.
		if (source instanceof Effect)
		{
			playFeedback();
			((Effect)source).finish();
			return;
		}
		if (source != toolbar)
		{
			super.onEvent(code, source, data);
			return;
		}
		playFeedback();
		if (code == SLOT_MENU)
		{
			handleBack();
			return;
		}
		if (code == SLOT_WAVE)
		{
			selectedCell = -1;
			startWave();
			return;
		}
		int cell = selectedCell;
		// With no cell selected or after the end, build actions do nothing.
		if (cell < 0 || phase == PHASE_END)
			return;
		build(cell, code);
		// Refreshed even when the build fails, so prices and enabled items follow the current
		// money.
		refreshToolbar();
	}

	/** Carries out a toolbar action at a cell, where the level allows it and money suffices. */
	final boolean build(int cell, int action)
	{
		Unit tower = map.getTower(cell);
		Trap trap = map.getBuilding(cell);
		switch (action)
		{
		case SLOT_BLOCK:
			// A block needs open ground with nothing on it, costs no money, and is limited by the
			// allowance and path checks below.
			if (cellUse(cell) != 1 || tower != null || trap != null)
				return false;
			if (map.getKillCount() >= blockAllowance)
			{
				messages.addText("No maze blocks left");
				return false;
			}
			if (!map.canBlockPath(cell))
			{
				messages.addText("The creeps' path must stay open");
				return false;
			}
			map.markTile(cell);
			return true;
		case SLOT_UNBLOCK:
			// A block can be removed only when no tower stands on it and no wave is running.
			if (cellUse(cell) != 2 || tower != null || isWaveRunning())
				return false;
			map.unmarkTile(cell);
			return true;
		case SLOT_UPGRADE:
			if (tower == null || !tower.hasNextFrame() || tower.getNextFrameTicks() > money)
				return false;
			// The upgrade cost is read again before advanceFrame, which may change the next price.
			money -= tower.getNextFrameTicks();
			tower.advanceFrame();
			return true;
		case SLOT_SELL:
			if (tower != null)
			{
				// Selling refunds getTotalDuration() for a tower and getSellPrice() for a trap, as
				// the toolbar labels show.
				money += tower.getTotalDuration();
				map.removeTower(cell);
			}
			else if (trap != null)
			{
				money += trap.getSellPrice();
				map.removeBuilding(cell);
			}
			else
				return false;
			cellTypes[cell] = -1;
			selectedCell = -1;
			return true;
		}
		// Actions 0..buildingTypes.length-1 are tower types; the fixed slots were already handled
		// by the switch.
		if (action < buildingTypes.length)
		{
			Unit type = buildingTypes[action];
			if (cellUse(cell) != 2 || tower != null)
				return false;
			// A locked type opens its info dialog instead of being built, and costs nothing.
			if (!type.hasFlag(techMask))
			{
				showTypeInfo(type.getName(), type.getLabel(), type.getFlags());
				return false;
			}
			if (type.getFirstFrameTicks() > money)
				return false;
			money -= type.getFirstFrameTicks();
			tower = map.placeTower(cell, type);
			arm(tower, cell);
			cellTypes[cell] = action;
			// Example: building tower type 3 sets bit 8 of unlockedMask.
			unlockedMask |= 1 << action;
			return true;
		}
		// Trap slots start at SLOT_TRAP: action 18 is trapTypes[2].
		int j = action - SLOT_TRAP;
		if (j >= 0 && j < trapTypes.length)
		{
			Trap type = trapTypes[j];
			if (cellUse(cell) != 1 || trap != null)
				return false;
			if (!type.hasFlag(techMask))
			{
				showTypeInfo(type.getTitle(), type.getSubtitle(), type.getFlagMask());
				return false;
			}
			if (type.getPrice() > money)
				return false;
			money -= type.getPrice();
			trap = map.placeBuilding(cell, type);
			arm(trap, cell);
			cellTypes[cell] = action;
			return true;
		}
		return false;
	}

	/** A new tower or trap grows in for ARM_TICKS ticks, then it is armed. */
	private void arm(Actor a, int cell)
	{
		if (armCount == armActors.length)
		{
			Actor[] actors = new Actor[armCount * 2];
			int[] data = new int[armCount * 4];
			System.arraycopy(armActors, 0, actors, 0, armCount);
			System.arraycopy(armData, 0, data, 0, armCount * 2);
			armActors = actors;
			armData = data;
		}
		armActors[armCount] = a;
		armData[armCount * 2] = cell;
		// Due ARM_TICKS ticks after placement: placed at tick 100, it is armed on the first
		// armGrown at tick 110 or later.
		armData[armCount * 2 + 1] = tickCount + ARM_TICKS;
		armCount++;
	}

	private void armGrown()
	{
		int kept = 0;
		// Entries are compacted in place: kept ones move to the front, and every old slot is
		// nulled first.
		for (int i = 0; i < armCount; i++)
		{
			Actor a = armActors[i];
			int cell = armData[i * 2], due = armData[i * 2 + 1];
			armActors[i] = null;
			if (tickCount < due)
			{
				armActors[kept] = a;
				armData[kept * 2] = cell;
				armData[kept * 2 + 1] = due;
				kept++;
			}
			// A tower or trap sold while it grew is gone from its cell: it stays unarmed.
			else if (map.getTower(cell) == a)
				((Unit)a).beginPhase();
			else if (map.getBuilding(cell) == a)
				((Trap)a).reset();
		}
		armCount = kept;
	}

	/** A locked type: its description, with the upgrade that unlocks it. */
	private void showTypeInfo(String name, String description, int tech)
	{
		infoDialog.show(null, name, description);
		// The lowest missing bit is shown as the tier: tech 0b0110 with techMask 0b0010 leaves
		// 0b0100, which is tier 2.
		int missing = tech & ~techMask;
		if (missing != 0)
			infoDialog.setUnlockTier(Integer.numberOfTrailingZeros(missing));
		infoDialog.layoutDialog();
		addScreen(infoDialog);
	}
}
