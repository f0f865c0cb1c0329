/*
 * Gathers cache-building work as child LoaderThreads of a BetterThread whose own runInternal does
 * nothing. The work this thread carries is whatever children addFileToCache has queued.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.Filename;

import android.content.Context;
import android.os.Handler;

public class CacheThisFolderThread
extends BetterThread {

	// ----------------------------------------------------------------
	private Context m_context = null;
	
	// ----------------------------------------------------------------
	public CacheThisFolderThread(
								Context context,
								Handler messageHandler,
								int messageToReturn) {
		super(messageHandler, messageToReturn);
		// The application context is kept so the thread holds no reference to a shorter-lived
		// caller context.
		m_context = context.getApplicationContext();
	}
	
	// ----------------------------------------------------------------
	public void addFileToCache(Filename loadFilename, CueStreamProperties properties) {
		// Null filenames are skipped, and each child gets no handler and message 0.
		if(loadFilename != null) {
			LoaderThread child = new LoaderThread(m_context, null, 0, loadFilename, properties);
			super.addChildAfter(child);
		}
	}

	// ----------------------------------------------------------------
	@Override
	protected void runInternal() throws Exception {
	}
	// ----------------------------------------------------------------

}
