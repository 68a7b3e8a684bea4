/*
 * Checks listener bookkeeping. A Notifier's attach, setListener and addListener share one set in
 * which a listener counts once. A SceneNode's detach drops all its listeners, so sendEvent reaches
 * none.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListenerTest {

	/**
	 * Records each event as three list entries (code, source and data), so list sizes count in
	 * threes.
	 */
	static final class Recorder implements EventListener {
		final List<Object> events = new ArrayList<Object>();

		public void onEvent(int code, Object source, Object data) {
			events.add(code);
			events.add(source);
			events.add(data);
		}
	}

	@Test
	public void listenersAddedUnderDifferentNamesAllHearTheEvent() {
		Notifier task = new Notifier();
		Recorder game = new Recorder();
		Recorder dialog = new Recorder();
		task.attach(game);
		task.setListener(dialog);
		task.addListener(dialog);

		task.complete(3, "done");

		assertEquals(3, game.events.size());
		// The code is boxed to Integer in the list, so the int 3 compares through equals.
		assertEquals(3, game.events.get(0));
		assertSame(task, game.events.get(1));
		assertEquals("done", game.events.get(2));
		// Added twice, heard once.
		assertEquals(game.events, dialog.events);

		// After removal only game hears the event: its list reaches 6 entries while dialog's stays
		// at 3.
		task.removeListener(dialog);
		task.complete(1, null);
		assertEquals(6, game.events.size());
		assertEquals(3, dialog.events.size());
	}

	@Test
	public void detachDropsEveryListener() {
		SceneNode node = new SceneNode();
		Recorder r = new Recorder();
		node.registerListener(r);
		node.detach();
		node.sendEvent(10, null);
		assertFalse(node.hasListener());
		assertEquals(0, r.events.size());
	}
}
