/*
 * Wraps a leaderboard entry as a typed view over the key-value store inherited from Properties,
 * where each getter and setter reads or writes one named property and converts it to int, double
 * or float as needed. Display helpers build on those values: quiz mode becomes a localized label,
 * rank becomes text, elapsed time becomes minutes and seconds, and mistakes counted against unique
 * cues become accuracy text and colours through AccuracyAgeUtility. Progress samples are kept as
 * one comma-joined tuple string and parsed back into ProgressSample objects. The posting and
 * parsing overrides URL-encode and decode the user name and friendly load key, and the stored
 * Context serves string resources, state storage and debug dialogs.
 */
package talnotec.cueBrain.Teacher;

import talnotec.buildConfig.BuildConfig;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrain.Utility.StringEx;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.R;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

public class LeaderboardEntryProperties extends Properties
{
    private static final Unused m_unused = null;
    private static final UnusedDebug m_unusedDebug = null;
    private static final UnusedFull m_unusedFull = null;
    /**
     * Supplies string resources to getQuizModeFriendlyName and is handed to the inherited state
     * storage calls and the debug exception dialog, so it must be set by the constructor before
     * those methods run.
     */
    protected Context m_context = null;

    public LeaderboardEntryProperties(Context context)
    {
        m_context = context;
    }

    public int getUserId()
    {
        return getPropertyAsInt("user_id");
    }
    public void setUserId(int value)
    {
        setPropertyInt("user_id", value);
    }

    public String getUserName()
    {
        return getProperty("user_name");
    }
    public void setUserName(String value)
    {
        setPropertyAndTrim("user_name", value);
    }

    public String getUserEncryptedPassword()
    {
        return getProperty("user_password");
    }
    public void setUserEncryptedPassword(String value)
    {
        // This value is copied onto the outgoing properties in prepareForPosting.
        setProperty("user_password", value);
    }

    public String getLoadKey()
    {
        return getProperty("leaderboard_load_key");
    }
    public void setLoadKey(String value)
    {
        setProperty("leaderboard_load_key", value);
    }

    public String getFriendlyLoadKey()
    {
        return getProperty("leaderboard_entry_friendly_load_key");
    }
    public void setFriendlyLoadKey(String value)
    {
        setProperty("leaderboard_entry_friendly_load_key", value);
    }

    public String getLegacyGuids()
    {
        return getProperty("leaderboard_legacy_guids");
    }
    public void setLegacyGuids(String value)
    {
        setProperty("leaderboard_legacy_guids", value);
    }

    public int getQuizMode()
    {
        return getPropertyAsInt("leaderboard_quiz_mode");
    }
    public void setQuizMode(int value)
    {
        setPropertyInt("leaderboard_quiz_mode", value);
    }

    public String getQuizModeFriendlyName()
    {
        // Any mode other than the two handled below yields this empty string rather than null.
        String value = "";
        int quizMode = getQuizMode();
        switch(quizMode)
        {
            case ITeacher.QUIZ_MODE_CHOOSE:
                value = m_context.getString(R.string.IDST_ARRAY_QUIZ_TYPE_CHOOSE);
                break;
            case ITeacher.QUIZ_MODE_TYPE:
                value = m_context.getString(R.string.IDST_ARRAY_QUIZ_TYPE_TYPE);
                break;
        }
        return value;
    }

    public int getRank()
    {
        return getPropertyAsInt("leaderboard_entry_rank");
    }
    public String getRankFriendly()
    {
        String rankString;
        int rank = getRank();
        // Ranks of 0 or below show as "?". For example, rank 3 gives "3" and rank 0 gives "?".
        if (rank > 0)
        {
            rankString = StringEx.format("%d", rank);
        }
        else
        {
            rankString = "?";
        }
        return rankString;
    }
    public void setRank(int value)
    {
        setPropertyInt("leaderboard_entry_rank", value);
    }

    public int getAgeInDays()
    {
        return getPropertyAsInt("leaderboard_entry_age_in_days");
    }
    public void setAgeInDays(int value)
    {
        setPropertyInt("leaderboard_entry_age_in_days", value);
    }

