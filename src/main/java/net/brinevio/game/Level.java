package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.Sprite;

/**
 * Prepares and updates a level.
 */
public final class Level extends Actor
{
	// Resources and temp variables.
	
	static SpriteBatch effectPool=new SpriteBatch();
	static SpriteBatch bulletPool=new SpriteBatch();
	private static TileGrid flowField=new TileGrid();

	private static GridPathfinder pathFinder; private static Path searchBuffer=new Path(32);
	
	// Level info and layout.
	
	int mapId; String title,subtitle;
	int difficulty;
	
	private int maxHealth,bonusGold,startGold;
	
	IdStringTable timeline;
	
	private LevelRecord[] enemySpawns; private Spawner[] waves;
	private Spawn[] unitSpawns;
	
	public  int width,height; byte[] tileFlags;
	private int backgroundColor;
	private int backdropId,backdropIndex; private boolean dimmed;
	
	private int towerSlots,emptyCount;
	private int killCount;

	private Spawner activeWave; 
	private int waveIndex;
	
	private ScoreRecord mapData;
	private byte[] tileKinds;
	
	
	// Game map and grid.
	
	private byte[] tileState;
	private Actor[] tileObjects;
	private Unit selectedTower;
	
	private HomeBase[] units; 
	private StateSprite[] enemies;
	
	/* Actor implementation. */
	
	@Override
	public final void read(ByteReader reader)
	{
		// read main fields
		title=reader.readAscii(); subtitle=reader.readAscii();
		difficulty=reader.readShort();
		
		mapData=(ScoreRecord)reader.readObject();

		backdropId=reader.readShort();
		// -1 when the optional bit is absent.
		backdropIndex=reader.readBit()?reader.readShort():-1;
		dimmed=reader.readBoolean();
		// The alpha byte is forced to opaque whatever the stored value holds.
		backgroundColor=0xFF000000|reader.readInt();
		
		maxHealth=reader.readShort();
		bonusGold=reader.readShort();
		startGold=reader.readShort();
		
		// read timeline if set
		if (reader.readBit())
		{
			// Left null when the stream has no timeline.
			timeline=new IdStringTable();
			timeline.read(reader);
		}
		
		// read unit spawns
		int count=reader.readShort();
		// Each list is a short count followed by that many records. This order must match the
		// stream.
		unitSpawns=new Spawn[count];
		for (int i=0;i<count;i++)
		{
			Spawn spawn=new Spawn();
			spawn.read(reader);
			unitSpawns[i]=spawn;
		}
		
		// read enemy spawns
		count=reader.readShort();
		enemySpawns=new LevelRecord[count];
		for (int i=0;i<count;i++)
		{
			LevelRecord spawn=new LevelRecord();
			spawn.read(reader);
			enemySpawns[i]=spawn;
		}
		
		// read waves
		count=reader.readShort();
		waves=new Spawner[count];
		for (int i=0;i<count;i++)
		{
			Spawner wave=new Spawner();
			wave.read(reader);
			waves[i]=wave;
		}
	}
	
	/**
	 * Returns the maximum base HP.
	 *
	 * @return the base HP.
	 */
	public final int getMaxHealth()
	{
		return maxHealth;
	}
	/**
	 * Returns the bonus gold value.
	 *
	 * @return the bonus gold.
	 */
	public final int getBonusGold()
	{
		return bonusGold;
	}
	/**
	 * Returns the amount of gold the player starts with.
	 *
	 * @return the start gold.
	 */
	public final int getStartGold()
	{
		return startGold;
	}
	
	/**
	 * Returns the active units.
	 *
	 * @return the unit list.
	 */
	public final HomeBase[] getUnits()
	{
		return units;
	}
	/**
	 * Returns the active enemies.
	 *
	 * @return the enemy list.
	 */
	public final StateSprite[] getEnemies()
	{
		return enemies;
	}
	
