package talnotec.cueBrain.Licensing;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

/**
 * Combines the sub-checkers' results into one verdict. The verdict is persisted under preference
 * key "l" and becomes the starting point of the next evaluation.
 */
public class LicenseCheckerMaster implements ILicenseChecker {
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;

	private final String TAG = this.getClass().getSimpleName();
	private Context m_context = null;
	private BetterActivity m_activity = null;

	private ILicenseCheckerResultListener m_listener = null;
	private class SlaveInfo {
		public LicenseCheckResult m_result;
		public String m_proprietaryCode = "";
	}
	/**
	 * Every slave has an entry from registration on, NotSure until it reports. The map is null
	 * after onDestroy.
	 */
	private HashMap<ILicenseCheckerSlave, SlaveInfo> m_slaves = new HashMap<ILicenseCheckerSlave, SlaveInfo>();
	private boolean m_lastKnownAllowed = false;

	// ////////////////////////////////////////////////////////
	// //// public methods
	// ////////////////////////////////////////////////////////

	public LicenseCheckerMaster(BetterActivity activity) {
		super();
		m_context = activity;
		m_activity = activity;

		// Read the last successful license check value
		m_lastKnownAllowed = PreferenceManager.getDefaultSharedPreferences(
				m_activity.getBaseContext()).getBoolean(
				"l",
				false);

		// Create all applicable sub-checkers
		createSlaves();
	}
	
	public void onDestroy() {
		if (m_slaves != null) {
			for (ILicenseCheckerSlave slave : m_slaves.keySet()) {
				slave.onDestroy();
			}
		}
		// Slave callbacks test for null, so results arriving after destroy are ignored.
		m_slaves = null;
	}

	// ///////////////////////////////////////////////////////
	// /// private methods
	// ///////////////////////////////////////////////////////

	private void createSlaves() {
		createGoogleMarketSlave();
	}

	private void createGoogleMarketSlave() {
		// Only Google market builds get a slave. With no slaves, runCheck starts nothing and no
		// result is ever reported.
		if (BuildConfig.m_marketType == BuildConfig.MarketType.Google) {
			GoogleMarketLicenseCheckerSlave slave = new GoogleMarketLicenseCheckerSlave(
					m_activity);
			addSlaveGeneric(slave);
		}
	}

	private void addSlaveGeneric(ILicenseCheckerSlave slave) {
		final ILicenseCheckerSlave finalslave = slave;
		ILicenseCheckerResultListener listener = new ILicenseCheckerResultListener() {
			@Override
			public void onLicenseCheckResult(LicenseCheckResult result, String proprietaryCode) {
				if (m_slaves != null) {
					if (BuildConfig.i_log) {
						Log.v(TAG, StringEx.format("%s's onLicenseCheckResult(), result=%s, proprietaryCode=%s", finalslave.getClass().getSimpleName(), result.toString(), proprietaryCode));
					}

					SlaveInfo slaveInfo = new SlaveInfo();
					slaveInfo.m_result = result;
					slaveInfo.m_proprietaryCode = proprietaryCode;
					// Replaces that slave's earlier entry, so only its latest result counts.
					m_slaves.put(finalslave, slaveInfo);
					reevaluateSlaveResults();
				}
			}
		};
		slave.setResultListener(listener);

		// Default state of result of this slave - The slave can later update its
		// state
		SlaveInfo slaveInfo = new SlaveInfo();
		slaveInfo.m_result = LicenseCheckResult.NotSure;
		m_slaves.put(slave, slaveInfo);
	}

	@Override
	public void runCheck() {
		if (BuildConfig.i_log) {
			Log.v(TAG, "runCheck()");
		}

		for (ILicenseCheckerSlave slave : m_slaves.keySet()) {
			slave.runCheck();
		}
	}
	
	@Override
	public void setResultListener(ILicenseCheckerResultListener listener) {
		m_listener = listener;
	}
	
	/**
	 * Any Allow gives Allow. All DontAllow gives DontAllow with the codes joined. A NotSure with
	 * no Allow keeps the last known verdict, which is then stored again.
	 */
	private void reevaluateSlaveResults() {
		// Evaluate our true result out of all slaves' results

		if (m_slaves != null) {
			if (BuildConfig.i_log) {
				Log.v(TAG, "reevaluateSlaveResults()");
			}

			// State before knowing any slaves' states - either Allow or Deny
			// based on our previous knowledge:
			LicenseCheckResult newResult = (m_lastKnownAllowed ? LicenseCheckResult.Allow
					: LicenseCheckResult.DontAllow);

			// The consolidated proprietary code of all unfavorable results:
			String proprietaryCode = "";

			// Run over all slaves and keep the most favorable result. If we
			// encounter Unsure then we must drop the assumed DontAllow:
			boolean allDontAllowSoFar = true;
			for (ILicenseCheckerSlave slave : m_slaves.keySet()) {
				SlaveInfo slaveInfo = m_slaves.get(slave);
				LicenseCheckResult slaveResult = slaveInfo.m_result;

				if (BuildConfig.i_log) {
					Log.v(TAG, StringEx.format("reevaluateSlaveResults() slave=%s, slaveResult=%s, proprietaryCode=%s", slave.getClass().getSimpleName(), slaveResult.toString(), slaveInfo.m_proprietaryCode));
				}

				String add = "";
				switch(slaveResult) {
				case Allow:
					newResult = LicenseCheckResult.Allow;
					allDontAllowSoFar = false;
					break;
				case DontAllow:
					add = slaveInfo.m_proprietaryCode;
					break;
				case NotSure:
					allDontAllowSoFar = false;
					add = slaveInfo.m_proprietaryCode;
					break;
				default:
					break;
				}

				// Empty codes are skipped, and the rest are comma-joined, e.g. "G3" and "G111"
				// give "G3,G111".
				if ((add != null) && (add.length() > 0)) {
					if ((proprietaryCode != null) && (proprietaryCode.length() > 0)) {
						proprietaryCode += ",";
					}
					proprietaryCode += add;
				}
			}
			
			// Reached only when no slave reported Allow or NotSure.
			if (allDontAllowSoFar == true) {
				// All were denied instead of unsure
				newResult = LicenseCheckResult.DontAllow;
			}

			if (BuildConfig.i_log) {
				Log.v(TAG, "reevaluateSlaveResults() done");
			}

			// Save the result for next time if it is a determination and not unsure:
			if (newResult != LicenseCheckResult.NotSure) {
				if (BuildConfig.i_log) {
					Log.v(TAG, StringEx.format("reevaluateSlaveResults() saving pref, result=%s", newResult.toString()));
				}

				boolean z = (newResult == LicenseCheckResult.Allow);

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(m_activity.getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Same key the constructor reads as the last known verdict.
				editor.putBoolean(
						"l",
						z);
				editor.commit();
				
				// Notify the layer above us that we have a result
				if (m_listener != null) {
					// Runs on the thread the slave posted its result to.
					m_listener.onLicenseCheckResult(newResult, proprietaryCode);
				}
			}
		}
	}
}
