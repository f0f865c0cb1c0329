/*
 * Animation that changes nothing for the given duration; addDelay uses it as a pause inside a
 * chain.
 */
package talnotec.cueBrain.Utility;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DelayAnimation extends Animation
{
	public DelayAnimation( long milliseconds )
	{
		setDuration( milliseconds );
	}

	@Override
	protected void applyTransformation( float interpolatedTime, Transformation t )
	{
	}
}