	/**
	 * Determines the map rating for this level.
	 *
	 * @param score the map score.
	 *
	 * @return the map rating.
	 */
	public final int rating(int score)
	{
		// return map rating
		int rating=0,fat=maxHealth;
		// With maxHealth 20: a score of 20 gives 3, 11 to 19 give 2, 1 to 10 give 1, and 0 or less
		// gives 0. fat/2 is integer division, so 21 halves to 10.
		if (score==fat)
		{
			// perfect clear
			rating=3;
		}
		else
		if (score>fat/2)
		{
			// good clear
			rating=2;
		}
		else
		if (score>0)
		{
			// weak clear
			rating=1;
		}
		return rating;
	}
	/**
	 * Returns the current wave.
	 *
	 * @return the wave id.
	 */
	public final int getWaveIndex()
	{
		return waveIndex;
	}
	/**
	 * Returns the number of waves.
	 *
	 * @return the wave count.
	 */
	public final int getWaveCount()
	{
		return waves.length;
	}
	
	/**
	 * Determines the total number of enemies to spawn.
	 *
	 * @return the enemy count.
	 */
	public final int countEnemies()
	{
		// Sums the path node counts of every group of every wave.
		int count=0;
		// count all enemies
		for (int i=0;i<waves.length;i++)
		{
			Spawner wave=waves[i];
			int sum=0;
			for (int k=0;k<wave.groups.length;k++)
			{
				Group group=wave.groups[k];
				int nodes=0;
				for (int j=0;j<group.paths.length;j++)
				{
					nodes+=group.paths[j].getTotalCount();
				}
				sum+=nodes;
			}
			count+=sum;
		}
		return count;
	}
	/**
	 * This function is used to load levels.
	 *
	 * @param backdrop the backdrop to set up.
	 */
	public final void load(TileBackground backdrop)
	{
		// Grid arrays are allocated on the first load only. Later loads reuse them and rewrite
		// every cell below.
		if (tileState==null)
		{
			// load tile data
			width=mapData.index;
			height=mapData.count;
			tileKinds=mapData.payload;

			// prepare game data
			int count=width*height;
			tileState=new byte[count];
			tileFlags=new byte[count];
			tileObjects=new Actor[count];
			// count tile kinds
			int s0,s2,s3,s4; s0=s2=s3=s4=0;
			for (int i=0;i<count;i++)
			{
				switch (tileKinds[i])
				{
				case 0:
					s0++;
					break;
				case 2:
					s2++;
					break;
				case 3:
					s3++;
					break;
				case 4:
				case 5:
					s4++;
					break;
				}
			}
			towerSlots=s4;
			emptyCount=s0;
			// The units and enemies arrays are sized so that every kind 2 and kind 3 cell has
			// exactly one slot.
			units=new HomeBase[s2];
			enemies=new StateSprite[s3];
		}
		
		// setup stuff
		backdrop.setTextures(backdropId,backdropIndex,dimmed);

		// Bonus gold plus empty cells plus the delay of every wave.
		int flowCap=bonusGold+emptyCount;
		for (int i=0;i<waves.length;i++) flowCap+=waves[i].delay;
		flowField.setup(this,backgroundColor,flowCap);
		
		effectPool.useFrame(0); effectPool.reserve(0x96);
		// The pool reserves one sprite per kind 4 or 5 cell, matching the addSprite calls below.
		bulletPool.useFrame(0x31); bulletPool.reserve(towerSlots);
		Sprite flowers=Sprite.getSprite(0x31);
		int maxIndex=flowers.getFrameCount()-1;
		
		// activate bits
		int count=width*height;
		for (int i=0;i<count;i++)
		{
			// tileObjects and tileFlags are rebuilt from the tile kinds, so flags from an earlier
			// load do not carry over.
			tileObjects[i]=null;
			byte tile=tileKinds[i];
			int flags=0,state;
			// set tile state and flags
			switch (tile)
			{
			case 0:
				// Kind 0 cells are blocked for pathing (-1) and carry flag 0x10, so isOccupied and
				// neighborMask count them.
				state=-1; flags=0x10; flowField.assignCell(i);
				break;
			case 1:
				state=8;
				break;
			case 4:
			case 5:
				// add decoration sprite
				int id=tile-4,index=flowers.getQuadFrame(MathUtil.randomBelow(maxIndex));
				// Cells are 60 units wide and sprites sit at the cell centre. Example: width 5, i
				// 7 gives column 2, row 1, and x 150, y 90.
				int x=(i%width)*0x3C+0x1E,y=(i/width)*0x3C+0x1E;
				bulletPool.addSprite(x,y,id,backgroundColor,index);
				flags=4; state=0;
				break;
			default:
				state=0;
				break;
			}
			tileState[i]=(byte)state;
			tileFlags[i]=(byte)flags;
		}
		
		// build flow field
		flowField.refreshAllCells();
		
		// index path map
		if (pathFinder==null) pathFinder=new GridPathfinder();
		
		// Runs after the loop so the path finder is given the finished tileState.
		pathFinder.setWidth(width); pathFinder.setHeight(height);
		pathFinder.setTerrain(tileState);
		pathFinder.prepare();
		
		// spawn enemies and units
		selectedTower=null;
		// slot0 and slot1 hand out unitSpawns and enemySpawns in row-major cell order.
		int slot0,slot1; slot0=slot1=0;
		for (int i=0;i<count;i++)
		{
			byte tile=tileKinds[i];
			if (tile==3)
			{
				// initialize enemy
				int moverFigure=147,pathColor=-1;
				StateSprite instance=(StateSprite)BaseNode.getPrototype(0xA0);
				// If there are fewer enemy records than kind 3 cells, the rest use prototype 0xA0
				// with mover figure 147 and path colour -1.
				if (slot1<enemySpawns.length)
				{
					LevelRecord spawner=enemySpawns[slot1];
					pathColor=spawner.pathColor; moverFigure=spawner.moverFigure; 
					instance=(StateSprite)BaseNode.getPrototype(spawner.protoId);
				}
				StateSprite enemy=(StateSprite)instance.duplicate();
				enemies[slot1]=enemy;
				int col=i%width,row=i/width;
				enemy.pathId=i; enemy.delay=slot1;
				enemy.start(col,row,pathColor,moverFigure);
				MissionScreen.instance.addEntity(enemy);
				// Claims the 3x3 block around the enemy. Cells outside the grid are skipped by
				// markEnemy.
				markEnemy(enemy,col,row,0,-1);
				markEnemy(enemy,col,row,0,0);
				markEnemy(enemy,col,row,0,1);
				markEnemy(enemy,col,row,-1,-1);
				markEnemy(enemy,col,row,-1,0);
				markEnemy(enemy,col,row,-1,1);
				markEnemy(enemy,col,row,1,-1);
				markEnemy(enemy,col,row,1,0);
				markEnemy(enemy,col,row,1,1);
				slot1++;
			}
			else
			if (tile==2)
			{
				// initialize unit
				int direction=0;
				HomeBase instance=(HomeBase)BaseNode.getPrototype(0x8E);
				// If there are fewer unit records than kind 2 cells, the rest use prototype 0x8E
				// with direction 0.
				if (slot0<unitSpawns.length)
				{
					Spawn spawner=unitSpawns[slot0];
					direction=spawner.direction;
					instance=(HomeBase)BaseNode.getPrototype(spawner.typeId);
				}
				HomeBase unit=(HomeBase)instance.duplicate();
				units[slot0]=unit;
				int col=i%width,row=i/width;
				unit.cellIndex=i; unit.start(col,row,direction);
				MissionScreen.instance.addEntity(unit);
				tileObjects[i]=unit;
				tileFlags[i]|=0x01;
				slot0++;
			}
		}
		
		for (int i=0;i<enemies.length;i++)
		{
			// called once per enemy
			StateSprite.noop();
		}
		
		// init timers
		killCount=0; activeWave=null; waveIndex=0;
	}
	
