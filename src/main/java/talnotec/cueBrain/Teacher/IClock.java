/*
 * Gives a millisecond tick count, so timing code can use a substitutable clock.
 */
package talnotec.cueBrain.Teacher;

public interface IClock {
	long getTickCountMs();
}
