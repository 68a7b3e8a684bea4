package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Market's in-app billing service (AIDL com.android.vending.billing.IMarketBillingService,
 * API version 1). Its Stub plays the Market side and nothing is ever paid: CHECK_BILLING_SUPPORTED
 * answers supported; every other request is answered with a request id and then reported by a
 * RESPONSE_CODE broadcast, a purchase as cancelled by the user, anything else as done with no
 * purchases.
 */
public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public static class Stub extends Binder implements IMarketBillingService {

		private final Context context;
		private long lastRequestId;

		/**
		 * Real AIDL Stubs take no arguments. This one needs the context it sends its broadcasts
		 * through.
		 */
		public Stub(Context context) {
			this.context = context;
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			// Any binder that is not this Stub gives null, where AIDL's generated asInterface
			// wraps a remote binder in a proxy.
			return binder instanceof IMarketBillingService ? (IMarketBillingService) binder : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			String type = request.getString("BILLING_REQUEST");
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", 0);
			if ("CHECK_BILLING_SUPPORTED".equals(type)) {
				return response;
			}
			long requestId = ++lastRequestId;
			response.putLong("REQUEST_ID", requestId);
			int result = 0;
			if ("REQUEST_PURCHASE".equals(type)) {
				Intent checkout = new Intent("com.android.vending.billing.PURCHASE");
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
				result = 1; // RESULT_USER_CANCELED
			}
			Intent reply = new Intent("com.android.vending.billing.RESPONSE_CODE");
			reply.setPackage(request.getString("PACKAGE_NAME"));
			reply.putExtra("request_id", requestId);
			reply.putExtra("response_code", result);
			context.sendBroadcast(reply);
			return response;
		}
	}
}
