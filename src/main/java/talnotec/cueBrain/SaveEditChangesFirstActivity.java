/*
 * Dialog-style activity that asks whether to save pending edits before continuing and reports the
 * answer through its result. It returns RESULT_OK when the edits were discarded or saved, and
 * RESULT_CANCELED when the user cancels or a save fails. TeacherStoreRestoreSave restores the
 * teacher state in onResume and stores it in onPause, and the save button's label is chosen from
 * that restored state. A save either completes at once or runs a save activity whose result comes
 * back here under request code 102.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.Teacher;
import talnotec.cueBrain.Utility.DialogActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SaveEditChangesFirstActivity extends DialogActivity
{
	// region constants

	static private final int BUT_SAVE = R.id.buttonLeft;
	static private final int BUT_DISCARD = R.id.buttonRight;
	static private final int BUT_CANCEL = R.id.buttonBottom;

	// endregion

	// region fields

	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;

	private final String TAG = this.getClass().getSimpleName();

	private Context m_context = this;
	private TeacherStoreRestoreSave m_teacherStoreRestoreSave = null;

	private ITeacher m_teacher = null;

	// endregion

	public SaveEditChangesFirstActivity()
	{
		// Both objects are built in the constructor, before onCreate, with this as their context;
		// restoreState in onResume loads their data later.
		m_teacher = new Teacher(this);
		m_teacherStoreRestoreSave = new TeacherStoreRestoreSave(m_context, m_teacher);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The save button is not set up here because its label depends on the teacher state, which
		// is restored only in onResume.
		setupButton(BUT_DISCARD, (String) m_context.getText(R.string.IDST_MENUITEM_DISCARD));
		setupButton(BUT_CANCEL, (String) m_context.getText(android.R.string.cancel));

		setTitle((String) m_context.getText(R.string.IDST_SAVE_CHANGES_FIRST_QUESTION));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		m_teacherStoreRestoreSave.storeState();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		m_teacherStoreRestoreSave.restoreState(getBaseContext());
		// An untitled teacher gets the save-as label and any other teacher gets the plain save
		// label; this choice is redone on every resume.
		setupButton(BUT_SAVE, m_teacher.isUntitled() ? (String) m_context.getText(R.string.IDST_MENUITEM_SAVE_AS) :
			(String) m_context.getText(R.string.IDST_MENUITEM_SAVE));
	}

	@Override
	protected void onClickButton(final int id)
	{
		switch (id)
		{
			case BUT_SAVE:
				onSave();
				break;
			case BUT_DISCARD:
				onDiscard();
				break;
			case BUT_CANCEL:
				onCancel();
				break;
			default:
				break;
		}
	}

	private void onCancel()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	private void onDiscard()
	{
		// Discard reports RESULT_OK just like a successful save, so the caller cannot tell the two
		// apart.
		setResult(RESULT_OK);
		finish();
	}

	private void onSave()
	{
		boolean savedAlready = m_teacherStoreRestoreSave.startSaveActivity(this);
		// When startSaveActivity returns true, the edits are already saved and the dialog closes
		// with RESULT_OK. Otherwise it stays open, with its window content hidden, until
		// onActivityResult reports the outcome.
		if (savedAlready)
		{
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			try
			{
				getWindow().getDecorView().setVisibility(View.INVISIBLE);
			}
			catch (Exception e)
			{
				// A failure to hide the window is reported only through
				// showExceptionDialogIfDebug, and the save still goes ahead.
				DialogUtility.showExceptionDialogIfDebug(m_context, e);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		if (BuildConfig.i_log)
		{
			Log.i(TAG, "Received requestCode " + requestCode + ", resultCode " + resultCode);
		}
		switch (requestCode)
		{
			// save activity started by TeacherStoreRestoreSave
			case 102:
			{
				boolean success = m_teacherStoreRestoreSave.onSaveActivityResult(requestCode, resultCode, intent);
				if (success)
				{
					setResult(RESULT_OK);
				}
				else
				{
					setResult(RESULT_CANCELED);
				}
				// The activity finishes whatever the save outcome; other request codes are ignored
				// and leave it open.
				finish();
			}
			break;
		}
	}
}
