/*
 * Implements IRandom with one java.util.Random created per instance, so separate instances produce
 * separate sequences.
 */
package talnotec.cueBrain.Teacher;

import java.util.Random;

//-----------------------------------------------------------------------------
public class CueBrainRandom implements IRandom {
	// ------------------------------------------------------------------------
	private Random m_random = new Random();
	
	// ------------------------------------------------------------------------
	@Override
	public int nextInt(int count) {
		// Returns a value from 0 to count minus 1; count must be positive, or Random throws
		// IllegalArgumentException.
		return m_random.nextInt(count);
	}
	// ------------------------------------------------------------------------
	
}
//-----------------------------------------------------------------------------
