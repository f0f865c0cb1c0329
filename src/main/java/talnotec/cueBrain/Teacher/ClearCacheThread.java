/*
 * Deletes the app's cache files on a background BetterThread. It scans the Context cache directory
 * and then the private files directory, removing plain readable files whose names end in .cache or
 * .cdat, ignoring case. Cancellation is checked before each directory and before each file, so a
 * canceled run stops partway. Timing is recorded by a TimeProfiler, which is stopped even if
 * deletion throws.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.TimeProfiler;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public class ClearCacheThread
extends BetterThread {
	
	// ----------------------------------------------------------------
	private Context m_context = null;
	
	// ----------------------------------------------------------------
	public ClearCacheThread(Context context,
							Handler messageHandler,
							int messageToReturn) {
		super(messageHandler, messageToReturn);
		m_context = context.getApplicationContext();
	}
	
	// ----------------------------------------------------------------
	@Override
	protected void runInternal() throws Exception {
		TimeProfiler profiler = new TimeProfiler("ClearCacheThread");
		try {
			clearCache();
			} finally {
				profiler.Stop();
			}
	}
	
	// ----------------------------------------------------------------
	private void clearCache() throws Exception {
		clearCacheFromCacheDir();
		clearCacheFromPrivateDir();
	}

	// ----------------------------------------------------------------
	private void clearCacheFromCacheDir() throws Exception {
		if(!wasCanceled()) {
			// listFiles is not recursive, so files inside subdirectories are left alone.
			File files[] = m_context.getCacheDir().listFiles();
			clearCache(files);
		}
	}

	// ----------------------------------------------------------------
	private void clearCacheFromPrivateDir() throws Exception {
		if(!wasCanceled()) {
			File files[] = m_context.getFilesDir().listFiles();
			clearCache(files);
		}
	}
	
	// ----------------------------------------------------------------
	private void clearCache(File files[]) throws Exception {
		// listFiles returns null when the directory can't be listed, and that case is skipped
		// here.
		if (files != null) {
			for(	int fileIndex = 0;
					fileIndex < files.length && !wasCanceled();
					fileIndex++) {
				File file = files[fileIndex];
				if(		file != null
					&&	file.canRead()
					&& !file.isDirectory() ) {
					// Lower-casing first means names such as DATA.CACHE match too; the result of
					// delete is not checked.
					String testName = file.getName().toLowerCase();
					if( testName.endsWith(".cache")
						|| testName.endsWith(".cdat")
						) {
						file.delete();
					}
				}
			}
		}
	}
	
	// ----------------------------------------------------------------

}
