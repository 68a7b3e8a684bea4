/*
 * Holds the layout settings that Fill reads for one widget: a size rule for each axis, margins
 * outside the widget, padding inside it, and alignment codes. Widgets share instances by
 * reference, so changing a shared constant changes every widget that uses it.
 */
package net.brinevio.game;

import mojo.BaseObject;

public final class Border extends BaseObject {
	public final static Border NONE = new Border();

	/**
	 * Alignment code 0 on both axes makes alignWithin center the widget, while CENTER's code 5
	 * stretches it to fill the host minus margins.
	 */
	public final static Border START = create(0, 0);
	public final static Border CENTER = create(5, 5);

	public int widthValue, heightValue;
	public int marginTop, marginRight, marginBottom, marginLeft;
	public int paddingTop, paddingRight, paddingBottom, paddingLeft;
	/**
	 * Mode 2 is neither pixels (0) nor percent (1), so computeExtent returns 0 and the widget's
	 * own measure decides its size.
	 */
	public int widthMode = 2, heightMode = 2;
	public int alignX = 0;
	public int alignY = 0;

	public static Border create(int halign, int valign) {
		Border b = new Border();
		b.alignX = halign;
		b.alignY = valign;
		return b;
	}

	public final void setWidth(int value, int type) {
		widthValue = value;
		widthMode = type;
	}

	public final void setHeight(int value, int type) {
		heightValue = value;
		heightMode = type;
	}

	public final void setMargins(int top, int right, int bottom, int left) {
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
		marginLeft = left;
	}

	public final void setPadding(int top) {
		paddingTop = top;
		paddingRight = top;
		paddingBottom = top;
		paddingLeft = top;
	}
}
