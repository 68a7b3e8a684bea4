/*
 * A root container that sends input to one focused widget, held in active, where active == this
 * means there is no target. A press picks the target: the topmost child under the point, then up
 * its parent chain to the first focusable widget. Key, character, drag and release events go to
 * that target, and a drag with no target first picks one at the drag point.
 */
package net.brinevio.game;

public class Scene extends ChartComponent {
	private Widget active;

	public Scene() {
		setFocusable(true);
		active = this;
	}

	public final Widget getActive() {
		return active;
	}

	public final boolean hasActive() {
		return active != this;
	}

	public final void setActive(Widget givenInstance) {
		active = givenInstance;
	}

	@Override
	public final void onCharTyped(char ch) {
		if (active != this)
			active.onCharTyped(ch);
	}

	@Override
	public final void onKeyPressed(int key) {
		if (active != this)
			active.onKeyPressed(key);
	}

	@Override
	public void onKeyReleased(int key) {
		if (active != this)
			active.onKeyReleased(key);
	}

	@Override
	public final void onPress(int x, int y) {
		active = findTarget(x, y);
		if (active != this)
			active.onPress(x, y);
	}

	@Override
	public void onRelease(int x, int y) {
		if (active != this)
			active.onRelease(x, y);
	}

	@Override
	public final void onDrag(int x, int y) {
		if (active == this)
			active = findTarget(x, y);
		if (active != this) {
			active.onDrag(x, y);
		}
	}

	private Widget findTarget(int x, int y) {
		Widget active = this;
		Widget child = findChildAt(x, y);
		if (child != null) {
			// The scene itself is focusable, so at the latest the walk stops at the scene.
			while (!child.isFocusable())
				child = child.getParent();
			active = child;
		}
		return active;
	}
}
