/*
 * Base of the layout strategies that ChartComponent uses: subclasses override measureChildren and
 * layoutChildren. The static helpers size a widget from its Border and place it inside a host
 * cell. measureWidget returns width in left and height in top, both including margins. alignWithin
 * uses that result, then calls setBounds with the size minus margins. Every alignWithin call
 * reuses the one static scratch Rect.
 */
package net.brinevio.game;

import mojo.BaseObject;
import mojo.Rect;

public abstract class Fill extends BaseObject {
	private static final Rect TMP_RECT = new Rect();

	public void measureChildren(ChartComponent c, Rect out, int width, int height) {
	}

	public void layoutChildren(ChartComponent c) {
	}

	public static void alignWithin(Widget child, int x, int y, int hostW, int hostH) {
		measureWidget(child, TMP_RECT, hostW, hostH);

		Border n = child.layoutData;
		int w = TMP_RECT.left;
		int h = TMP_RECT.top;
		// When the measured size exceeds the host, the center and right/bottom offsets use the
		// host size instead.
		if (w > hostW || h > hostH) {
			w = Math.min(hostW, w);
			h = Math.min(hostH, h);
		}
		int ww = TMP_RECT.left - n.marginLeft - n.marginRight;
		// horizontal: 0 center, 1 left, 2 right, 5 stretch
		switch (n.alignX) {
		case 0:
			// For example, a host of 100 and a width of 40 move x by 30, then execution falls
			// through to case 1's break.
			x += (hostW - w) / 2;
		case 1:
			break;
		case 2:
			x += hostW - w;
			break;
		case 5:
			ww = hostW - n.marginLeft - n.marginRight;
			break;
		// An unknown alignment code returns without setting bounds, so the widget keeps its old
		// bounds.
		default:
			return;
		}
		x += n.marginLeft;

		int hh = TMP_RECT.top - n.marginTop - n.marginBottom;
		// vertical: 0 center, 3 top, 4 bottom, 5 stretch
		switch (n.alignY) {
		case 0:
			y += (hostH - h) / 2;
		case 3:
			break;
		case 4:
			y += hostH - h;
			break;
		case 5:
			hh = hostH - n.marginTop - n.marginBottom;
			break;
		default:
			return;
		}
		y += n.marginTop;
		child.setBounds(x, y, ww, hh);
	}

	public static void measureWidget(Widget c, Rect out, int width, int height) {
		Border n = c.layoutData;
		int vPadding = n.paddingBottom + n.paddingTop;
		int hPadding = n.paddingLeft + n.paddingRight;
		int vMargin = n.marginBottom + n.marginTop;
		int hMargin = n.marginLeft + n.marginRight;
		int w = computeExtent(n.widthMode, n.widthValue, width - hMargin);
		int h = computeExtent(n.heightMode, n.heightValue, height - vMargin);

		// A zero on an axis means that axis is not fixed. The widget then measures itself in the
		// space left after margins and padding, and the padding is added back.
		if (w == 0 || h == 0) {
			c.measure(out, width - hMargin - hPadding, height - vMargin - vPadding);
			out.left += hPadding;
			out.top += vPadding;
		}

		if (w != 0)
			out.left = w;
		if (h != 0)
			out.top = h;
		// For example, percent mode 50 with a width of 200 and margins of 10 + 10 gives 50 * 180 /
		// 100 = 90, and 110 once margins are added.
		out.left += hMargin;
		out.top += vMargin;
	}

	// mode 0: pixels, 1: percent of bounds, otherwise measured
	private static int computeExtent(int method, int info, int bounds) {
		int w = 0;
		switch (method) {
		case 0:
			// A pixel size is capped at the available space.
			w = Math.min(info, bounds);
			break;
		case 1:
			w = info * bounds / 100;
			break;
		}
		return w;
	}
}
