/*
 * Tracks whether the activity is going away or handing over to another, through flags that
 * lifecycle callbacks write and isTransitioning reads. startActivity wraps the platform call in
 * two overridable hooks, but it does not raise the starting flag itself. The remaining methods are
 * stateless display helpers for density, screen size, skinned margins and freeing drawables.
 */
package talnotec.cueBrain.Utility;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Base activity that knows when it is transitioning (finishing, destroyed, or just after starting
 * another activity), so late handler messages and thread results can be dropped, plus small screen
 * helpers. It never sets a content view or touches the window, so subclasses can still request
 * window features after super.onCreate.
 */
public abstract class BetterActivity extends Activity {

	/**
	 * Margin given to the padded side of a skinned view, in dips.
	 */
	private static final float SKINNED_MARGIN_IN_DIPS = 2.0f;

	// Read from other threads (handlers, posted runnables, the licence callback).
	private volatile boolean m_startingAnotherActivity = false;
	/**
	 * Set once in onDestroy and never cleared, since a destroyed instance does not come back.
	 */
	private volatile boolean m_destroyed = false;

	/**
	 * Cleared here because an activity that started another one stays alive underneath it and its
	 * handlers must work again once it is back in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		m_startingAnotherActivity = false;
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy, so code reached during the teardown already sees the
		// activity as transitioning.
		m_destroyed = true;
		super.onDestroy();
	}

	public boolean isTransitioning() {
		return isTransitioningEx(false);
	}

	/**
	 * Uses the overridable isFinishing(). With ignoreStartingAnotherActivity set, only finishing
	 * and destroyed count.
	 */
	public boolean isTransitioningEx(boolean ignoreStartingAnotherActivity) {
		boolean transitioning = false;
		if (isFinishing() || m_destroyed) {
			transitioning = true;
		}
		// Example: after setStartingAnotherActivity and before the next onResume,
		// isTransitioning() is true, while isTransitioningEx(true) is false unless the activity is
		// also finishing or destroyed.
		if (!ignoreStartingAnotherActivity && m_startingAnotherActivity) {
			transitioning = true;
		}
		return transitioning;
	}

	/**
	 * Callers that want late messages dropped call this before they launch, because startActivity
	 * does not set it.
	 */
	protected void setStartingAnotherActivity() {
		m_startingAnotherActivity = true;
	}

	/**
	 * The before hook can still change the intent; the after hook runs once it has been sent, which
	 * is when a pending transition applies.
	 */
	@Override
	public void startActivity(Intent intent) {
		onJustBeforeStartingAnotherActivity(intent);
		super.startActivity(intent);
		onJustAfterStartingAnotherActivity(intent);
	}

	protected void onJustBeforeStartingAnotherActivity(Intent intent) {
	}

	protected void onJustAfterStartingAnotherActivity(Intent intent) {
	}

	protected void updateWindowTitle() {
	}

	/**
	 * The view can be any view in the window; the title is set on the activity itself.
	 */
	protected void setWindowTitle(String title, View anyView) {
		setTitle(title);
	}

	/**
	 * Restarts this activity with the same intent, for example after the skin preference changed.
	 */
	protected void reloadActivityPreservingIntent() {
		Intent intent = getIntent();
		// finish comes first, so the old instance already reports isFinishing while the new one
		// starts. startActivity here is this class's override, so both hooks run.
		finish();
		startActivity(intent);
	}

	public void overridePendingTransitionCompatible(int enterAnim, int exitAnim) {
		// overridePendingTransition is only there from API 5.
		if (OsUtility.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(enterAnim, exitAnim);
		}
	}

	public float pixelsToDips(float px) {
		// Example: at density 1.5, 30 px is 20 dips, and dipsToPixels(20) gives 30 back.
		return px / getResources().getDisplayMetrics().density;
	}

	public float dipsToPixels(float dips) {
		return dips * getResources().getDisplayMetrics().density;
	}

	/**
	 * True on large and extra large screens.
	 */
	public boolean isTabletScaling() {
		// The mask keeps only the size bits of screenLayout. The size constants rise from small to
		// extra large, so >= LARGE covers both large and extra large.
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	public boolean isLandscape() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	protected void fixSkinnedMarginsLeftRight(View v, boolean skinned, boolean padLeft, boolean padRight) {
		fixSkinnedMarginsLeftRightStatic(v, skinned, padLeft, padRight);
	}

	/**
	 * A skin drawable fills the view to its edges, so a skinned view gets a small margin on each
	 * padded side and none on the others. Unskinned views keep the margins they were laid out with.
	 */
	public static void fixSkinnedMarginsLeftRightStatic(View v, boolean skinned, boolean padLeft, boolean padRight) {
		if ((v != null) && skinned && (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			// The cast truncates: 2 dips is 3 px at density 1.5, and 1 px at density 0.75.
			int margin = (int)(SKINNED_MARGIN_IN_DIPS * v.getResources().getDisplayMetrics().density);
			params.leftMargin = padLeft ? margin : 0;
			params.rightMargin = padRight ? margin : 0;
			// Setting the params back makes the view request a new layout with the changed
			// margins.
			v.setLayoutParams(params);
		}
	}

	/**
	 * Drops backgrounds and image drawables in the whole tree so their bitmaps can be freed.
	 */
	public static void nullViewDrawablesRecursive(View view) {
		if (view != null) {
			view.setBackgroundDrawable(null);
			if (view instanceof ImageView) {
				((ImageView)view).setImageDrawable(null);
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup)view;
				for (int index = 0; index < group.getChildCount(); index++) {
					nullViewDrawablesRecursive(group.getChildAt(index));
				}
			}
		}
	}
}