    public float getYoungnessBasedOnExpiry()
    {
        // The value is written through the double setter, so it is widened when stored and
        // narrowed back to float here.
        return (float) getPropertyAsDouble("leaderboard_entry_youngness_based_on_expiry");
    }
    public void setYoungnessBasedOnExpiry(float value)
    {
        setPropertyDouble("leaderboard_entry_youngness_based_on_expiry", value);
    }

    public int getElapsedTimeMs()
    {
        return getPropertyAsInt("leaderboard_entry_elapsed_time_ms");
    }
    public void setElapsedTimeMs(int value)
    {
        setPropertyInt("leaderboard_entry_elapsed_time_ms", value);
    }

    public int getNumMistakes()
    {
        return getPropertyAsInt("leaderboard_entry_num_mistakes");
    }
    public void setNumMistakes(int value)
    {
        setPropertyInt("leaderboard_entry_num_mistakes", value);
    }

    public String getSessionUuid()
    {
        return getProperty("leaderboard_entry_session_uuid");
    }
    public void setSessionUuid(String value)
    {
        setProperty("leaderboard_entry_session_uuid", value);
    }

    public int getNumUniqueCues()
    {
        return getPropertyAsInt("leaderboard_entry_num_unique_cues");
    }
    public void setNumUniqueCues(int value)
    {
        setPropertyInt("leaderboard_entry_num_unique_cues", value);
    }

    public int getUserStatsHistoryTally()
    {
        return getPropertyAsInt("leaderboard_entry_history_tally");
    }
    public void setUserStatsHistoryTally(int value)
    {
        setPropertyInt("leaderboard_entry_history_tally", value);
    }

    public BuildConfig.MarketType getAppMarketType()
    {
        // Unknown remains the result for any non-empty code other than the six single letters
        // tested below.
        BuildConfig.MarketType marketType = BuildConfig.MarketType.Unknown;
        String value = getProperty("leaderboard_entry_app_market_code");
        // An empty market code is read as Google, so entries stored without a code are treated as
        // Google entries.
        if (value.length() == 0)
        {
            marketType = BuildConfig.MarketType.Google;
        }
        else if (value.contentEquals(""))
        {
            marketType = BuildConfig.MarketType.Google;
        }
        else if (value.contentEquals("O"))
        {
            marketType = BuildConfig.MarketType.Orange;
        }
        else if (value.contentEquals("A"))
        {
            marketType = BuildConfig.MarketType.Amazon;
        }
        else if (value.contentEquals("U"))
        {
            marketType = BuildConfig.MarketType.Ubinuri;
        }
        else if (value.contentEquals("I"))
        {
            marketType = BuildConfig.MarketType.Apple;
        }
        else if (value.contentEquals("W"))
        {
            marketType = BuildConfig.MarketType.Windows;
        }
        else if (value.contentEquals("X"))
        {
            marketType = BuildConfig.MarketType.BigWindows;
        }
        return marketType;
    }
    public void setAppMarketCode(String value)
    {
        setProperty("leaderboard_entry_app_market_code", value);
    }

    public void setLanguageCode(String value)
    {
        setProperty("leaderboard_entry_language_code", value);
    }
    public String getLanguageCode()
    {
        return getProperty("leaderboard_entry_language_code");
    }

    public void setLanguageCountryCode(String value)
    {
        setProperty("leaderboard_entry_language_country_code", value);
    }
    public String getLanguageCountryCode()
    {
        return getProperty("leaderboard_entry_language_country_code");
    }

    public void setAppBuildType(int value)
    {
        setPropertyInt("leaderboard_entry_app_build_type", value);
    }

    public void setAppVersion(float value)
    {
        setPropertyDouble("leaderboard_entry_app_version", value);
    }

    public void setOsVersion(int value)
    {
        setPropertyInt("leaderboard_entry_os_version", value);
    }

    public double getLatitude()
    {
        return getPropertyAsDouble("leaderboard_entry_latitude");
    }
    public void setLatitude(double value)
    {
        setPropertyDouble("leaderboard_entry_latitude", value);
    }

