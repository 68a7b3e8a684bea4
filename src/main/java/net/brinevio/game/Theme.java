/*
 * Fills the whole space offered and places every child within the same padded area, each aligned
 * by its own Border, so children overlap. Children whose layoutData is the Border.NONE instance
 * are skipped and keep their bounds.
 */
package net.brinevio.game;

import mojo.Rect;

public final class Theme extends Fill {
	@Override
	public final void measureChildren(ChartComponent c, Rect out, int width, int height) {
		out.left = width;
		out.top = height;
	}

	@Override
	public final void layoutChildren(ChartComponent c) {
		Border n = c.layoutData;
		int x = n.paddingLeft + c.left;
		int y = n.paddingTop + c.top;
		int pw = c.width - n.paddingLeft - n.paddingRight;
		int ph = c.height - n.paddingTop - n.paddingBottom;
		int count = c.getChildCount();
		for (int i = 0; i < count; i++) {
			Widget cww = c.getChild(i);
			if (cww.layoutData == Border.NONE)
				continue;
			alignWithin(cww, x, y, pw, ph);
		}
	}
}
