/*
 * Asks the store for a purchase screen for one item and launches it. The returned id is
 * registered, so a non-OK response code reports a purchase error for that item.
 */
package net.brinevio.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

final class RequestPurchase extends BillingRequest {

	private String itemId;
	private String developerPayload;

	public RequestPurchase(BillingService service, String itemId, String developerPayload) {
		super(service, -1);
		this.itemId = itemId;
		this.developerPayload = developerPayload;
	}

	@Override
	protected final long doRequest() throws RemoteException {
		Bundle bundle = makeBundle("REQUEST_PURCHASE");
		bundle.putString("ITEM_ID", itemId);
		if (developerPayload != null) {
			bundle.putString("DEVELOPER_PAYLOAD", developerPayload);
		}
		Bundle response = BillingService.marketBillingService.sendBillingRequest(bundle);
		PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
		// Without a purchase intent the request returns the invalid id and is not tracked, so no
		// response will report an error for it.
		if (pendingIntent == null) {
			return BillingConstants.INVALID_REQUEST_ID;
		}
		// The screen opens only if the activity is resumed, yet the id is still returned and
		// registered.
		BillingManager.startIntent(pendingIntent);
		return response.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID);
	}

	@Override
	protected final void handleResponse(ResponseCode responseCode) {
		if (responseCode != ResponseCode.RESULT_OK) {
			BillingManager.reportPurchaseError(itemId);
		}
	}

}
