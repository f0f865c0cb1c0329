/*
 * Handles the Create and Clear commands against a teacher, and in paid builds with unsaved edits
 * it first asks to save. Each command either goes straight to its "now" step or launches
 * SaveEditChangesFirstActivity for a result. The hosting activity must forward its
 * onActivityResult here, and an OK result resumes the matching step. Create clears and stores the
 * teacher, then opens LearnEditActivity for editing, either finishing the current activity or
 * keeping it as the back target. Clear clears and stores the teacher and resets a saved
 * preference.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.ITeacherObserver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ClearCreateRequest {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_CHECK_FOR_CHANGES_BEFORE_CLEAR 		= 105;
	private static final int REQUEST_CODE_CHECK_FOR_CHANGES_BEFORE_CREATE 		= 106;
	
	private Activity m_context = null;
	private ITeacher m_teacher = null;
	private Activity m_activity = null;
	private TeacherStoreRestoreSave m_teacherStoreRestoreSave = null;
	private final boolean m_afterCreateBackGoesToCurrentActivity;
	
	/**
	 * Set only on the create path that keeps this activity. The activity reads it and must call
	 * the reset method itself.
	 */
	private boolean m_activityShouldIgnoreRefreshUntilNextPause = false;

	public ClearCreateRequest(
			Activity context,
			ITeacher teacher, 
			TeacherStoreRestoreSave teacherStoreRestoreSave,
			boolean afterCreateBackGoesToCurrentActivity) {
		
		this.m_context = context;
		this.m_teacher = teacher;
		this.m_activity = context;
		this.m_teacherStoreRestoreSave = teacherStoreRestoreSave;
		this.m_afterCreateBackGoesToCurrentActivity = afterCreateBackGoesToCurrentActivity;
		
		// Any null argument throws. Context and activity are the same object, so a null context
		// fails both checks.
		if (this.m_context == null
				|| this.m_teacher == null
				|| this.m_activity == null
				|| this.m_teacherStoreRestoreSave == null) {
			throw new NullPointerException();
		}
	}
	
	public void onDestroy() {
		this.m_context = null;
		this.m_teacher = null;
		this.m_activity = null;
		this.m_teacherStoreRestoreSave = null;
	}

    /**
     * Returns true for either request code whatever the result code, so the caller treats the
     * result as consumed. Only RESULT_OK continues to the step.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;

		switch (requestCode) {

			case REQUEST_CODE_CHECK_FOR_CHANGES_BEFORE_CREATE:
				if (resultCode == Activity.RESULT_OK) {
					this.onCommandCreateNow();
				}
				handled = true;
				break;

			case REQUEST_CODE_CHECK_FOR_CHANGES_BEFORE_CLEAR:
				if (resultCode == Activity.RESULT_OK) {
					this.onClearNow();
				}
				handled = true;
				break;
		}
		
		return handled;
    }

	public void onCommandCreate() {
		// Lite builds skip the save prompt and proceed at once.
		if (this.m_teacher.needsToSaveAfterModifiedWhileEditing()
				&& ( ! BuildConfig.i_lite)) {
			// paid app with unsaved edits: ask first, continue on ok
	    	Intent i = new Intent(m_activity, SaveEditChangesFirstActivity.class);
	    	this.m_activity.startActivityForResult(i, REQUEST_CODE_CHECK_FOR_CHANGES_BEFORE_CREATE);
		}
		else {
			this.onCommandCreateNow();
		}
	}
	
	private void onCommandCreateNow() {

		try {
			// If the activity is not an ITeacherObserver, the cast fails and this step is skipped.
			// Otherwise the activity stays unregistered while the teacher is cleared and stored.
			ITeacherObserver teacherObserver = (ITeacherObserver) m_activity;
			this.m_teacher.unregisterObserver(teacherObserver);
		} catch (ClassCastException e) {
			
		}

		this.m_teacher.clear();
		this.m_teacherStoreRestoreSave.storeState();

		// When the editor's back should return here, the activity is registered again as an
		// observer and told to ignore refreshes until its next pause. Otherwise it is finished
		// before the editor starts.
		if (this.m_afterCreateBackGoesToCurrentActivity) {
			this.m_activityShouldIgnoreRefreshUntilNextPause = true;
			try {
				ITeacherObserver teacherObserver = (ITeacherObserver) m_activity;
				this.m_teacher.registerObserver(teacherObserver);
			} catch (ClassCastException e) {
				
			}
		}
		else {
			this.m_activity.finish();
		}

		Intent intent = new Intent(m_activity, LearnEditActivity.class);
		intent.putExtra("editing", true);
		m_activity.startActivity(intent);
	}

	public void onCommandClear() {
		if (this.m_teacher.needsToSaveAfterModifiedWhileEditing()
				&& ( ! BuildConfig.i_lite)) {
			// paid app with unsaved edits: ask first, continue on ok
	    	Intent i = new Intent(m_activity, SaveEditChangesFirstActivity.class);
	    	this.m_activity.startActivityForResult(i, REQUEST_CODE_CHECK_FOR_CHANGES_BEFORE_CLEAR);
		}
		else {
			this.onClearNow();
		}
	}
	
	public boolean activityShouldIgnoreRefreshUntilNextPause() {
		return this.m_activityShouldIgnoreRefreshUntilNextPause;
	}
	
	public void resetActivityShouldIgnoreRefreshUntilNextPause() {
		this.m_activityShouldIgnoreRefreshUntilNextPause = false;
	}

	private void onClearNow() {
		this.m_teacher.clear();
		this.m_teacherStoreRestoreSave.storeState();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
    	SharedPreferences.Editor editor = prefs.edit();
		// The key is reset to an empty string and written synchronously with commit.
		editor.putString("already_loaded_load_keys", "");
		editor.commit();
	}
}
