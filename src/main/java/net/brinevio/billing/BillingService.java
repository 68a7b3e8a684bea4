/*
 * Talks to the store's billing binder and handles the intents the store sends back. The binder,
 * connection, pending queue and request map are static, so the manager's self-made instance and a
 * system-started instance share them. Requests are queued while unbound and sent in order once
 * connected. Response intents go to the request registered under their id. Purchase state changes
 * are parsed, forwarded to BillingManager and confirmed.
 */
package net.brinevio.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {

	protected static IMarketBillingService marketBillingService;
	private static ServiceConnection serviceConnection;
	protected static LinkedList pendingRequests = new LinkedList();
	protected static HashMap requestMap = new HashMap();
	private static BillingService instance;

	/**
	 * Lets an instance made with new act as a Context by wrapping the activity, and gives
	 * BillingManager its file context.
	 */
	public final void setContext(Context context) {
		BillingManager.context = context;
		attachBaseContext(context);
	}

	/**
	 * Failures while unbinding or stopping are ignored, so dispose always completes.
	 */
	public final void disconnect() {
		try {
			if (serviceConnection != null) {
				unbindService(serviceConnection);
			}
			if (instance != null) {
				instance.stopSelf();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BillingManager.context = this;
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null; // don't support binding to this service
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY can restart the service with a null intent, which onStart handles by
		// stopping that start id.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			stopSelf(startId);
		} else {
			String action = intent.getAction();
			// CONFIRM_NOTIFICATION and GET_PURCHASE_INFORMATION carry notification ids; the latter
			// wraps its single id in an array.
			if ("net.brinevio.billing.CONFIRM_NOTIFICATION".equals(action)) {
				String[] notificationIds = intent.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notificationIds);
			} else if ("net.brinevio.billing.GET_PURCHASE_INFORMATION".equals(action)) {
				String[] notificationIds = { intent.getStringExtra("notification_id") };
				GetPurchaseInformation request = new GetPurchaseInformation(this, startId, notificationIds);
				request.execute();
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				// Purchases are forwarded only when parsing returns a non-empty list; entries
				// without a notification id are not confirmed.
				ArrayList purchases = Security.parsePurchases(signedData, signature);
				if (purchases != null && !purchases.isEmpty()) {
					BillingManager.sendPurchases(purchases);
					ArrayList confirmations = new ArrayList();
					Iterator iter = purchases.iterator();
					while (iter.hasNext()) {
						PurchaseInfo pi = (PurchaseInfo) iter.next();
						if (pi.notificationId != null) {
							confirmations.add(pi.notificationId);
						}
					}
					if (!confirmations.isEmpty()) {
						confirmNotifications(startId, (String[]) confirmations.toArray(new String[confirmations.size()]));
					}
				}
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				long requestId = intent.getLongExtra("request_id", -1L);
				// A missing response code falls back to RESULT_ERROR's index, and a missing
				// request id falls back to -1, which is never registered.
				int responseCodeIndex = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
				ResponseCode responseCode = ResponseCode.fromIndex(responseCodeIndex);
				BillingRequest request = (BillingRequest) requestMap.get(Long.valueOf(requestId));
				if (request != null) {
					request.handleResponse(responseCode);
				}
				// The entry is removed even when no request was found, so each id is handled at
				// most once.
				requestMap.remove(Long.valueOf(requestId));
			}
		}
	}

	/**
	 * Binds explicitly to the store package; a thrown exception or a refused bind returns false.
	 */
	final boolean bindToMarket() {
		boolean bindResult = false;
		try {
			Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			// service intents must be explicit since Android 5.0
			intent.setPackage("com.android.vending");
			bindResult = bindService(intent, this, BIND_AUTO_CREATE);
			if (!bindResult) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return bindResult;
	}

	public final boolean checkBillingSupported() {
		return new CheckBillingSupported(this).execute();
	}

	public final boolean requestPurchase(String itemId, String developerPayload) {
		return new RequestPurchase(this, itemId, null).execute();
	}

	public final boolean restoreTransactions() {
		return new RestoreTransactions(this).execute();
	}

	private boolean confirmNotifications(int startId, String[] notificationIds) {
		return new ConfirmNotifications(this, startId, notificationIds).execute();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Sends queued requests oldest first. If one fails, it stays at the head, a rebind starts,
		// and the rest wait for the next connection.
		marketBillingService = IMarketBillingService.Stub.asInterface(service);
		serviceConnection = this;
		int startId = -1;
		BillingRequest request;
		while ((request = (BillingRequest) pendingRequests.peek()) != null) {
			if (request.sendRequest()) {
				pendingRequests.remove();
				if (request.getStartId() > startId) {
					startId = request.getStartId();
				}
			} else {
				bindToMarket();
				return;
			}
		}
		// Stops the service up to the highest start id among the requests sent here; the manager's
		// requests use -1 and never cause a stop.
		if (startId >= 0) {
			stopSelf(startId);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// With the binder cleared, later requests queue and rebind.
		marketBillingService = null;
		serviceConnection = null;
	}

}
