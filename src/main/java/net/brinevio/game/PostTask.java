/*
 * Delivers a message later: post packs target, code and payload into a task for
 * Platform.queueTask, and run passes them to handleMessage.
 */
package net.brinevio.game;

import mojo.BaseObject;
import mojo.MessageTarget;
import mojo.Platform;

public final class PostTask extends BaseObject {

	private MessageTarget target;
	private int msgCode;
	private Object payload;

	public static void post(MessageTarget t, int msg, Object p) {
		PostTask o = new PostTask();
		o.target = t;
		o.msgCode = msg;
		o.payload = p;
		Platform.queueTask(o);
	}

	@Override
	public final void run() {
		target.handleMessage(msgCode, payload);
	}
	
}
