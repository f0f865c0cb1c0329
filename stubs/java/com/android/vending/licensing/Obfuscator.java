// Stand-in for the Obfuscator interface of Google's License Verification Library.
package com.android.vending.licensing;

public interface Obfuscator {
	public String obfuscate(String original, String key);

	/**
	 * The library declares ValidationException here.
	 */
	public String unobfuscate(String obfuscated, String key);
}
