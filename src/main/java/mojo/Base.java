/*
 * Keeps a list of distinct listeners, created on the first add and set back to null by
 * removeAllListeners, and sends each event to them as onEvent(code, this, data). fireEvent
 * delivers at once, while post hands the event to PostTask with this object as target.
 * handleMessage, the MessageTarget entry point, fires its message to the same listeners.
 */
package mojo;

import java.util.ArrayList;

import net.brinevio.game.PostTask;

/**
 * The one listener service of the engine. Every name under which the files add a listener adds it once;
 * events reach each listener as onEvent(code, this, data). The thin classes beside it give the other names.
 */
public class Base implements EventListener, MessageTarget {

	/**
	 * Null until the first addListener and again after removeAllListeners, so every reader checks
	 * for null first.
	 */
	private ArrayList<EventListener> listeners;

	public void onEvent(int code, Object source, Object data) {
	}

	public final void addListener(EventListener l) {
		if (l == null) {
			return;
		}
		if (listeners == null) {
			listeners = new ArrayList<EventListener>(2);
		}
		// contains compares with equals, so adding the same listener twice keeps one entry and it
		// is called once per event.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public final void setListener(EventListener l) {
		addListener(l);
	}

	public final void removeListener(EventListener l) {
		if (listeners != null) {
			listeners.remove(l);
		}
	}

	protected final void removeAllListeners() {
		listeners = null;
	}

	public final boolean hasListener() {
		return listeners != null && !listeners.isEmpty();
	}

	public final boolean isAttached() {
		return hasListener();
	}

	/** Delivers now, to a copy of the list, so a listener may remove itself. */
	public final void fireEvent(int code, Object data) {
		if (listeners == null || listeners.isEmpty()) {
			return;
		}
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++) {
			((EventListener) ls[i]).onEvent(code, this, data);
		}
	}

	/** Delivers on the game thread. */
	public final void post(int code, Object data) {
		PostTask.post(this, code, data);
	}

	public void handleMessage(int msg, Object payload) {
		fireEvent(msg, payload);
	}
}
