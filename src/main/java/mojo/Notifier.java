/*
 * attach and complete are the inherited addListener and fireEvent under other names, so complete
 * delivers at once.
 */
package mojo;

/** A task that reports its outcome to its listeners. Its listeners are kept by Base. */
public class Notifier extends BaseObject {

	public final void attach(EventListener l) {
		addListener(l);
	}

	public final void complete(int code, Object data) {
		fireEvent(code, data);
	}
}
