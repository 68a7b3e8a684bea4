/*
 * dispatchEvent only forwards to the inherited fireEvent, so delivery is immediate.
 */
package mojo;

/** A sound or other source of events. Its listeners are kept by Base. */
public class EventSource extends BaseObject {

	public final void dispatchEvent(int code, Object data) {
		fireEvent(code, data);
	}
}