	/**
	 * Advances the wave index by the specified amount.
	 *
	 * @param progress the progress amount.
	 */
	public final void addProgress(int progress)
	{
		waveIndex+=progress;
	}
	
	/**
	 * Returns the unit at the specified position.
	 *
	 * @param cell the cell.
	 *
	 * @return the unit.
	 */
	public final HomeBase getUnitAt(int cell)
	{
		// Flag 0x01 means tileObjects holds a unit. Flags 0x02, 0x20 and 0x40 mean an enemy, tower
		// or building in the same slot.
		return (tileFlags[cell]&0x01)!=0?(HomeBase)tileObjects[cell]:null;
	}
	/**
	 * Returns the enemy at the specified position.
	 *
	 * @param cell the cell.
	 *
	 * @return the enemy.
	 */
	public final StateSprite getEnemyAt(int cell)
	{
		return (tileFlags[cell]&0x02)!=0?(StateSprite)tileObjects[cell]:null;
	}
	
	private void markEnemy(StateSprite enemy,int col,int row,int col0,int row0)
	{
		col0+=col; row0+=row;
		// Cells beyond the edge are ignored. An enemy marked later overwrites the slot of an
		// earlier one.
		if (col0>=0&&col0<width&&row0>=0&&row0<height)
		{
			int cell=indexOf(col0,row0);
			tileObjects[cell]=enemy; tileFlags[cell]|=0x02;
		}
	}
	
