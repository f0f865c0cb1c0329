/*
 * Tracks the timing of the current quiz run as a ProgressGhost and compares it with the fastest
 * stored run for the same loaded keys. The parent supplies load keys, cue counts and edit state.
 * The provider fetches the fastest ghost, which is cached with the key string it was loaded for.
 * The cache is dropped when the user, quiz mode, compete radius, user list, location setting or
 * keys change. Start and stop calls drive the run timer, and stopping computes results and stores
 * the run under a fastest or non-fastest filename. storeState and restoreState write and read
 * version, current progress and results in that order.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.StreamUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.UUID;

public class ProgressGhostIoManager {
	private static final Unused m_unused = null;
	private static final UnusedDebug m_unusedDebug = null;
	private static final UnusedFull m_unusedFull = null;

	/**
	 * Cached results of the last stopped run; set to null when a run starts or the number of
	 * loaded files changes, and getResults then hands out empty results.
	 */
	private ITeacher.Results m_results;
	
	// Load key list is not serialized here; use getLoadedFilesKeyString()

	private Version m_version = Version.Current;

	private enum Version {
		Version5x,
		Current
	}

	/**
	 * The cached fastest ghost and the key string it was loaded for;
	 * loadFastestProgressIfNecessary reuses the ghost only while that string equals the current
	 * key string.
	 */
	private ProgressGhost m_lastLoadedFastestProgress = null;
	private String m_lastLoadedFastTimeKeyString = null;
	private String m_lastLoadedFastTimeKeyStringFailed = null;

	private ProgressGhost m_currentProgress = new ProgressGhost();

	private int m_activeUserId = 0;
	private String m_activeUserName = "";
	private	int m_activeQuizMode = 0;
	private String m_competeRadius = "";
	private String m_allUserIds = "";
	private boolean m_shareMyLocation = true;

	private IProgressGhostIoParent m_parent = null;
	
	private Context m_context = null;

	private IFastestProgressGhostProvider m_provider = null;

	public ProgressGhostIoManager(Context context, IProgressGhostIoParent parent) {
		m_context = context;
		m_parent = parent;
		m_provider = new FastestProgressGhostProvider(m_context);
	}

	/**
	 * m_provider is null afterwards, so a later call that reaches the provider in
	 * loadFastestProgressIfNecessary would fail.
	 */
	public void cancel() {
		m_provider.cancel();
		m_provider = null;
	}

	public void debugSetProvider(IFastestProgressGhostProvider debugProvider) {
		if (BuildConfig.i_debug) m_provider = debugProvider;
	}

	/**
	 * While the parent still needs a save, getLoadedFilesKeyString returns null anyway; once it
	 * does not, the cached ghost is dropped so it is reloaded for the saved keys.
	 */
	public void onModifiedWhileEditingChanged() {
		if (!m_parent.needsToSaveAfterModifiedWhileEditing()) {
			throwAwayLoadedFastestProgress();		
		}
	}
	
	private void throwAwayLoadedFastestProgress() {
		m_lastLoadedFastestProgress = null;
		m_lastLoadedFastTimeKeyString = null;
	}

	/**
	 * A run continues only when files were already loaded and more were added while it was Running
	 * or Stopped; for example, 2 files before, 3 now and Running continues with the new unique cue
	 * count. Going from 0 files, or removing files, restarts it. Results are cleared whenever the
	 * file count differs.
	 */
	public void onLoadKeysChanged(int numFilesLoadedBefore, String friendlyLoadKeyString) {
		int numFilesLoadedNow = 0;
		LinkedList<LoadKey> loadKeyList = m_parent.getLoadKeyList();
		if (loadKeyList != null) {
			numFilesLoadedNow = loadKeyList.size();
		}
		
		// If more files were added to a session already in progress, continue it rather than restarting.
		if (numFilesLoadedBefore > 0 &&
				numFilesLoadedNow > numFilesLoadedBefore &&
				(m_currentProgress.GetState() == ProgressGhost.State.Running || m_currentProgress.GetState() == ProgressGhost.State.Stopped)) {
			m_currentProgress.StartContinue(m_parent.getNumUniqueCues());
		} else {
			m_currentProgress.restart();
		}
		if (m_currentProgress != null) {
			m_currentProgress.setFriendlyLoadKey(friendlyLoadKeyString);
		}
		
		if (numFilesLoadedNow != numFilesLoadedBefore) {
			m_results = null;
		}
	}

	public void restartProgress() {
		m_currentProgress.restart();		
	}

	/**
	 * Percent done is derived from cues left, using integer division: 10 unique cues with 3 left
	 * gives 100 - 30 = 70. The result is clamped to 0..100, and 0 unique cues gives 0.
	 */
	public int getProgress() {
		int progress = 0;
		int numPhysical = m_parent.getNumUniqueCues();
		int numLogical = m_parent.getNumCuesLeft();
    	
		if (numPhysical != 0) {
			progress = ((numLogical * 100) / numPhysical);
			progress = 100 - progress;
			if (progress > 100) {
				progress = 100;
			} else if (progress < 0) {
				progress = 0;
			}
		}
		
		return progress;
	}

	public void	setResults(ITeacher.Results results) {
		m_results = results;
	}
	
	/**
	 * Hands out a copy, or fresh empty results, so callers cannot change the cached results.
	 */
	public ITeacher.Results getResults() {
		ITeacher.Results results;
		if (m_results == null) {
			results = new ITeacher.Results();
		} else {
			results = new ITeacher.Results(m_results);
		}

		return results;
	}
	
	/**
	 * Results are evaluated only at 100% progress. If the run's time equals the fastest time and
	 * the cached fastest ghost is this same session, the fastest time is passed as 0 so the run is
	 * not compared against itself.
	 */
	private ITeacher.Results getResultsNow() {
		ITeacher.Results results = new ITeacher.Results();
		
		int progress = getProgress(); 
		if (progress == 100) {	
			long time = getProgressTimeMs();
			long fastestOtherTime = getFastestElapsedTimeMs();
			if (time == fastestOtherTime) {
				if (m_lastLoadedFastestProgress != null && m_lastLoadedFastestProgress.IsSameSessionAs(m_currentProgress)) {
					fastestOtherTime = 0;
				}
			}
			results.evaluate(time, fastestOtherTime);

			if (m_currentProgress != null) {
				int numMistakes = m_currentProgress.GetNumMistakes();
				int numUniqueCues = m_currentProgress.GetNumUniqueCues();
				
				results.setAccuracyVars(numMistakes, numUniqueCues);
			}
		}

		return results;
	}

	/**
	 * An empty or missing name becomes the localized anonymous string, wrapped in italics when
	 * HTML is allowed. With no cached ghost the result is "".
	 */
	public String getFastestUserName(boolean htmlOk) {
		String userName = "";
		if (m_lastLoadedFastestProgress != null) {
			userName = m_lastLoadedFastestProgress.getUserName();
			if (userName == null || userName.length() == 0) {
				userName = m_context.getString(R.string.IDST_USER_NAME_ANONYMOUS);
				if (htmlOk) {
					userName = "<i>" + userName + "</i>";
				}
			}
		}
		
		return userName;
	}
	
	public String getFastestUserLocation(boolean verbose) {
		String userLocation = "";
		if (m_lastLoadedFastestProgress != null) {
			userLocation = m_lastLoadedFastestProgress.getFriendlyLocation(verbose);
		}
		return userLocation;
	}

	/**
	 * Loads the fastest ghost if needed, then asks it how far it had got at the current run's
	 * elapsed time; 0 when no ghost is available.
	 */
	public int getFastestGhostProgress() {
		int ghostProgress = 0;
		loadFastestProgressIfNecessary();
		if (m_lastLoadedFastestProgress != null) {
			long elapsedTimeMs = getProgressTimeMs();
			
			ghostProgress = m_lastLoadedFastestProgress.GetProgressAtElapsedTimeMs(elapsedTimeMs);
		}
		
		return ghostProgress;
	}

	public void debugDeleteFastestTimesFile() {
		if (BuildConfig.i_debug) {
			deleteFastestTimesFile(false);
			deleteFastestTimesFile(true);
			throwAwayLoadedFastestProgress();
		}
	}
	
	private void deleteFastestTimesFile(boolean committedToDb) {
		String filename = getFastestTimesFilename(committedToDb);
		if (filename != null) {
			m_context.deleteFile(filename);
		}
	}

	/**
	 * Null when there is no loaded-files key string, so callers must skip file operations then.
	 */
	private String getFastestTimesFilename(boolean committedToDb) {
		String filename = null;
		
		String loadedFilesKeyString = getLoadedFilesKeyString();
		if (loadedFilesKeyString != null) {
			filename = getProgressGhostFilenameFromKeyString(loadedFilesKeyString, committedToDb, true);
		}

		return filename;
	}

	/**
	 * Joins the toString of each non-null key with commas: keys A, null, B give "A,B". Returns
	 * null while the parent needs a save, when there is no list, or when every key is null.
	 */
	public String getLoadedFilesKeyString() {
		String keyString = null;
		if (!m_parent.needsToSaveAfterModifiedWhileEditing()) {
			LinkedList<LoadKey> loadKeyList = m_parent.getLoadKeyList();
			if (loadKeyList != null) {
				for (LoadKey key: loadKeyList) {
					if (key != null) {
						if (keyString == null) {
							keyString = key.toString();
						} else {
							keyString += "," + key.toString();
						}
					}
				}
			}
		}
		
		return keyString;
	}

	public void recordProgress() {
		m_currentProgress.RecordProgress(getProgress());
	}

	/**
	 * Queries the provider only when no ghost is cached or the key string changed. On a null
	 * result it calls retrieve and leaves the cache empty, so the next call asks get again.
	 */
	public void loadFastestProgressIfNecessary() {
		String loadedFilesKeyString = getLoadedFilesKeyString();
		if (loadedFilesKeyString == null) {
			throwAwayLoadedFastestProgress();
		} else {
			if (m_lastLoadedFastestProgress == null || !loadedFilesKeyString.contentEquals(m_lastLoadedFastTimeKeyString)) {
				if (m_lastLoadedFastTimeKeyStringFailed == null || !loadedFilesKeyString.contentEquals(m_lastLoadedFastTimeKeyStringFailed)) {
					m_provider.setParams(loadedFilesKeyString, m_parent.canEdit(), m_activeQuizMode, m_activeUserId, m_competeRadius, m_allUserIds, m_shareMyLocation);
					m_lastLoadedFastestProgress = m_provider.get();
					
					if (m_lastLoadedFastestProgress != null) {
						m_lastLoadedFastTimeKeyString = loadedFilesKeyString;
						m_lastLoadedFastTimeKeyStringFailed = null;
					} else {
						m_provider.retrieve();
					}
				}
			}
		}
	}

	/**
	 * The version is always written first, replacing a null version with Current, so restoreState
	 * can tell this format from streams that start with the progress object.
	 */
	public void storeState(ObjectOutputStream stream) throws IOException {
		if (m_version == null) {
			m_version = Version.Current;
		}		
		StreamUtility.writeNullableObject(stream, m_version);
		StreamUtility.writeNullableObject(stream, m_currentProgress);
		StreamUtility.writeNullableObject(stream, m_results);
	}

	/**
	 * A non-null first object that is not a ProgressGhost is taken as the version. Otherwise the
	 * stream is read as the older layout without a header, and a null first object leaves
	 * m_currentProgress null.
	 */
	public void restoreState(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		Object firstObject = StreamUtility.readNullableObject(stream);
		if (firstObject != null && !(firstObject instanceof ProgressGhost)) {
			m_version = (Version)firstObject;
			m_currentProgress = (ProgressGhost)StreamUtility.readNullableObject(stream);
		} else {
			// Handle deserialization of data from older versions, written without a version header.
			m_version = Version.Current;
			m_currentProgress = (ProgressGhost)firstObject;
		}
		
		m_results = (ITeacher.Results)StreamUtility.readNullableObject(stream);
	}
	
	public long getProgressTimeMs() {
		return m_currentProgress.GetElapsedTimeMs();
	}

	/**
	 * 0 means no fastest ghost is available, which recordFastestTime treats as "this run is
	 * fastest".
	 */
	public long getFastestElapsedTimeMs() {
		long fastestTicks = 0;
		
		loadFastestProgressIfNecessary();		
    	if (m_lastLoadedFastestProgress != null) {
    		fastestTicks = m_lastLoadedFastestProgress.GetElapsedTimeMs();
    	}
    	
    	return fastestTicks;
	}
	
	/**
	 * Only runs with positive elapsed time are recorded. A run counts as fastest when no fastest
	 * time exists or it is strictly lower: 42000 ms against 45000 ms is fastest, while equal times
	 * are not. A fastest run replaces the cache with a copy of itself under the current key
	 * string, so later lookups skip the provider. An empty filename skips the file write but still
	 * updates the cache.
	 */
	public void recordFastestTime() {
		long currentTicks = getProgressTimeMs();
		long fastestTime = getFastestElapsedTimeMs();
		LinkedList<LoadKey> loadKeyList = m_parent.getLoadKeyList();
		if (currentTicks > 0 && loadKeyList != null) {
			boolean fastest;
			if ((fastestTime == 0) || (currentTicks < fastestTime)) {
				fastest = true;
			} else {
				fastest = false;
			}
			
			String keyString = getLoadedFilesKeyString();
			if (keyString != null) {
				boolean committedToDb = false;
				// Editable sessions count as committed unless exactly one key is loaded and it is
				// a test.
				if (m_parent.canEdit()) {
					// When editing is available, treat the result as committed unless a single test is loaded.
					boolean gotTestLoaded = false; 
					if (loadKeyList.size() == 1) {
						LoadKey loadKey = loadKeyList.getFirst();
						if (loadKey != null && loadKey.isTest()) {
							gotTestLoaded = true;
						}
					}
					if (!gotTestLoaded) {
						committedToDb = true;
					}
				}
				String filename = getProgressGhostFilenameFromKeyString(keyString, committedToDb, fastest);
		
				if (fastest) {
					throwAwayLoadedFastestProgress();
				}
				
				try {
					if (filename != null && filename.length() > 0) {
						m_currentProgress.storePrivately(filename, m_context);
					}
					
					if (fastest) {
						m_lastLoadedFastTimeKeyString = keyString;
						m_lastLoadedFastestProgress = new ProgressGhost(m_currentProgress);
						m_lastLoadedFastTimeKeyStringFailed = null;
					}
				} catch(Exception e) {
					// Storage errors are shown only in debug builds and otherwise dropped.
					DialogUtility.showExceptionDialogIfDebug(m_context, e);		
				}		
			}
		}		
	}

	/**
	 * Does nothing when no cues are left. Location, user id and user name are stamped only when
	 * the run was not already Running. Results are cleared and the fastest ghost is loaded so
	 * comparisons are ready.
	 */
	public void startProgressTimerIfNotAlready() {
		int cuesLeft = m_parent.getNumCuesLeft();
		if (cuesLeft > 0) {
			ProgressGhost.State previousState = m_currentProgress.GetState();  
			m_currentProgress.StartContinue(m_parent.getNumUniqueCues());
			if (previousState != ProgressGhost.State.Running) {
				m_currentProgress.setLocationToCurrent(m_context);
				m_currentProgress.setUserId(m_activeUserId);
				m_currentProgress.setUserName(m_activeUserName);
			}
			m_results = null;
			loadFastestProgressIfNecessary();       			
		}				
	}


	public void stopProgressTimerIfNotAlready() {
		if (m_currentProgress.GetState() == ProgressGhost.State.Running) {
			m_currentProgress.Stop();
			// Results must be computed before recordFastestTime, which may replace the cached
			// ghost with this run and change what getResultsNow compares against.
			m_results = getResultsNow();
			recordFastestTime();
		}		
	}

	private String getProgressGhostFilenameFromKeyString(String keyString, boolean committedToDb, boolean fastest) {
		return IdentityDataFilenameProperties.getFastestTimesFilenameFromKeyString(keyString, committedToDb, m_activeUserId, m_activeQuizMode, fastest);
	}

	public void recordMistake() {
		// Start the timer first if it isn't already running.
		startProgressTimerIfNotAlready();
		m_currentProgress.RecordMistake();
	}

	public void penalizeForIgnore() {
		// Adds a 30000 ms (30 second) penalty to the run.
		m_currentProgress.Penalize(30000L);
	}

	public UUID getCurrentProgressSessionUuid() {
		return m_currentProgress.GetUniqueSessionUuid(); 
	}
	
	/**
	 * Only a change of user id drops the cached ghost; a name change alone keeps it.
	 */
	public void setActiveIdentity(int userId, String userName) {
		if (userId != m_activeUserId) {
			throwAwayLoadedFastestProgress();
		}
		m_activeUserId = userId;
		m_activeUserName = userName;
	}
	
	public void setActiveCompeteRadius(String competeRadius) {
		// contentEquals is called on the argument, so a null radius (and below, a null user id
		// list) would throw.
		if (! competeRadius.contentEquals(m_competeRadius)) {
			m_competeRadius = competeRadius;
			throwAwayLoadedFastestProgress();
		}
	}
	
	public void setAllUserIds(String allUserIds) {
		if (! allUserIds.contentEquals(m_allUserIds)) {
			m_allUserIds = allUserIds;
			throwAwayLoadedFastestProgress();
		}
	}
	
	public void setActiveQuizMode(int quizMode) {
		if (quizMode != m_activeQuizMode) {		
			m_activeQuizMode = quizMode;
			throwAwayLoadedFastestProgress();
		}
	}

	public int getActiveQuizMode() {
		return m_activeQuizMode;
	}
	
	/**
	 * Only a real toggle clears the cache fields, so the next lookup queries the provider with the
	 * new setting.
	 */
	public void setActiveShareMyLocation(boolean shareMyLocation) {
		// If location sharing just toggled to true or false
		if ((shareMyLocation && (! m_shareMyLocation)) || (! shareMyLocation && m_shareMyLocation)) {
			m_shareMyLocation = shareMyLocation;
			m_lastLoadedFastestProgress = null;
			m_lastLoadedFastTimeKeyString = null;
		}
	}
}
