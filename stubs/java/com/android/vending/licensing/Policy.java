// Stand-in for the Policy interface of Google's License Verification Library, with the int
// response codes LaxPolicy expects (1000 licensed, -1000 not licensed).
package com.android.vending.licensing;

public interface Policy {
	/**
	 * The library uses other values and also defines RETRY.
	 */
	public static final int LICENSED = 1000;
	public static final int NOT_LICENSED = -1000;

	public boolean allowAccess();

	public void processServerResponse(int response, ResponseData rawData);
}
