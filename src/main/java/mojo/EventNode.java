/*
 * sendEvent is the inherited fireEvent under another name, so delivery is immediate.
 */
package mojo;

/** A widget's event base. Its listeners are kept by Base. */
public class EventNode extends BaseObject {

	public final void sendEvent(int code, Object data) {
		fireEvent(code, data);
	}
}
