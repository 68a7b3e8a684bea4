package net.brinevio.game;

import mojo.Notifier;

public class TransferListener extends Notifier {
	public void onFailed(Transfer transfer) {
	}

	public void onFinished(Transfer transfer) {
	}

	@Override
	public final void onEvent(int msgId, Object param1, Object param2) {
		// Messages 1 and 2 both reach onFailed, and 3 reaches onFinished. Any other id is ignored.
		switch (msgId) {
			case 1:
				onFailed((Transfer) param1);
				break;
			case 2:
				onFailed((Transfer) param1);
				break;
			case 3:
				onFinished((Transfer) param1);
				break;
		}
	}
}