	/**
	 * Determines whether this level is currently busy.
	 * <p>A level is considered busy while a wave is active,
	 * or shortly after the last unit action.
	 *
	 * @return the busy flag.
	 */
	public final boolean isBusy()
	{
		// Busy while a wave runs, or for 30 ticks after the last unit action.
		return activeWave!=null||MissionScreen.tickCount-MovingUnit.currentTick<0x1E;
	}
	
	/**
	 * Determines whether this level has more waves to spawn.
	 *
	 * @return the waves flag.
	 */
	public final boolean hasNextWave()
	{
		// False when there are no waves, since length-1 is then -1.
		return waveIndex<waves.length-1;
	}
	/**
	 * Returns the current wave.
	 *
	 * @return the current wave; <code>null</code> if out of range.
	 */
	public final Spawner currentWave()
	{
		Spawner wave=null;
		// Returns null for an index outside 0 to length-1.
		if (waveIndex>=0&&waveIndex<waves.length) wave=waves[waveIndex];
		return wave;
	}
	/**
	 * Advances the wave index and returns the wave after the new current one.
	 *
	 * @return the following wave; <code>null</code> if none.
	 */
	public final Spawner nextWave()
	{
		// return next wave
		waveIndex++; Spawner wave=null;
		// With 3 waves: from index 0 it moves to 1 and returns wave 2; from 1 it moves to 2 and
		// returns null.
		if (waveIndex<waves.length-1) wave=waves[waveIndex+1];
		return wave;
	}
	/**
	 * Starts the current wave.
	 */
	public final void startWave()
	{
		// start current wave
		activeWave=waves[waveIndex]; activeWave.place();
	}
	
	/* Object overrides. */
	
	@Override
	public final void update()
	{
		// update progress
		if (activeWave!=null)
		{
			activeWave.advance();
			// Clearing the finished wave lets isBusy fall back to the action timer.
			if (activeWave.isFinished()) activeWave=null;
		}
	}
	
	/* Actor implementation. */
	
	@Override
	public final void draw()
	{
		MissionScreen.pushEffect(flowField,1);
	}
	@Override
	public final void onPause()
	{
	}
	
	/**
	 * Returns the particle effect pool.
	 *
	 * @return the effect pool.
	 */
	public static SpriteBatch getEffectPool()
	{
		return effectPool;
	}
	
	// Miscellaneous map functions.
	
	/* Enemy AI. */
	
	/**
	 * Determines the nearest reachable unit.
	 *
	 * @param cell the source position.
	 * @param match receives the path to the nearest unit.
	 *
	 * @return the nearest unit; <code>null</code> if no match.
	 */
	public final HomeBase findNearestUnit(int cell,Path match)
	{
		// find nearest matching unit
		HomeBase result=null;
		// All searches share one static buffer. Any matching path is copied into match before the
		// next search.
		Path limit=searchBuffer;
		int score=Integer.MAX_VALUE;
		for (int i=0;i<units.length;i++)
		{
			// check if allied path exists
			HomeBase instance=units[i];
			int pos=instance.cellIndex;
			if (isReachable(limit,cell,pos,1000))
			{
				// check if allied path is shorter
				int score2=pathFinder.getCostFromStart(pos);
				// Only a strictly lower cost replaces the result, so on ties the earlier unit
				// wins. If nothing is reachable, the result is null and match is left untouched.
				if (score2<score)
				{
					// copy path
					match.copyFrom(limit);
					// update search data
					result=instance; score=score2;
				}
			}
		}
		return result;
	}
	
