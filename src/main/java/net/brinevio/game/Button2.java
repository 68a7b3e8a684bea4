/*
 * A focusable child container that Border.CENTER stretches to its cell. While the inherited
 * pressed flag is set and the button is not active, it tints its bounds with the mask set by
 * enablePressOverlay, then paints its children.
 */
package net.brinevio.game;

public class Button2 extends ChartComponent {
	private boolean active;
	private int hoverMask;

	public Button2() {
		setFocusable(true);
		setLayoutData(Border.CENTER);
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final void enablePressOverlay(int color) {
		hoverMask = 0x40000000;
	}

	@Override
	public void paint() {
		int mask = pressed ? hoverMask : 0;

		if (active)
			mask = 0;

		if (mask != 0)
			drawAt(mask, left, top, width, height);
		super.paint();
	}
}
