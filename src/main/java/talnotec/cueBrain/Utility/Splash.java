package talnotec.cueBrain.Utility;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Shows the splash at most once per process. It uses the stored process id as the marker.
 */
public class Splash {
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private static final UnusedFull m_unusedFull = null;
	
	/**
	 * Must be called on a thread with a Looper, because new Handler() binds to the current
	 * thread's Looper.
	 */
	public static void showIfAppropriate(Activity activity) {
		if (activity != null) {
			final Context context = activity;

			// show splash screen if not visible yet
			// =====================================
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
			// A default of 0 means the splash has never been shown or was reset on a clean exit.
			int lastPidWhenSplashShown = prefs.getInt("last_pid_when_splash_shown", 0);
			int numTimesSplashShown = prefs.getInt("num_times_splash_shown", 0);
			int thisAppInstancePid = android.os.Process.myPid();
			if (lastPidWhenSplashShown != thisAppInstancePid) {
				numTimesSplashShown++;
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putInt("last_pid_when_splash_shown", thisAppInstancePid);
				prefsEditor.putInt("num_times_splash_shown", numTimesSplashShown);
				// Saved before the dialog is shown, so a crash while the splash is up still counts
				// as shown for this process.
				prefsEditor.commit();
				
				final Dialog splashDialog = new Dialog(context, R.style.splash_screen);
				splashDialog.setContentView(R.layout.splash);
				// Not cancelable, so only the delayed runnable closes it, after 3000 ms.
				splashDialog.setCancelable(false);
				splashDialog.show();
				
				// Set Runnable to remove splash screen after a delay
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (splashDialog != null) {
							// release the splash drawables to save memory
							View splash = splashDialog.findViewById(R.id.VIEW_SPLASH);
							if (splash != null) {
								BetterActivity.nullViewDrawablesRecursive(splash);
							}
							// Dismiss can throw if the activity has already gone. That exception
							// is ignored.
							try { splashDialog.dismiss(); } catch (Exception e) {}
						}
					}
				}, 3000);
			}
		}
	}

	// this method should be called exclusively when the app exits cleanly.
	// it clears the stored process ID so that the splash screen
	// will be shown again the next time the app is started.
	public static void resetSplashOnAppExit(Activity activity) {
		// A null activity throws here and the exception is silently ignored.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("last_pid_when_splash_shown", 0);
			prefsEditor.commit();
		} catch (Exception e) {
		}
	}
}