    public double getLongitude()
    {
        return getPropertyAsDouble("leaderboard_entry_longitude");
    }
    public void setLongitude(double value)
    {
        setPropertyDouble("leaderboard_entry_longitude", value);
    }

    public int getLeaderboardEntryId()
    {
        return getPropertyAsInt("leaderboard_entry_id");
    }

    public String getElapsedTimeFriendly()
    {
        int timeMs = getElapsedTimeMs();
        // Passes the raw millisecond count to the shared formatter in Properties.
        return Properties.getTimeMinSecString(timeMs);
    }

    public double getDistanceKm()
    {
        return getPropertyAsDouble("leaderboard_entry_distance_km");
    }
    public void setDistanceKm(double value)
    {
        setPropertyDouble("leaderboard_entry_distance_km", value);
    }

    public String getAccuracyPercentageFriendly()
    {
        int numUniqueCues = getNumUniqueCues();
        int numMistakes = getNumMistakes();
        // Argument order is mistakes first, then unique cues; getAccuracyColor passes the same
        // pair.
        return AccuracyAgeUtility.calculatePercentageFriendlyString(numMistakes, numUniqueCues);
    }

    public int getAccuracyColor()
    {
        int numUniqueCues = getNumUniqueCues();
        int numMistakes = getNumMistakes();
        return AccuracyAgeUtility.calculateColor(numMistakes, numUniqueCues);
    }

    public int getAccuracyExpiryAgeColor()
    {
        float youngnessBasedOnExpiry = getYoungnessBasedOnExpiry();
        int average = getAccuracyColor();
        // Starts from the same accuracy colour as getAccuracyAgeColor, but ages it by the stored
        // youngness fraction instead of by the age in days.
        return AccuracyAgeUtility.calculateAccuracyAgeColorEx(youngnessBasedOnExpiry, average);
    }

    public int getAccuracyAgeColor()
    {
        int ageInDays = getAgeInDays();
        int average = getAccuracyColor();
        return AccuracyAgeUtility.calculateAccuracyAgeColor(ageInDays, average);
    }


    public String getLanguageStringFromLoadKey()
    {
        // The result stays "?" unless both language codes can be extracted from the load key.
        // Example: "en-fr-words" gives "en-fr", and the inverted "-en-fr-words" gives "fr-en".
        String ret = "?";
        String loadKeyString = getLoadKey();
        if (loadKeyString != null && loadKeyString.length() > 0)
        {
            LoadKey loadKey = new LoadKey();
            boolean inverted = false;
            if (loadKeyString.startsWith(LoadKey.INVERTED_PREFIX))
            {
                // Drops the one-character INVERTED_PREFIX so that LoadKey parses the plain name.
                // The inverted flag then swaps which language comes first.
                loadKeyString = loadKeyString.substring(1);
                inverted = true;
            }
            loadKey.SetName(loadKeyString);
            String firstLanguage = "";
            if (inverted)
            {
                firstLanguage = loadKey.getAnswerLanguage();
            }
            else
            {
                firstLanguage = loadKey.getCueLanguage();
            }
            if (firstLanguage != null && firstLanguage.length() > 0)
            {
                String secondLanguage = "";
                if (inverted)
                {
                    secondLanguage = loadKey.getCueLanguage();
                }
                else
                {
                    secondLanguage = loadKey.getAnswerLanguage();
                }
                if (secondLanguage != null && secondLanguage.length() > 0)
                {
                    ret = firstLanguage + "-" + secondLanguage;
                }
            }
        }
        return ret;
    }

