package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.LocationUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;
import android.location.Location;

import java.util.LinkedList;

/**
 * Request parameters posted to leaderboard_entry_get.php. Each setter stores one key/value pair,
 * and cloneForPosting() gives the copy that is actually sent.
 */
public class LeaderboardEntryGetProperties extends Properties {
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;


    // -----------------------------------------------------------------------------

    protected Context m_context = null;

    // -----------------------------------------------------------------------------

    public LeaderboardEntryGetProperties(Context context) {
    	super();
        // The context is kept as passed. It is used for location lookups, debug dialogs and state
        // files.
        m_context = context;
    }

    // -----------------------------------------------------------------------------

    // [default]
    // leaderboard_load_key=quadratic_equations_1_1
    //      This is either:
    //          an entire leaderboard, like "quadratic_equations_1_1"
    //          or a number, as a string, representing the checker_value in a
    //              HighScoreCalculation record.  The default HighScoreCalculation
    //              determines the number's meaning, but it might be the entry_no
    //              in the Quiz, MCQuestion, etc.
    // want_user_names=1
    // want_friendly_load_keys=1
    // want_quiz_history=0
    // want_session_uuid=1234-5678
    // want_progress_samples=0
    // want_within_radius_km=100
    // current_latitude=51
    // current_longitude=3
    // want_user_stats_history_tally=1
    // want_user_stats_rank=1
    // user_stats_rank_leaderboard_want_within_radius_km=100

    // leaderboard_load_key=ability_quadratic_equations
    //      Only leaderboards whose keys are PART of the string are returned, so
    //      this one will return all leaderboards that contain quadratic equations.
    public String getLoadKey() {
		return getProperty ("leaderboard_load_key");
	}
    public void setLoadKey(String value) {
    	setProperty ("leaderboard_load_key", value);
	}

    public String getLoadKeyAux() {
        return getProperty ("leaderboard_load_key_aux");
    }
    public void setLoadKeyAux(String value) {
        setProperty ("leaderboard_load_key_aux", value);
    }

    // If non-zero, only entries of that particular quiz mode (normal, exam) are returned.
    public int getQuizMode() {
        return getPropertyAsInt("leaderboard_quiz_mode");
    }
    public void setQuizMode(int value) {
        setPropertyInt("leaderboard_quiz_mode", value);
    }

    // Max count of leaderboards to return.  Zero indicates infinite.
    public int getWantCount() {
        return getPropertyAsInt("want_count");
    }
    public void setWantCount(int value) {
        setPropertyInt("want_count", value);
    }

    public boolean getWantUserNames() {
        return getPropertyAsBool("want_user_names");
    }
    public void setWantUserNames(boolean value) {
        setPropertyBool("want_user_names", value);
    }

    // If true, then server looks up the friendly description of LeaderboardEntry.
    public boolean getWantFriendlyLoadKeys() {
        return getPropertyAsBool("want_friendly_load_keys");
    }
    public void setWantFriendlyLoadKeys(boolean value) {
        setPropertyBool("want_friendly_load_keys", value);
    }

    // If true, then server sends back a compressed set of (time, %complete) pairs showing
    // the log of each QuizHistory entry associated with that LeaderboardEntry.
    public boolean getWantQuizHistory() {
        return getPropertyAsBool("want_quiz_history");
    }
    public void setWantQuizHistory(boolean value) {
        setPropertyBool("want_quiz_history", value);
    }

    public boolean getWantOnlyUserId() {
        return getPropertyAsBool("want_only_user_id");
    }
    /**
     * The setter stores a user id. The getter reads the same key as a boolean.
     */
    public void setWantOnlyUserId(int value) {
        setPropertyInt("want_only_user_id", value);
    }

    public String getWantOnlyMultipleUserIds() {
        return getProperty("want_only_multiple_user_ids");
    }
    public void setWantOnlyMultipleUserIds(String value) {
        setProperty("want_only_multiple_user_ids", value);
    }

    public boolean getWantProgressSamples() {
        return getPropertyAsBool("want_progress_samples");
    }
    public void setWantProgressSamples(boolean value) {
        setPropertyBool("want_progress_samples", value);
    }

    // 1234-5678
    public String getWantSessionUuid() {
        return getProperty("want_session_uuid");
    }
    public void setWantSessionUuid(String value) {
        setProperty("want_session_uuid", value);
    }

    public String getWantSessionUuidEvenIfNotFromUniqueUser() {
        return getProperty("want_session_uuid_even_if_not_from_unique_user");
    }
    public void setWantSessionUuidEvenIfNotFromUniqueUser(String value) {
        setProperty("want_session_uuid_even_if_not_from_unique_user", value);
    }

