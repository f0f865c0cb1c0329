// Stand-in for AESObfuscator of Google's License Verification Library: no AES, only a reversible
// XOR with the salt, application id, device id and key, in Base64.
package com.android.vending.licensing;

import android.util.Base64;

/**
 * Does no AES encryption, unlike the library's class; values also carry none of its header check.
 */
public class AESObfuscator implements Obfuscator {
	private byte[] m_salt;
	private String m_password;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		m_salt = salt;
		m_password = applicationId + deviceId;
	}

	@Override
	public String obfuscate(String original, String key) {
		return Base64.encodeToString(xor(original.getBytes(), key), Base64.NO_WRAP);
	}

	@Override
	public String unobfuscate(String obfuscated, String key) {
		// Tampered input just decodes to garbled text here, where the library throws
		// ValidationException.
		return new String(xor(Base64.decode(obfuscated, Base64.NO_WRAP), key));
	}

	private byte[] xor(byte[] data, String key) {
		byte[] mask = (m_password + key).getBytes();
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			byte salt = (m_salt.length > 0) ? m_salt[i % m_salt.length] : 0;
			out[i] = (byte)(data[i] ^ mask[i % mask.length] ^ salt);
		}
		return out;
	}
}