    public LinkedList<ProgressSample> getProgressSamples()
    {
        // Stays null unless at least one tuple parses, so an empty or fully unparsable string
        // returns null rather than an empty list.
        LinkedList<ProgressSample> samples = null;
        String samplesString = getProperty("progress_ghost_samples");
        int pos = 0;
        int length = samplesString.length();
        while (pos < length)
        {
            String tupleString;
            // Splits at each "),(". Each tuple keeps its closing ')', and scanning resumes at the
            // next '('. Example: "(1,2),(3,4)" finds the separator at 5, takes "(1,2)", moves pos
            // to 7, then takes "(3,4)".
            int nextSeparatorIndex = samplesString.indexOf("),(", pos);
            if (nextSeparatorIndex == -1)
            {
                tupleString = samplesString.substring(pos);
                pos = length;
            }
            else
            {
                tupleString = samplesString.substring(pos, nextSeparatorIndex + 1);
                pos = nextSeparatorIndex + 2;
            }
            if (tupleString != null && tupleString.length() > 0)
            {
                ProgressSample sample = new ProgressSample();
                // A tuple that setFromTuple rejects is skipped without any error.
                boolean ok = sample.setFromTuple(tupleString);
                if (ok)
                {
                    if (samples == null) samples = new LinkedList<ProgressSample>();
                    samples.add(sample);
                }
            }
        }
        return samples;
    }
    public void setProgressSamples(LinkedList<ProgressSample> samples)
    {
        // A null or empty list leaves the stored string as it was rather than clearing it.
        if (samples != null && !samples.isEmpty())
        {
            String tupleString = stringFromIterator(samples.iterator());
            setProperty("progress_ghost_samples", tupleString);
        }
    }
    /**
     * Joins each non-null sample's toTuple output with commas. getProgressSamples can split the
     * result back only if every tuple is bracketed, which puts "),(" between neighbours.
     */
    private static String stringFromIterator(Iterator<ProgressSample> iterator)
    {
        String tupleString = "";
        if (iterator != null)
        {
            while (iterator.hasNext())
            {
                ITupleable tupleable = iterator.next();
                if (tupleable != null)
                {
                    if (tupleString.length() > 0)
                    {
                        tupleString += ",";
                    }
                    tupleString += tupleable.toTuple();
                }
            }
        }
        return tupleString;
    }

    public void storeState(String stateString)
    {
        // Supplies the entry's stored Context to the inherited implementation; restoreState below
        // does the same.
        super.storeState(m_context, stateString);
    }
    public void restoreState(String stateString)
    {
        super.restoreState(m_context, stateString);
    }

    @Override
    protected void prepareForPosting(Properties properties)
    {
        // The base preparation runs first. The encoding below is then applied to the properties
        // being posted, not to this entry.
        super.prepareForPosting(properties);
        properties.encodePropertyUnicodeUrl("user_name");
        properties.encodePropertyUnicodeUrl("leaderboard_entry_friendly_load_key");

        // set the encrypted password on the posted properties
        String encryptedPassword = getUserEncryptedPassword();
        // The password is read from this entry and written onto the posted properties.
        properties.setProperty("user_password", encryptedPassword);
    }
    @Override
    protected void parseProperties(String propertiesString)
    {
        super.parseProperties(propertiesString);
        // After the base parse, the encoded_ forms in the response are decoded into the plain
        // names that getUserName and getFriendlyLoadKey read.
        decodePropertyUnicodeUrl("encoded_user_name", "user_name");
        decodePropertyUnicodeUrl("encoded_leaderboard_entry_friendly_load_key", "leaderboard_entry_friendly_load_key");
    }

    /**
     * Only the first loaded line is parsed. An empty list makes getFirst throw, and the exception
     * is passed to the debug dialog helper. Success is judged solely by leaderboard_entry_id being
     * nonzero after the attempt, whatever the thread held.
     */
    public boolean extractLeaderboardEntryIdFromThread(DatabaseThread thread)
    {
        boolean assigned = false;
        if (thread != null)
        {
            LinkedList<String> loadedLines = thread.getLoadedLines();
            if (loadedLines != null)
            {
                try
                {
                    String propertiesString = loadedLines.getFirst();
                    parseProperties(propertiesString);
                }
                catch (Exception exception)
                {
                    DialogUtility.showExceptionDialogIfDebug(m_context, exception);
                }
            }
        }
        int id = getLeaderboardEntryId();
        if (id != 0)
        {
            assigned = true;
        }
        return assigned;
    }
}
