/*
 * Turns horizontal flings into left or right swipe callbacks and passes the swipe direction on to
 * the next activity, so both screens slide the same way. One GestureDetector feeds onFling from
 * the activity's own onTouchEvent and from every view given to registerWithFlingyTouchListener.
 * onFling records the direction in m_flungDir before calling the overridable handler. The
 * start-activity hooks then write it into the intent and choose the transition, and a
 * FlingyActivity started with that intent reads it back through
 * setLayoutAnimBasedOnPreviousFlingDirection.
 */
package talnotec.cueBrain.Utility;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.AnimUtility;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public abstract class FlingyActivity extends BetterActivity implements GestureDetector.OnGestureListener {
	private final String TAG = "FlingyActivity";

	private static final String INTENT_FLUNG_DIRECTION = "flungDirection";
	
	/**
	 * A fling counts as a swipe only if it reaches all three minimums: horizontal travel in
	 * pixels, the ratio of horizontal to vertical travel, and absolute horizontal velocity in
	 * pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final float SWIPE_MIN_X_TO_Y_RATIO = 1.5f;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private static final UnusedFull m_unusedFull = null;

	private Context m_context = this;
	
	private GestureDetector m_gestureDetector = null;
	private View.OnTouchListener m_gestureListener = null;

	/**
	 * Last swipe direction; it starts as None and changes only when onFling accepts a swipe or
	 * when setLayoutAnimBasedOnPreviousFlingDirection parses the incoming intent.
	 */
	private FlingDirection m_flungDir = FlingDirection.None;
	
	public enum FlingDirection {
		None,
		Left,
		Right
	}

	public FlingyActivity() {
		m_gestureDetector = new GestureDetector(this);
		m_gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return m_gestureDetector.onTouchEvent(event);
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called when the finger moves left to right (Right); by default it only toasts in debug
	 * builds and returns false, so the fling stays unconsumed unless an override returns true.
	 */
	protected boolean onLeftToRightSwipe() {
		boolean consumed = false;
		if (BuildConfig.i_debug) {
			Toast.makeText(m_context, "Left To Right Swipe", Toast.LENGTH_SHORT).show();
		}
		return consumed;
	}

	protected boolean onRightToLeftSwipe() {
		boolean consumed = false;
		if (BuildConfig.i_debug) {
			Toast.makeText(m_context, "Right To Left Swipe", Toast.LENGTH_SHORT).show();
		}
		return consumed;
	}

	/**
	 * Gives the view the shared touch listener, replacing any it had, and hands this activity to
	 * views that implement IFlingy.
	 */
	public void registerWithFlingyTouchListener(View view) {
		if (view != null) {
			view.setOnTouchListener(m_gestureListener);
			if (view instanceof IFlingy) {
				IFlingy flingy = (IFlingy)view;
				if (flingy != null) {
					flingy.registerWithFlingyActivity(this);
				}
			}
		}
	}

	/**
	 * Plays the layout slide for the direction in the intent that started this activity. A missing
	 * extra makes valueOf(null) throw, and the catch keeps m_flungDir as it was. The parsed value
	 * stays in m_flungDir, so it is forwarded again if this activity starts another one before any
	 * new fling.
	 */
	protected void setLayoutAnimBasedOnPreviousFlingDirection(ViewGroup viewGroup) {
		if (viewGroup != null) {
			Intent intent = getIntent();
			if (intent != null) {
				String directionString = intent.getStringExtra(INTENT_FLUNG_DIRECTION);
				try {
					m_flungDir = FlingDirection.valueOf(directionString);
				} catch (Exception e) {}
			}
			switch (m_flungDir) {
			case Left:
				AnimUtility.layoutSlideLeftFromRight(this, viewGroup);
				break;
			case Right:
				AnimUtility.layoutSlideRightFromLeft(this, viewGroup);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Forwards the swipe direction in the intent. This runs just before the activity is started, so
	 * the extra is sent with the intent.
	 */
	@Override
	protected void onJustBeforeStartingAnotherActivity(Intent intent) {
		super.onJustBeforeStartingAnotherActivity(intent);
		if (intent != null && m_flungDir != FlingDirection.None) {
			intent.putExtra(INTENT_FLUNG_DIRECTION, m_flungDir.toString());
		}
	}

	/**
	 * Sets the slide transition. This must run just after the activity is started for the pending
	 * transition to apply to it.
	 */
	@Override
	protected void onJustAfterStartingAnotherActivity(Intent intent) {
		super.onJustAfterStartingAnotherActivity(intent);
		if (intent != null && m_flungDir != FlingDirection.None) {
			// Left, a right-to-left finger move, brings the new screen in from the right and moves
			// the old one out to the left.
			switch (m_flungDir) {
			case Left:
				overridePendingTransitionCompatible(R.anim.slide_in_from_right, R.anim.slide_out_left);
				break;
			case Right:
				overridePendingTransitionCompatible(R.anim.slide_in_from_left, R.anim.slide_out_right);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return m_gestureDetector.onTouchEvent(event);
	}

	// do not consume on down events (allows long press events, etc)
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	// other gestures are not consumed
	@Override
	public void onLongPress(MotionEvent e) {}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
	@Override
	public void onShowPress(MotionEvent e) {}
	@Override
	public boolean onSingleTapUp(MotionEvent e) { return false; }

	// consume the fling if we detected a valid swipe and its handler consumed it
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityXRaw, float velocityY) {
		boolean consumed = false;
		try {
			int distanceY = (int)(e1.getY() - e2.getY());
			distanceY = Math.abs(distanceY);

			int deltaX = (int)(e2.getX() - e1.getX());
			int distanceX = Math.abs(deltaX);

			// This is float division, so zero vertical travel gives Infinity, which passes the
			// ratio check. No movement at all gives NaN, which also passes it but then fails the
			// distance check. Example: start (300,200) and end (100,250) give distanceY 50, deltaX
			// -200 and a ratio of 4.0, so with a velocity of -800 px/s every check passes and the
			// swipe is Left.
			float xyRatio = (float)distanceX / distanceY;

			if (xyRatio < SWIPE_MIN_X_TO_Y_RATIO) {
				if (BuildConfig.i_log) Log.v(TAG, StringEx.format("Swiped off path, xyRatio=%f", xyRatio));
			} else {
				// Only horizontal speed is tested, with its sign dropped.
				int velocityX = Math.abs((int)velocityXRaw);
				if (velocityX < SWIPE_MIN_VELOCITY) {
					if (BuildConfig.i_log) Log.v(TAG, StringEx.format("Swiped too slow %d px/s", velocityX));
				} else {
					if (distanceX < SWIPE_MIN_DISTANCE) {
						if (BuildConfig.i_log) Log.v(TAG, StringEx.format("Swiped to little only %d px", distanceX));
					} else {
						// sign of deltaX tells us whether it was a right-to-left swipe
						if (deltaX < 0) {
							if (BuildConfig.i_log) Log.v(TAG, StringEx.format(
									"Swiped to left successfully: distanceY=%dpx, velocityX=%dpx/s, deltaX=%dpx, xyRatio=%f",
									distanceY, velocityX, deltaX, xyRatio));
							m_flungDir = FlingDirection.Left;
							consumed = onRightToLeftSwipe();
						} else {
							if (BuildConfig.i_log) Log.v(TAG, "Swiped to right successfully");
							m_flungDir = FlingDirection.Right;
							consumed = onLeftToRightSwipe();
						}
					}
				}
			}
		} catch (Exception e) {}
		// An exception anywhere above, such as a null start event, returns false.
		return consumed;
	}

	/**
	 * Recolors the two gesture arrows and the hint text; if any of the three ids is missing from
	 * the layout, the null view throws and the exception goes to DialogUtility.
	 */
	public void highlightSwipeViews() {
		try {
			ImageView leftArrow = (ImageView)findViewById(R.id.ICON_GESTURE_LEFT_ARROW);
			leftArrow.setImageDrawable(m_context.getResources().getDrawable(R.drawable.arrow_green_left));

			ImageView rightArrow = (ImageView)findViewById(R.id.ICON_GESTURE_RIGHT_ARROW);
			rightArrow.setImageDrawable(m_context.getResources().getDrawable(R.drawable.arrow_green_right));

			TextView hintText = (TextView)findViewById(R.id.STATIC_GESTURE_HINT);
			hintText.setTextColor(0xFF94CA6A);
			String text = m_context.getString(R.string.IDST_GESTURE_DETECTED);
			hintText.setText(text);
		} catch (Exception e) {
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}
	}
}
