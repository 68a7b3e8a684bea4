/*
 * dispatch is the inherited fireEvent under another name, with nothing added.
 */
package mojo;

/** A screen component's event base. Its listeners are kept by Base. */
public class Component extends BaseObject {

	public final void dispatch(int code, Object data) {
		fireEvent(code, data);
	}
}
