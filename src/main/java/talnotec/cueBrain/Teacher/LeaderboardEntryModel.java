/*
 * Keeps leaderboard entry records in the order they were added and answers lookups over them:
 * count, access by index, the first match by entry id, and one pass that finds the caller's
 * session entry and the first entry from any other session. Null elements may sit in the list, and
 * every search skips them.
 */
package talnotec.cueBrain.Teacher;

import java.util.LinkedList;

public class LeaderboardEntryModel {

    private LinkedList<LeaderboardEntryProperties> m_data = new LinkedList<LeaderboardEntryProperties>();

    // ------------------------------------------------------------------------

    public int getCount () {
        return m_data.size ();
    }

    // ------------------------------------------------------------------------

    public LeaderboardEntryProperties getLeaderboardEntry(int index) {
        // Throws IndexOutOfBoundsException unless 0 <= index < getCount().
        return m_data.get(index);
    }

    // ------------------------------------------------------------------------

    public LeaderboardEntryProperties getLeaderboardEntryById(int leaderboardEntryId) {

        LeaderboardEntryProperties returnedProperties = null;

        // Returns the earliest match in list order, so a duplicate id later in the list is never
        // reached; null when nothing matches.
        for (LeaderboardEntryProperties properties : m_data) {
            if (properties != null) {
                if (properties.getLeaderboardEntryId() == leaderboardEntryId) {
                    returnedProperties = properties;
                    break;
                }
            }
        }

        return returnedProperties;
    }


    // ------------------------------------------------------------------------

    public class GetBySessionResults {
        public LeaderboardEntryProperties m_yourSession = null;
        public LeaderboardEntryProperties m_fastestOtherSession = null;
    }

    // ------------------------------------------------------------------------

    public GetBySessionResults getLeaderboardResultsBySessionUuid(String yourSessionUuid) {

        GetBySessionResults results = new GetBySessionResults();
        // If the uuid is null or empty, m_yourSession stays null and the first entry that has a
        // session uuid becomes the other session.
        boolean yourValid = (yourSessionUuid != null && yourSessionUuid.length () > 0);

        for (LeaderboardEntryProperties properties : m_data) {
            if (properties == null) {
                continue;
            }
            String thisSession = properties.getSessionUuid();
            // Entries with no session uuid can be neither yours nor the other session.
            if (thisSession == null || thisSession.length() <= 0) {
                continue;
            }

            if (results.m_yourSession == null) {
                if (yourValid == false) {
                    // There is no your session to find.
                } else {
                    if (thisSession.equals(yourSessionUuid)) {
                        results.m_yourSession = properties;
                    }
                }
            }

            if (results.m_fastestOtherSession == null) {
                // Example: sessions A then B with yourSessionUuid A: the first pass sets yours to
                // A and skips other; the second pass sets other to B, and the loop then breaks.
                if (yourValid == false || yourSessionUuid.equals(thisSession) == false) {
                    results.m_fastestOtherSession = properties;
                }
            }

            if (results.m_yourSession != null && results.m_fastestOtherSession != null) {
                break;
            }
        }

        return results;
    }

    // ------------------------------------------------------------------------

    public void add(LeaderboardEntryProperties leaderboardEntry) {
        m_data.addLast(leaderboardEntry);
    }

    public void add(LinkedList<LeaderboardEntryProperties> properties) {

        if (properties != null) {
            // A null list is ignored; otherwise its entries are appended after the existing ones,
            // in order.
            m_data.addAll(properties);
        }
    }

    public void clear () {
        m_data = new LinkedList<LeaderboardEntryProperties>();
    }
}
