/*
 * Caches a folder's remote files in the background while a working dialog and the activity's
 * progress spinner are shown. onCommandCacheThisFolder gathers the cacheable leaves of a
 * PickLeafModel into a CacheThisFolderThread and starts it. The thread reports back through
 * m_doneHandler with MESSAGE_DONE. onDoneWorking then removes the dialog, shows a toast on success
 * or an error dialog on failure, and runs the caller's done handler. m_thread links the two sides:
 * it is set at start and cleared once the result is handled.
 */
package talnotec.cueBrain;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Teacher.CacheThisFolderThread;
import talnotec.cueBrain.Teacher.CueStreamProperties;
import talnotec.cueBrain.Teacher.PickLeaf;
import talnotec.cueBrain.Teacher.PickLeafModel;
import talnotec.cueBrain.Utility.BetterActivity;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class CacheThisFolderRequest {
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private final String TAG = this.getClass().getSimpleName();

	private static final int MESSAGE_DONE		= 1000;

	private BetterActivity m_activity = null;
	private Context m_context = null;
	private AlertDialog m_workingDialog = null;
	private CacheThisFolderThread m_thread = null;
	
	private Runnable m_externalDoneHandler = null;
	
	/**
	 * The Handler is created without a looper argument, so its messages run on the thread that
	 * built this object. msg.obj is compared with m_thread to tell which run sent the message.
	 */
	private Handler m_doneHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_DONE:
				// A late message from an earlier thread than the current one is dropped.
				if (msg.obj == m_thread) {
					onDoneWorking();
				}
				break;
			}
		}
	};
	
	public CacheThisFolderRequest(BetterActivity activity, Runnable doneHandler) {
		m_context = activity;
		m_activity = activity;
		m_externalDoneHandler = doneHandler;
	}
	
	/**
	 * Clearing the context makes any later done message a no-op in onDoneWorking.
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
	 * Cancels a thread that is still referenced when this object is garbage-collected.
	 */
	protected void finalize() {
		if (m_thread != null) {
			m_thread.cancel();
			m_thread = null;
		}		
	}
	
	public void onCommandCacheThisFolder(PickLeafModel model) {
		if (model != null) {
			int count = model.getCount();
			if (count > 0) {
				// Any earlier working dialog is dismissed first, so only one dialog is tracked at
				// a time.
				destroyWorkingDialog();
				m_workingDialog = showWorkingDialog();
				m_activity.setProgressBarIndeterminateVisibility(true);
				// Replacing m_thread here means a done message from any earlier thread no longer
				// matches and is ignored.
				m_thread = new CacheThisFolderThread(m_context, m_doneHandler, MESSAGE_DONE);
				for (int i = 0; i < count; ++i) {
					PickLeaf leaf = model.getLeaf(i);
					if (canLeafBeCached(leaf)) {
						// A leaf with no full path is skipped even though it passed the check.
						final Filename filename = leaf.GetFullPathFilename();
						if (filename != null) {
							CueStreamProperties properties = new CueStreamProperties();
							leaf.assembleCueStreamProperties(properties);
							m_thread.addFileToCache(filename, properties);
						}
					}
				}
				// The thread is started even when no leaf was added to it.
				m_thread.start();
			}
		}
	}

	/**
	 * Only an unlocked, non-folder leaf whose full path is an HTTP URL qualifies. A null leaf or a
	 * null path gives false.
	 */
	public boolean canLeafBeCached(PickLeaf leaf) {
		boolean can = false;
		
		if (leaf != null) {
			if ( ! leaf.IsLocked()) {
				if ( ! leaf.isTypeFolder()) {
					Filename filename = leaf.GetFullPathFilename();
					if (filename != null) {
						if (filename.IsHttpUrl()) {
							can = true;
						}
					}
				}
			}
		}
		return can;
	}
	
	private AlertDialog showWorkingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(m_context.getText(R.string.IDST_CACHING_FOLDER));
        DialogInterface.OnClickListener cancelHandler = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Only the dialog is cancelled and m_thread is left untouched, so the result is
				// still handled when it arrives.
				m_workingDialog.cancel();
			}
        	
        };
		builder.setNegativeButton(android.R.string.cancel, cancelHandler);
		CueBrain.addSpinner(builder, m_context);
		return builder.show();
	}
	
	
	/**
	 * If the activity is transitioning or the context is gone, the message is dropped and m_thread
	 * stays set. The error is read before m_thread is cleared. The external handler runs after
	 * either the toast or the error dialog.
	 */
	private void onDoneWorking() {
		if (m_thread != null) {
			if (m_activity != null) {
				if ( ! m_activity.isTransitioning()) {
					if (m_context != null) {
						
						destroyWorkingDialog();
						
						m_activity.setProgressBarIndeterminateVisibility(false);
						Exception exception = m_thread.getErrorException();
						m_thread = null;

						if (exception == null) {	
							String noticeString = m_context.getString(R.string.IDST_FOLDER_CACHED_SUCCESSFULLY);
							Toast.makeText(m_context, noticeString, Toast.LENGTH_SHORT).show();
						}
						else {
							String message = m_context.getString(R.string.IDST_COULD_NOT_CACHE_FOLDER);
							message += "\n";
							message += m_context.getString(R.string.IDST_PLEASE_CHECK_INTERNET_CONNECTION);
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

}
