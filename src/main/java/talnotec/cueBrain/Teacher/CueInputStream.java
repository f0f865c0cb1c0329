/*
 * Adapts a TextInputStream to ICueInputStream, pairing line reading with a CueStreamProperties
 * object that callers can swap in. Open must come before AtEnd, while ReadNextLine and Close
 * tolerate a stream that was never opened or is already closed.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.ITextInputStream;
import talnotec.cueBrain.Utility.TextInputStream;

import android.content.Context;

import java.io.IOException;

//-----------------------------------------------------------------------------
public class CueInputStream
	implements ICueInputStream
{
	// ------------------------------------------------------------------------
	private ITextInputStream m_textStream;
	private CueStreamProperties m_properties = new CueStreamProperties();
	
	// ------------------------------------------------------------------------
	public void Open(String filename, Context context)
		throws IOException {

		TextInputStream newStream = new TextInputStream();
		newStream.Open(filename, context);
		// The field is assigned only after Open succeeds, so a failed open leaves any earlier
		// stream in place.
		m_textStream = newStream;
	}
	
	// ------------------------------------------------------------------------
	@Override
	public String ReadNextLine() {
		// Without an open stream this returns an empty string rather than null.
		String line = "";
		if(m_textStream != null) {
			line = m_textStream.ReadNextLine();
			}
		return line;
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean AtEnd() {
		// Unlike ReadNextLine, this has no null check, so it needs an open stream.
		return m_textStream.AtEnd();
	}

	// ------------------------------------------------------------------------
	@Override
	public CueStreamProperties GetProperties() {
		return m_properties;
	}
	
	// ------------------------------------------------------------------------
	@Override
	public void SetProperties(CueStreamProperties properties) {
		if( properties != null) {
			// Stores a new object built from the argument; null leaves the current properties
			// unchanged.
			m_properties = new CueStreamProperties(properties);
			}
	}
	// ------------------------------------------------------------------------
	
	@Override
	public void Close() {
		if(m_textStream != null) {
			m_textStream.Close();
			m_textStream = null;
			}
	   }

	// ------------------------------------------------------------------------
	
}
//-----------------------------------------------------------------------------
