// Stand-in for the LicenseCheckerCallback interface of Google's License Verification Library, in
// the mixed form the app uses (allow(), dontAllow(int), applicationError(enum)).
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	public void allow();

	public void dontAllow(int errorCode);

	public enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME,
		NON_MATCHING_UID,
		NOT_MARKET_MANAGED,
		CHECK_IN_PROGRESS,
		INVALID_PUBLIC_KEY,
		MISSING_PERMISSION
	}

	public void applicationError(ApplicationErrorCode errorCode);
}
