/*
 * dispatch passes straight to the inherited fireEvent, so every listener is called at once.
 */
package mojo;

/** A service that dispatches events to its listeners. Its listeners are kept by Base. */
public class EventDispatcher extends BaseObject {

	public final void dispatch(int code, Object data) {
		fireEvent(code, data);
	}
}
