package talnotec.cueBrain.Teacher;

import android.os.SystemClock;

//-----------------------------------------------------------------------------
public class CueBrainClock implements IClock {
	// ------------------------------------------------------------------------
	@Override
	public long getTickCountMs() {
		// Milliseconds since boot, not counting time spent in deep sleep.
		return SystemClock.uptimeMillis();
	}
	// ------------------------------------------------------------------------
	
}
//-----------------------------------------------------------------------------
