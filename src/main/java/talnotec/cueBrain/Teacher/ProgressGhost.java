/*
 * Times one drill run and records its progress so the run can be ranked and its progress looked up
 * by elapsed time. StartContinue, Stop and restart move a ghost through NotStarted, Running and
 * Stopped, while RecordMistake, RecordProgress and Penalize only act while it is running. Elapsed
 * time is derived from tick counts of a replaceable clock. Stopped ghosts sort by time and then by
 * accuracy. Custom Java serialization stores ticks relative to the clock so they survive a reload,
 * and it also reads an older layout that has no version marker.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.LocationUtility;
import talnotec.cueBrain.Utility.StreamUtility;

import android.content.Context;
import android.location.Location;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class ProgressGhost implements Serializable, Comparable<ProgressGhost>
{
	private static final long serialVersionUID = 3375084457807702174L;
	
	public enum State			{ NotStarted,Running,Stopped };
	/**
	 * VERSION_5x marks a stream that begins directly with the State; it is set only while reading
	 * and is reset to VERSION_CURRENT afterward.
	 */
	private static enum Version	{ VERSION_5x,VERSION_CURRENT };
	
	/**
	 * Shared by every ghost created or deserialized later; replacing it does not affect ghosts
	 * that already hold a clock.
	 */
	private static IClock m_defaultClock = new CueBrainClock();
	
	// Persistent data
	private Version m_version = Version.VERSION_CURRENT;
	private State m_state = State.NotStarted;
	/**
	 * Clock tick at which the run would have started had it never paused; moving this value back
	 * lengthens elapsed time.
	 */
	private long m_tickCountWhenStarted = 0;
	/**
	 * Tick recorded by Stop; it is zero while running.
	 */
	private long m_ticksWhenDone = 0;
	/**
	 * Regenerated on each StartContinue, so a continued run counts as a new session.
	 */
	private UUID m_uid = null;
	private int m_numUniqueCues = 0;
	private int m_numMistakes = 0;
	private int m_userId = 0;
	private String m_userName = "";

	private double m_latitude = 0.0;
	private double m_longitude = 0.0;
	private String m_friendlyLoadKey = ""; 
	
	/**
	 * Not serialized and cleared on read; filled from reverse-geocoder results or the setters.
	 */
	private transient String m_friendlyLocationBrief = "";
	private transient String m_friendlyLocationVerbose = "";
	
	/**
	 * Kept in ascending elapsed time as samples are appended during a run; readFromProperties and
	 * popSamples replace the whole list.
	 */
	private LinkedList<ProgressSample> m_progressSamples = new LinkedList<ProgressSample>();
	
	// Transient data
	private IClock m_clock;
	
	
	//--------------------------------------------------------------------------------------------------------------------------------------
	// Constructor and Destructor
	//--------------------------------------------------------------------------------------------------------------------------------------
	
	public ProgressGhost()
	{
		m_clock = m_defaultClock;
	}

	/**
	 * Deep copy: the UUID and every non-null sample are rebuilt, null samples are dropped, and
	 * strings are shared. The version is not copied and stays current.
	 */
	public ProgressGhost(ProgressGhost other)
	{
		m_clock = other.m_clock;
		
		m_state = other.m_state;
		m_tickCountWhenStarted = other.m_tickCountWhenStarted;
		m_ticksWhenDone = other.m_ticksWhenDone;
		if (other.m_uid == null)
			m_uid = null;
		else
			m_uid = new UUID(other.m_uid.getMostSignificantBits(),other.m_uid.getLeastSignificantBits());
		m_numMistakes = other.m_numMistakes;
		m_numUniqueCues = other.m_numUniqueCues;
		m_userName = other.m_userName;
		m_userId = other.m_userId;
		m_latitude = other.m_latitude;
		m_longitude = other.m_longitude;
		m_friendlyLoadKey = other.m_friendlyLoadKey;
		m_friendlyLocationBrief = other.m_friendlyLocationBrief;
		m_friendlyLocationVerbose = other.m_friendlyLocationVerbose;

		ensureProgressSamplesListExists();
		Iterator<ProgressSample> itSamples = other.m_progressSamples.iterator();
		while (itSamples.hasNext())
		{
			ProgressSample sample = itSamples.next();
			if (sample != null)
				m_progressSamples.add(new ProgressSample(sample));
		}
	}

	/**
	 * Clears the run but keeps the user, location, load key and cue count.
	 */
	public void restart()
	{
		m_state = State.NotStarted;
		m_tickCountWhenStarted = 0;
		m_ticksWhenDone = 0;
		m_uid = null;
		m_numMistakes = 0;
		if (m_progressSamples != null)
			m_progressSamples.clear();
	}
	
	private void ensureProgressSamplesListExists()
	{
		if (m_progressSamples == null)
			m_progressSamples = new LinkedList<ProgressSample>();
	}
	
	
	//--------------------------------------------------------------------------------------------------------------------------------------
	// Comparable
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public int compareTo(ProgressGhost other)
	{
		int comparisonValue = 0;
		// Only two stopped ghosts are ordered; any other pair compares equal. The shorter time
		// sorts first, so 40000 ms comes before 52000 ms.
		if ((GetState() == ProgressGhost.State.Stopped) && (other != null) && (other.GetState() == ProgressGhost.State.Stopped))
		{
			comparisonValue = (int)(this.GetElapsedTimeMs()-other.GetElapsedTimeMs());
			if (comparisonValue == 0)
			{
				comparisonValue = (other.GetAccuracy()-this.GetAccuracy()); // Note: We want higher accuracy to be sorted above lower accuracy
			}
		}
		return comparisonValue;
	}

	/**
	 * Null is ignored, so the default clock never becomes null.
	 */
	public static void SetDefaultClock(IClock clock)
	{
		if (clock != null)
			m_defaultClock = clock;
	}
	
	public void RecordMistake()
	{
		if (GetState() == State.Running)
			m_numMistakes++;
	}
	
	/**
	 * Moving the start tick back lengthens elapsed time: 5000 ms elapsed plus a 2000 ms penalty
	 * reads as 7000 ms.
	 */
	public void Penalize(long penaltyInMs)
	{
		if (GetState() == State.Running)
			m_tickCountWhenStarted -= penaltyInMs;  // Increase elapsed time to simulate a penalty
	}
	
	public State GetState() {	return m_state; }
	
	public void RecordProgress(int progress)
	{
		// Zero progress and calls made outside a run are ignored.
		if ((progress != 0) && (GetState() == State.Running))
		{
			ProgressSample sample = new ProgressSample();
			sample.SetProgress(progress);
			sample.SetElapsedTimeMs(GetElapsedTimeMs());
			// With the seeded 0 ms sample in place, a second sample at 0 ms would make a lookup at
			// 0 ms return the new progress instead of 0; moving it to 1 ms keeps the two times
			// apart.
			ensureProgressSamplesListExists();
			
			// Force the 2nd progress record to have at least 1 ms elapsed time.
			//
			if ((m_progressSamples.size() == 1) && (m_progressSamples.getFirst() != null) && (m_progressSamples.getFirst().GetElapsedTimeMs() == 0) && (sample.GetElapsedTimeMs() == 0))
				sample.SetElapsedTimeMs(1);
			
			m_progressSamples.add(sample);
		}
	}
	
	/**
	 * Returns the progress of the last sample at or before the given time and relies on ascending
	 * sample times. Samples at 0, 1500 and 4000 ms with progress 0, 2 and 5 give 2 for 3000 ms;
	 * the result is 0 if no sample qualifies or the list is null.
	 */
	public int GetProgressAtElapsedTimeMs(long timeElapsedMs)
	{
		int progress = 0;
		
		if (m_progressSamples != null)
		{
			ProgressSample closestSampleSoFar = null;
			Iterator<ProgressSample> it = m_progressSamples.iterator();
			while (it.hasNext())
			{
				ProgressSample sample = it.next();
				if (sample == null)
					continue;
				
				if (sample.GetElapsedTimeMs() <= timeElapsedMs)
					closestSampleSoFar = sample;
				else
					break; // If we're already time later than what we're looking for, then stop, since we won't find any more exact matches
			}
			if (closestSampleSoFar != null)
				progress = closestSampleSoFar.GetProgress();
		} // if
		
		return progress;
	}	
	
	public void setUserName(String userName)
	{
		m_userName = (userName == null)?"":userName;
	}

	public String getUserName()
	{
		return m_userName;
	}
	
	public void setUserId(int userId)
	{
		m_userId = userId;
	}
	
	public int getUserId()
	{
		return m_userId;
	}
	
	/**
	 * Starts a run or resumes a stopped one, and does nothing while running. A zero-progress
	 * sample at 0 ms is seeded only into an empty list.
	 */
	public void StartContinue(int numUniqueCues)
	{
		if (GetState() != State.Running)
		{
			ensureProgressSamplesListExists();
			
			if (m_progressSamples.isEmpty())
			{
				ProgressSample sample = new ProgressSample();
				sample.SetProgress(0);
				sample.SetElapsedTimeMs(0);
				m_progressSamples.add(sample);
			}
			
			long timeElapsedAlready = GetElapsedTimeMs();  // NOTE: GetElapsedTimeMs() will do the right thing whether you use a new object, stop, or after continue
			// Backdates the start so elapsed time carries over: a ghost stopped at 6000 ms
			// elapsed, with the clock at 20000, gets a start of 14000. A not-started ghost has 0
			// elapsed, so its start is now.
			m_tickCountWhenStarted = GetTickCountMs() - timeElapsedAlready; 
			m_ticksWhenDone = 0;
			m_uid = UUID.randomUUID();
			m_state = State.Running;
			m_numUniqueCues = numUniqueCues;
		}
	}
	
	public void Stop()
	{
		if (GetState() == State.Running)
		{
			m_ticksWhenDone = GetTickCountMs();
			m_state = State.Stopped;
		}
	}
	
	/**
	 * A running ghost measures up to now and a stopped one up to its Stop tick; NotStarted gives
	 * 0.
	 */
	public long GetElapsedTimeMs()
	{
		long currentTicks = 0;
		
		if (GetState() == State.Running)
		{
			long ticksNow = GetTickCountMs(); 
			currentTicks = ticksNow - m_tickCountWhenStarted;
		}
		else if (GetState() == State.Stopped)
		{
			currentTicks = m_ticksWhenDone - m_tickCountWhenStarted;
		}
		return currentTicks;
	}
	
	public UUID GetUniqueSessionUuid() { return m_uid; }
	
	/**
	 * Two ghosts that both lack a session id count as the same session; a null other never
	 * matches.
	 */
	public boolean IsSameSessionAs(ProgressGhost other)	
	{ 
		boolean same = false;
		
		if (other != null)
		{
			if (m_uid == null)
			{
				if (other.m_uid == null)
					same = true;
			}
			else if (other.m_uid != null)
			{
				if (m_uid.equals(other.m_uid))
					same = true;
			}
		}
		
		return same;
	}

	public int GetNumUniqueCues()
	{
		return m_numUniqueCues;
	}
	
	public int GetNumMistakes()
	{
		return m_numMistakes;
	}

	/**
	 * Percent of cues answered without mistakes, truncated: 10 cues with 3 mistakes give 70. Zero
	 * cues, or mistakes at or above the cue count, give 0.
	 */
	public int GetAccuracy()
	{
		int accuracy = 0;
		if ((m_numUniqueCues > 0) &&
		    (m_numMistakes >= 0) &&
		    (m_numMistakes < m_numUniqueCues))
		{
			float floatAccuracy = (m_numUniqueCues-m_numMistakes)*100.0f/m_numUniqueCues;
			accuracy = (int)floatAccuracy;
		}
		return accuracy;
	}
	
	/**
	 * Hands the sample list to the caller and leaves an empty list in place; returns null only if
	 * the list was null.
	 */
	public LinkedList<ProgressSample> popSamples()
	{
		LinkedList<ProgressSample> returnedSamples = null;
		
		if (m_progressSamples != null)
		{
			returnedSamples = m_progressSamples;
			m_progressSamples = new LinkedList<ProgressSample>();
		}
		
		return returnedSamples;
	}

	/**
	 * Turns this ghost into a stopped entry from leaderboard data. Elapsed time equals the stored
	 * value only while m_tickCountWhenStarted is 0, as in a freshly constructed ghost. A session
	 * id that cannot be parsed leaves the id null.
	 */
	public void readFromProperties(LeaderboardEntryProperties properties)
	{
		if (properties != null)
		{
			// read stuff that came from a uuid
			m_uid = null;
			try { m_uid = UUID.fromString(properties.getSessionUuid()); } catch (Exception e) {}
			
			m_numMistakes = properties.getNumMistakes();
			m_numUniqueCues = properties.getNumUniqueCues();
			m_progressSamples = properties.getProgressSamples();
			m_userId = properties.getUserId();
			m_userName = properties.getUserName();
			
			m_latitude = properties.getLatitude();
			m_longitude = properties.getLongitude();
			m_friendlyLoadKey = properties.getFriendlyLoadKey();
			
			m_ticksWhenDone = properties.getElapsedTimeMs();
			m_state = State.Stopped;
		}
	}

	public void readFriendlyLocationFromProperties(ReverseGeocoderProperties properties)
	{
		if (properties != null)
		{
			m_friendlyLocationBrief = properties.getFriendlyLocation(false);
			m_friendlyLocationVerbose = properties.getFriendlyLocation(true);
		}
	}

	public String getFriendlyLocation(boolean verbose)
	{
		return verbose?m_friendlyLocationVerbose:m_friendlyLocationBrief;
	}
	
	public void setFriendlyLocationBrief(String friendlyLocation)
	{
		m_friendlyLocationBrief = friendlyLocation;
	}
	
	public void setFriendlyLocationVerbose(String friendlyLocation)
	{
		m_friendlyLocationVerbose = friendlyLocation;
	}	

	/**
	 * Coordinates within 0.001 degrees of 0,0 count as no location, which covers the unset
	 * default.
	 */
	public boolean hasLocation()
	{
		boolean has = true;
		double errorLat = Math.abs(m_latitude-0.0);
		double errorLon = Math.abs(m_longitude-0.0);
		if ((errorLat < 0.001) && (errorLon < 0.001))
			has = false;
		return has;
	}
	
	public void setLocationToCurrent(Context context)
	{
		// When no location is available, the stored coordinates are left unchanged.
		Location location  = LocationUtility.getLocationNow(context);
		if (location != null)
		{
			setLatitude(location.getLatitude());
			setLongitude(location.getLongitude());
		}
	}
	
	public double getLatitude()
	{
		return m_latitude;
	}
	
	public void setLatitude(double value)
	{
		m_latitude = value;
	}
	
	public double getLongitude()
	{
		return m_longitude;
	}
	
	public void setLongitude(double value)
	{
		m_longitude = value;
	}
	
	public String getFriendlyLoadKey()
	{
		return m_friendlyLoadKey;
	}
	
	public void setFriendlyLoadKey(String value)
	{
		m_friendlyLoadKey = (value == null)?"":value;
	}
	

	//--------------------------------------------------------------------------------------------------------------------------------------
	// Private Methods
	//--------------------------------------------------------------------------------------------------------------------------------------

	private long GetTickCountMs()
	{
		return m_clock.getTickCountMs();
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------
	// [De]Serialization
	//--------------------------------------------------------------------------------------------------------------------------------------
	
	public void storePrivately(String filename, Context context)
	throws Exception
	{
		// storeState closes the object stream, which also closes this file stream; a failed store
		// is closed on leaving the block.
		try (FileOutputStream os = context.openFileOutput(filename, android.content.Context.MODE_PRIVATE))
		{
			storeState(os);
		}
	}
	
	/**
	 * Deserializes through readObject below, which also attaches the current default clock.
	 */
	public static ProgressGhost restorePrivately(String filename, Context context)
	throws Exception
	{
		try (FileInputStream is = context.openFileInput(filename))
		{
		    ObjectInputStream ois = new ObjectInputStream(is);
		    ProgressGhost progress = (ProgressGhost)ois.readObject();
		    ois.close();
		    return progress;
		}
	}

	
	
	/**
	 * Closing the object stream also closes os, so the caller must not write to os afterward.
	 */
	public void storeState(OutputStream os) 
	throws Exception
	{
		ObjectOutputStream oos;
		oos = new ObjectOutputStream(os);
		oos.writeObject(this);
	    oos.flush();
	    oos.close();
	}
	
	
	/**
	 * Tick counts are written relative to the current clock reading. A run started at 1000 with
	 * the clock now at 5000 is written as -4000.
	 */
	private void writeObject(ObjectOutputStream stream)
	throws IOException
	{
		// Writing in this order is important because of how we implemented readObject!
		
		// Write the current version
		m_version = Version.VERSION_CURRENT;
		// Creating the list here keeps the stream from carrying a null sample list.
		ensureProgressSamplesListExists();
		stream.writeObject(m_version);
		stream.writeObject(m_state);
		stream.writeObject(m_progressSamples);

		// Write times relative to the current tick count
		long tickCount = GetTickCountMs();
		
		if ((GetState() == State.Running) || (GetState() == State.Stopped))
			stream.writeLong(m_tickCountWhenStarted - tickCount);
		else
			stream.writeLong(0);

		if (GetState() == State.Running)
			stream.writeLong(0);
		else
			stream.writeLong(m_ticksWhenDone - tickCount);
		
		// Write UUID explicitly so the entire thing is nullable
		StreamUtility.writeNullableObject(stream, m_uid);  
		
		stream.writeInt(m_numMistakes);
		stream.writeInt(m_numUniqueCues);
		stream.writeInt(m_userId);
		stream.writeObject(m_userName);

		stream.writeDouble(m_latitude);
		stream.writeDouble(m_longitude);
		stream.writeObject(m_friendlyLoadKey);
	}
	

	/**
	 * Accepts either layout. The current one begins with a Version, while the 5x one begins with
	 * the State and lacks the mistake, user and location fields, which are then reset to defaults.
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException
	{
		// writeObject never stores the clock, so it must be attached before GetTickCountMs is used
		// below.
		m_clock = m_defaultClock;
		
		Object o;
		o = stream.readObject(); // Either read VERSION_CURRENT or m_state
		
		if (o instanceof ProgressGhost.State)
		{
			m_version = Version.VERSION_5x;  // There was no version yet
			m_state = (State)o;
		} 
		else // else, if o was just read from the version comparison, then read the m_state now
		{
			m_version = (Version)o;			
			m_state = (State)stream.readObject();
		}
		m_progressSamples = (LinkedList<ProgressSample>)stream.readObject();

		// Convert the stored relative times back using the current tick count
		long tickCount = GetTickCountMs();
		// Adding the current tick rebuilds absolute values: -4000 read with the clock at 200 gives
		// a start of -3800, so a running ghost still reports 4000 ms elapsed.
		m_tickCountWhenStarted = stream.readLong();
		if ((GetState() == ProgressGhost.State.Running) || (GetState() == ProgressGhost.State.Stopped))
			m_tickCountWhenStarted += tickCount;
		
		m_ticksWhenDone = stream.readLong();
		// A running ghost wrote 0 for its end tick, and that value must stay 0.
		if (GetState() != ProgressGhost.State.Running)
			m_ticksWhenDone += tickCount;
		
		m_uid = (UUID)StreamUtility.readNullableObject(stream);  
		
		if (m_version == Version.VERSION_CURRENT)
		{
			m_numMistakes = stream.readInt();
			m_numUniqueCues = stream.readInt();
			m_userId = stream.readInt();
			m_userName = (String)stream.readObject();

			m_latitude = stream.readDouble();
			m_longitude = stream.readDouble();
			m_friendlyLoadKey = (String)stream.readObject();
		}
		else
		{
			m_numMistakes = 0;
			m_numUniqueCues = 0;
			m_userId = 0;
			m_userName = "";
			
			m_latitude = 0.0;
			m_longitude = 0.0;
			m_friendlyLoadKey = "";
		}
		
		// Friendly location text is not stored, so it has to be fetched again after loading.
		m_friendlyLocationBrief = "";
		m_friendlyLocationVerbose = "";
		
		// After reading, the ghost is held in the current layout and is written back in that
		// layout.
		m_version = Version.VERSION_CURRENT;
	}

}
