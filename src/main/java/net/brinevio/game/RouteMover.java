/*
 * Moves a figure sprite along an enemy's path of tile ids, whose tile centres lie on a 60 px grid,
 * using 16.16 fixed point. start places the sprite at the first tile and aims at the second. Each
 * update advances by speed along the current segment and moves on to the next one when another
 * step would overrun it. The mover removes itself from the mission when the path ends, when
 * route.lastUpdate exceeds spawnTime, or while a wave is running.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.FixedMath;

public final class RouteMover extends Actor {
	private static RouteMover instance = new RouteMover();
	
	private int cols;
	private StateSprite route;
	
	private int currentX;
	private int currentY;
	
	private int speed;
	
	private Path path;
	private int pathLength;
	private int i;
	
	private int segX;
	private int segY;
	private int distX;
	private int distY;
	private int distT;
	private int totalDist;
	
	private final PageTurnSprite sprite = new PageTurnSprite();
	
	public final void start(StateSprite enemy, int figureId) {
		this.route = enemy;
		Level map = MissionScreen.map;
		cols = map.width;
		
		// 209715 / 65536 is about 3.2 pixels per update.
		speed = 209715;
		Path path = enemy.getPath();
		
		int startTileId = path.get(0);
		// e.g. 10 columns and tile 23 give column 3, row 2, so the centre is (210, 150).
		int startCol = startTileId % cols;
		int startRow = startTileId / cols;

		currentX = (startCol*60+30) << 16;
		currentY = (startRow*60+30) << 16;

		this.path = path;
		pathLength = path.getSize();
		// Index of the path point being approached; point 0 is the start.
		i = 1;
		
		setSegment(path.get(i));
		{
			sprite.visible = true;
			sprite.setPosition(currentX, currentY);
			sprite.loadFrames(figureId);
			sprite.setRepeat(0);
		}
	}

	public final void update() {
		boolean next = true;
		
		if (route.lastUpdate <= this.spawnTime && !MissionScreen.instance.isWaveRunning()) {
			if (i < pathLength) {
				int dist = totalDist;
				dist += speed;

				// distT is the length of the current segment, totalDist the distance covered on it
				int x = segX + (int) (((long) distX * dist) / distT);
				int y = segY + (int) (((long) distY * dist) / distT);

				currentX = x;
				currentY = y;

				// If another full step still fits, stay on the segment; otherwise the next segment
				// starts from the point just reached, which can fall short of the tile centre.
				// e.g. a 10 px segment: at 6.4 px, 6.4+3.2 ≤ 10 keeps it; at 9.6 px, 12.8 > 10
				// moves on from 9.6 px.
				if (speed + dist <= distT) {
					totalDist = dist;
					next = false;
				} else {
					++i;
					if (i < pathLength) {
						setSegment(path.get(i));
						next = false;
					}
				}
			}

			if (!next) {
				sprite.advance();
				sprite.setPosition(currentX, currentY);

				updateBounds(sprite);
				return;
			}
		}

		// Reached when the path is finished or when the spawn-time or wave check fails.
		MissionScreen.instance.removeEntity(this);
	}

	private void setSegment(int pointId) {
		int c = pointId % cols;
		int r = pointId / cols;
		int nextX = c*60 + 30;
		int nextY = r*60 + 30;
		nextX <<= 16;
		nextY <<= 16;
		
		int len = FixedMath.hypot(nextX - currentX,
				nextY - currentY);

		// Restarts progress for the new segment, measured from the current position.
		totalDist = 0;
		distT = len;
		
		segX = currentX;
		segY = currentY;
		
		distX = nextX - currentX;
		distY = nextY - currentY;
	}

	public final void draw() {
		boolean active = true;

		if (!sprite.visible) {
			active = false;
		} else {
			// test overlap with the visible screen area
			{
				// The scroll is 16.16, so it is shifted down to whole pixels to compare with the
				// bounds set by updateBounds.
				int sx = MissionScreen.scrollX >> 16;
				int sy = MissionScreen.scrollY >> 16;
				
				active = JsonUtils.rectOverlaps(left, top, this.right, this.bottom,
						sx, sy,
						sx + MissionScreen.screenWidth,
						sy + MissionScreen.screenHeight);
			}
		}

		if (active) {
			MissionScreen.pushEffect(sprite, 3);
		}
	}

	public final BaseNode newInstance() {
		return new RouteMover();
	}

	public final BaseNode duplicate() {
		return combine(instance, this);
	}

	protected final void onAttach(BaseNode cacheItem) {
		super.onAttach(cacheItem);
	}
	
	public static RouteMover obtainMover() {
		return (RouteMover) instance.obtain();
	}
}
