// Stand-in for LicenseChecker of Google's License Verification Library: a licence server that
// always refuses. It uses no network and no key; every check hands the policy the not-licensed
// response and calls dontAllow.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private Policy m_policy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		m_policy = policy;
	}

	/**
	 * Unlike the library, never calls allow first when policy.allowAccess() already grants access.
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		m_policy.processServerResponse(Policy.NOT_LICENSED, null);
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
