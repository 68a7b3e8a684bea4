/*
 * Plain holder for one order's fields, filled by Security.parsePurchases.
 */
package net.brinevio.billing;

/** One order of the Market's signed purchase data. */
final class PurchaseInfo {

	String notificationId;
	String orderId;
	String productId;
	long purchaseTime;
	String purchaseData;
	PurchaseState purchaseState;

}
