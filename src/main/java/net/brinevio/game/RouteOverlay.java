/*
 * Draws an enemy path as one coloured marker at the centre of each inner tile, skipping the first
 * and last points, all batched from frame 48. setColor must run before drawRoute so the batch has
 * its frame and texture; update draws the batch at the origin.
 */
package net.brinevio.game;

import mojo.Sprite;

public final class RouteOverlay extends Entity {
	private int color;
	private SpriteBatch route = new SpriteBatch();
	private int tex;

	public final void setColor(int color) {
		// Only the RGB bits are kept; the alpha byte is dropped.
		this.color = 0xffffff & color;
		
		route.useFrame(48);

		Sprite s = Sprite.getSprite(48);
		tex = s.getQuadFrame(0);
	}
	
	public final void drawRoute(Path r) {
		Level layer = MissionScreen.map;
		int cols = layer.width;
		
		int num = r.getSize();
		route.reserve(num);
		
		// Paths with fewer than three points add no markers.
		for (int i = 1, e = num-1; i < e; i++) {
			int tid = r.get(i);
			
			int c = tid % cols;
			int r2 = tid / cols;
			
			int x = c*60 + 30;
			int y = r2*60 + 30;
			
			route.addSprite(x, y, 0, color, tex);
		}
	}
	
	public final void update() {
		route.draw(0, 0);
	}
}
