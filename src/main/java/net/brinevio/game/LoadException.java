/*
 * Checked exception that carries only a message.
 */
package net.brinevio.game;

public final class LoadException extends Exception {
	public LoadException(String message) {
		super(message);
	}
}
