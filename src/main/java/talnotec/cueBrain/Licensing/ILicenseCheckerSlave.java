/*
 * Extends the license checker contract with a prefix identifying which checker produced a code.
 */
package talnotec.cueBrain.Licensing;

public interface ILicenseCheckerSlave extends ILicenseChecker {
	public String getSlavePrefix();
}
