/*
 * Tells the store that the given notification ids were received; the returned request id is
 * registered, but the inherited handleResponse ignores the result.
 */
package net.brinevio.billing;

import android.os.Bundle;
import android.os.RemoteException;

final class ConfirmNotifications extends BillingRequest {

	private String notificationIds[];

	public ConfirmNotifications(BillingService service, int startId, String[] notificationIds) {
		super(service, startId);
		this.notificationIds = notificationIds;
	}

	@Override
	protected final long doRequest() throws RemoteException {
		Bundle bundle = makeBundle("CONFIRM_NOTIFICATIONS");
		bundle.putStringArray("NOTIFY_IDS", notificationIds);
		Bundle response = BillingService.marketBillingService.sendBillingRequest(bundle);
		// A missing REQUEST_ID yields the invalid id, which is not tracked.
		return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
	}

}
