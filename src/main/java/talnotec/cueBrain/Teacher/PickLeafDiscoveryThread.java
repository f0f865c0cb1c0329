/*
 * Runs pick-model creation on a background thread and keeps the results for the caller to read
 * after the thread finishes. The constructor stores the requested leaf and an optional alternative
 * leaf, and in lite builds may schedule an identity updater to run first. runInternal builds the
 * primary model, retrying HTTP URL leaves for up to fifteen seconds, and builds the alternative
 * only if the primary failed. For web root leaves it stores or restores the last good model.
 * Results are published only if the thread was not canceled.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.TimeProfiler;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Use this to create a pick leaf model while the UX is not frozen.
 */
public class PickLeafDiscoveryThread extends BetterThread {
    private Context m_context = null;
    private PickLeafModelFactory m_factory = new PickLeafModelFactory();
    private PickLeafModel m_discoveredModel = null;
    private PickLeafModel m_discoveredAlternativeModel = null;
    private PickLeaf m_leaf = null;
    private PickLeaf m_alternativeLeaf = null;
    
    public PickLeafDiscoveryThread(Context context, int userId, Handler handler, int messageToReturn, PickLeaf leaf, PickLeaf alternativeLeaf) {
        super(handler, messageToReturn);
        // Only the application context is held, not the caller's context.
        m_context = context.getApplicationContext();
        m_leaf = new PickLeaf(leaf);
        m_alternativeLeaf = alternativeLeaf == null ? null : new PickLeaf(alternativeLeaf);
        
        if (BuildConfig.i_lite && leaf.mightHaveFaceLockedCueCards()) {
            // A failure of this child thread doesn't stop the discovery.
            IdentityFacebookLikeUpdaterThread identityThread = new IdentityFacebookLikeUpdaterThread(context, userId, true, null, 0);
            addChildBefore(identityThread);
            setChildThreadExceptionHardStop(false);
        }
    }
    
    @Override
    public void cancel() {
        // Forwards the cancel to the factory as well, since the thread's own flag does not reach a
        // creation already in progress.
        super.cancel();
        if (m_factory != null) {
            m_factory.cancel();
        }
    }

    private PickLeafModel tryCreatingModel() {

        // The deadline starts at the current time, so a non-URL leaf is retried only until
        // uptimeMillis moves past the start. An HTTP URL leaf gets 1000*15 ms more of back-to-back
        // attempts, with no pause between them.
        long tickCountWhenGiveUp = SystemClock.uptimeMillis();
        if (m_leaf != null) {
            Filename fullPathFilename = m_leaf.GetFullPathFilename();
            if (fullPathFilename != null && fullPathFilename.IsHttpUrl()) {
                tickCountWhenGiveUp += 1000*15;
            }
        }

        for(;;) {
            PickLeafModel model = m_factory.create(m_context, m_leaf);
            if (model != null) {
                return model;
            }
            
            long tickCountNow =  SystemClock.uptimeMillis();

            // Retries while at or before the deadline; after it, the null result is returned.
            if (tickCountNow <= tickCountWhenGiveUp) {
                continue;
            }

            return model;
        }
    }
    
    @Override
    protected void runInternal() throws Exception {

        TimeProfiler profiler = new TimeProfiler("PickLeafDiscoveryThread");
        try {
            PickLeafModel model = tryCreatingModel();
            PickLeafModel alternativeModel = null;
            // The alternative leaf is tried once, and only when the primary produced nothing.
            if (model == null && m_alternativeLeaf != null) {
                alternativeModel = m_factory.create(m_context, m_alternativeLeaf);
            }

            if (m_leaf != null) {
                // For a web root, a fresh model replaces the stored state, and a failed attempt
                // falls back to the stored model, which then becomes the result.
                if (m_leaf.GetType() == PickLeaf.Type.FromWeb) {
                    PickLeafModelStack modelStack = new PickLeafModelStack(m_context);

                    if (model != null) {
                        // Remember the web root model.
                        modelStack.storeWebRootState(model);
                    } else {
                        // Fall back to the last remembered web root model.
                        model = modelStack.restoreWebRootState();
                    }
                }
            }

            // After a cancel, both getters keep returning null.
            if (!wasCanceled()) {
                m_discoveredModel = model;
                m_discoveredAlternativeModel = alternativeModel;
            }
        } finally {
            profiler.Stop();
        }
    }

    public PickLeafModel getDiscoveredModel() {
        return m_discoveredModel;
    }

    public PickLeafModel getDiscoveredAlternativeModel() {
        return m_discoveredAlternativeModel;
    }
    
    /**
     * Returns a new PickLeaf built from the stored one, or null when no leaf was stored.
     */
    public PickLeaf getLeaf() {
        PickLeaf leaf = null;
        if (m_leaf != null) {
            leaf = new PickLeaf(m_leaf);
        }
        return leaf;
    }

    public PickLeaf getAlternativeLeaf() {
        PickLeaf leaf = null;
        if (m_alternativeLeaf != null) {
            leaf = new PickLeaf(m_alternativeLeaf);
        }
        return leaf;
    }

}
