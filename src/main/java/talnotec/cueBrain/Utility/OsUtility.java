/*
 * Reads the running Android SDK level and decides from it whether Arabic text is treated as
 * supported.
 */
package talnotec.cueBrain.Utility;

import android.os.Build;

public class OsUtility {

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * True from Honeycomb (API 11) upward, or on older builds whose incremental version string
	 * contains one of the listed markers.
	 */
	public static boolean doesOsSupportArabic() {
		boolean supports = false;
		if (getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			supports = true;
		} else if (
				Build.VERSION.INCREMENTAL.contains("cyanogenmod.2011") ||
				Build.VERSION.INCREMENTAL.contains("cyanogenmod.2012") ||
				Build.VERSION.INCREMENTAL.contains("cyanogenmod.2013") ||
				Build.VERSION.INCREMENTAL.contains("cyanogenmod.2014")
				) {
			supports = true;
		}
		return supports;
	}
}
