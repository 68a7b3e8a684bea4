/*
 * detach drops every listener at once through removeAllListeners; the other two methods are
 * addListener and fireEvent under other names.
 */
package mojo;

/** A node of the scene; recycling detaches it from its listeners. Its listeners are kept by Base. */
public class SceneNode extends BaseObject {

	public void detach() {
		removeAllListeners();
	}

	public final void registerListener(EventListener l) {
		addListener(l);
	}

	public final void sendEvent(int code, Object data) {
		fireEvent(code, data);
	}
}
