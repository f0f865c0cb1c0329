/*
 * Declares an empty class with no members or behavior.
 */
package talnotec.cueBrain;

public class UnusedFull {

}
