/*
 * Background job that finds a fastest progress ghost and fills in a readable place name for it. It
 * tries the leaderboard database first, then a local file not yet committed, then a locally cached
 * committed copy, and checks for cancellation between steps. A database hit is also saved to the
 * committed file so it can serve as a ghost offline. Nested DatabaseThreads are run synchronously
 * by calling run() on this thread. The result is published through getRetrievedProgress only when
 * the whole job finishes without cancellation.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.Utility.BetterThread;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrain.Utility.TimeProfiler;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;

public class FastestProgressGhostRetrieveThread extends BetterThread {
	private final String TAG = this.getClass().getSimpleName();
	
	private Context m_context = null;
	
	private String m_loadKey;
	private int m_quizMode = 0;
	private int m_activeUserId = 0;
	/**
	 * Set only when the server replies "error_no_entries". It stops the committed-file fallback
	 * unless a custom card set is in use.
	 */
	private boolean m_noEntriesFoundInDb = false;
	private String m_allUserIds = "";
	private String m_competeRadius = "";
	private boolean m_customCueCardSet = false;
	private boolean m_shareMyLocation = true;
	/**
	 * Stays null if the job is cancelled or nothing is found.
	 */
	private ProgressGhost m_retrievedProgress;
	
	public FastestProgressGhostRetrieveThread(Context context,
					String loadKey, 
					boolean customCueCardSet,
					int quizMode, 
					int activeUserId,
					String allUserIds, 
					boolean shareMyLocation,
					String competeRadius, 
					Handler runningHandlerToInform, 
					int messageToReturn) {
		
		super(runningHandlerToInform, messageToReturn);
		
		m_context = context.getApplicationContext();
		
		m_loadKey = loadKey;
		m_customCueCardSet = customCueCardSet;
		m_quizMode = quizMode;
		m_activeUserId = activeUserId;
		m_allUserIds = allUserIds;
		m_competeRadius = competeRadius;
		m_shareMyLocation = shareMyLocation;
	}
	
	public ProgressGhost getRetrievedProgress() {
		return m_retrievedProgress;
	}
	
	@Override
	protected void runInternal() throws Exception {
		ProgressGhost progress = retrieveProgress();
		
		if (!wasCanceled()) {
			// A failed geocoding lookup is only logged, so the progress is still kept.
			reverseGeocodeLocation(progress);				
			
			if (!wasCanceled()) {
				// Only take progress if not canceled.
				m_retrievedProgress = progress;
			}
		}
	}
	
	/**
	 * Ghosts without a location skip the lookup. The URL is absolute, so DatabaseThread adds no
	 * base prefix. XML mode requires the reply to start with "<?xml".
	 */
	private void reverseGeocodeLocation(ProgressGhost progress) {
		if (progress != null && progress.hasLocation()) {			
			final TimeProfiler profiler = new TimeProfiler("ReverseGeocodeLocation");
		
			ReverseGeocoderProperties properties = new ReverseGeocoderProperties(m_context);
			
			properties.setLatitude(progress.getLatitude());
			properties.setLongitude(progress.getLongitude());
			
			Properties propertiesToPost = properties.cloneForPosting();
				
			DatabaseThread thread = new DatabaseThread(m_context, null, 0,
					"http://maps.googleapis.com/maps/api/geocode/xml", propertiesToPost.getProperties());
			
			thread.setResultIsXml(true);
			// run() executes the request on this thread and returns when it is done.
			// getErrorException is read afterwards.
			thread.run();

			Exception errorException = thread.getErrorException();
			
			if (errorException != null) {
				if (BuildConfig.i_log) {
					Log.w(TAG, StringEx.format("Couldn't reverse geocode location: %s", errorException.getMessage()));
				}
			} else {
				properties.extractFromThread(thread);
				
				progress.readFriendlyLocationFromProperties(properties);
			}		
			
			profiler.Stop();
		}
	}
	
	/**
	 * Example: the database says "error_no_entries", no uncommitted file exists and the card set
	 * is not custom, so the result is null and the committed cache is never opened.
	 */
	private ProgressGhost retrieveProgress() {
		// First try to load progress from database,
		// in case someone else beat us.
		ProgressGhost progress = retrieveProgressFromDb();
	
		if (!wasCanceled()) {
			if (progress == null) {
				progress = retrieveProgressFromUncommittedFile();
			}
			
			if (!wasCanceled()) {
				// If we didn't get no entries back from db, or we're
				// overriding a cue card set, then do try file for committed
				// to db progress.
				if (progress == null && (m_noEntriesFoundInDb == false || m_customCueCardSet)) {
					progress = retrieveProgressFromCommittedFile();
				}
			}
		}
		
		return progress;
	}
		
	private ProgressGhost retrieveProgressFromDb() {
		ProgressGhost progress = null;
		
		LeaderboardEntryGetProperties getProperties = 
			new LeaderboardEntryGetProperties(m_context);

		getProperties.setLoadKey(m_loadKey);
		// Asks for a single entry, and only the first entry of the reply is used.
		getProperties.setWantCount(1);
		getProperties.setQuizMode(m_quizMode);
		getProperties.setWantProgressSamples(true);
		getProperties.setWantUserNames(true);
		getProperties.setCompeteRadius(m_competeRadius, m_activeUserId, 
											m_allUserIds, m_shareMyLocation);
		
		LeaderboardEntryProperties entryProperties = getEntryFromDb(getProperties);
			
		if (entryProperties != null) {
			progress = new ProgressGhost();
			progress.readFromProperties(entryProperties);
			
			if (BuildConfig.i_log) {
				if (progress != null) {
					Log.v(TAG, StringEx.format("Read progress ghost %s from database", m_loadKey));
				}
			}
			
			// The same zero-user committed name is used when reading the cache back, so the
			// fallback finds this copy.
			String filename = assembleCommittedFilename();
			
			// Store locally so it can be used as a ghost while offline.
			try {
				progress.storePrivately(filename, m_context);
			} catch (Exception e) {
				if (BuildConfig.i_log) {
					if (progress != null) {
						Log.v(TAG, StringEx.format("Unable to save progress ghost %s from database to %s",
								m_loadKey, filename));
					}
				}
			}
		}
		
		return progress;
	}
				
	private LeaderboardEntryProperties getEntryFromDb(LeaderboardEntryGetProperties getProperties) {
		LeaderboardEntryProperties entry = null;
		
		// Reset.
		m_noEntriesFoundInDb = false;
		
		Properties propertiesToPost = getProperties.cloneForPosting();
			
		DatabaseThread thread = new DatabaseThread(m_context, null, 0,
				EngineDefs.RELURL_LEADERBOARD_ENTRY_GET_PHP, propertiesToPost.getProperties());
		
		thread.run();
		
		Exception errorException = thread.getErrorException();
		
		if (errorException != null) {
			if (BuildConfig.i_log) {
				Log.w(TAG, StringEx.format("Couldn't read progress ghost from database: %s", errorException.getMessage()));
			}
			
			// Compares against the exact server code passed through by DatabaseThreadException.
			if (errorException.getMessage().equals("error_no_entries")) {
				m_noEntriesFoundInDb = true;
			}
			
		} else {
			entry = getProperties.extractFirstEntryFromThread(thread, m_context);
		}
		return entry;
	}
		
	private ProgressGhost retrieveProgressFromUncommittedFile() {
		final boolean committedToDb = false;
		
		// Unlike the committed name, this name is specific to the active user.
		String filename = IdentityDataFilenameProperties.getFastestTimesFilenameFromKeyString(m_loadKey, committedToDb, 
											m_activeUserId, m_quizMode, true);
		
		 ProgressGhost progress = retrieveProgressFromFile(m_loadKey, filename, committedToDb);
		
		if (BuildConfig.i_log) {
			if (progress != null) {
				Log.v(TAG, StringEx.format("Read progress ghost %s from uncommitted file %s", m_loadKey, filename));
			}
		}
			
		return progress;
	}
	
	private ProgressGhost retrieveProgressFromCommittedFile() {
		String filename = assembleCommittedFilename();
		
		 ProgressGhost progress = retrieveProgressFromFile(m_loadKey, filename, true);
		
		if (BuildConfig.i_log) {
			if (progress != null) {
				Log.v(TAG, StringEx.format("Read progress ghost %s from committed file %s", m_loadKey, filename));
			}
		}
			
		return progress;
	}
		
	private String assembleCommittedFilename() {
		// Always pass committedToDb=true, and 0 as userId, which forces a
		// filename which loads the most-committed to DB for that loadKey.

		return IdentityDataFilenameProperties.getFastestTimesFilenameFromKeyString(m_loadKey, 
				true, 0, m_quizMode, true);
	}
		
	private ProgressGhost retrieveProgressFromFile(
			String loadedFilesKeyString, 
			String filename,
			boolean committedToDb) {
	
		ProgressGhost progress = null;
					
		// Try-with-resources closes the file stream. The object read is cast, so a file holding
		// another type throws, is caught below and yields null.
		try (FileInputStream is = m_context.openFileInput(filename)) {
			ObjectInputStream ois = new ObjectInputStream(is);
		
			progress = (ProgressGhost)ois.readObject();

		} catch (FileNotFoundException e) {
			// A missing file is expected.
		} catch (Exception e) {
			if (BuildConfig.i_log) {
				Log.v(TAG, StringEx.format("retrieveProgressFromFile(%s) failed with exception %s",
						filename, e.getMessage()));
			}
		} 
					
		return progress;
	}
	
}
