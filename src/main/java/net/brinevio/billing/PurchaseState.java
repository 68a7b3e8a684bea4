/*
 * Maps a store purchase state index to an enum value by ordinal; unknown indexes become CANCELED,
 * which BillingManager reports as a failure.
 */
package net.brinevio.billing;

public enum PurchaseState {
	PURCHASED, CANCELED, REFUNDED;

	public static PurchaseState fromIndex(int index) {
		PurchaseState[] values = values();
		if (index >= 0 && index < values.length) {
			return values[index];
		}
		return CANCELED;
	}

}
