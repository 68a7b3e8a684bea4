/*
 * Lays out children in a row (orientation 1) or a column (orientation 2) of equal cells separated
 * by spacing. measureChildren gives each child an equal share of the main axis, takes the largest
 * child width and height, then multiplies the main-axis maximum by the count and adds the gaps.
 * layoutChildren splits the padded area into equal cells and aligns each child inside its cell
 * with alignWithin.
 */
package net.brinevio.game;

import mojo.Rect;

public final class Palette extends Fill {
	private static final Rect SCRATCH = new Rect();

	public final static Palette VERTICAL = new Palette(0, 2);
	public final static Palette HORIZONTAL = new Palette(0, 1);

	// 1: horizontal, 2: vertical
	private int orientation = 1;
	private int spacing;

	public Palette() {
	}

	public Palette(int spacing, int orientation) {
		this.spacing = spacing;
		this.orientation = orientation;
	}

	@Override
	public final void measureChildren(ChartComponent c, Rect out, int width, int height) {
		int count = c.getChildCount();
		if (count == 0)
			out.left = out.top = 0;
		else {
			if (orientation == 1)
				width /= count;
			else
				height /= count;

			Rect r = SCRATCH;
			int maxWidth = 0;
			int maxHeight = 0;
			for (int i = 0; i < count; i++) {
				Widget cww = c.getChild(i);
				measureWidget(cww, r, width, height);

				maxWidth = Math.max(maxWidth, r.left);
				maxHeight = Math.max(maxHeight, r.top);
			}
			if (orientation == 1)
				maxWidth = maxWidth * count + (count - 1) * spacing;
			else
				maxHeight = maxHeight * count + (count - 1) * spacing;
			out.left = maxWidth;
			out.top = maxHeight;
		}
	}

	@Override
	public final void layoutChildren(ChartComponent c) {
		// Returning on an empty panel also avoids dividing by a zero count below.
		if (c.isEmpty())
			return;

		if (orientation == 1) {
			Border n = c.layoutData;
			int x = n.paddingLeft + c.left;
			int y = n.paddingTop + c.top;
			int pw = c.width - n.paddingLeft - n.paddingRight;
			int ph = c.height - n.paddingTop - n.paddingBottom;
			int count = c.getChildCount();
			// For example, a padded width of 100, 3 children and spacing 5 give cells of 30 at
			// offsets 0, 35 and 70. Any remainder of the division stays unused at the end.
			int cw = (pw - (count - 1) * spacing) / count;
			for (int i = 0; i < count; i++, x += cw + spacing) {
				Widget cww = c.getChild(i);
				alignWithin(cww, x, y, cw, ph);
			}
		} else {
			Border n = c.layoutData;
			int x = n.paddingLeft + c.left;
			int y = n.paddingTop + c.top;
			int pw = c.width - n.paddingLeft - n.paddingRight;
			int ph = c.height - n.paddingTop - n.paddingBottom;
			int count = c.getChildCount();
			int ch = (ph - (count - 1) * spacing) / count;
			for (int i = 0; i < count; i++, y += ch + spacing) {
				Widget cww = c.getChild(i);
				alignWithin(cww, x, y, pw, ch);
			}
		}
	}
}
