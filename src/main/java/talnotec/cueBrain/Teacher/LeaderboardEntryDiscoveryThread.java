package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.StringEx;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

/**
 * Runs one leaderboard download in the background and exposes the result through
 * getDiscoveredModel(). Before that, it makes sure there is a user id and queues that user's
 * identity data upload as a child thread.
 */
public class LeaderboardEntryDiscoveryThread extends BetterThread {
	private final String TAG = getClass().getSimpleName();

    private Context m_context = null;
    private String m_userSessionUuid = "";
    private int m_activeUserId = 0;
    private String m_competeRadius = "";
    private String m_allUserIds = "";
    private LeaderboardEntryGetProperties m_getProperties = null;
    private LeaderboardEntryModel m_discoveredModel = null;
    private boolean m_shareMyLocation = true;

    // ------------------------------------------------------------------------------------------
    
    public LeaderboardEntryDiscoveryThread(Context context, Handler parentHandler,
            int messageWhatWhenFinishedOnParent, LeaderboardEntryGetProperties getProperties,
            int activeUserId, boolean shareMyLocation, String userSessionUuid, String competeRadius, String allUserIds) {
    	super(parentHandler, messageWhatWhenFinishedOnParent);
        
    	// Only the application context is kept, so this thread never holds on to the caller's
    	// Activity.
    	m_context = context.getApplicationContext();
    	m_getProperties = getProperties;
    	m_userSessionUuid = userSessionUuid;
    	m_competeRadius = competeRadius;
    	m_allUserIds = allUserIds;
        m_activeUserId = activeUserId;
        m_shareMyLocation = shareMyLocation;
        
    	if (BuildConfig.i_log) {Log.v(TAG, "Thread created");}
        
    	// Failures in child threads don't stop this thread.
        setChildThreadExceptionHardStop(false);

        // When there is no user id, the uploader can't be queued until the anonymous identity
        // exists. The runnable below queues it once the id is known.
        if (m_activeUserId == 0) {
        	// No active user yet, so need to create anonymous identity.
        	
            // Creating user identity thread.
            final CreateAnonymousIdentityThread thread = new CreateAnonymousIdentityThread(m_context, null, 0);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Identity has finished loading, so storing user id.
                    m_activeUserId = thread.getAnonymousUserId();
                    // If the identity thread gives back 0, this queues nothing, because
                    // addUploaderChildThread checks for a non-zero id.
                    addUploaderChildThread();
                }
            };
            thread.setSameThreadRunnable(runnable);
            addChildBefore(thread); 
        } else {
        	// Active user found, so upload thread.
        	addUploaderChildThread();
        }
        
        return;
    }
    
    // -----------------------------------------------------------------------------------------
    
    public int getActiveUserId() {
        // Starts as the constructor argument and may change once the anonymous identity thread
        // finishes. It stays 0 if no identity was obtained.
        return m_activeUserId;
    }

    // -----------------------------------------------------------------------------------------

    private void addUploaderChildThread() {

        // Activating IdentityDataUploaderThread as a child thread
        if (m_activeUserId != 0) {
            IdentityDataUploaderThread thread = new IdentityDataUploaderThread(m_context,
                    m_activeUserId, m_shareMyLocation, null, 0);
            addChildBefore(thread); 
        }
    }

	// -----------------------------------------------------------------------------------------

    @Override
    public void cancel() {

    	if (BuildConfig.i_log) {Log.v(TAG, "Thread canceled");}

    	// Standard cancellation stuff.
        super.cancel();
    }
    
    // ----------------------------------------------------------------------------------------
    
    @Override
    protected void runInternal() throws Exception {
    	
    	if (BuildConfig.i_log) {Log.v(TAG, "runInternal() started");}
        
    	// ---------------------------------------
    	// Downloading leaderboard entries
    	// ---------------------------------------

    	LeaderboardEntryModel newModel = null;
    	try {
        	LinkedList<LeaderboardEntryProperties> list = getEntriesFromDb();
        	if (list != null && list.size() > 0) {
        		newModel = new LeaderboardEntryModel();
        		newModel.add(list);
        	}
        
        	// A canceled run keeps m_discoveredModel null. A run that finds no entries also leaves
        	// it null, so callers see null in both cases.
        	if (wasCanceled() == false) {
        		m_discoveredModel = newModel;
        	}
        
        	return;
    	} catch (Exception e) {
            if (BuildConfig.i_log) {Log.e(TAG, StringEx.format("Exception %s", e.getMessage()));}
            // Rethrowing so that the caller can get the error message.
            throw e;
    	}
    }

    // ----------------------------------------------------------------------------------------

    private LinkedList<LeaderboardEntryProperties> getEntriesFromDb() throws Exception {
        
		// Running database thread.
        m_getProperties.setCompeteRadius(m_competeRadius, m_activeUserId, m_allUserIds, m_shareMyLocation);
		// setCompeteRadius writes into the caller's shared m_getProperties before the clone, so
		// those filter values remain on that object afterwards.
		Properties propertiesToPost = m_getProperties.cloneForPosting();
		DatabaseThread thread = new DatabaseThread(m_context, null, 0, EngineDefs.RELURL_LEADERBOARD_ENTRY_GET_PHP, propertiesToPost.getProperties());
        if (BuildConfig.i_log) {Log.v(TAG, "getEntriesFromDb() about to run database thread");}
		// run() is called directly, so the query has finished before its error and loaded lines
		// are read below.
		thread.run();
		Exception errorException = thread.getErrorException();
		if (errorException != null) {
            if (BuildConfig.i_log) {Log.v(TAG, StringEx.format("Database thread returned error %s", errorException.getMessage()));}
			throw errorException;
		}
		LinkedList<LeaderboardEntryProperties> pairEntries = new LinkedList<LeaderboardEntryProperties>();
		
		m_getProperties.extractEntriesFromThread(thread, m_context, pairEntries);

        // If the current session is in _any_ entry, then we're done.  Otherwise, we do an extra
        // query to get ONLY the current user's session.
		if (isUserSessionUuidIsSomewhereInEntries(pairEntries) == false) {
		    // Appends the user's own entry, if the server has one, to the end of the ranked list.
		    getUnrankedUsersSessionFromDb(pairEntries);
        }

        if (BuildConfig.i_log) {Log.v(TAG, StringEx.format("Got %d entries from database", pairEntries.size()));}
		
		return pairEntries;
    }

    // ----------------------------------------------------------------------------------------

    private void getUnrankedUsersSessionFromDb(LinkedList<LeaderboardEntryProperties> entries) throws Exception {

        // With no session uuid there is nothing to ask for. isUserSessionUuidIsSomewhereInEntries
        // returns false in that case, so this guard is what stops the extra query.
        if (entries == null || m_userSessionUuid == null || m_userSessionUuid.length() <= 0) {
            // No session to search for, or nowhere to save what we found, so exiting early.
            return;
        }

        if (BuildConfig.i_log) {Log.v(TAG, "User's session is not in db, so running extra query");}

        // We tell the leaderboard to only send us a single entry -- the one associated with the user's session --
        // and to send that entry regardless of whether it's a high score or not.
        m_getProperties.setWantSessionUuid(m_userSessionUuid);

        // Running database thread.
        Properties propertiesToPost = m_getProperties.cloneForPosting();
        DatabaseThread thread = new DatabaseThread(m_context, null, 0, EngineDefs.RELURL_LEADERBOARD_ENTRY_GET_PHP, propertiesToPost.getProperties());
        if (BuildConfig.i_log) {Log.v(TAG, "getEntriesFromDb() about to run database thread");}
        thread.run();
        Exception errorException = thread.getErrorException();
        if (errorException != null) {
            if (BuildConfig.i_log) {Log.v(TAG, StringEx.format("Database thread returned error %s", errorException.getMessage()));}

            // "error_no_entries" is how the server indicates that your session had no high score entries, so that's OK.
            boolean didUserHaveABadSessionId = true;
            String exceptionMessage = errorException.getMessage();
            // Only this exact message is tolerated. Any other error, or an error with a null
            // message, aborts the whole download.
            if (exceptionMessage != null && exceptionMessage.equals("error_no_entries")) {
                didUserHaveABadSessionId = false;
            }

            if (didUserHaveABadSessionId) {
                throw errorException;
            }
        }

        // Still runs after a tolerated error and may add nothing.
        m_getProperties.extractEntriesFromThread(thread, m_context, entries);
        if (BuildConfig.i_log) {Log.v(TAG, StringEx.format("Got %d extra entries from database", entries.size()));}

    }

    // ----------------------------------------------------------------------------------------

    private boolean isUserSessionUuidIsSomewhereInEntries(LinkedList<LeaderboardEntryProperties> entries) {

        // A missing session counts as "not found", which sends the caller into the extra-query
        // path.
        if (entries == null || m_userSessionUuid == null || m_userSessionUuid.length() <= 0) {
            return false;
        }

        for (LeaderboardEntryProperties properties : entries) {
            if (properties != null) {
                String thisSession = properties.getSessionUuid();
                // Entries with a null or empty session uuid never match.
                if (thisSession != null && thisSession.length() > 0 && thisSession.equals(m_userSessionUuid)) {
                    return true;
                }
            }
        }

        return false;
    }

    // ----------------------------------------------------------------------------------------

    public LeaderboardEntryModel getDiscoveredModel() {
    	return m_discoveredModel;
    }

}
