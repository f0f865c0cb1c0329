package talnotec.cueBrain.Licensing;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LaxPolicy;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;

public class GoogleMarketLicenseCheckerSlave implements ILicenseCheckerSlave {
	/**
	 * Salt for the license obfuscator.
	 */
	private static final byte[] m_licenseSalt = new byte[] { 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Prepended to each proprietary code this checker reports: dontAllow(3) yields "G3" and
	 * applicationError yields "G111". getSlavePrefix exposes it so codes can be traced back to
	 * this checker.
	 */
	private static final String SLAVE_PREFIX = "G";

	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;

	private final String TAG = this.getClass().getSimpleName();
	private Context m_context = null;
	private BetterActivity m_activity = null;

	private Handler m_licensingResultHandler = null;
	private LicenseChecker m_licenseChecker = null;
	/**
	 * Allow and DontAllow are ignored while the activity reports it is transitioning, but
	 * application errors are forwarded as DontAllow in every case.
	 */
	private LicenseCheckerCallback m_licenseCheckerCallback = new LicenseCheckerCallback() {

		@Override
		public void allow() {
			if (BuildConfig.i_log) {
				Log.v(TAG, "m_licenseCheckerCallback.allow()");
			}

			if (!m_activity.isTransitioning()) {
				displayLicensingResult(LicenseCheckResult.Allow, "");
			}
		}

		@Override
		public void dontAllow(int errorCode) {
			if (BuildConfig.i_log) {
				Log.v(TAG, "m_licenseCheckerCallback.dontAllow()");
			}

			if (!m_activity.isTransitioning()) {
				// For example, errorCode 291 becomes "G291".
				String proprietaryCode = StringEx.format("%s%d",
						SLAVE_PREFIX, errorCode);
				displayLicensingResult(LicenseCheckResult.DontAllow,
						proprietaryCode);
			}
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			if (BuildConfig.i_log) {
				Log.v(TAG, "m_licenseCheckerCallback.applicationError()");
			}

			// errorCode unused; only a generic code is reported:
			String proprietaryCode = SLAVE_PREFIX + "111";

			displayLicensingResult(LicenseCheckResult.DontAllow, proprietaryCode);
		}

	};
	private ILicenseCheckerResultListener m_listener = null;

	// ///////////////////////////////////////////////
	// //// public methods
	// //////////////////////////////////////////////

	public GoogleMarketLicenseCheckerSlave(BetterActivity activity) {
		super();
		m_context = activity;
		m_activity = activity;
	}

	@Override
	public String getSlavePrefix() {
		return SLAVE_PREFIX;
	}

	@Override
	public void onDestroy() {
		// Do nothing
	}

	@Override
	public void runCheck() {
		if (BuildConfig.i_log) {
			Log.v(TAG, "runCheck()");
		}

		// Handler() binds to the Looper of the thread calling runCheck, so the listener later runs
		// on that thread. Until this line runs, displayLicensingResult discards every result.
		m_licensingResultHandler = new Handler();

		// Construct the LicenseChecker with a policy.
		String deviceId = Settings.Secure.getString(m_context.getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Ties the policy's cached license data to this package and this device's ANDROID_ID, so
		// the cached data is only usable for that pairing.
		Obfuscator obfuscator = new AESObfuscator(
				m_licenseSalt, m_context.getPackageName(), deviceId);
		LaxPolicy policy = new LaxPolicy(
				m_context, obfuscator);
		m_licenseChecker = new LicenseChecker(
				m_context, policy, "YOUR_BASE64_LICENSE_PUBLIC_KEY");

		// Checking asynchronously (registers a listener and acts upon retrieval
		// of license)
		m_licenseChecker.checkAccess(m_licenseCheckerCallback);
	}

	@Override
	public void setResultListener(ILicenseCheckerResultListener listener) {
		m_listener = listener;
	}

	// //////////////////////////////////////////////////
	// //// private methods
	// /////////////////////////////////////////////////

	private void displayLicensingResult(final LicenseCheckResult result,
			final String proprietaryCode) {
		if (BuildConfig.i_log) {
			Log.v(TAG, "displayLicensingResult()");
		}

		// Results that arrive before runCheck or before setResultListener are discarded, not
		// queued.
		if ((m_licensingResultHandler != null)
				&& (m_listener != null)) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Checked again because the listener can be replaced between posting and
					// running.
					if (m_listener != null) {
						m_listener.onLicenseCheckResult(result, proprietaryCode);
					}
				}
			};

			m_licensingResultHandler.post(runnable);
		}
	}

}
