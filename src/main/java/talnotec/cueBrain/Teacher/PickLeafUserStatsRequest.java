/*
 * Describes one request for a user's leaderboard stats for a load key and quiz mode. A caller
 * fills it through the setters and queues it on a service thread. The thread fills the rank,
 * history tally and accuracy age colour fields through readFromProperties. Equality covers only
 * the identifying inputs, so two requests for the same user, mode and key are equal whatever
 * results they hold.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.IServiceThreadRequest;

public class PickLeafUserStatsRequest implements IServiceThreadRequest
{
    private String m_loadKey = "";
    private int m_quizMode = 0;
    private int m_userId = 0;
    private int m_mostRecentAccuracyAgeColor = 0;
    private int m_leaderboardRank = 0;
    private int m_historyTally = 0;
    private Exception m_errorException = null;

    @Override
    public Exception getErrorException()
    {
        return m_errorException;
    }

    @Override
    public void setErrorException(Exception ex)
    {
        m_errorException = ex;
    }

    /**
     * The clone copies the inputs and the results but not the error, so it starts with no error
     * set.
     */
    @SuppressWarnings("unused")
    @Override
    public IServiceThreadRequest deepClone()
    {
        PickLeafUserStatsRequest cloned = new PickLeafUserStatsRequest();
        cloned.m_loadKey = m_loadKey;
        cloned.m_quizMode = m_quizMode;
        cloned.m_userId = m_userId;
        cloned.m_mostRecentAccuracyAgeColor = m_mostRecentAccuracyAgeColor;
        cloned.m_leaderboardRank = m_leaderboardRank;
        cloned.m_historyTally = m_historyTally;
        return cloned;
    }

    public void readFromProperties(LeaderboardEntryProperties properties)
    {
        // With null properties the earlier result values, zero for a new request, are kept.
        if (properties != null)
        {
            m_mostRecentAccuracyAgeColor = properties.getAccuracyAgeColor();
            m_leaderboardRank = properties.getRank();
            m_historyTally = properties.getUserStatsHistoryTally();
        }
    }

    public String getLoadKey()
    {
        return m_loadKey;
    }

    public void setLoadKey(String value)
    {
        // Null is stored as an empty string, and the invert prefix is removed, so an inverted key
        // and its plain form make the same request and compare equal.
        m_loadKey = (value == null) ? "" : value;
        m_loadKey = LoadKey.getLoadKeyStringWithoutInvertPrefix(m_loadKey);
    }

    /**
     * Gives the key with a leading dash, or an empty string when there is no key. For example,
     * "abc" gives "-abc".
     */
    public String getLoadKeyAux()
    {
        String aux = m_loadKey;
        if (m_loadKey.length() > 0)
            aux = "-" + aux;
        return aux;
    }

    public int getQuizMode()
    {
        return m_quizMode;
    }

    public void setQuizMode(int value)
    {
        m_quizMode = value;
    }

    public int getUserId()
    {
        return m_userId;
    }

    public void setUserId(int value)
    {
        m_userId = value;
    }

    public int getLeaderboardRank()
    {
        return m_leaderboardRank;
    }

    public int getHistoryTally()
    {
        return m_historyTally;
    }

    public int getMostRecentAccuracyAgeColor()
    {
        return m_mostRecentAccuracyAgeColor;
    }

    /**
     * Compares only the user id, quiz mode and load key, the inputs that identify a request; the
     * result fields and the error are ignored.
     */
    @Override
    public boolean equals(Object otherObject)
    {
        boolean equal = false;

        if (this == otherObject)
            equal = true;

        else if (otherObject instanceof PickLeafUserStatsRequest)
        {
            PickLeafUserStatsRequest other = (PickLeafUserStatsRequest)otherObject;
            if (m_userId == other.m_userId && m_quizMode == other.m_quizMode && m_loadKey.equals(other.m_loadKey))
                equal = true;
        }

        return equal;
    }
}
