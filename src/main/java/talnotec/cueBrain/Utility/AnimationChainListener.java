/*
 * Links two animations. Set as the listener of the first, it starts the second on the same view
 * when the first ends; a longer chain needs one listener per link.
 */
package talnotec.cueBrain.Utility;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the next animation of a chain on the target view when the current one ends.
 */
public class AnimationChainListener implements Animation.AnimationListener
{
	private View m_target = null;
	private Animation m_next = null;

	public AnimationChainListener( View target, Animation next )
	{
		m_target = target;
		m_next = next;
	}

	@Override
	public void onAnimationEnd( Animation animation )
	{
		m_target.startAnimation( m_next );
	}

	@Override
	public void onAnimationRepeat( Animation animation )
	{
	}

	@Override
	public void onAnimationStart( Animation animation )
	{
	}
}
