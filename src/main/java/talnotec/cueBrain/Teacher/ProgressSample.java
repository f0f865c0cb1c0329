/*
 * One point on a progress curve: elapsed milliseconds and a progress value. It is serializable and
 * converts to and from a "(ms,progress)" tuple string.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.StringEx;

import java.io.Serializable;

public class ProgressSample implements Serializable, ITupleable {
	// Change the version if the object serialization format changes.
	private static final long serialVersionUID = -3454264348763340684L;

	private long m_elapsedTimeMs = 0;
	private int m_progress = 0;
	
	public ProgressSample() {

	}
	
	public ProgressSample(ProgressSample other) {
		m_elapsedTimeMs = other.m_elapsedTimeMs;
		m_progress = other.m_progress;				
	}
	
	public long GetElapsedTimeMs() {
		return m_elapsedTimeMs;
	}

	public void SetElapsedTimeMs(long elapsedTimeMs) {
		m_elapsedTimeMs = elapsedTimeMs;
	}

	public int GetProgress() {
		return m_progress;
	}
	
	public void SetProgress(int progress) {
		m_progress = progress;
	}
	
	/**
	 * Returns false on an empty tuple or a parse error. If the first value parses but the second
	 * does not, m_elapsedTimeMs is already overwritten.
	 */
	public boolean setFromTuple(String tupleString) {
		boolean success = false;
		
		TupleIterator it = new TupleIterator(tupleString);
		if (it.hasNext()) {
			try {
				m_elapsedTimeMs = Long.parseLong(it.next());
				m_progress = Integer.parseInt(it.next());
				success = true;
			} catch (Exception e) {
				// ignore.
			}
		}
		
		return success;
	}
	
	public String toTuple() {
		// Elapsed time is narrowed to int in the tuple text.
		return StringEx.format("(%d,%d)", (int)m_elapsedTimeMs, m_progress);
	}
}
