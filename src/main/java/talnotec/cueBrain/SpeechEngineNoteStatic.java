/*
 * A TextView that shows a note about the speech engine, built by formatting the app name into a
 * string resource, and fades it in over five seconds. showIfAppropriate displays it only when
 * BuildConfig.isSvoxAvailableInMarket() is true, the view is GONE and the "speak" preference is
 * on. Each display is counted down in the "speech_note_shows_remaining" preference, which starts
 * at 3. kill fades and shrinks a visible note and sets it back to GONE when the animation ends.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class SpeechEngineNoteStatic extends TextView
{
	// region fields
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private Context m_context = null;
	// endregion

	// region constructors
	public SpeechEngineNoteStatic(final Context context)
	{
		super(context);
		m_context = context;
	}

	public SpeechEngineNoteStatic(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		m_context = context;
	}

	public SpeechEngineNoteStatic(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		m_context = context;
	}
	// endregion

	public void showIfAppropriate()
	{
		if (BuildConfig.isSvoxAvailableInMarket() && getVisibility() == View.GONE)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			boolean speecherEnabled = prefs.getBoolean("speak", true);
			if (speecherEnabled)
			{
				// With no stored value the count is 3. The first display stores 2, and after the
				// third display 0 is stored and the note never appears again.
				int showsRemaining = prefs.getInt("speech_note_shows_remaining", 3);
				if (showsRemaining > 0)
				{
					String formatter = m_context.getString(R.string.IDST_NOTE_SPEECH_IS_NOT_BY_XAPPNAME);
					String appName = m_context.getString(R.string.IDST_APP_NAME);
					String note = StringEx.format(formatter, appName);
					setText(note);

					setVisibility(View.VISIBLE);

					startNoteAppearAnimation();

					showsRemaining--;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("speech_note_shows_remaining", showsRemaining);
					editor.commit();
				}
			}
		}
	}

	public void kill()
	{
		if (getVisibility() == View.VISIBLE)
		{
			AnimationSet set = new AnimationSet(true);

			// Opacity goes from 1 to 0 over 500 ms, the same duration as the scale, so both finish
			// together.
			AlphaAnimation animation = new AlphaAnimation(1, 0);
			animation.setDuration(500);
			set.addAnimation(animation);

			// The note shrinks from full size to nothing on both axes, pivoting on the horizontal
			// centre (0.5) and the top edge (0), both measured relative to the parent.
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0);
			scaleAnimation.setDuration(500);
			set.addAnimation(scaleAnimation);

			Animation.AnimationListener listener = new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(final Animation animation) { }

				@Override
				public void onAnimationRepeat(final Animation animation) { }

				@Override
				public void onAnimationEnd(final Animation animation)
				{
					// Setting GONE only at the end keeps the note visible while it animates. It
					// also lets showIfAppropriate show the note again later if displays remain.
					SpeechEngineNoteStatic.this.setVisibility(View.GONE);
				}
			};
			scaleAnimation.setAnimationListener(listener);
			startAnimation(set);
		}
	}

	private void startNoteAppearAnimation()
	{
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(5000);
		startAnimation(animation);
	}
}
