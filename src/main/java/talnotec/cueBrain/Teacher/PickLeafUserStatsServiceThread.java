/*
 * A service thread that fulfils PickLeafUserStatsRequests by posting a leaderboard query for one
 * user and copying the first returned entry into the request. The compete radius, the active user,
 * the list of all user ids and the location-sharing choice come from the constructor and apply to
 * every request. addRequest accepts only this request type, which is why the casts in
 * popFulfilledRequest and fulfillRequest hold. A server reply of "error_no_entries" counts as
 * success with no data; any other error is thrown back to ServiceThread.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.IServiceThreadRequest;
import talnotec.cueBrain.Utility.ServiceThread;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrain.Utility.TimeProfiler;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

public class PickLeafUserStatsServiceThread extends ServiceThread
{
    final private String TAG = this.getClass().getSimpleName();
    private int m_activeUserId = 0;
    private String m_competeRadius = "";
    private String m_allUserIds = "";
    private boolean m_shareMyLocation = true;
    private Context m_context = null;
    
    public PickLeafUserStatsServiceThread(
            Context context,
            Handler messageHandler,
            int messageToReturn,
            String competeRadius,
            int activeUserId,
            String allUserIds,
            boolean shareMyLocation)
    {
        super(messageHandler, messageToReturn);
        // The application context is kept instead of the caller's, so the thread does not hold on
        // to an activity's context.
        m_context = context.getApplicationContext();
        m_activeUserId = activeUserId;
        m_competeRadius = competeRadius;
        m_allUserIds = allUserIds;
        m_shareMyLocation = shareMyLocation;
    }

    @Override
    public void addRequest(IServiceThreadRequest request)
    {
        // Requests of any other type are dropped without notice.
        if (request instanceof PickLeafUserStatsRequest)
            super.addRequest(request);
    }

    @Override
    public PickLeafUserStatsRequest popFulfilledRequest()
    {
        return (PickLeafUserStatsRequest)super.popFulfilledRequest();
    }

    @Override
    protected void fulfillRequest(IServiceThreadRequest rawRequest) throws Exception
    {
        getDataFromDatabase((PickLeafUserStatsRequest)rawRequest);
    }

    private void getDataFromDatabase(PickLeafUserStatsRequest request) throws Exception
    {
        // A null request does nothing and counts as fulfilled.
        if (request != null)
        {
            TimeProfiler profiler = new TimeProfiler("PickLeafUserStatsServiceThread");
            try
            {
                LeaderboardEntryGetProperties getProperties = new LeaderboardEntryGetProperties(m_context);
                getProperties.setLoadKey(request.getLoadKey());
                getProperties.setLoadKeyAux(request.getLoadKeyAux());
                getProperties.setQuizMode(request.getQuizMode());
                // Asks for a single entry for this user only, without progress samples or user
                // names. It also asks for the quiz history, the history tally and the user's rank,
                // with the rank computed over a 50-entry leaderboard.
                getProperties.setWantCount(1);
                getProperties.setWantOnlyUserId(request.getUserId());
                getProperties.setWantProgressSamples(false);
                getProperties.setWantUserNames(false);
    
                getProperties.setWantQuizHistory(true);
                getProperties.setWantUserStatsHistoryTally(true);
                getProperties.setWantUserStatsRank(true);
                getProperties.setUserStatsRankLeaderboardWantCount(50);
    
                getProperties.setUserStatsCompeteRadius(m_competeRadius, m_activeUserId, m_allUserIds, m_shareMyLocation);
                Properties propertiesToPost = getProperties.cloneForPosting();
                final DatabaseThread thread = new DatabaseThread(m_context, null, 0, EngineDefs.RELURL_LEADERBOARD_ENTRY_GET_PHP, propertiesToPost.getProperties());
                if (BuildConfig.i_log)
                    Log.v(TAG, "getEntriesFromDb() about to run database thread");
                // run() is called directly rather than start(), so the database query runs
                // synchronously on this service thread.
                thread.run();
    
                boolean goAheadAndReadEntries = false;
                Exception errorException = thread.getErrorException();
                if (errorException != null)
                {
                    String errorString = errorException.getMessage();
                    // "error_no_entries" means the user has no stats. The request keeps its
                    // earlier values and is returned without an error.
                    if (errorString != null && errorString.equals("error_no_entries"))
                    {
                        if (BuildConfig.i_log)
                            Log.v(TAG, StringEx.format("%d DatabaseThread returned no entries", getId()));
                    }
                    else
                    {
                        if (BuildConfig.i_log)
                            Log.e(TAG, StringEx.format("%d DatabaseThread returned error %s", getId(), errorException.getMessage()));
                        // Every other database error is logged and thrown back, so the service
                        // thread records it for this request.
                        throw errorException;
                    }
                }
                else
                    goAheadAndReadEntries = true;
        
                if (goAheadAndReadEntries)
                {
                    LinkedList<LeaderboardEntryProperties> entries = new LinkedList<LeaderboardEntryProperties>();
                    getProperties.extractEntriesFromThread(thread, m_context, entries);
                    // Only the first entry is read, which matches the single-entry count set
                    // above.
                    LeaderboardEntryProperties entry = entries.getFirst();
                    if (entry != null)
                        request.readFromProperties(entry);
                }
                profiler.Stop();
            }
            catch (Exception ex)
            {
                // The profiler is stopped on the failure path too, before the exception is passed
                // on.
                profiler.Stop();
                throw ex;
            }
        }
    }
}
