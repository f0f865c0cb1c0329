/*
 * Plays a sequence of animations one after another on a single view by giving each animation a
 * listener that starts the next one. add() links the current last animation to the new one;
 * start() plays from the first. startLoopy() also links the last animation back to the first, so
 * the sequence repeats.
 */
package talnotec.cueBrain.Utility;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.LinkedList;

public class AnimationChainAssembler
{
	private View m_target = null;
	private LinkedList<Animation> m_chain = new LinkedList<Animation>();

	public AnimationChainAssembler( View target )
	{
		m_target = target;
	}
	
	public void add( Animation newAnimation )
	{
		// A null animation, such as a failed resource load, is skipped, and the chain stays
		// linked.
		if( newAnimation != null )
		{
			Animation previousAnimation = null;
			if( ! m_chain.isEmpty() )
			{
				previousAnimation = m_chain.getLast();
			}
			m_chain.add( newAnimation );
			// The first animation has no predecessor, so nothing needs linking.
			if( previousAnimation != null )
			{
				Animation.AnimationListener previousListener = new AnimationChainListener( m_target, newAnimation );
				previousAnimation.setAnimationListener( previousListener );
			}
		}
	}
	
	public void addFromResource( Context context, int resourceId )
	{
		Animation animation = AnimationUtils.loadAnimation( context, resourceId );
		add( animation );
	}
	
	public void addDelay( long milliseconds )
	{
		Animation anim = new DelayAnimation( milliseconds );
		add( anim );
	}
	
	public void startLoopy()
	{
		if( ! m_chain.isEmpty() )
		{
			Animation first = m_chain.getFirst();
			Animation last = m_chain.getLast();
			Animation.AnimationListener loopBackListener = new AnimationChainListener( m_target, first );
			// This replaces the last animation's listener, which add() never set, with one that
			// restarts the chain.
			last.setAnimationListener( loopBackListener );
		}
		start();
	}
	
	public void start()
	{
		if( ! m_chain.isEmpty() )
		{
			Animation first = m_chain.getFirst();
			m_target.startAnimation( first );
		}
	}
	
}
