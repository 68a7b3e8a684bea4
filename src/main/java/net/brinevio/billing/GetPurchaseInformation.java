/*
 * Requests signed purchase details for one or more notification ids, sending a new nonce with each
 * attempt.
 */
package net.brinevio.billing;

import android.os.Bundle;
import android.os.RemoteException;

final class GetPurchaseInformation extends BillingRequest {

	private String notificationIds[];
	/**
	 * Kept so that handleException removes the exact nonce this attempt generated.
	 */
	private long nonce;

	public GetPurchaseInformation(BillingService service, int startId, String[] notificationIds) {
		super(service, startId);
		this.notificationIds = notificationIds;
	}

	@Override
	protected final long doRequest() throws RemoteException {
		nonce = Security.generateNonce();
		Bundle bundle = makeBundle("GET_PURCHASE_INFORMATION");
		bundle.putLong("NONCE", nonce);
		bundle.putStringArray("NOTIFY_IDS", notificationIds);
		Bundle response = BillingService.marketBillingService.sendBillingRequest(bundle);
		return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
	}

	@Override
	protected final void handleException(Exception e) {
		super.handleException(e);
		// Removes the nonce made for this attempt, since the call that carried it failed.
		Security.removeNonce(nonce);
	}

}
