/*
 * Interpolator that multiplies the square of a decelerate curve by a bounce curve at the same
 * input; both curves start at 0 and finish near 1, so the result does too, with damped bounces.
 */
package talnotec.cueBrain.Utility;

import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class DelerateAndBounceInterpolator implements Interpolator
{
	private Interpolator m_bounce = new BounceInterpolator();
	private Interpolator m_decel = new DecelerateInterpolator();

	public float getInterpolation( float input )
	{
		float value = m_decel.getInterpolation( input );
		value = value*value;
		value *= m_bounce.getInterpolation( input );
		return value;
	}
}
