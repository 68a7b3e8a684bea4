package net.brinevio.game;

import mojo.Platform;
import mojo.Rect;

/**
 * Only the first count slots are live. Later children sit on top for hit testing.
 */
public class ChartComponent extends Widget {
	private static final Widget[] EMPTY = new Widget[0];
	/**
	 * A shared empty array; a real array is allocated on the first add.
	 */
	private Widget[] children = EMPTY;
	private int count;
	private Fill layout = Palette.HORIZONTAL;

	public boolean isEmpty() {
		return count == 0;
	}

	public final int getChildCount() {
		return count;
	}

	public final Widget getChild(int n) {
		return children[n];
	}

	public final void addChild(Widget child) {
		ensureCapacity(count + 1);
		children[count++] = child;
		child.setParent(this);
	}

	public final void insertChild(int n, Widget child) {
		ensureCapacity(count + 1);
		// Children from index n on shift up one slot, and the new child takes index n.
		if (count > n)
			Platform.copyObjects(children, n, children, n + 1, count - n);
		children[n] = child;
		++count;
		child.setParent(this);
	}

	private void ensureCapacity(int n) {
		if (children.length < n) {
			// Capacity rounds up to a multiple of 4 and grows by a quarter. Lengths 0, 4 and 8
			// grow to 4, 8 and 12.
			Widget[] tmp = new Widget[(n + children.length / 4 + 3) & ~3];
			Platform.copyObjects(children, 0, tmp, 0, children.length);
			children = tmp;
		}
	}

	public final void removeChild(Widget child) {
		for (int i = 0; i < count; i++)
			if (child == children[i]) {
				Widget w = children[i];
				// count becomes the new size first, so count - i is exactly the number of entries
				// after the gap.
				if (i != --count)
					Platform.copyObjects(children, i + 1, children, i, count - i);
				// The freed tail slot is cleared so the array does not hold the removed widget.
				children[count] = null;
				w.setParent(null);
				break;
			}
	}

	public final void clearChildren() {
		for (int i = 0; i < count; i++) {
			children[i].setParent(null);
			children[i] = null;
		}
		count = 0;
	}

	@Override
	public void paint() {
		paintChildren();
	}

	protected final void paintChildren() {
		for (int i = 0; i < count; i++) {
			Widget child = children[i];
			if (child.visible)
				child.paint();
		}
	}

	@Override
	protected Widget findChildAt(int x, int y) {
		Widget active = this;
		// Searches from the topmost child. The first hit descends, and this is returned if nothing
		// is hit.
		for (int i = count - 1; i >= 0; i--) {
			Widget child = children[i];
			if (!child.contains(x, y))
				continue;
			active = child.findChildAt(x, y);
			break;
		}
		return active;
	}

	public final Fill getLayout() {
		return layout;
	}

	public final void setLayout(Fill value) {
		layout = value;
	}

	@Override
	public void onBoundsChanged() {
		if (count > 0)
			layout.layoutChildren(this);
	}

	/**
	 * Measures this panel again with its current content and places it in its parent's padded area,
	 * as the scene's Theme places its children when the scene is built; the new bounds then lay out
	 * the children. Without a parent, only the children are laid out again.
	 */
	public final void relayout() {
		ChartComponent p = parent;
		if (p == null) {
			onBoundsChanged();
			return;
		}
		Border n = p.layoutData;
		Fill.alignWithin(this, p.left + n.paddingLeft, p.top + n.paddingTop,
				p.width - n.paddingLeft - n.paddingRight, p.height - n.paddingTop - n.paddingBottom);
	}

	public void layout() {
		relayout();
	}

	public final void doLayout() {
		relayout();
	}

	@Override
	public void measure(Rect out, int width, int height) {
		layout.measureChildren(this, out, width, height);
	}

	@Override
	public void onFocusLost() {
		// link the children first so the walk survives changes to the child array
		Widget next = null;
		// Walks back to front so the chain starts at the first child.
		for (int i = count - 1; i >= 0; i--) {
			Widget child = children[i];
			child.sibling = next;
			next = child;
		}

		for (; next != null; next = next.sibling) {
			// Children removed during the walk have a null parent and are skipped.
			if (next.parent != null)
				next.onFocusLost();
		}
	}
}
