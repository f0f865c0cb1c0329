package talnotec.cueBrain.Licensing;

/**
 * Common contract of the master checker and its sub-checkers: runCheck starts a check, and results
 * go to the listener.
 */
public interface ILicenseChecker {
	public enum LicenseCheckResult {
		/**
		 * NotSure means no determination has been made yet.
		 */
		Allow, DontAllow, NotSure
	}

	public void onDestroy();

	public void runCheck();

	/**
	 * Used to notify the caller of a license check result on demand. This is
	 * called from the UI thread. This could happen at any time when the listner
	 * is setup and the callee has new information. Note that the same result
	 * may be sent multiple times in case several of the sub-checkers send it
	 */
	public void setResultListener(ILicenseCheckerResultListener listener);
}
