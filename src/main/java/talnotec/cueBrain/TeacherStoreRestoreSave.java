/*
 * Saves the teacher's cue lines to user-chosen files and keeps the teacher's session state in a
 * private app file. save writes the lines, then stores the session state whatever the outcome. It
 * reports failure with an error dialog and success with a toast. startSaveActivityEx saves in
 * place when a current filename exists; otherwise it opens a save-as dialog activity, whose result
 * comes back through onSaveActivityResult. restoreState first sets the teacher's active identity
 * from preferences and then reads the state file. onDestroy clears both references, so no other
 * method can be used afterwards.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Teacher.EngineDefs;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.Identity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.openintents.distribution.DialogHostingActivity;
import org.openintents.distribution.FileUriUtils;

public class TeacherStoreRestoreSave {
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;

	private Context m_context;
	private ITeacher m_teacher;

	public TeacherStoreRestoreSave(Context context, ITeacher teacher) {
		m_context = context;
		m_teacher = teacher;
	}

	public void onDestroy() {
		m_context = null;
		m_teacher = null;
	}

	/** Returns true if successful */
	public boolean save(Filename saveFilename) {

		boolean success = false;
		try {
			m_teacher.saveLinesAs(saveFilename);
			success = true;
		} catch (Exception e) {
			// The dialog text joins the localized failure message and the exception's toString on
			// separate lines.
			String errorMessage = m_context
					.getString(R.string.IDST_SAVE_FAILED);
			if (errorMessage != null) {
				errorMessage = errorMessage + "\n";
				errorMessage = errorMessage + e.toString();
			}

			DialogUtility.ShowErrorDialog(m_context, null, errorMessage);
		}

		// Runs even when saving the lines failed, so the session state is stored after every save
		// attempt.
		storeState();

		if (success) {
			String toastString = m_context
					.getString(R.string.IDST_CUES_SAVED_SUCCESSFULLY);
			Toast.makeText(m_context, toastString, Toast.LENGTH_SHORT).show();
		}

		return success;
	}

	public static void clearState(Context context) {

		try {
			// Only exceptions reach the dialog; deleteFile reports a missing file by returning
			// false, which is ignored here.
			context.deleteFile(EngineDefs.RESTORE_TEACHER_STATE_FILENAME);
		} catch (Exception e) {
			DialogUtility.showExceptionDialogIfDebug(context, e);
		}
	}

	public void storeState() {

		try {
			// MODE_PRIVATE, so each store replaces the previous state file completely.
			FileOutputStream os = m_context.openFileOutput(EngineDefs.RESTORE_TEACHER_STATE_FILENAME,
					Context.MODE_PRIVATE);
			m_teacher.storeState(os);

		} catch (Exception e) {
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}
	}

	public boolean restoreState(Context baseContext) {

		boolean success = false;

		// The identity is applied before, and independently of, reading the state file, so it is
		// set even when no state file exists.
		updateTeacherIdentity(baseContext);

		try {
			FileInputStream is = m_context.openFileInput(
					EngineDefs.RESTORE_TEACHER_STATE_FILENAME);
			m_teacher.restoreState(is);
			success = true;

		} catch (FileNotFoundException e) {
			// Not an error, it's just not present, so we don't restore anything
		} catch (Exception e) {
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}

		return success;
	}

	private void updateTeacherIdentity(Context baseContext) {
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(baseContext);
			int activeUserId = prefs
					.getInt("active_user_id", 0);
			String userName = "";
			if (activeUserId != 0) {
				Identity identity = new Identity(m_context);
				identity.setUserId(activeUserId);
				// If the identity file cannot be read, the user id is still applied but with an
				// empty name.
				if (identity.readFromFile()) {
					userName = identity.getName();
				}
			}
			m_teacher.setActiveIdentity(activeUserId, userName);
		} catch (Exception e) {
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}
	}

	/** Returns true if successful */
	public boolean startSaveActivity(Activity activity) {
		return startSaveActivityEx(activity, false);
	}

	/** Returns true if successful */
	public boolean startSaveActivityEx(Activity activity,
			boolean finishAfterIntent) {
		boolean savedAlready = false;

		Filename currentFilename = m_teacher.getCurrentSavedEditableFilename();
		if (currentFilename == null) // if never save before using 'save as'
										// instead
		{
			// Returns false here even though the dialog may save later; that outcome arrives
			// through onSaveActivityResult.
			startSaveAsActivityEx(activity, finishAfterIntent);
		} else {
			boolean success = save(currentFilename);
			// The finishing activity reports RESULT_OK or RESULT_CANCELED to its own caller,
			// matching the save outcome.
			if (finishAfterIntent) {
				if (success) {
					activity.setResult(Activity.RESULT_OK);
				} else {
					activity.setResult(Activity.RESULT_CANCELED);
				}
				activity.finish();
			}
			savedAlready = success;
		}

		return savedAlready;

	}

	public void startSaveAsActivity(Activity activity) {
		startSaveAsActivityEx(activity, false);
	}

	public void startSaveAsActivityEx(Activity activity,
			boolean finishAfterIntent) {
		Intent i = new Intent(m_context, DialogHostingActivity.class);
		if (finishAfterIntent) {
			// With startActivity below, the dialog's result goes to this activity's caller instead
			// of returning here, so onSaveActivityResult is not reached in this mode.
			i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		}
		i.putExtra("dialog_id", 1);

		String filenameString = null;
		Filename filename = m_teacher.getCurrentSavedEditableFilename();
		if (filename != null) {
			filenameString = filename.toString();
		} else {
			// Without a current file, the suggested name is the localized untitled name under
			// /sdcard/ with the .cuebrain extension.
			filenameString = "/sdcard/";
			filenameString += m_context
					.getString(R.string.IDST_UNTITLED_CUE_CARDS_SET_NAME_WHILE_EDITING);
			filenameString += ".cuebrain";
		}
		if (filenameString != null) {
			i.putExtra("initial_filename", filenameString);
		}

		if (finishAfterIntent) {
			activity.startActivity(i);
		} else {
			// onSaveActivityResult does not check the request code, so callers must route only
			// this request's result to it.
			activity.startActivityForResult(i, 102);
		}
	}

	/** Returns true if successful */
	public boolean onSaveActivityResult(int requestCode, int resultCode,
			Intent intent) {
		boolean success = false;
		if (resultCode == Activity.RESULT_OK && intent != null) {
			File saveFile = FileUriUtils.getFile(intent.getData());
			Filename saveFilename = new Filename(saveFile.toString());
			// The comparison ignores case, so "Set.CUEBRAIN" keeps its extension, while any other
			// extension is replaced with cuebrain before saving.
			if (saveFilename.GetExtension().compareToIgnoreCase(
					"cuebrain") != 0) {
				saveFilename
						.SetExtension("cuebrain");
			}
			success = save(saveFilename);
		}
		return success;
	}
}