    // Returns the highest entry for each unique user.  This is independent of compete_radius_in_km
    // and the UserStats rank stuff.
    public boolean getWantOnlyUniqueUsers() {
        return getPropertyAsBool("want_only_unique_users");
    }
    public void setWantOnlyUniqueUsers(boolean value) {
        setPropertyBool("want_only_unique_users", value);
    }


    // ------------------------------------------------------------------

	public void setCompeteRadius(String competeRadius, int activeUserId, String allUserIds,
            boolean shareMyLocation) {

        setCompeteRadiusEx(competeRadius, activeUserId, allUserIds, shareMyLocation,
                false); // not rank leaderboard
	}

    // ------------------------------------------------------------------

    public void setUserStatsCompeteRadius(String competeRadius, int activeUserId, String allUserIds,
            boolean shareMyLocation) {

        setCompeteRadiusEx(competeRadius, activeUserId, allUserIds, shareMyLocation,
                true); // rank leaderboard
    }

    // ------------------------------------------------------------------

	private void setCompeteRadiusEx(String competeRadius, int activeUserId, String allUserIds,
            boolean shareMyLocation, boolean forUserStatsRank) {

    	// All three filters are written on every call, so each call clears any filter an earlier
    	// call set. An unrecognised or empty competeRadius ends up with no filter at all.
    	int wantWithinRadiusKm = 0;
    	int wantOnlyUserId = 0;
    	String wantOnlyMultipleUserIds = "";

		if (competeRadius != null && competeRadius.length() > 0) {
			if (competeRadius.startsWith("compete_radius_in_km_")) {
				// Example: "compete_radius_in_km_100" gives "100", which parses to 100 km.
				String kmString = competeRadius.substring("compete_radius_in_km_".length());
				try {
					// A bad number leaves the radius at 0, meaning no radius filter. The exception
					// is only shown through the debug dialog helper.
					wantWithinRadiusKm = Integer.parseInt(kmString);
				} catch (Exception e) {
					DialogUtility.showExceptionDialogIfDebug(m_context, e);
				}

				// A zero or negative radius skips the location lookup entirely.
				if (wantWithinRadiusKm > 0) {

					// We successfully parsed the km radius, so now get the location.
				    Location location = null;
                    // Location is only read when the user allows sharing. Otherwise the radius
                    // search is dropped below.
                    if (shareMyLocation == true) {
                        location = LocationUtility.getLocationNow (m_context);
                    }

					// Rest depends on whether or not we have location.
					if (location == null) {
						// location off or turned off, so zeroing the radius search
						wantWithinRadiusKm = 0;
					} else {
						// Coordinates go into the shared current_latitude/longitude keys even when
						// filling the rank leaderboard keys. When no location is found, the values
						// from any earlier call are left in place.
						setCurrentLatitude(location.getLatitude());
						setCurrentLongitude(location.getLongitude());
					}
				}
			} else {
				// Matching is exact. The myself-only filter uses activeUserId, which may be 0 if
				// no user exists yet.
				if (competeRadius.equals("compete_radius_myself_only")) {
					wantOnlyUserId = activeUserId;
				} else {
					if (competeRadius.equals("compete_radius_identities_on_this_phone_only")) {
						// The id list is passed through unchanged. Its format is whatever the
						// caller supplied.
						wantOnlyMultipleUserIds = allUserIds;
					}
				}
			}
        }

        // The same parsed filters go to one of two key sets: the main leaderboard or the
        // user-stats rank leaderboard.
        if (forUserStatsRank) {
            setUserStatsRankLeaderboardWantWithinRadiusKm(wantWithinRadiusKm);
            setUserStatsRankLeaderboardWantOnlyUserId(wantOnlyUserId);
            setUserStatsRankLeaderboardWantOnlyMultipleUserIds(wantOnlyMultipleUserIds);
        } else {
            setWantWithinRadiusKm(wantWithinRadiusKm);
            setWantOnlyUserId(wantOnlyUserId);
            setWantOnlyMultipleUserIds(wantOnlyMultipleUserIds);
        }
	}

	// ------------------------------------------------------------------

    public int getWantWithinRadiusKm() {
        return getPropertyAsInt("want_within_radius_km");
    }
    public void setWantWithinRadiusKm(int value) {
        setPropertyInt("want_within_radius_km", value);
    }

    // True if server sends back location and distance info for each LeaderboardEntry record.
    public boolean getWantDistance() {
        return getPropertyAsBool("want_distance");
    }
    public void setWantDistance(boolean value) {
        setPropertyBool("want_distance", value);
    }

