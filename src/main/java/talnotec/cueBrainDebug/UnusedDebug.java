/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package talnotec.cueBrainDebug;

public class UnusedDebug {

	public UnusedDebug() {
	}

}
