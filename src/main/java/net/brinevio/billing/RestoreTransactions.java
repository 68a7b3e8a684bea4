/*
 * Requests a replay of past purchases with a new nonce; the response code then reports either
 * restore success or the code's name to BillingManager.
 */
package net.brinevio.billing;

import android.os.Bundle;
import android.os.RemoteException;

final class RestoreTransactions extends BillingRequest {

	/**
	 * Stored so that a failed call removes the same nonce it generated.
	 */
	private long nonce;

	public RestoreTransactions(BillingService service) {
		super(service, -1);
	}

	@Override
	protected final long doRequest() throws RemoteException {
		nonce = Security.generateNonce();
		Bundle bundle = makeBundle("RESTORE_TRANSACTIONS");
		bundle.putLong("NONCE", nonce);
		Bundle response = BillingService.marketBillingService.sendBillingRequest(bundle);
		return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
	}

	@Override
	protected final void handleException(Exception e) {
		super.handleException(e);
		Security.removeNonce(nonce);
	}

	@Override
	protected final void handleResponse(ResponseCode responseCode) {
		// Only RESULT_OK counts as restored; every other code is passed on by its enum name.
		if (responseCode == ResponseCode.RESULT_OK) {
			BillingManager.reportRestored();
		} else {
			BillingManager.reportRestoreError(responseCode.toString());
		}
	}

}
