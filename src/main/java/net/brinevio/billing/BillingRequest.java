/*
 * Base class for billing calls: each subclass builds a Bundle and calls the binder in doRequest.
 * execute either sends the request now or binds and queues it for
 * BillingService.onServiceConnected. A sent request with a non-negative id stays in requestMap
 * until its response intent arrives.
 */
package net.brinevio.billing;

import android.os.Bundle;
import android.os.RemoteException;

abstract class BillingRequest {

	private final int startId;
	private BillingService service;
	private long requestId;

	public BillingRequest(BillingService service, int startId) {
		this.service = service;
		this.startId = startId;
	}

	public final int getStartId() {
		return startId;
	}

	/**
	 * Returns false only when sending failed and binding to the store could not be started.
	 */
	public final boolean execute() {
		if (!sendRequest()) {
			if (!service.bindToMarket()) {
				return false;
			}
			BillingService.pendingRequests.add(this);
		}
		return true;
	}

	public final boolean sendRequest() {
		if (BillingService.marketBillingService != null) {
			try {
				requestId = doRequest();
				// A negative id is not tracked, yet the send still counts as done, so the request
				// leaves the queue.
				if (requestId >= 0) {
					BillingService.requestMap.put(Long.valueOf(requestId), this);
				}
				return true;
			} catch (Exception e) {
				handleException(e);
			}
		}
		return false;
	}

	/**
	 * Dropping the binder makes the next execute rebind instead of reusing a failed connection.
	 */
	protected void handleException(Exception e) {
		BillingService.marketBillingService = null;
	}

	protected void handleResponse(ResponseCode responseCode) {
	}

	protected abstract long doRequest() throws RemoteException;

	protected final Bundle makeBundle(String type) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", type);
		request.putInt("API_VERSION", BillingManager.API_VERSION);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}

}
