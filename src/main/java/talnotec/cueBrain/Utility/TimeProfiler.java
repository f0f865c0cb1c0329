/*
 * Times a span in uptime milliseconds between Start and Stop and logs "name = Nms" when logging is
 * on. Stop clears the name, so a Stop without a preceding Start, or a second Stop, logs nothing.
 */
package talnotec.cueBrain.Utility;

import talnotec.buildConfig.BuildConfig;

import android.os.SystemClock;
import android.util.Log;

public class TimeProfiler {
	
	private static final String TAG = "TimeProfiler";

	private long m_tickCountMsWhenStarted;

	private String m_startedName;

	public TimeProfiler() {
	}

	public TimeProfiler(String name) {
		Start(name);
	}

	public void Start(String name) {
		m_tickCountMsWhenStarted = GetTickCountMs();
		m_startedName = new String(name);  
	}

	public void Stop() { 
		if ( m_startedName != null ) {
			// The elapsed time is cast to int for the %d format.
			long tickCountMsExpired = GetTickCountMs() - m_tickCountMsWhenStarted;
			String logString = StringEx.format("%s = %dms", m_startedName, (int)tickCountMsExpired);
			if ( BuildConfig.i_log ) {
				Log.d(TAG, logString);
			}
			m_startedName = null;
		}
	}

	// This does not include time spent in deep sleep
	private long GetTickCountMs() {
		return SystemClock.uptimeMillis();
	}
}
