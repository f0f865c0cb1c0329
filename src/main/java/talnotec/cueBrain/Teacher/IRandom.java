/*
 * Source of random integers, each drawn for a given count.
 */
package talnotec.cueBrain.Teacher;

public interface IRandom
{
	public int nextInt(int count);
}
