/*
 * Turns each billing broadcast into a start request for BillingService. The incoming intent is
 * copied, and only the notify action is renamed to the purchase-information request.
 */
package net.brinevio.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Market's billing broadcasts to BillingService. A notification is turned into the
 * service's request for the purchase information.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The copy keeps the broadcast's action, data and extras, so the service sees what the
		// Market sent.
		Intent service = new Intent(intent);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
			service.setAction("net.brinevio.billing.GET_PURCHASE_INFORMATION");
		}
		// setClass makes the intent explicit, so only BillingService receives it.
		service.setClass(context, BillingService.class);
		context.startService(service);
	}
}
