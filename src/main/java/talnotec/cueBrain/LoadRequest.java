/*
 * Loads cue cards for an activity. onLoad opens either a save-first screen or a picker, and
 * onActivityResult routes each result by its request code. A picked URI and its extras are kept as
 * a pending filename and properties, which can also come from the activity's own intent.
 * loadAfterResumeIfAppropriate uses them up, shows a cancellable loading dialog and starts a
 * LoaderThread, which reports back through a Handler message. processLoadedCues then shows any
 * error, passes the lines to the teacher or notifies the observer, and rewrites the already-loaded
 * keys preference; onDestroy cancels the thread and drops every reference.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.CueLine;
import talnotec.cueBrain.Teacher.CueStreamProperties;
import talnotec.cueBrain.Teacher.ITeacher;
import talnotec.cueBrain.Teacher.ITeacherObserver;
import talnotec.cueBrain.Teacher.LoadKey;
import talnotec.cueBrain.Teacher.LoaderThread;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.LinkedList;

public class LoadRequest 
{
private final String TAG = getClass().getSimpleName();
	private static final UnusedDebug m_unusedDebug = null;
	private static final Unused m_unused = null;
	/**
	 * Non-null only while a load runs; isLoading, the dialog's cancel button and processLoadedCues
	 * all depend on it.
	 */
	private LoaderThread m_loaderThread;
	private Context m_context;
	private ITeacher m_teacher;
	private ITeacherObserver m_observer;
	private BetterActivity m_activity;
	private AlertDialog m_loadingDialog;
	
	/**
	 * Pending load, set by readParametersFromIntent and cleared once loadAfterResumeIfAppropriate
	 * starts the thread; a non-null filename is what checkIfHasSomethingToLoad reports.
	 */
	private Filename m_filenameToLoadOnResume = null; 
	private CueStreamProperties m_propertiesToLoadOnResume = null;

	
	private static final int MESSAGE_LOAD_DONE = 1000;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates this object; a
	 * message that arrives after onDestroy, or while isTransitioning() is true, is dropped.
	 */
	private Handler m_loadDoneHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (m_activity == null || m_activity.isTransitioning())
			{
				return;
			}
			switch(msg.what)
			{
				case MESSAGE_LOAD_DONE:
					processLoadedCues();
					break;
			}
		}
	};
	public LoadRequest(Context context, ITeacher teacher, ITeacherObserver observer, BetterActivity activity) {
		super();
		m_context = context;
		m_activity = activity;
		m_teacher = teacher;
		m_observer = observer;
	}
	/**
	 * The thread is cancelled before the fields are nulled, and the null activity then makes the
	 * handler ignore a result that still arrives.
	 */
	public void onDestroy()
	{

		if (m_loaderThread != null)
		{
			m_loaderThread.cancel();
			m_loaderThread = null;
		}
		destroyLoadingDialog();
		m_context = null;
		m_teacher = null;
		m_observer = null;
		m_activity = null;
	}
	private void destroyLoadingDialog()
	{
		if (m_loadingDialog != null)
		{
			m_loadingDialog.dismiss();
			m_loadingDialog = null;
		}
	}
	/**
	 * Also cancels a thread that is still referenced when onDestroy was never called.
	 */
	@Override
	protected void finalize() {
		if (m_loaderThread != null)
		{
			m_loaderThread.cancel();
			m_loaderThread = null;
		}
	}
	/**
	 * The save-first screen runs only when the teacher has edits still to save and the build is
	 * not lite; its result (code 103) goes on to onLoadNow only on RESULT_OK.
	 */
	public void onLoad() {
		if (m_teacher.needsToSaveAfterModifiedWhileEditing() && BuildConfig.i_lite == false)
		{
			Intent i = new Intent(m_activity, SaveEditChangesFirstActivity.class);
			m_activity.startActivityForResult(i, 103);
		}
		else
		{
			onLoadNow();
		}
	}
	private void onLoadNow() {
		Intent i = new Intent(m_activity, PickCueCardsToLoadActivity.class);
		// Stores the teacher's current load keys before the picker starts.
		updateAlreadyLoadedLoadKeysPreference();
		m_activity.startActivityForResult(i, 100);
		m_activity.finish();
	}
	/**
	 * Returns false for request codes it does not own, so the caller can handle them.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		boolean handled = true;
		switch(requestCode)
		{
		case 100:
			onActivityResultLoadEx(requestCode, resultCode, intent);
			break;
		case 103:
			onActivityResultSaveFirstThenLoadEx(requestCode, resultCode, intent);
			break;
		default:
			handled = false;
		}
		return handled;
	}
	/**
	 * Only records the chosen URI, and the load waits for loadAfterResumeIfAppropriate; a
	 * cancelled pick or a null intent leaves any earlier pending load as it was.
	 */
	private void onActivityResultLoadEx(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK && intent != null)
		{

			readParametersFromIntent(intent);
		}
		
		
	}
	/**
	 * Clears the launching intent's data after reading it, so the same URI is not loaded again on
	 * the next resume.
	 */
	private void readParametersFromIntent() {
		Intent i = m_activity.getIntent();
		if (i != null)
		{
			readParametersFromIntent(i);
			i.setData(null);
		}
	}
	/**
	 * Without a data URI nothing changes; otherwise the properties start as a fresh
	 * CueStreamProperties, overwritten by whatever the extras bundle holds.
	 */
	private void readParametersFromIntent(Intent i) {
		if (i != null)
		{
			Uri uri = i.getData();
			if (uri != null)
			{
				String uriString = uri.toString();
				m_filenameToLoadOnResume = new Filename(uriString);
				if (m_filenameToLoadOnResume != null)
				{
					m_propertiesToLoadOnResume = new CueStreamProperties();
					Bundle extras = i.getExtras();
					if (extras != null)
					{
						m_propertiesToLoadOnResume.readFromBundle(extras);
					}
				}
			}
		}
		
	}
	private void onActivityResultSaveFirstThenLoadEx(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK)
		{
			onLoadNow();
		}
	}
	public boolean isLoading() {
		return m_loaderThread != null;
	}
	/**
	 * When nothing is pending, this also reads the activity's intent, which uses up that intent's
	 * data.
	 */
	public boolean checkIfHasSomethingToLoad() {
		boolean res = false;
		if (m_filenameToLoadOnResume != null)
		{
			res = true;
		}
		else
		{
			readParametersFromIntent();
			if (m_filenameToLoadOnResume != null)
			{
				res = true;
			}			
		}
		return res;
	}
	/**
	 * Does nothing while a load runs; the pending fields are cleared before the thread starts, so
	 * a second resume does not load the same file again.
	 */
	public void loadAfterResumeIfAppropriate() {
		if (m_loaderThread == null)
		{
			Filename theFilenameToLoad = m_filenameToLoadOnResume;
			if (theFilenameToLoad == null)
			{
				readParametersFromIntent();
				theFilenameToLoad = m_filenameToLoadOnResume;
			}
			if (theFilenameToLoad != null)
			{		
				m_activity.setProgressBarIndeterminateVisibility(true);
				destroyLoadingDialog();
				m_loadingDialog = showLoadingDialog();
				m_filenameToLoadOnResume = null;
				CueStreamProperties propertiesToLoad = m_propertiesToLoadOnResume;
				m_propertiesToLoadOnResume = null;
				// The thread gets the handler and MESSAGE_LOAD_DONE so it can post the completion
				// message back here.
				m_loaderThread = new LoaderThread(m_context, m_loadDoneHandler, MESSAGE_LOAD_DONE, theFilenameToLoad, propertiesToLoad);
				m_loaderThread.start();
			}
		}
	}
	private AlertDialog showLoadingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setMessage(m_context.getText(R.string.IDST_LOADING));
		DialogInterface.OnClickListener cancelHandler = new DialogInterface.OnClickListener() {
		
			// Only asks the thread to stop; m_loaderThread stays set until processLoadedCues runs.
			public void onClick(DialogInterface dialog, int which) {
				if (m_loaderThread != null)
				{
					m_loaderThread.cancel();
				}
			}
		};
		builder.setNegativeButton(android.R.string.cancel, cancelHandler);
		CueBrain.addSpinner(builder, m_context);
		return builder.show();
	}	
	private void processLoadedCues() {
		// Checked again because the thread or the activity may have been cleared since the message
		// was posted.
		if ((m_loaderThread != null) && (m_activity != null) && (!m_activity.isTransitioning()))
		{
			destroyLoadingDialog();
			m_activity.setProgressBarIndeterminateVisibility(false);
			LinkedList<CueLine> lines = m_loaderThread.getLoadedLines();
			CueStreamProperties properties = m_loaderThread.getProperties();
			Filename filename = m_loaderThread.getLoadFilename();
			LoadKey loadKey = m_loaderThread.getLoadKey();
			Exception errorException = m_loaderThread.getErrorException();
			if (errorException != null)
			{			
				String errorMessage;
				boolean fromWeb = filename.IsHttpUrl();
				// A local file with some lines loaded keeps those lines and warns. Otherwise a web
				// load drops its lines and shows a connection message, and a local one shows
				// could-not-load: a URL giving 5 lines and an exception adds nothing and notifies
				// the observer with null.
				if ((lines != null) && (!lines.isEmpty()) && (!fromWeb))
				{
					errorMessage = m_context.getString(R.string.IDST_NOT_ALL_CUES_LOADED_SUCCESSFULLY);	
					if (fromWeb)
					{
						errorMessage += "\n";
						errorMessage += m_context.getString(R.string.IDST_PLEASE_CHECK_INTERNET_CONNECTION);
					}
				}
				else
				{
					if (fromWeb)
					{
						lines = null;
						errorMessage = CueBrain.getCantConnectPleaseCheckInternetConnectionMessage(m_context);
					}
					else
					{
						errorMessage = m_context.getString(R.string.IDST_COULD_NOT_LOAD);	
					}
				}
		    		if (BuildConfig.i_log)
		    		{
		    			Log.e(TAG, errorException.toString());
		    		}
				DialogUtility.ShowErrorDialog(m_context, null, errorMessage);						
			}
			// Cleared before the lines are passed on, so isLoading is false during addLines and
			// the observer callback.
			m_loaderThread = null;			

				if ((lines != null) && (!lines.isEmpty()))
				{
					m_teacher.addLines(lines, filename, loadKey, properties);
				}				
				else
				{
					// With no lines, the observer still receives a null update.
					if (m_observer != null)
					{
						m_observer.OnTeacherUpdate(null);
					}
				}
			updateAlreadyLoadedLoadKeysPreference();					
		}
	}	
	/**
	 * Any exception, including a null teacher or activity after onDestroy, goes to
	 * DialogUtility.showExceptionDialogIfDebug rather than being thrown.
	 */
	public void updateAlreadyLoadedLoadKeysPreference() {
		try
		{
			String alreadyLoadedLoadKeys = m_teacher.getLoadKeyString();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("already_loaded_load_keys", alreadyLoadedLoadKeys);
			editor.commit();
		}
		catch(Exception e)
		{
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}
	}		
}
