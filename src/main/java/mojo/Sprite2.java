/*
 * Drawable base with a size and a color in frame. Each draw method sets a transform on the shared
 * GlRenderer, then calls applyState, which here only sets that color and which subclasses override
 * to draw.
 */
package mojo;

import net.brinevio.game.FixedMatrix4;
import net.brinevio.game.JsonUtils;

public abstract class Sprite2 extends BaseObject {
	
	static {
		new Transform();
	}
	
	public int width, height;
	public int frame = -1;
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

	public int getFrame() {
		return frame;
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	public void setFrameFromPair(int i, int j) {
		frame = JsonUtils.blendColor(i, j);
	}
		
	public final void drawImage(FixedMatrix4 m) {
		final GlRenderer r = GlRenderer.instance;
		r.setFullTransform(m);
		applyState(r);
	}
	
	public void renderWith(Transform t) {
		final GlRenderer r = GlRenderer.instance;
		r.setAffine(t);
		applyState(r);
	}

	/**
	 * Bits 0x10 or 2 center or right-align, 0x20 or 8 center or bottom-align, centering winning
	 * when both are set; width 30 at x 100 with 0x10 draws from 85.
	 */
	public void drawAnchored(int x, int y, int centerMode) {
		// horizontal anchor
		if ((centerMode & 0x10) != 0) {
			x -= width >> 1;
		}
		else if ((centerMode & 2) != 0) {
			x -= width;
		}
		
		// vertical anchor
		if ((centerMode & 0x20) != 0) {
			y -= height >> 1;
		}
		else if ((centerMode & 8) != 0) {
			y -= height;
		}

		final GlRenderer r = GlRenderer.instance;
		r.setTranslation(x << 16, y << 16);
		applyState(r);
	}
	
	protected void applyState(GlRenderer r) {
		r.setColor(frame);			
	}
}
