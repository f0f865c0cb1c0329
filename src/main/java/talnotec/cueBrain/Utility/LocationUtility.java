/*
 * Answers with a cached fix from the platform LocationManager, trying each enabled provider in the
 * order the manager lists them.
 */
package talnotec.cueBrain.Utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * Reads the last known fix without waiting for a new one, so it needs no Looper and can be called
 * from worker threads.
 */
public class LocationUtility {

	/**
	 * The first provider with a last known fix wins. Providers the app has no permission for are
	 * skipped. Returns null if no provider has a fix.
	 */
	public static Location getLocationNow(Context context) {
		Location location = null;
		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null) {
			// Only enabled providers are listed, so a disabled provider holding an old fix is
			// never used.
			List<String> providers = manager.getProviders(true);
			for (String provider : providers) {
				try {
					location = manager.getLastKnownLocation(provider);
				} catch (SecurityException e) {
					location = null;
				}
				if (location != null) {
					break;
				}
			}
		}
		return location;
	}
}
