/*
 * Supplies the fastest progress ghost for the current quiz parameters and retrieves it in the
 * background. It runs at most one FastestProgressGhostRetrieveThread at a time. The thread reports
 * back through a Handler, and only the thread currently held is accepted, so results from
 * cancelled threads are dropped. Each empty result doubles a retry delay that retrieve() respects.
 * setParams cancels retrieval, clears the ghost and resets the backoff whenever any parameter
 * changes. Callers poll isRetrieving() and get().
 */
package talnotec.cueBrain.Teacher;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class FastestProgressGhostProvider implements IFastestProgressGhostProvider {
	/**
	 * Base backoff in milliseconds. Each empty result doubles it before the next wait is
	 * scheduled, so the waits run 2000, 4000, 8000 ms and so on.
	 */
	private static final long DEFAULT_RETRY_DELAY = 1000;

	private static final int MESSAGE_RETRIEVE_DONE = 10;

	/**
	 * Created without a Looper argument, so it binds to the constructing thread's Looper.
	 * Completion is therefore handled on that thread, which is also where the fields are read.
	 */
	private Handler m_retrievedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {                
        		case MESSAGE_RETRIEVE_DONE: 
        			// Only the running retrieval's own message counts.
        			if (msg.obj == m_retrieveThread) {
        				processRetrieveDone();
        			}
        			break;
        	}
        }
        
        // A successful result leaves the backoff unchanged. Only a parameter change resets it.
        private void processRetrieveDone() {
        	if (m_retrieveThread != null) {
        		m_progressGhost = m_retrieveThread.getRetrievedProgress();
        		
        		// Cleared so that isRetrieving() turns false and retrieve() can start a new
        		// thread.
        		m_retrieveThread = null;
        		
        		if (m_progressGhost == null) {
        			// Nothing retrieved.
        			// Try again less frequently...
        			m_nextRetryDelay *= 2;
        			m_nextTickCountWhenCanRetry = (SystemClock.uptimeMillis() + m_nextRetryDelay);
        		}
        	}
        }
	};
	
	private String m_loadKey = "";
	private int m_quizMode = 0;
	private int m_activeUserId = 0;
	private String m_allUserIds = "";
	private String m_competeRadius = "";
	
	private FastestProgressGhostRetrieveThread m_retrieveThread = null;
	private ProgressGhost m_progressGhost = null;

	private Context m_context = null;
	
	private long m_nextRetryDelay = DEFAULT_RETRY_DELAY;
	/**
	 * Uptime in milliseconds before which retrieve() will not start a thread. Zero allows an
	 * immediate start.
	 */
	private long m_nextTickCountWhenCanRetry = 0;
	
	private boolean m_customCueCardSet = false;
	private boolean m_shareMyLocation = true;
	
	public FastestProgressGhostProvider(Context context) {
		m_context = context;
	}
	

	@Override
	public void setParams(String loadKey,
						boolean customCueCardSet, 
						int quizMode,
						int activeUserId,
						String competeRadius, 
						String allUserIds,
						final boolean shareMyLocation) {
		
		// Never store nulls.
		if (loadKey == null) {
			loadKey = "";
		}
		
		if (competeRadius == null) {
			competeRadius = "";
		}
		
		// If any params changed, need to cancel any retrieving,
		// and clear old progress.
		boolean anyChanged = false;

		// Every parameter is compared with its stored value, so calling again with identical
		// values keeps both the running thread and the ghost.
		if (!m_loadKey.equals(loadKey)) { 
			m_loadKey = loadKey; 
			anyChanged = true; 
		}		
		if (m_quizMode != quizMode) {
			m_quizMode = quizMode;
			anyChanged = true; 
		}		
		if (m_activeUserId != activeUserId) {
			m_activeUserId = activeUserId;
			anyChanged = true; 
		}		
		if (!m_allUserIds.equals(allUserIds)) { 
			m_allUserIds = allUserIds;
			anyChanged = true; 
		}		
		if (!m_competeRadius.equals(competeRadius)) {
			m_competeRadius = competeRadius;
			anyChanged = true; 
		}
		// True only when the two booleans differ.
		if ((m_shareMyLocation && (shareMyLocation == false))
				|| (m_shareMyLocation == false && shareMyLocation)) {
			m_shareMyLocation = shareMyLocation; 
			anyChanged = true; 
		}

		if ((m_customCueCardSet && (customCueCardSet == false)) 
				|| (m_customCueCardSet == false && customCueCardSet)) {
			m_customCueCardSet = customCueCardSet; 
			anyChanged = true; 
		}
		
		// Nulling the thread in cancel() makes any late completion message fail the identity check
		// in the Handler.
		if (anyChanged) {
			cancel();
			m_progressGhost = null;
			
			// Resetting the backoff lets the very next retrieve() start at once for the new
			// parameters.
			m_nextTickCountWhenCanRetry = 0;
			m_nextRetryDelay = DEFAULT_RETRY_DELAY;
		}
	}
	
	
	@Override
	public void cancel() {
		if (m_retrieveThread != null) {
			// Cancels the thread and lets go of it, so its later done message is ignored.
			m_retrieveThread.cancel();
			m_retrieveThread = null;
		}
	}
	

	@Override
	public void retrieve() {
		// Example: after an empty result at uptime 10000 with the delay now 2000, calls are
		// ignored until uptime passes 12000.
		if (m_retrieveThread == null
			&& SystemClock.uptimeMillis() > m_nextTickCountWhenCanRetry) {
			// The thread receives a snapshot of the current parameters. Later setParams calls do
			// not affect it, but they cancel it.
			m_retrieveThread = new FastestProgressGhostRetrieveThread(m_context,
						m_loadKey, 
						m_customCueCardSet,
						m_quizMode, 
						m_activeUserId,
						m_allUserIds,
						m_shareMyLocation,
						m_competeRadius,
						m_retrievedHandler, 
						MESSAGE_RETRIEVE_DONE);
			
			m_retrieveThread.start();
		}
	}

	@Override
	public boolean isRetrieving() {
		return (m_retrieveThread != null);
	}

	@Override
	public ProgressGhost get() {
		return m_progressGhost;
	}
}
