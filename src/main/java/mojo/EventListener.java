/*
 * A listener's single callback; the int code is what tells one event from another.
 */
package mojo;

/** Receives the events of a Base it listens to: code, the Base that sent it, and the event's data. */
public interface EventListener {
	void onEvent(int code, Object source, Object data);
}
