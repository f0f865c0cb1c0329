/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package talnotec.cueBrainLite;

public class Unused {

	public Unused() {
	}

}
