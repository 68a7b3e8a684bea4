/*
 * A separator whose measured width is the available width capped by maxWidth and whose height is
 * mode pixels. With mode 1 it draws a one-pixel line at its top edge shifted by translateY; other
 * modes fill a bar.
 */
package net.brinevio.game;

import mojo.MeshRenderer;
import mojo.Rect;

public final class Spacer extends Widget {
	private int mode = 1;
	private int color = -1;
	private int maxWidth = Integer.MAX_VALUE;

	public final void setColor(int color) {
		this.color = color;
	}

	@Override
	public final void measure(Rect out, int width, int height) {
		out.left = Math.min(width, maxWidth);
		out.top = mode;
	}

	@Override
	public final void paint() {
		int x = left;
		int y = top;
		int w = width;
		if (mode == 1) {
			MeshRenderer.drawLine(color, x, y + translateY, x + w, y + translateY);
			return;
		}
		drawAt(color, x, y, w, mode);
	}
}
