/*
 * Implemented by Base, whose handleMessage fires msg and payload to its listeners.
 */
package mojo;

/** Takes a message that PostTask delivers on the game thread. */
public interface MessageTarget {
	void handleMessage(int msg, Object payload);
}
