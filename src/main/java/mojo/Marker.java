package mojo;

/**
 * The result of a text prompt: listeners get code 0 with the text for OK, or 1 with null for
 * Cancel.
 */
public class Marker extends SceneNode {

	public final void set(int code, String text) {
		fireEvent(code, text);
	}
}