	/**
	 * Determines whether the specified cell can be blocked while every unit
	 * still reaches an enemy and every relevant enemy still reaches a unit.
	 *
	 * @param cell the cell to test.
	 *
	 * @return the test result.
	 */
	public final boolean canBlockPath(int cell)
	{
		// save anchor path
		boolean result=false;
		// The cell is blocked only for this test. Every return below puts the saved state back
		// first.
		byte save=tileState[cell]; tileState[cell]=-1;
		
		Path limit=searchBuffer;
		// enumerate all units
		int mask=0;
		for (int i0=0;i0<units.length;i0++)
		{
			int pos=units[i0].cellIndex;
			// find first reachable enemy
			int j0;
			for (j0=0;j0<enemies.length;j0++)
			{
				if (isReachable(limit,pos,enemies[j0].pathId,1000)) break;
			}
			if (j0==enemies.length)
			{
				// unit cut off, restore anchor path
				tileState[cell]=save;
				return result;
			}
			// One bit per enemy index that some unit already reaches. Those enemies are not
			// searched again below.
			mask|=1<<j0;
		}
		// enumerate all enemies
		for (int i1=0;i1<enemies.length;i1++)
		{
			// skip enemies already reached by a unit
			if ((mask&(1<<i1))!=0) continue;
			StateSprite instance=enemies[i1];
			// skip idle enemies not covering the cell
			if (instance.isIdle()&&!instance.containsCell(cell)) continue;
			// Only moving enemies, or idle enemies that cover the tested cell, must still reach a
			// unit.
			int pos=instance.pathId;
			// find first reachable unit
			int j0;
			for (j0=0;j0<units.length;j0++)
			{
				// check if allied path exists
				if (isReachable(limit,pos,units[j0].cellIndex,1000)) break;
			}
			if (j0==units.length)
			{
				// enemy cut off, restore anchor path
				tileState[cell]=save;
				return result;
			}
		}
		// Also true when there are no units and no enemies to check.
		result=true;
		// restore anchor path
		tileState[cell]=save;
		return result;
	}
	
	
	// Game events.
	
	private void updateEnemyPaths()
	{
		// refresh paths
		for (int i=0;i<enemies.length;i++) enemies[i].scheduleRefresh();
	}
	
	/**
	 * Returns the column of a cell.
	 *
	 * @param index the cell index.
	 *
	 * @return the column.
	 */
	public final int columnOf(int index)
	{
		// Example: width 10, index 23 gives column 3 and row 2.
		return index%width;
	}
	/**
	 * Returns the row of a cell.
	 *
	 * @param index the cell index.
	 *
	 * @return the row.
	 */
	public final int rowOf(int index)
	{
		return index/width;
	}
	/**
	 * Returns the index of the specified cell.
	 *
	 * @param x the column.
	 * @param y the row.
	 *
	 * @return the cell index; -1 if out of bounds.
	 */
	public final int indexOf(int x,int y)
	{
		if (x>=0&&y>=0&&x<width&&y<height)
			return y*width+x;
		else
			return -1;
	}
	
	/**
	 * Returns the number of marked tiles.
	 *
	 * @return the marked tile count.
	 */
	public final int getKillCount()
	{
		return killCount;
	}
	
	/**
	 * Returns the flags of the specified tile.
	 *
	 * @param cell the tile index.
	 *
	 * @return the flags of specified tile.
	 */
	public final int getTileFlags(int cell)
	{
		// Masked because bit 0x80 makes the byte negative when widened.
		return tileFlags[cell]&0xFF;
	}
	/**
	 * Determines whether the specified tile is marked.
	 *
	 * @param cell the tile index.
	 *
	 * @return the marked flag.
	 */
	private boolean isMarked(int cell)
	{
		return (tileFlags[cell]&0x08)!=0;
	}
	/**
	 * Determines whether the specified tile is occupied.
	 *
	 * @param cell the tile index.
	 *
	 * @return the occupied flag.
	 */
	public final boolean isOccupied(int cell)
	{
		// 0x18 covers marked tiles (0x08) and blocked kind 0 cells (0x10).
		return (tileFlags[cell]&0x18)!=0;
	}
	
