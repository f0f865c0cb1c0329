/*
 * Hashes a string to a fixed 32-character hex form. A null input or any digest failure is caught
 * and gives null.
 */
package talnotec.cueBrain.Utility;

import java.security.MessageDigest;

/**
 * MD5 digest of a string's UTF-8 bytes as 32 lower-case hex digits.
 */
public class Md5Encryptor {

	public static String encryptString(String value) {
		String hex = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(value.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				// Masking turns a negative byte into 0 to 255, so byte -1 prints as ff.
				builder.append(String.format("%02x", b & 0xff));
			}
			hex = builder.toString();
		} catch (Exception e) {
		}
		return hex;
	}
}
