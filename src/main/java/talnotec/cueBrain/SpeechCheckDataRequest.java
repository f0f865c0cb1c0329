/*
 * Runs a text-to-speech data check for a host activity and acts on its outcome. runCheck shows a
 * spinner dialog and starts the engine's check-data activity with request code 107. The host must
 * forward its onActivityResult calls here; codes 107 and 108 are routed, and anything else returns
 * false. A passing check shows an info dialog. Otherwise InstallSpeechDataActivity is started with
 * request code 108, and its result either launches the engine's install-data activity or turns off
 * the "speak" preference and runs the reload handler. After onDestroy the context and activity are
 * null, so no further calls may be made.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

public class SpeechCheckDataRequest
{
	// region fields
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private Context m_context = null;
	private Activity m_activity = null;
	private AlertDialog m_loadingDialog = null;
	private Runnable m_reloadActivityHandler = null;
	// endregion

	public SpeechCheckDataRequest(final Activity activity, final Runnable reloadActivityHandler)
	{
		m_context = activity;
		m_activity = activity;
		m_reloadActivityHandler = reloadActivityHandler;

		// The references are checked after assignment, so a null activity throws here. A null
		// reload handler is allowed and is simply skipped in disableSpeech.
		if ((m_context == null) || (m_activity == null))
		{
			throw new NullPointerException();
		}
	}

	public void onDestroy()
	{
		destroyLoadingDialog();
		m_context = null;
		m_activity = null;
	}

	public void runCheck()
	{
		m_loadingDialog = showWorkingDialog();
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		try
		{
			m_activity.startActivityForResult(checkIntent, 107);
		}
		catch (Exception e)
		{
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
			// If the check activity cannot be started, resultCode 0 is reported instead. That is
			// not CHECK_VOICE_DATA_PASS, so the spinner is closed and the missing-data path
			// follows.
			onDoneCheckingIfSpeechDataAvailable(107, 0, null);
		}
	}

	private AlertDialog showWorkingDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(m_context.getText(R.string.IDST_CHECKING_FOR_SPEECH_DATA));
		CueBrain.addSpinner(builder, m_context);
		return builder.show();
	}

	private void destroyLoadingDialog()
	{
		// The null check lets this run both when the check finishes and from onDestroy without
		// dismissing the same dialog twice.
		if (m_loadingDialog != null)
		{
			m_loadingDialog.dismiss();
			m_loadingDialog = null;
		}
	}

	public boolean onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		boolean handled = false;
		switch (requestCode)
		{
			// TTS data check
			case 107:
			{
				onDoneCheckingIfSpeechDataAvailable(requestCode, resultCode, intent);
				handled = true;
			}
			break;
			// InstallSpeechDataActivity
			case 108:
			{
				onInstallSpeechData(requestCode, resultCode, intent);
				handled = true;
			}
			break;
		}
		// A false return tells the host that the request code is neither of these two and is its
		// own to handle.
		return handled;
	}

	private void onDoneCheckingIfSpeechDataAvailable(
		@SuppressWarnings("UnusedParameters") final int requestCode,
		final int resultCode,
		@SuppressWarnings("UnusedParameters") final Intent intent)
	{
		destroyLoadingDialog();
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
		{
			onDataOk();
		}
		else
		{
			onDataMissing();
		}
	}

	private void onDataOk()
	{
		String title = m_context.getString(R.string.IDST_TITLE_SPEECH_DATA);
		String message = m_context.getString(R.string.IDST_SPEECH_DATA_OK_INSTALLED);
		DialogUtility.ShowInfoDialog(m_context, title, message);
	}

	private void onDataMissing()
	{
		// The install prompt is started for a result under request code 108, so its answer returns
		// through onActivityResult to onInstallSpeechData.
		Intent i = new Intent(m_activity, InstallSpeechDataActivity.class);
		m_activity.startActivityForResult(i, 108);
	}

	private void onInstallSpeechData(
		@SuppressWarnings("UnusedParameters") final int requestCode,
		final int resultCode,
		@SuppressWarnings("UnusedParameters") final Intent intent)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			Intent installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			m_activity.startActivity(installIntent);
		}
		// user chose to turn speech off
		else if (resultCode == InstallSpeechDataActivity.RESULT_DISABLE_SPEECH)
		{
			disableSpeech();
		}
	}

	private void disableSpeech()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		// The preference defaults to true, so speech counts as enabled until false has been
		// written.
		boolean speecherEnabled = prefs.getBoolean("speak", true);
		// The write and the reload happen only when speech was on, so a second disable request
		// does not reload the activity again.
		if (speecherEnabled)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("speak", false);
			editor.commit();

			if (m_reloadActivityHandler != null)
			{
				m_reloadActivityHandler.run();
			}
		}
	}
}
