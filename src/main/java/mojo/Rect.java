/*
 * A mutable holder with public fields; set overwrites all four at once, so one instance can be
 * reused for every measuring call.
 */
package mojo;

/** A rectangle: its left and top corner and its size. Measuring calls fill one in as their result. */
public final class Rect {

	public int left;
	public int top;
	public int width;
	public int height;

	public final void set(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
}
