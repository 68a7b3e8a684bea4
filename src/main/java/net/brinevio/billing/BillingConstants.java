/*
 * Holds the id value that means no request was registered for a response.
 */
package net.brinevio.billing;

public final class BillingConstants {

	public static long INVALID_REQUEST_ID;

	static
	{
		INVALID_REQUEST_ID = -1L;
	}

}
