/*
 * Clears the app's cache in the background after the user confirms. onCommandClearCache asks for
 * confirmation, and its positive button calls onCommandClearCacheNow. That step shows a working
 * dialog and the progress spinner and starts a ClearCacheThread, which reports MESSAGE_DONE to
 * m_doneHandler. onDoneWorking then removes the dialog and spinner and reports any error. m_thread
 * links the starting side to the handler and is cleared once the result is handled.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.ClearCacheThread;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ClearCacheRequest {
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private final String TAG = this.getClass().getSimpleName();

	private static final int MESSAGE_DONE		= 1000;

	private BetterActivity m_activity = null;
	private Context m_context = null;
	private AlertDialog m_workingDialog = null;
	private ClearCacheThread m_thread = null;
	
	private Runnable m_externalDoneHandler = null;
	
	/**
	 * Messages that arrive while the activity is null or transitioning are dropped, not retried,
	 * as is a late message from an earlier thread than the current one.
	 */
	private Handler m_doneHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (m_activity != null && msg.obj == m_thread) {
				if ( ! m_activity.isTransitioning()) {
					
					switch(msg.what) {
					case MESSAGE_DONE:
						onDoneWorking();
						break;
					}
				}
			}
		}
	};
	
	/**
	 * The activity serves as the context for dialogs and resources. It is also the activity whose
	 * progress spinner and transition state are used.
	 */
	public ClearCacheRequest(BetterActivity activity, Runnable doneHandler) {
		m_context = activity;
		m_activity = activity;
		m_externalDoneHandler = doneHandler;
	}
	
	/**
	 * After this the context is null, so a done message that arrives later has no effect.
	 */
	public void onDestroy() {
		if (m_workingDialog != null) {
			m_workingDialog.cancel();
			m_workingDialog = null;
		}
		destroyWorkingDialog();
		m_context = null;
	}
	
	private void destroyWorkingDialog() {
		if (m_workingDialog != null) {
			m_workingDialog.dismiss();
			m_workingDialog = null;
		}
	}
	
	/**
	 * When this object is garbage-collected, cancels a thread that was never cleared.
	 */
	protected void finalize() {
		if (m_thread != null) {
			m_thread.cancel();
			m_thread = null;
		}		
	}
	
	public void onCommandClearCache() {
		final int messageId = R.string.IDST_MESSAGE_ARE_YOU_SURE_YOU_WANT_TO_CLEAR_CACHE;
		CharSequence message = m_context.getString(messageId);
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(message);
		builder.setPositiveButton(m_context.getString(R.string.IDST_MENUITEM_CLEAR_CACHE),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						onCommandClearCacheNow();
					}
				}).setNegativeButton(android.R.string.cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}	
		
	private void onCommandClearCacheNow() {
		// Replacing m_thread makes any message from an earlier run fail the identity check in the
		// handler.
		destroyWorkingDialog();
		m_workingDialog = showWorkingDialog();
		m_activity.setProgressBarIndeterminateVisibility(true);
		m_thread = new ClearCacheThread(m_context, m_doneHandler, MESSAGE_DONE);
		m_thread.start();
	}
	
	private AlertDialog showWorkingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(m_context.getText(R.string.IDST_CLEARING_CACHE));
        DialogInterface.OnClickListener cancelHandler = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancelling touches only the dialog. m_thread remains set, so the result is still
				// handled.
				m_workingDialog.cancel();
			}
        	
        };
		builder.setNegativeButton(android.R.string.cancel, cancelHandler);
		CueBrain.addSpinner(builder, m_context);
		return builder.show();
	}
	
	/**
	 * Success shows nothing; an exception from the thread produces an error dialog. The external
	 * handler runs in both cases. Nothing happens after onDestroy has nulled the context.
	 */
	private void onDoneWorking() {
		if (m_thread != null) {
			if (m_activity != null && m_context != null) {
				if ( ! m_activity.isTransitioning()) {
					
					destroyWorkingDialog();
					
					m_activity.setProgressBarIndeterminateVisibility(false);
					Exception exception = m_thread.getErrorException();
					// The exception is read before m_thread is cleared, because the thread
					// reference is the only way to reach it here.
					m_thread = null;

					if (exception != null) {	
						String message = m_context.getString(R.string.IDST_COULD_NOT_CLEAR_CACHE);
						if (BuildConfig.i_log) {
							Log.e(TAG, exception.toString());
						}
						DialogUtility.ShowErrorDialog(m_context, null, message);
					}
					if (m_externalDoneHandler != null) {
						m_externalDoneHandler.run();
					}
				}
			}
		}
	}

}