    // Current location of user, at time of download, for distance calculations.
    public double getCurrentLatitude() {
        return getPropertyAsDouble("current_latitude");
    }
    public void setCurrentLatitude(double value) {
        setPropertyDouble("current_latitude", value);
    }
    public double getCurrentLongitude() {
        return getPropertyAsDouble("current_longitude");
    }
    public void setCurrentLongitude(double value) {
        setPropertyDouble("current_longitude", value);
    }

    // If true, then for each returned LeaderboardEntry, all of the UserStatsHistoryTally
    // objects for that (user, srs_session_id) pair are returned too.
    public void setWantUserStatsHistoryTally(boolean value) {
        setPropertyBool("want_user_stats_history_tally", value);
    }
    public boolean getWantUserStatsHistoryTally() {
        return getPropertyAsBool("want_user_stats_history_tally");
    }

    // If true, then the leaderboard includes a rank field for each
    // record that works as though your_session's NumbersUsed as the cutoff.
    public void setWantUserStatsRank(boolean value) {
        setPropertyBool("want_user_stats_rank", value);
    }
    public boolean getWantUserStatsRank() {
        return getPropertyAsBool("want_user_stats_rank");
    }

    // If non-zero, then the number of rank leaderboard entries to return.
    public void setUserStatsRankLeaderboardWantCount(int value) {
        setPropertyInt("user_stats_rank_leaderboard_want_count", value);
    }
    public int getUserStatsRankLeaderboardWantCount() {
        return getPropertyAsInt("user_stats_rank_leaderboard_want_count");
    }

    // Radius in km for the rank leaderboard; zero when no radius search is done.
    public int getUserStatsRankLeaderboardWantWithinRadiusKm() {
        return getPropertyAsInt("user_stats_rank_leaderboard_want_within_radius_km");
    }

    public void setUserStatsRankLeaderboardWantWithinRadiusKm(int value) {
        setPropertyInt("user_stats_rank_leaderboard_want_within_radius_km", value);
    }

    // If non-zero, only entries with that user id are returned.  Server returns
    // up to rank_count of them.
    public boolean getUserStatsRankLeaderboardWantOnlyUserId() {
        return getPropertyAsBool("user_stats_rank_leaderboard_want_only_user_id");
    }
    public void setUserStatsRankLeaderboardWantOnlyUserId(int value) {
        setPropertyInt("user_stats_rank_leaderboard_want_only_user_id", value);
    }

    // If non-empty, only entries with those user ids are returned.  Server returns
    // up to rank_count of them.
    public String getUserStatsRankLeaderboardWantOnlyMultipleUserIds() {
        return getProperty("user_stats_rank_leaderboard_want_only_multiple_user_ids");
    }
    public void setUserStatsRankLeaderboardWantOnlyMultipleUserIds(String value) {
        setProperty("user_stats_rank_leaderboard_want_only_multiple_user_ids", value);
    }


 // -----------------------------------------------------------------------------

    public void storeState(String filename) {
        // Uses the context given to the constructor.
        super.storeState(m_context, filename);
    }

    // -----------------------------------------------------------------------------

    public void restoreState(String filename) {
        super.restoreState(m_context, filename);
    }


    // ------------------------------------------------------------------------------------------

    public void extractEntriesFromThread(DatabaseThread thread, Context context,
        LinkedList<LeaderboardEntryProperties> returnedEntries) {

        // A null thread or a null line list adds nothing and leaves returnedEntries as it was.
        if (thread == null) {
            return;
        }

        LinkedList<String> stringsLoaded = thread.getLoadedLines ();
        if (stringsLoaded == null) {
            return;
        }

        // Parsing each returned line string as a full Properties object.
        for (String lineString : stringsLoaded) {
            // A line that fails to parse is skipped and the rest are kept. Entries are appended,
            // so returnedEntries is never cleared here.
            try {
                LeaderboardEntryProperties entry = new LeaderboardEntryProperties(context);
                entry.parseProperties (lineString);
                returnedEntries.add(entry);
            } catch (Exception e) {
                DialogUtility.showExceptionDialogIfDebug(context, e);
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    public LeaderboardEntryProperties extractFirstEntryFromThread(DatabaseThread thread, Context context) {

        // Returns null when the thread produced no parseable line.
        LinkedList<LeaderboardEntryProperties> entries = new LinkedList<LeaderboardEntryProperties>();
        extractEntriesFromThread (thread, context, entries);

        LeaderboardEntryProperties retval = null;
        if (entries.size () > 0) {
            retval = entries.getFirst();
        }

        return retval;
    }
}
