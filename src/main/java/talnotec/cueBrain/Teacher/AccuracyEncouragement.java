/*
 * Maps an accuracy fraction to a set of results feedback: a localized phrase, an icon drawable, a
 * raw sound resource and an Animation kind. Callers construct it with a Context, call evaluate,
 * then read the four getters, which hold whatever the last evaluate call chose. The thresholds are
 * tested from the top down, so the first band whose lower bound the accuracy reaches wins. Below
 * zero nothing is chosen and every getter returns its empty default.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.UUID;

// ----------------------------------------------------------------------------
public class AccuracyEncouragement {

	private static final Unused		m_unused = null;
	private static final UnusedDebug	m_unusedDebug = null;
	private static final UnusedFull	m_unusedFull = null;
	
	// ------------------------------------------------------------------------
	private String m_verboseText	= "";
	private int m_iconId			= 0;
	private int m_accuracyLickId	= 0;
	private Animation m_animation	= Animation.None;
	
	// ------------------------------------------------------------------------
	private Context m_context = null;
	
	// ------------------------------------------------------------------------
	public AccuracyEncouragement(Context context) {
		m_context = context;
		}

	// ------------------------------------------------------------------------
	public void evaluate(float accuracy, UUID progressSessionUid) {
		// All outputs are reset first, so an accuracy below 0.0f leaves empty text, zero ids and
		// Animation.None rather than the previous result. That includes the -1 that
		// AccuracyAgeUtility.calculate returns for zero cues, and also NaN, which fails every
		// comparison.
		m_verboseText	= "";
		m_iconId = 0;
		m_animation	= Animation.None;
		m_accuracyLickId	= 0;

		// Use the progress session's UUID to choose between phrases
		// in a reproducible way.
		int hash = 0;
		// A null UUID leaves hash at 0, which always selects the first 100 percent phrase.
		if(progressSessionUid != null) {
			hash = progressSessionUid.hashCode();
			}
		
		// Do a cascading series of checks.
		
		if(accuracy >= 1.0f) {
			
			// Toggle between 100 percent phrases.
			if(hash % 2 == 0) {
				// hash % 2 is 0 for even hashes, and a negative odd hash gives -1, which falls to
				// the else branch. Both phrases stay reachable, and the same session always shows
				// the same one.
				m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_100_PERCENT_1);
				}
			else {
				m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_100_PERCENT_2);
				}
			
			m_iconId = R.drawable.accuracyman_100;
			m_accuracyLickId = R.raw.accuracylick_100;
			m_animation = Animation.Jump;
			}
		
		else if(accuracy >= 0.96f) {
			m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_96_PERCENT);
			m_iconId = R.drawable.accuracyman_96;
			m_accuracyLickId = R.raw.accuracylick_96;
			m_animation = Animation.Jump;
			}
		
		else if(accuracy >= 0.92f) {
			m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_92_PERCENT);
			m_iconId = R.drawable.accuracyman_92;
			m_accuracyLickId = R.raw.accuracylick_92;
			m_animation = Animation.Jump;
			}
		
		else if(accuracy >= 0.88f) {
			m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_88_PERCENT);
			m_iconId = R.drawable.accuracyman_88;
			m_accuracyLickId = R.raw.accuracylick_88;
			m_animation = Animation.Jump;
			}
		
		else if(accuracy >= 0.84f) {
			m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_84_PERCENT);
			m_iconId = R.drawable.accuracyman_84;
			m_accuracyLickId = R.raw.accuracylick_84;
			m_animation = Animation.Jump;
			}
		
		else if(accuracy >= 0.8f) {
			// From here down the animation changes from Jump to March. The resource names follow
			// each band's lower bound, so 0.82 lands in this branch with the 80 percent text.
			m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_80_PERCENT);
			m_iconId = R.drawable.accuracyman_80;
			m_accuracyLickId = R.raw.accuracylick_80;
			m_animation = Animation.March;
			}
		
		else if(accuracy >= 0.75f) {
			m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_75_PERCENT);
			m_iconId = R.drawable.accuracyman_75;
			m_accuracyLickId = R.raw.accuracylick_75;
			m_animation = Animation.March;
			}
		
		else if(accuracy >= 0.6f) {
			m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_60_PERCENT);
			m_iconId = R.drawable.accuracyman_60;
			m_accuracyLickId = R.raw.accuracylick_60;
			m_animation = Animation.March;
			}
		
		else if(accuracy >= 0.5f) {
			m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_50_PERCENT);
			m_iconId = R.drawable.accuracyman_50;
			m_accuracyLickId = R.raw.accuracylick_50;
			m_animation = Animation.SpinBounce;
			}
		
		else if(accuracy >= 0.0f) {
			// Any accuracy from 0.0 up to just under 0.5 uses the resources named for 40 percent;
			// for example, 0.3 lands here.
			m_verboseText = m_context.getString(R.string.IDST_RESULTS_ACCURACY_40_PERCENT);
			m_iconId = R.drawable.accuracyman_40;
			m_accuracyLickId = R.raw.accuracylick_40;
			m_animation = Animation.SpinBounce;
			}
	}
	
	// ------------------------------------------------------------------------
	public String getVerboseText() {
		return m_verboseText;
	}
	
	// ------------------------------------------------------------------------

	public int getIconId() {
		return m_iconId;
	}
	
	// ------------------------------------------------------------------------

	public int getAccuracyLickId() {
		return m_accuracyLickId;
	}
	
	// ------------------------------------------------------------------------

	public Animation getAnimation() {
		return m_animation;
	}
	
	// ------------------------------------------------------------------------
	public enum Animation {
		/**
		 * Held before any evaluate call, and after one whose accuracy is negative.
		 */
		None,
		SpinBounce, 
		March,
		Jump,
	 }
}
// ----------------------------------------------------------------------------