	/**
	 * Marks the specified tile.
	 *
	 * @param cell the tile index.
	 */
	public final void markTile(int cell)
	{
		// check if not marked
		if (!isMarked(cell))
		{
			// set marked
			tileState[cell]=-1;
			// Blocking the state keeps enemies from routing through the tile. Marking twice has no
			// effect.
			tileFlags[cell]|=0x08; flowField.placeTile(cell);
			// update stats
			killCount++; updateEnemyPaths();
		}
	}
	/**
	 * Unmarks the specified tile.
	 *
	 * @param cell the tile index.
	 */
	public final void unmarkTile(int cell)
	{
		// check if marked
		if (isMarked(cell))
		{
			// update data
			tileFlags[cell]&=~0x08;
			// State is restored as load sets it: -1 while flag 0x10 remains, 8 for kind 1, and 0
			// otherwise.
			byte tile=tileKinds[cell],flags=tileFlags[cell];
			int state=0;
			// update travel status
			if ((flags&0x18)!=0)
			{
				// set anchor path
				state=-1;
			}
			else
			if (tile==1)
			{
				state=8;
			}
			tileState[cell]=(byte)state;
			// update stats
			flowField.removeTile(cell); killCount--; 
			updateEnemyPaths();
		}
	}
	
	/**
	 * Determines whether the specified tile has a tower.
	 *
	 * @param cell the tile index.
	 *
	 * @return the occupied flag.
	 */
	public final boolean hasTower(int cell)
	{
		return (tileFlags[cell]&0x20)!=0;
	}
	/**
	 * Returns the tower at the specified slot.
	 *
	 * @param cell the slot index.
	 *
	 * @return the slot tower; <code>null</code> if not occupied.
	 */
	public final Unit getTower(int cell)
	{
		return (tileFlags[cell]&0x20)!=0?(Unit)tileObjects[cell]:null;
	}
	
	/**
	 * Fills the specified slot with the specified tower prototype.
	 * <p>The slot is updated to reflect this new stored value.
	 *
	 * @param cell the slot index.
	 * @param prototype the tower prototype.
	 *
	 * @return the tower instance.
	 */
	public final Unit placeTower(int cell,Unit prototype)
	{
		// load tower
		Unit tower=(Unit)prototype.duplicate();
		tower.spawnAt(cell%width,cell/width);
		MissionScreen.instance.addEntity(tower);
		tileObjects[cell]=tower;
		// The tower takes the cell's object slot and does not check for a building or unit already
		// there.
		tileFlags[cell]|=0x20;
		// update slot state
		return tower;
	}
	/**
	 * Removes the tower at the specified slot.
	 *
	 * @param cell the slot index.
	 */
	public final void removeTower(int cell)
	{
		// check if tower exists
		Unit tower=getTower(cell);
		if (tower!=null)
		{
			// deallocate tower
			tower.onDeath();
			// reset slot state
			tileObjects[cell]=null;
			// onDeath is called before the slot is cleared.
			tileFlags[cell]&=~0x20;
		}
	}
	
	/**
	 * Returns the building at the specified cell.
	 *
	 * @param index the cell index.
	 *
	 * @return the cell building; <code>null</code> if the slot is not occupied.
	 */
	public final Trap getBuilding(int index)
	{
		return (tileFlags[index]&0x40)!=0?(Trap)tileObjects[index]:null;
	}
	/**
	 * Clears a building slot of this level.
	 *
	 * @param index the cell index.
	 * @param building the cell building.
	 */
	public final void clearBuildingSlot(int index,Trap building)
	{
		tileObjects[index]=null;
		tileFlags[index]&=~0x40;
	}
	/**
	 * Fills the specified cell with the specified building prototype.
	 * <p>The cell is updated to reflect this new stored value.
	 *
	 * @param index the cell index.
	 * @param prototype the cell prototype.
	 *
	 * @return the cell instance.
	 */
	public final Trap placeBuilding(int index,Trap prototype)
	{
		// load building
		Trap building=(Trap)prototype.duplicate();
		building.start(index%width,index/width);
		MissionScreen.instance.addEntity(building);
		tileObjects[index]=building;
		// Buildings use flag 0x40 and the same object slot as towers.
		tileFlags[index]|=0x40;
		// update cell state
		return building;
	}
	/**
	 * Removes the building at the specified slot.
	 *
	 * @param index the cell index.
	 */
	public final void removeBuilding(int index)
	{
		// check if building exists
		Trap building=getBuilding(index);
		if (building!=null)
		{
			// deallocate building
			building.beginFadeOut();
			// reset cell state
			tileObjects[index]=null;
			tileFlags[index]&=~0x40;
		}
	}
	
