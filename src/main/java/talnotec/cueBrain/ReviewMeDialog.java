/*
 * Shows a dialog that invites the user to review the app. The public Show formats the app name
 * into a title string resource and passes that title, with the caller's message, to the private
 * Show. The private Show builds an AlertDialog with a positive button that calls
 * CueBrain.gotoReviewMe and a neutral "later" button; both buttons close the dialog. Once the
 * dialog is on screen, both buttons get custom backgrounds and are shrunk to two thirds of the
 * positive button's measured size.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;

public class ReviewMeDialog
{
	// region fields

	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;

	private final String TAG = this.getClass().getSimpleName();

	private Context m_context = null;

	// endregion

	public ReviewMeDialog(final Context context)
	{
		m_context = context;
	}

	public void Show(final String nagMessage)
	{
		// Verbose logging happens only when the build flag i_log is set.
		if (BuildConfig.i_log)
		{
			Log.v(TAG, "show()");
		}

		String titleStringFormatter = m_context.getString(R.string.IDST_MENUTITLE_ENJOY_XAPPNAME);
		String titleString = String.format(titleStringFormatter, m_context.getString(R.string.IDST_APP_NAME));

		Show(titleString, nagMessage);
	}

	private void Show(String titleString, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setIcon(R.drawable.smiley);
		builder.setMessage(message);
		builder.setTitle(titleString);
		DialogInterface.OnClickListener ackHandler = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only the positive and neutral buttons are registered with this handler, so any
				// other value of which does nothing.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						CueBrain.gotoReviewMe(m_context);
						dialog.cancel();
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						dialog.cancel();
						break;
				}
			}
		};
		builder.setNeutralButton(R.string.IDST_MENUITEM_REVIEW_LATER, ackHandler);
		builder.setPositiveButton(R.string.IDST_OK, ackHandler);
		// Because the dialog is cancelable, the back key closes it without running either handler
		// branch.
		builder.setCancelable(true);
		AlertDialog dialog = builder.show();

		// The buttons are fetched after builder.show() because the dialog creates its buttons only
		// when it is shown.
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (button != null)
		{
			button.measure(1000, 1000);
			// Integer arithmetic truncates, so a measured width of 301 gives 602 / 3 = 200.
			int width = button.getMeasuredWidth() * 2 / 3;
			int height = button.getMeasuredHeight() * 2 / 3;

			button.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.purchase_me_button));
			button.setMinWidth(width);
			button.setMaxWidth(width);
			button.setMinHeight(height);
			button.setMaxHeight(height);
			button.setTextAppearance(m_context, R.style.cue_minor);

			// The later button is styled only inside the positive-button branch and reuses the
			// positive button's reduced size, so both buttons end up the same size.
			Button laterButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (laterButton != null)
			{
				laterButton.setBackgroundDrawable(m_context.getResources().getDrawable(R.drawable.purchase_me_later_button));
				laterButton.setMinWidth(width);
				laterButton.setMaxWidth(width);
				laterButton.setMinHeight(height);
				laterButton.setMaxHeight(height);
				laterButton.setTextAppearance(m_context, R.style.cue_minor);
			}
		}
	}
}
