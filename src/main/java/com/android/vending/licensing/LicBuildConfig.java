/*
 * Holds a compile-time flag for licensing debug logging, set off.
 */
package com.android.vending.licensing;

public class LicBuildConfig {

	public static final boolean i_debugLog = false;
}
