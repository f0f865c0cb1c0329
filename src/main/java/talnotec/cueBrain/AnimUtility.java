/*
 * Provides static helpers that start the predefined shake and fade-out animations on a view. Other
 * helpers attach a combined fade-in and slide layout animation to a view group so that its
 * children enter one after another. The four slide helpers differ only in the start offset they
 * pass to the shared builder, and each slides the children to their resting place at offset zero.
 */
package talnotec.cueBrain;

import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class AnimUtility {

	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;

	/**
	 * Each child starts one of its own widths to the right (x from 1.0) and slides left into
	 * place.
	 */
	public static void layoutSlideLeftFromRight(Context context, ViewGroup viewGroup) {
		layoutGeneric(context, viewGroup, 1.0f, 0.0f, 0.0f, 0.0f);
	}

	public static void layoutSlideRightFromLeft(Context context, ViewGroup viewGroup) {
		layoutGeneric(context, viewGroup, -1.0f, 0.0f, 0.0f, 0.0f);
	}
	
	public static void layoutSlideUpFromBottom(Context context, ViewGroup viewGroup) {
		layoutGeneric(context, viewGroup, 0.0f, 0.0f, 1.0f, 0.0f);
	}

	public static void layoutSlideDownFromTop(Context context, ViewGroup viewGroup) {
		layoutGeneric(context, viewGroup, 0.0f, 0.0f, -1.0f, 0.0f);
	}
	
	/**
	 * Loads the shake resource, starts it on the view and returns the running animation.
	 */
	public static Animation shake(Context context, View view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake);
		view.startAnimation(animation);	
		return animation;
	}
	
	public static Animation fadeOut(Context context, View view) {
		Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		view.startAnimation(animation);	
		return animation;
	}
	
	/**
	 * Offsets are fractions of each child's own size, so for example yFrom -1.0 starts a child one
	 * of its heights above its spot. The set shares one interpolator across the 100 ms fade and
	 * the 500 ms slide.
	 */
	private static void layoutGeneric(
			Context context, ViewGroup viewGroup, float xFrom, float xTo, float yFrom, float yTo) {
		AnimationSet set = new AnimationSet(true);

		// fade in
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
	
		// slide, relative to each child's own size
	    animation = new TranslateAnimation(
	            Animation.RELATIVE_TO_SELF, xFrom, 
	            Animation.RELATIVE_TO_SELF, xTo, 
	            Animation.RELATIVE_TO_SELF, yFrom, 
	            Animation.RELATIVE_TO_SELF, yTo);
		animation.setDuration(500);
		set.addAnimation(animation);
		// A delay of 0.25 starts each child a quarter of the animation's duration after the
		// previous one, which gives the staggered entry.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		viewGroup.setLayoutAnimation(controller);
	}

}
