/*
 * Store response codes in index order; fromIndex and the ordinal comparisons depend on this order,
 * and any index outside 0 to 6 becomes RESULT_ERROR.
 */
package net.brinevio.billing;

public enum ResponseCode
{
	RESULT_OK, 
	RESULT_USER_CANCELED, 
	RESULT_SERVICE_UNAVAILABLE, 
	RESULT_BILLING_UNAVAILABLE, 
	RESULT_ITEM_UNAVAILABLE, 
	RESULT_DEVELOPER_ERROR, 
	RESULT_ERROR;

	public static ResponseCode fromIndex(int index)
	{
		ResponseCode[] values = values();
		if ((index >= 0) && (index < values.length)) {
			return values[index];
		}
		return RESULT_ERROR;
	}

}
