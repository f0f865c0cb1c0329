/*
 * Describes one reverse-geocode job: the coordinates and leaderboard entry to resolve, plus the
 * brief and verbose place names written back once the lookup succeeds.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.IServiceThreadRequest;

public class ReverseGeocoderRequest
	  implements IServiceThreadRequest
{
	@Override
	public Exception getErrorException() {
		return m_errorException;
	}

	@Override
	public void setErrorException(Exception e) {
		m_errorException = e;
	}

	
	private double m_latitude = 0.0;
	private double m_longitude = 0.0;
	private String m_friendlyLocationBrief = "";
	private String m_friendlyLocationVerbose = "";
	private int m_leaderboardEntryId;
	private Exception m_errorException = null;

	/**
	 * Compares only the coordinates and the entry id. The place names and the error are ignored,
	 * so a fulfilled request equals its pending copy.
	 */
	@Override
	public boolean equals(Object otherObject)
	{
		boolean equal = false;
		
		if (this == otherObject)
		{
			equal = true;
		}
		else if (otherObject instanceof ReverseGeocoderRequest)
		{
			ReverseGeocoderRequest other =
				(ReverseGeocoderRequest)otherObject;
		
			if (
					m_latitude == other.m_latitude
				&&
					m_longitude == other.m_longitude
				&&
					m_leaderboardEntryId == other.m_leaderboardEntryId
				)
			{
				equal = true;
			}
		}
		
		return equal;
	}

	/**
	 * Copies everything but the error exception, so the clone starts with no error.
	 */
	@Override
	public IServiceThreadRequest deepClone()
	{
		ReverseGeocoderRequest cloned = new ReverseGeocoderRequest();
		
		cloned.m_latitude = m_latitude;
		cloned.m_longitude = m_longitude;
		cloned.m_friendlyLocationBrief = m_friendlyLocationBrief;
		cloned.m_friendlyLocationVerbose = m_friendlyLocationVerbose;
		cloned.m_leaderboardEntryId = m_leaderboardEntryId;

		return cloned;
	}

	/**
	 * A null argument leaves the previous names in place.
	 */
	public void readFriendlyLocationFromProperties(ReverseGeocoderProperties properties) {
		if (properties != null)
		{
			m_friendlyLocationBrief = properties.getFriendlyLocation(false);
			m_friendlyLocationVerbose = properties.getFriendlyLocation(true);
		}
	}
	
	public int getLeaderboardEntryId() {
		return m_leaderboardEntryId;
	}

	public void setLeaderboardEntryId(int id) {
		m_leaderboardEntryId = id;
	}

	public double getLatitude() {
		return m_latitude;
	}

	public void setLatitude(double value) {
		m_latitude = value;
	}

	public double getLongitude() {
		return m_longitude;
	}

	public void setLongitude(double value) {
		m_longitude = value;
	}

	public String getFriendlyLocation(boolean verbose) {
		return verbose ? m_friendlyLocationVerbose : m_friendlyLocationBrief;
	}

	/**
	 * Sets only the brief name; the verbose name keeps its value.
	 */
	public void setFriendlyLocationBrief(String friendlyLocation) {
		m_friendlyLocationBrief = friendlyLocation;
	}

	/**
	 * Treats coordinates within 0.001 degrees of (0, 0) on both axes as "no location". For
	 * example, (0.0005, -0.0002) gives false, but (0.0005, 10.0) gives true.
	 */
	public boolean hasLocation()
	{
		boolean has = true;

		double errorLat = Math.abs(m_latitude);
		double errorLon = Math.abs(m_longitude);
		if (errorLat < 0.001 && errorLon < 0.001)
		{
			has = false;
		}

		return has;
	}

}