	/**
	 * Determines whether the specified tile has a selection.
	 *
	 * @param cell the tile index.
	 *
	 * @return the selection flag.
	 */
	public final boolean hasSelection(int cell)
	{
		return (tileFlags[cell]&0x80)!=0;
	}
	/**
	 * Returns the selected tower of the specified tile.
	 *
	 * @param cell the tile index.
	 *
	 * @return the selected tower; <code>null</code> if not selected.
	 */
	public final Unit getSelectedTower(int cell)
	{
		// Only one tower is stored. The 0x80 bit marks which cells report it, and clearing only
		// affects the cell that is passed in.
		return (tileFlags[cell]&0x80)!=0?selectedTower:null;
	}
	/**
	 * Specifies the selected tower for this world.
	 *
	 * @param cell the tile index.
	 * @param tower the selected tower; <code>null</code> to clear.
	 */
	public final void setSelectedTower(int cell,Unit tower)
	{
		// update selection
		selectedTower=tower;
		// set flags
		if (tower!=null)
			tileFlags[cell]|=0xFFFFFF80;
		else
			tileFlags[cell]&=0x007F;
	}
	
	
	// Game paths.
	
	/**
	 * Returns a bit mask of the occupied cells in the 3x3 neighbourhood
	 * of the specified cell.
	 *
	 * @param cell the center cell.
	 *
	 * @return the neighbour mask.
	 */
	public final int neighborMask(int cell)
	{
		// Bits run row-major from 8 (top-left) to 0 (bottom-right), with bit 4 for the cell
		// itself. The window is clipped at the grid edges.
		int col0=cell%width-1,row0=cell/width-1;
		int col1=Math.max(col0,0),row1=Math.max(row0,0);
		int col2=Math.min(col0+2,width-1);
		int row2=Math.min(row0+2,height-1);
		int size0=col2-col1+1;
		// The start shift skips missing left or top cells. For cell 0, col0 and row0 are -1, so
		// the shift is 8-(1+3), which is 4, the centre bit.
		int p=width*row1+col1,shift=8-(col1-col0+(row1-row0)*3);
		// border skips the bits of columns cut off at an edge, so the next row starts at the right
		// bit.
		int border=3-size0,spread=width-size0,mask=0;
		while (row1<=row2)
		{
			for (int i=col1;i<=col2;i++)
			{
				int enabled=((tileFlags[p]&0x18)!=0)?0x01:0;
				mask|=enabled<<shift; p++; shift--;
			}
			row1++; shift-=border; p+=spread;
		}
		return mask;
	}

	/* Helper routines. */
	
	private static boolean isReachable(Path search,int start,int end,int max)
	{
		// do the search
		search.clear(); boolean result;
		// Same-cell queries skip the search and leave the path empty.
		if (start==end)
		{
			// same position
			result=true;
		}
		else
		{
			// do complex search
			result=pathFinder.findPath(search,start,end,1000);
		}
		return result;
	}
	
	/* Path manipulation. */
	
	/**
	 * Queries the path finder for the specified cell.
	 *
	 * @param col the column.
	 * @param row the row.
	 *
	 * @return the distance.
	 */
	public final int getDistance(int col,int row)
	{
		int pos=indexOf(col,row);
		int distance=pathFinder.findNearestFree(pos,0,Integer.MAX_VALUE);
		return distance;
	}
	
	/**
	 * Finds the first passable cell along a direction, starting three steps
	 * away from the origin.
	 *
	 * @param col the origin column.
	 * @param row the origin row.
	 * @param minDir the column step.
	 * @param maxDir the row step.
	 * @param distance not used.
	 *
	 * @return the next free cell; <code>-1</code> if not reachable.
	 */
	public final int findEmptyCell(int col,int row,int minDir,int maxDir,int distance)
	{
		// Scans in flat index steps starting three steps out. Example: width 10, column 2, row 1,
		// direction (1,0) starts at cell 15.
		int p=row*width+col;
		int drc=minDir+maxDir*width;
		byte[] state=tileState;
		int limit=width*height;
		// Returns the first cell that is not blocked (-1), or -1 once the scan leaves the array.
		for (p+=drc*3;p>=0&&p<limit;p+=drc)
		{
			// check if path not anchored
			if (state[p]!=-1) return p;
		}
		return -1;
	}
}
