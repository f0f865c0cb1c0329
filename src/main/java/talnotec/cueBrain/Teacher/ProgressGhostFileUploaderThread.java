/*
 * Uploads one locally stored progress ghost as a leaderboard entry, then swaps the local
 * uncommitted file for a committed copy. runInternal reads the ghost file and the identity for the
 * user id in the filename properties. It builds the post fields and hands the post itself to the
 * base class's runInternal. It checks wasCanceled between stages, so a cancel stops the remaining
 * work. Read failures throw, and any upload error except an already-existing entry is rethrown, so
 * the file is renamed only after a post that succeeded or was a duplicate.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.Utility.LocationUtility;
import talnotec.cueBrain.Utility.OsUtility;
import talnotec.cueBrain.Utility.StringEx;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

public class ProgressGhostFileUploaderThread extends DatabaseThread {
	private final String TAG = getClass().getSimpleName();
	private String m_filename = null;
	private IdentityDataFilenameProperties m_filenameProperties = null;
	protected Context m_context = null;
	private boolean m_shareMyLocation;

	public ProgressGhostFileUploaderThread(Context context, 
										   String filename,
										   IdentityDataFilenameProperties filenameProperties, 
										   boolean shareMyLocation,
										   Handler messageHandler,
										   int messageToReturn) {
		// The base class gets the leaderboard-add URL here; the fields it posts are set later by
		// assemblePropertiesToPost through setPropertiesToPost, so they must be assembled before
		// super.runInternal runs.
		super(context, 
			  messageHandler, 
			  messageToReturn, 
			  EngineDefs.RELURL_LEADERBOARD_ENTRY_ADD_PHP,
			  null);

		if (BuildConfig.i_log) Log.v(TAG, StringEx.format("Thread created to upload %s", filename));

		// Keeps the application context rather than the one passed in, so the thread does not hold
		// a shorter-lived context such as an Activity.
		m_context = context.getApplicationContext();

		m_filename = filename;
		m_filenameProperties = filenameProperties;
		
		m_shareMyLocation = shareMyLocation;
	}

	/**
	 * The order is fixed: ghost, then identity, then post fields, then upload, then rename. Each
	 * later stage needs the earlier ones' results, and a cancel seen at any check skips everything
	 * after it.
	 */
	protected void runInternal() throws Exception {
		ProgressGhost progress = loadProgressGhost();
		if (progress == null) {			
			if (BuildConfig.i_log) Log.e(TAG, "Couldn't read progress ghost file");
			throw new Exception("Couldn't read progress ghost file");
		}

		if (!wasCanceled()) {
			Identity identity = loadIdentity();
			if (identity == null) {
				if (BuildConfig.i_log) Log.e(TAG, "Couldn't read identity file");
				throw new Exception("Couldn't read identity file");
			}

			if (!wasCanceled()) {
				// Store this file in our properties to be posted.
				assemblePropertiesToPost(identity, progress);
				if (!wasCanceled()) {
					try {
						// "error_already_exists" counts as done, so the file is still renamed as
						// committed. Any other failure is rethrown, which leaves the uncommitted
						// file in place.
						super.runInternal();
					} catch (Exception e){
						String message = e.getMessage();
						if (message != null && message.equals("error_already_exists")) {							
							if (BuildConfig.i_log) Log.w(TAG, StringEx.format("Entry in db for \"%s\" already exists", m_filename));
						} else if (message != null && message.equals("error_cant_connect_to_db")) {
							if (BuildConfig.i_log) Log.e(TAG, "Could not connect to database");
							throw e;
						} else {
							if (BuildConfig.i_log) Log.e(TAG, StringEx.format("Error uploading \"%s\" - %s", m_filename, e.getMessage()));
							throw e;
						}
					}

					// Also reached after an "error_already_exists" entry, since that case is only
					// logged and not rethrown.
					if (BuildConfig.i_log) Log.v(TAG, StringEx.format("Progress ghost file \"%s\" uploaded successfully", m_filename));
					if (!wasCanceled()) {
						renameFileToIndicateItsBeenCommitted(progress);
					}
				}
			}
		}
	}

	/**
	 * The uncommitted file is deleted before any checks. If the key is null or empty, or the
	 * committed filename comes back empty, the result is that no local copy remains at all. The
	 * committed name is built from the same key, user id and quiz mode, with committedToDb and
	 * fastest both true.
	 */
	private void renameFileToIndicateItsBeenCommitted(ProgressGhost progress) throws Exception {
		if (BuildConfig.i_log) Log.v(TAG, "renameFileToIndicateItsBeenCommitted()");

		// Delete the local 'private' file not committed.
		m_context.deleteFile(m_filename);

		// Write a new local file to indicate that it has already been committed.
		String loadKey = m_filenameProperties.getKey();
		if (loadKey != null && loadKey.length() != 0) {
			int userId = m_filenameProperties.getUserId();
			int quizMode = m_filenameProperties.getQuizMode();
			
			String committedFilename = IdentityDataFilenameProperties.getFastestTimesFilenameFromKeyString(loadKey, true, userId, quizMode, true);
			if (committedFilename.length() == 0) {
				if (BuildConfig.i_log) Log.v(TAG, "Apparently we shouldn't store this one, ok.");
			} else {
				if (BuildConfig.i_log) Log.v(TAG, StringEx.format("Storing privately to %s", committedFilename));
				progress.storePrivately(committedFilename, m_context);
			}
		} else {
			if (BuildConfig.i_log) Log.v(TAG, "Not even bothering to store it; no loadkey.");
		}
	}

	/**
	 * Returns null when readFromFile fails; runInternal turns that null into an exception.
	 */
	private Identity loadIdentity() {
		int userId = m_filenameProperties.getUserId();
		Identity identity = new Identity(m_context);
		identity.setUserId(userId);
		boolean result = identity.readFromFile();
		if (!result) {
			identity = null;
		}
		return identity;
	}
	
	private void assemblePropertiesToPost(Identity identity, ProgressGhost progress) {
		int userId = m_filenameProperties.getUserId();

		LeaderboardEntryProperties properties = new LeaderboardEntryProperties(m_context);

		properties.setUserName(identity.getName());
		properties.setUserEncryptedPassword(identity.getEncryptedPassword());
		properties.setUserId(userId);
		properties.setLoadKey(m_filenameProperties.getKey());
		properties.setLegacyGuids(m_filenameProperties.getLegacyGuids());
		properties.setQuizMode(m_filenameProperties.getQuizMode());
		
		// The ghost's samples are taken through popSamples and posted with the entry.
		properties.setProgressSamples(progress.popSamples());
		
		// Every app post is from the same build_type/market combo
		properties.setAppMarketCode("");
		// Build type is 0 for lite builds and 1 for all others.
		if (BuildConfig.i_lite) {
			properties.setAppBuildType(0);			
		} else {
			properties.setAppBuildType(1);
		}
		properties.setAppVersion(CueBrain.getCurrentVersion(m_context));

		properties.setOsVersion(OsUtility.getSdkVersion());
		properties.setLanguageCode(CueBrain.getCurrentLanguageCode());
		properties.setLanguageCountryCode(CueBrain.getCurrentLanguageCountryCode());
		UUID sessionUuid = progress.GetUniqueSessionUuid();
		if (sessionUuid != null) {
			properties.setSessionUuid(sessionUuid.toString());
		}
		properties.setFriendlyLoadKey(progress.getFriendlyLoadKey());
		
		properties.setNumMistakes(progress.GetNumMistakes());
		properties.setNumUniqueCues(progress.GetNumUniqueCues());
		// Elapsed time is narrowed from long to int for the post.
		properties.setElapsedTimeMs((int) progress.GetElapsedTimeMs());
		
		getLocation(properties, progress);
	
		// Post a clone containing only the properties meant for posting.
		Properties propertiesToPost = properties.cloneForPosting();
		setPropertiesToPost(propertiesToPost.getProperties());	
	}
	
	/**
	 * Adds nothing when sharing is off. Otherwise it prefers the location saved in the ghost and
	 * falls back to the device's current location. It adds nothing if that lookup also returns
	 * null.
	 */
	private void getLocation(LeaderboardEntryProperties properties, ProgressGhost progress) {
		if (m_shareMyLocation) {
			if (progress != null && progress.hasLocation()) {
				properties.setLatitude(progress.getLatitude());
				properties.setLongitude(progress.getLongitude());
			} else {
				Location location = LocationUtility.getLocationNow(m_context);
				if (location != null)  {
					properties.setLatitude(location.getLatitude());
					properties.setLongitude(location.getLongitude());
				}
			}
		}		
	}

	/**
	 * Returns the same filename properties object given to the constructor.
	 */
	protected IdentityDataFilenameProperties getProperties() {
		return m_filenameProperties;
	}

	/**
	 * Reads the ghost from app-private storage under m_filename; a null result makes runInternal
	 * throw.
	 */
	private ProgressGhost loadProgressGhost() throws Exception {
		return ProgressGhost.restorePrivately(m_filename, m_context);
	}
}
