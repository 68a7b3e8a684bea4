/*
 * Asks the store whether billing works and acts on the answer at once: RESULT_OK reloads saved
 * purchases through restorePending, and any other code is reported by its name. It returns the
 * invalid id, so nothing waits for a response intent.
 */
package net.brinevio.billing;

import android.os.Bundle;
import android.os.RemoteException;

final class CheckBillingSupported extends BillingRequest {

	public CheckBillingSupported(BillingService service) {
		super(service, -1);
	}

	@Override
	protected final long doRequest() throws RemoteException {
		Bundle bundle = makeBundle("CHECK_BILLING_SUPPORTED");
		Bundle response = BillingService.marketBillingService.sendBillingRequest(bundle);
		int responseInt = response.getInt("RESPONSE_CODE");
		boolean success = (responseInt == ResponseCode.RESULT_OK.ordinal());
		if (success) {
			BillingManager.restorePending();
		} else {
			ResponseCode responseCode = ResponseCode.fromIndex(responseInt);
			BillingManager.reportError(responseCode.toString());
		}
		return BillingConstants.INVALID_REQUEST_ID;
	}

}
