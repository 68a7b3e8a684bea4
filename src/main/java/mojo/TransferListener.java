/*
 * onEvent is final, so subclasses handle events by overriding onComplete, which gets the same
 * three arguments unchanged.
 */
package mojo;

/** A Notifier whose events arrive as onComplete(code, source, data). */
public class TransferListener extends Notifier {

	public void onComplete(int code, Object source, Object data) {
	}

	@Override
	public final void onEvent(int code, Object source, Object data) {
		onComplete(code, source, data);
	}
}
