/*
 * Abstract Notifier task with start, keyed process and cancel; isAvailable reports false unless
 * overridden.
 */
package net.brinevio.game;

import mojo.Notifier;

public abstract class AsyncTask extends Notifier {
	public abstract void start();

	public abstract void process(String key);

	public abstract void cancel();

	public boolean isAvailable() {
		return false;
	}
}
