/*
 * Gives the inherited addListener and fireEvent the names registerListener and sendEvent.
 */
package mojo;

/** An outside service's event base. Its listeners are kept by Base. */
public class BaseService extends BaseObject {

	public final void registerListener(EventListener l) {
		addListener(l);
	}

	public final void sendEvent(int code, Object data) {
		fireEvent(code, data);
	}
}
