package talnotec.cueBrain.Licensing;

/**
 * Receives consolidated or per-slave verdicts. proprietaryCode is "" when there is nothing
 * unfavorable to report.
 */
public interface ILicenseCheckerResultListener {
	/**
	 * Used to notify the caller of a license check result on demand. This is
	 * called from the UI thread. This could happen at any time when the listner
	 * is setup and the callee has new information. Note that the same result
	 * may be sent multiple times in case several of the sub-checkers send it
	 */
	public void onLicenseCheckResult(ILicenseChecker.LicenseCheckResult result,
			String proprietaryCode);
}
